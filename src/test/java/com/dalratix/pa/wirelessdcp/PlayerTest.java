/*
 * Robolectric tests of the preset tab and the media player in WSServerActivity, against a
 * StandInDevice given a media directory and in demo mode, plus direct checks of DeviceClient's
 * name requests and DeviceState's list-position stack. Most UI steps find a view by its shown text
 * with click and then let the app run 600 ms through tap, answer or press, so each step's replies
 * arrive before the next assertion. Some tests build a temporary card of numbered song files and
 * folders so the lists need scrolling, driven by swipe's finger moves. login starts a device for
 * the given media directory and logs in with the given PIN.
 */
package com.dalratix.pa.wirelessdcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import standin.StandInDevice;

/** The main screen's preset tab and media player, against the stand-in device and in demo mode. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Loopback address for this class's device; the other test classes use other addresses.
     */
    private static final String ADDRESS = "127.0.0.23";
    private final AppHost host = new AppHost();
    private StandInDevice device;
    private WSServerActivity main;

    @After
    public void tearDown() {
        host.close();
        if (device != null) {
            device.stop();
        }
    }

    /**
     * The media directory becomes the device's card, so a test can supply its own generated files.
     */
    private void login(File media, String pin) throws Exception {
        AppHost.setWifi(true);
        device = StandInDevice.start(ADDRESS, new File("stubs/device.properties"), media, null);
        main = host.login(ADDRESS, pin);
    }

    /** Clicks the first shown view under root whose text is text, where a touch on it lands. */
    private static boolean click(View root, String text) {
        // An invisible view hides its whole subtree from the search.
        if (root.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            // Climbs from the matching text to the first ancestor with a click listener.
            for (View v = root; ; v = (View) v.getParent()) {
                if (v.hasOnClickListeners()) {
                    return v.performClick();
                }
                // List rows carry no click listener, so the click goes to the list as an item
                // click at the row's position.
                if (v.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) v.getParent();
                    return list.performItemClick(v, list.getPositionForView(v), 0);
                }
            }
        }
        // Searches children depth first in layout order, so the first match in the tree wins.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            if (click(((ViewGroup) root).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private void tap(String text) throws Exception {
        assertTrue(text, click(main.getWindow().getDecorView(), text));
        host.run(600);
    }

    private void answer(String text) throws Exception {
        assertTrue(text, click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text));
        host.run(600);
    }

    private void press(int id) throws Exception {
        main.findViewById(id).performClick();
        host.run(600);
    }

    /** Drags the list by dy pixels with a finger, as the user scrolls it. */
    private void drag(View list, int dy) throws Exception {
        // Lets the list settle before the drag and gives the app time to fetch names after it.
        host.run(300);
        swipe(list, dy);
        host.run(1000);
    }

    /** The finger's moves of drag alone, with no time for the app to answer them. */
    private static void swipe(View list, int dy) {
        long t = SystemClock.uptimeMillis();
        // An upward drag starts at the bottom edge and a downward one at the top, so the finger
        // travels the full distance inside the list.
        int x = list.getWidth() / 2, y = dy < 0 ? list.getHeight() - 1 : 1;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves 100 ms apart, each a tenth of dy; dy = -800 steps the finger up 80 px at a
        // time.
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
        }
        // The finger lifts 2 s after touching down, 1 s after the last move.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, x, y + dy, 0));
    }

    /** Runs the app until check holds, for at most 10 s. */
    private void until(BooleanSupplier check) throws Exception {
        host.runUntil(check, 10000);
    }

    private void assertShows(String start) {
        String text = AppHost.text(main.getWindow().getDecorView());
        assertTrue(text, text.startsWith(start));
    }

    private String shown(int id) {
        return AppHost.text(main.findViewById(id));
    }

    /** The drawable resource the image view at id shows (0: none). */
    private int image(int id) {
        Drawable d = ((ImageView) main.findViewById(id)).getDrawable();
        // The shadow records which resource id the drawable was created from.
        return d == null ? 0 : shadowOf(d).getCreatedFromResId();
    }

    /** Whether the preset row at position shows the current-preset mark. */
    private boolean checked(int position) {
        ListView list = main.findViewById(R.id.presetfragment).findViewById(android.R.id.list);
        // Only visible rows are children, so the position is made relative to the first visible
        // one; a row scrolled out of view counts as unmarked.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        return row != null && row.findViewById(R.id.presetCheckImage).getVisibility() == View.VISIBLE;
    }

    @Test
    public void staffPresetTabListsMarksAndRecallsPresets() throws Exception {
        // A settings row stored before the user login; with it the tab bar includes Preset.
        new DeviceDatabase(RuntimeEnvironment.getApplication()).insertSetting(new DeviceInfo2("MTX-SI", "SI000001",
                true, true, true, true, 0, 1, 0, 1, 1, 1, true, false, false));
        login(new File("stubs/media"), "5678");
        assertEquals("Controller | Controller | Preset | Settings |", shown(R.id.tabbarlist));
        tap("Preset");
        ListView list = main.findViewById(R.id.presetfragment).findViewById(android.R.id.list);
        // The list has 8 rows but only five labelled ones; row 4 has no preset text, and rows 4
        // and 5 are disabled while row 7 is enabled.
        assertEquals("01: Morning | 02: Lunch | 03: Default | 04: Evening | 06:  |", shown(R.id.presetfragment));
        assertEquals(8, list.getCount());
        assertEquals(null, list.getChildAt(4).findViewById(R.id.presetText));
        assertTrue(!list.getAdapter().isEnabled(4) && !list.getAdapter().isEnabled(5) && list.getAdapter().isEnabled(7));
        assertTrue(checked(0) && !checked(1));
        tap("04: Evening");
        assertEquals("Recall 04: Evening? | Are you sure you want to recall this preset? | No | Yes |",
                AppHost.text(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        answer("Yes");
        // Preset 04 is index 3 at the device, and its row takes the mark from row 0.
        assertEquals(3, device.getCurrentPreset());
        until(() -> checked(3));
        assertTrue(checked(3) && !checked(0) && !checked(2));

        ((PresetFragment) main.getSupportFragmentManager().findFragmentById(R.id.presetfragment))
                .setPresets(new ArrayList<PresetInfo>(), -1);
        host.run(300);
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void nowPlayingShowsSongAndSendsTransportAndModes() throws Exception {
        login(new File("stubs/media"), "1234");
        tap("Player");
        press(R.id.nowplayingbtn);
        until(() -> shown(R.id.playernowfragment).contains("Slow Walk"));
        // Now Playing shows the folder, the current song, and the folder's songs.
        assertEquals("Jazz | Blue Night.mp3 | Play Mode | Play/Pause | Blue Night.mp3 | Slow Walk.mp3 |", shown(R.id.playernowfragment));
        assertEquals(0, image(R.id.lcd_play_status));
        // Play and pause alternate on the same button, which shows the pause label while playing.
        press(R.id.sdplaybtn);
        assertEquals("play", device.getPlayStatus());
        assertEquals(R.drawable.icon_play_indicator, image(R.id.lcd_play_status));
        assertEquals(R.drawable.btnpauselabel, image(R.id.sdplaybtn));
        press(R.id.sdplaybtn);
        assertEquals("pause", device.getPlayStatus());
        assertEquals(R.drawable.icon_pause_indicator, image(R.id.lcd_play_status));
        press(R.id.sdnextbtn);
        assertEquals("Slow Walk.mp3", device.getSongName());
        assertShows("Browser | Now Playing | Stand-in Hall | Jazz | Slow Walk.mp3 |");
        press(R.id.sdpreviousbtn);
        assertEquals("Blue Night.mp3", device.getSongName());
        // Stop clears the status indicator.
        press(R.id.sdstopbtn);
        assertEquals("stop", device.getPlayStatus());
        assertEquals(0, image(R.id.lcd_play_status));
        // Each press of the mode button moves one step along this cycle; after five presses it is
        // back at one.
        String[] modes = {"repeat one", "all", "repeat all", "shuffle", "one"};
        int[] icons = {R.drawable.modeonerepeatlabel, R.drawable.modeallstoplabel, R.drawable.modeallrepeatlabel,
                R.drawable.modeshufflelabel, R.drawable.modeonestoplabel};
        for (int i = 0; i < 5; i++) {
            press(R.id.sdplaymodebtn);
            assertEquals(modes[i], device.getPlayMode());
            assertEquals(icons[i], image(R.id.sdplaymodebtn));
        }
        // A tap on a song row plays that song.
        assertTrue(click(main.findViewById(R.id.playernowfragment).findViewById(android.R.id.list), "Slow Walk.mp3"));
        host.run(600);
        assertEquals("Slow Walk.mp3 play", device.getSongName() + " " + device.getPlayStatus());
        assertShows("Browser | Now Playing | Stand-in Hall | Jazz | Slow Walk.mp3 |");
    }

    @Test
    public void aTrackRowStillLoadingItsNameTakesNoTap() throws Exception {
        File card = Files.createTempDirectory("media").toFile();
        for (int i = 0; i < 30; i++) {
            new File(card, String.format("S%02d.mp3", i)).createNewFile();
        }
        login(card, "1234");
        tap("Player");
        // Plays S00 with Play All Songs so Now Playing lists all 30 songs.
        tap("S00.mp3");
        answer("Play All Songs");
        ListView list = main.findViewById(R.id.playernowfragment).findViewById(android.R.id.list);
        until(() -> list.getCount() == 30 && !shown(R.id.playernowfragment).contains("Loading"));
        host.run(300);
        // Swipes without letting the app run, so rows that just came into view still read Loading.
        swipe(list, -800);
        int loading = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppHost.text(list.getChildAt(i)).startsWith("Loading")) {
                list.getChildAt(i).performClick();
                loading++;
            }
        }
        assertTrue(loading > 0);
        host.run(600);
        // Taps on those rows change nothing; S00 keeps playing.
        assertEquals("S00.mp3", device.getSongName());
    }

    @Test
    public void browseFetchesNamesEntersFoldersAndPlaysSongInEachMode() throws Exception {
        File card = Files.createTempDirectory("media").toFile();
        for (int i = 0; i < 25; i++) {
            new File(card, String.format("S%02d.mp3", i)).createNewFile();
        }
        for (int i = 0; i < 12; i++) {
            File dir = new File(card, String.format("F%02d", i));
            dir.mkdir();
            new File(dir, "A.mp3").createNewFile();
            new File(dir, "B.mp3").createNewFile();
        }
        login(card, "1234");
        tap("Player");
        ListView list = main.findViewById(R.id.playerlistfragment).findViewById(android.R.id.list);
        // 12 folders and 25 songs make 37 entries, folders first; only the first rows are on
        // screen.
        until(() -> list.getCount() == 37);
        assertEquals("F00 | F01 | F02 | F03 | F04 |", shown(R.id.playerlistfragment));
        drag(list, -800);
        until(() -> !shown(R.id.playerlistfragment).contains("Loading"));
        // After the drag the names are fetched, and S03 is entry 15, just after the 12 folders.
        assertEquals("S03.mp3 | S04.mp3 | S05.mp3 | S06.mp3 | S07.mp3 | S08.mp3 |", shown(R.id.playerlistfragment));
        drag(list, 500);
        assertEquals("F06 | F07 | F08 | F09 | F10 | F11 |", shown(R.id.playerlistfragment));
        tap("F10");
        assertShows("Root | F10 | Stand-in Hall | A.mp3 | B.mp3 | Controller");
        // Root returns to the position the list had before entering F10, F06 to F11.
        tap("Root");
        until(() -> !shown(R.id.playerlistfragment).contains("Loading"));
        assertShows("Root | Stand-in Hall | F06 | F07 | F08 | F09 | F10 | F11 | Controller");
        String[] choices = {"Play Once", "Repeat One Song", "Play All Songs"};
        // Expected path:index mode per choice: 0/10 is folder F10, A.mp3 is 0 and B.mp3 is 1.
        String[] played = {"0/10:0 one", "0/10:1 repeat one", "0/10:0 all"};
        for (int i = 0; i < 3; i++) {
            // The first round starts from the root list; later rounds return from Now Playing with
            // Browser, which is still in F10.
            tap(i == 0 ? "F10" : "Browser");
            tap(i == 1 ? "B.mp3" : "A.mp3");
            String dialog = AppHost.text(ShadowDialog.getLatestDialog().getWindow().getDecorView());
            assertEquals((i == 1 ? "B.mp3" : "A.mp3") + " | Play Once | Repeat One Song | Play All Songs | Cancel |", dialog);
            answer(choices[i]);
            assertEquals(played[i] + " play", device.getSongPath() + ":" + device.getSongIndex() + " "
                    + device.getPlayMode() + " " + device.getPlayStatus());
        }
        assertShows("Browser | Now Playing | Stand-in Hall | F10 | A.mp3 | Play Mode | Play/Pause | A.mp3 | B.mp3 |");
    }

    @Test
    public void removedCardShowsNoCardAndWarns() throws Exception {
        login(new File("stubs/media"), "1234");
        tap("Player");
        // Removing the card brings a toast and No SD Card labels on both player views.
        device.removeMedia();
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("No SD card is inserted.", ShadowToast.getTextOfLatestToast());
        assertShows("No SD Card | Stand-in Hall | Controller");
        press(R.id.nowplayingbtn);
        assertShows("Browser | No SD Card | Stand-in Hall | Play Mode | Play/Pause | Controller");
    }

    @Test
    public void demoRecallsPresetAndPlaysSongs() throws Exception {
        host.launch(DeviceSearchActivity.class);
        // Demo mode is entered from the device search without a device.
        host.top().findViewById(R.id.demobtn).performClick();
        main = host.runUntil(WSServerActivity.class, 5000);
        tap("Preset");
        tap("03: Preset 03");
        answer("Yes");
        assertTrue(checked(2) && !checked(0));
        tap("Player");
        tap("Folder2");
        tap("Song3.mp3");
        answer("Repeat One Song");
        assertShows("Browser | Now Playing | Demo | Folder2 | Song3.mp3 |");
        assertEquals(R.drawable.modeonerepeatlabel, image(R.id.sdplaymodebtn));
        assertEquals(R.drawable.icon_play_indicator, image(R.id.lcd_play_status));
        // Next moves to Song4.mp3, and the play button then pauses it.
        press(R.id.sdnextbtn);
        press(R.id.sdplaybtn);
        assertShows("Browser | Now Playing | Demo | Folder2 | Song4.mp3 |");
        assertEquals(R.drawable.icon_pause_indicator, image(R.id.lcd_play_status));
    }

    @Test
    public void nameBlocksAreAskedOnlyForMissingTitles() throws Exception {
        DeviceClient client = DeviceClient.getInstance();
        // A plain listener on the device port lets the test read exactly what the client writes.
        try (ServerSocket server = new ServerSocket(StandInDevice.PORT, 1, InetAddress.getByName(ADDRESS))) {
            client.startSession(ADDRESS, "recorder");
            Socket socket = server.accept();
            socket.setSoTimeout(5000);
            Thread.sleep(300); // the client's connect thread ends after the server accepted
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            // Fills the cache with a root listing and a folder's song list, then seeds names for
            // entries 10 to 19 and titles for songs 0 to 9.
            client.getPlayerCache().browseDirectory("dirpath=0|subdirnum=15|filenum=30");
            client.getPlayerCache().browseSongs("dirpath=0/1|subdirnum=0|filenum=12");
            for (int i = 10; i < 20; i++) {
                client.getPlayerCache().addSongEntry(i, "S" + i);
                client.getPlayerCache().addSong(i - 10, "T" + i);
            }
            client.requestDirRange(20, 10);
            client.requestFileRange(0, 5);
            client.requestFileRange(10, 5);
            // The requests the three calls should produce, read one per line in this order, each
            // after the event MTX:AudioPlayer prefix.
            for (String block : new String[] {"GetDirNameList \"dirindex=10-14\"", "GetFileNameList \"fileindex=0-9\"",
                    "GetFileNameList \"fileindex=20-24\"", "GetFileNameList \"fileindex=5-11\""}) {
                assertEquals("event MTX:AudioPlayer" + block, in.readLine());
            }
            client.disconnect();
            // Waits up to 2 s for the client to become idle, then clears the flag on the shared
            // instance from getInstance so later tests start clean.
            for (int i = 0; i < 100 && !client.isNoActivity(); i++) {
                Thread.sleep(20);
            }
            client.clearNoActivity();
        }
    }

    @Test
    public void folderPathStackReturnsPositionsLastFirst() {
        DeviceState state = new DeviceState();
        Coordinates root = new Coordinates();
        root.index = 6;
        root.top = -3;
        Coordinates sub = new Coordinates();
        sub.index = 2;
        // Pushes the root's position and then a subfolder's whose top stays at its default 0.
        state.pushListPosition(root);
        state.pushListPosition(sub);
        Coordinates p = state.popListPosition();
        assertEquals("2 0", p.index + " " + p.top);
        p = state.popListPosition();
        assertEquals("6 -3", p.index + " " + p.top);
        // Popping an empty stack gives a position of 0 0.
        p = state.popListPosition();
        assertEquals("0 0", p.index + " " + p.top);
        state.pushListPosition(root);
        // Removing the card empties the stack, so the next pop is back at index 0.
        state.onSdcardRemoved();
        assertEquals(0, state.popListPosition().index);
    }
}
