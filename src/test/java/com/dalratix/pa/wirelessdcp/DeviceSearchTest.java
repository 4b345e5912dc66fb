package com.dalratix.pa.wirelessdcp;

import static com.dalratix.pa.wirelessdcp.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import standin.StandInDevice;

@RunWith(RobolectricTestRunner.class)
public class DeviceSearchTest {
    private static final String FOUND = "Stand-in Hall | ID:1A MTX-SI |";
    /**
     * The four address fields in order; box(d, i) finds them in a dialog by index 0 to 3.
     */
    private static final int[] BOXES = {R.id.manualipbox1, R.id.manualipbox2, R.id.manualipbox3, R.id.manualipbox4};
    private final AppHost host = new AppHost();
    private final List<StandInDevice> devices = new ArrayList<>();

    @After
    public void tearDown() {
        host.close();
        for (StandInDevice d : devices) {
            d.stop();
        }
    }

    private StandInDevice standIn(String address, boolean announced) throws Exception {
        // The stub paths are relative to the working directory the tests run in.
        StandInDevice d = StandInDevice.start(address, new File("stubs/device.properties"), new File("stubs/media"), null);
        devices.add(d);
        if (announced) {
            d.announce(d.defaultInstanceName());
        }
        return d;
    }

    private static DeviceDatabase2 db() {
        return new DeviceDatabase2(RuntimeEnvironment.getApplication());
    }

    /**
     * Bypasses the registration dialog and its check; only the address is given, and the other
     * record fields stay null.
     */
    private static void addManual(String... addresses) {
        DeviceDatabase2 db = db();
        for (String a : addresses) {
            db.insertEntry(new DeviceRecord(a, true, null, null, null, null));
        }
        db.close();
    }

    /**
     * Waits for up to ms, then asserts, so that a timeout fails with both the expected and the
     * actual text shown.
     */
    private void awaitText(View view, String expected, long ms) throws Exception {
        host.runUntil(() -> text(view).equals(expected), ms);
        assertEquals(expected, text(view));
    }

    /**
     * The emulated network is set first, then the search screen is opened; the result is its
     * device list.
     */
    private ListView search(boolean wifi) throws Exception {
        AppHost.setWifi(wifi);
        return host.launch(DeviceSearchActivity.class).findViewById(R.id.mdnslist);
    }

    private ListView searchUntilFound() throws Exception {
        ListView list = search(true);
        host.runUntil(() -> text(list).startsWith(FOUND), 15000);
        assertTrue(text(list), text(list).startsWith(FOUND));
        return list;
    }

    /**
     * The 100 ms run lets a dialog opened by a click appear. If none appeared, Robolectric's
     * latest dialog is still the earlier one, which the 16-device test relies on.
     */
    private AlertDialog dialog() throws Exception {
        host.run(100);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private AlertDialog tapRow(ListView list, int position) throws Exception {
        list.performItemClick(list.getChildAt(position), position, position);
        return dialog();
    }

    private AlertDialog longPressFirstRow(ListView list) throws Exception {
        // The long press is delivered straight to the list's listener for row 0.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        return dialog();
    }

    private void click(AlertDialog d, int button) throws Exception {
        d.getButton(button).performClick();
        host.run(100);
    }

    private static void type(EditText box, String digits) {
        // Appending one character at a time lets the fields' filters and focus moves act per
        // digit, as when typing: "256" ends as "25".
        for (char c : digits.toCharArray()) {
            box.append(String.valueOf(c));
        }
    }

    private static EditText box(Dialog d, int i) {
        return d.findViewById(BOXES[i]);
    }

    /** Types the address as a user does: digits into the focused box, "next" where focus stays. */
    private static void fill(AlertDialog d, String address) {
        String[] parts = address.split("\\.");
        for (int i = 0; i < 4; i++) {
            box(d, i).setText("");
            type(box(d, i), parts[i]);
            // A field may move focus on by itself once no further digit could fit, as "192" does.
            // "next" is sent only where focus stayed; the assertion then checks that focus reached
            // the following box.
            if (i < 3 && box(d, i).hasFocus()) {
                box(d, i).onEditorAction(EditorInfo.IME_ACTION_NEXT);
            }
            assertTrue(i + 1 + " " + address, i == 3 || box(d, i + 1).hasFocus());
        }
    }

    /** Registers (or, from the action dialog's Edit, stores) the address and waits for the check. */
    private void store(ListView list, AlertDialog d, String address) throws Exception {
        fill(d, address);
        assertTrue(d.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        // The toast record is cleared so that the "Registered." check cannot pass on a toast from
        // an earlier step.
        ShadowToast.reset();
        click(d, AlertDialog.BUTTON_POSITIVE);
        // Right after the click, the latest dialog is the progress dialog that checks the address.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals("Checking " + address + "…", shadowOf(progress).getMessage().toString());
        // Waits for the check to end and the address to appear in the list.
        host.runUntil(() -> !progress.isShowing() && text(list).contains(address), 10000);
        assertEquals("Registered.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchListsAnnouncedAndManualDevicesShowsReasonsAndSweepsGoneOnes() throws Exception {
        StandInDevice announced = standIn("127.0.0.1", true);
        standIn("127.0.0.2", false).emergency();
        addManual("127.0.0.2", "127.0.1.1");
        ListView list = searchUntilFound();
        awaitText(list, FOUND + " Not Available : emergency mode | (127.0.0.2) | Not Connected | (127.0.1.1) |", 5000);
        assertFalse(db().findByIp("127.0.0.2").isAvailable() || db().findByIp("127.0.1.1").isAvailable());
        announced.stop();
        awaitText(list, "Not Available : emergency mode | (127.0.0.2) | Not Connected | (127.0.1.1) |", 25000);
    }

    @Test
    public void tappingADeviceStoresItsLoginAndOpensThePasswordScreen() throws Exception {
        standIn("127.0.0.1", true);
        ListView list = searchUntilFound();
        list.performItemClick(list.getChildAt(0), 0, 0);
        // runUntil returns null unless the password screen came on top in time.
        assertTrue(host.runUntil(EnterPasswordActivity.class, 3000) != null);
        SharedPreferences p = RuntimeEnvironment.getApplication().getSharedPreferences("lOgiNDevICeiNfO", 0);
        assertEquals("127.0.0.1 Stand-in Hall ID:1A MTX-SI MTX-SI SI000001", p.getString("LoginScpHostIp", "") + " "
                + p.getString("LoginScpDeviceName", "") + " " + p.getString("LoginScpLabel", "") + " "
                + p.getString("LoginScpProductName", "") + " " + p.getString("LoginScpSerialNo", ""));
    }

    @Test
    public void longPressAddsAnAnnouncedDeviceToTheManualList() throws Exception {
        standIn("127.0.0.1", true);
        ListView list = searchUntilFound();
        AlertDialog d = longPressFirstRow(list);
        assertTrue(text(d.getWindow().getDecorView()).startsWith("Add Stand-in Hall(127.0.0.1) to the manual IP list"));
        click(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Registered.", ShadowToast.getTextOfLatestToast());
        DeviceRecord r = db().findByIp("127.0.0.1");
        assertEquals("true Stand-in Hall 1A MTX-SI SI000001",
                r.isAvailable() + " " + r.getDeviceName() + " " + r.getUnitId() + " " + r.getProductName() + " " + r.getSerialNo());
    }

    @Test
    public void theManualListHoldsAtMost16Devices() throws Exception {
        standIn("127.0.0.1", true);
        // With 15 manual entries stored, the 16th is added while the long-press dialog is open, so
        // its OK button meets the limit and stores nothing.
        for (int i = 1; i <= 15; i++) {
            addManual("127.0.1." + i);
        }
        ListView list = searchUntilFound();
        AlertDialog d = longPressFirstRow(list);
        addManual("127.0.1.16");
        click(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Up to 16 devices can be registered.", ShadowToast.getTextOfLatestToast());
        assertNull(db().findByIp("127.0.0.1"));
        ShadowToast.reset();
        // The same dialog coming back means the long press opened no new dialog and only showed
        // the toast.
        assertEquals(d, longPressFirstRow(list));
        assertEquals("Up to 16 devices can be registered.", ShadowToast.getTextOfLatestToast());

        DeviceSearchActivity screen = (DeviceSearchActivity) host.top();
        // The options menu is built by hand with RoboMenu; its first item opens the manual address
        // list.
        Menu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(0));
        ListView manual = host.runUntil(ManualIpActivity.class, 3000).findViewById(R.id.manualiplist);
        ShadowToast.reset();
        // Row 0 is the "Register New IP Address" row; at the limit, tapping it shows only the
        // toast, and the entry count stays 16.
        assertEquals(d, tapRow(manual, 0));
        assertEquals("Up to 16 devices can be registered.", ShadowToast.getTextOfLatestToast());
        assertEquals(16, db().countEntries());
    }

    @Test
    public void withoutWifiTheTitleSaysSoAndTheDemoOnlyDialogShowsOnce() throws Exception {
        search(false);
        host.run(800);
        TextView title = host.top().findViewById(R.id.devsearchtitle);
        assertEquals("No Wi-Fi Available", title.getText().toString());
        AlertDialog d = dialog();
        assertEquals("No Wi-Fi Available | Wi-Fi is not available. Only the demo mode can be used. | OK |",
                text(d.getWindow().getDecorView()));
        click(d, AlertDialog.BUTTON_POSITIVE);
        host.run(12500);
        assertEquals("No Wi-Fi Available", title.getText().toString());
        int shown = 0;
        for (Dialog x : ShadowDialog.getShownDialogs()) {
            // A dialog's context wraps the activity it belongs to, so only demo-only dialogs of
            // the search screen on top are counted.
            boolean own = ((android.content.ContextWrapper) x.getContext()).getBaseContext() == host.top();
            shown += own && text(x.getWindow().getDecorView()).contains("Only the demo mode") ? 1 : 0;
        }
        assertEquals(1, shown);
    }

    @Test
    public void theDemoButtonOpensTheMainScreenOnLocalData() throws Exception {
        search(false);
        host.top().findViewById(R.id.demobtn).performClick();
        WSServerActivity main = host.runUntil(WSServerActivity.class, 3000);
        assertEquals(3, main.getIntent().getIntExtra("ACCOUNTTYPE", 0));
        host.run(500);
        assertTrue(text(main.getWindow().getDecorView()), text(main.getWindow().getDecorView()).contains("Banquet Hall"));
    }

    @Test
    public void theManualListRegistersEditsAndDeletesAddressesAndTheSearchListsThem() throws Exception {
        standIn("127.0.0.2", false);
        search(true);
        host.top().findViewById(R.id.ipbtn).performClick();
        ListView manual = host.runUntil(ManualIpActivity.class, 3000).findViewById(R.id.manualiplist);
        // Each store taps row 0 to open the registration dialog, so the list ends with rows 1 and
        // 2 holding the two addresses.
        store(manual, tapRow(manual, 0), "127.0.0.2");
        store(manual, tapRow(manual, 0), "127.0.1.1");
        assertEquals("Register New IP Address | 127.0.0.2 | Stand-in Hall ID:1A MTX-SI | 127.0.1.1 | Not Connected |",
                text(manual));
        assertTrue(db().findByIp("127.0.0.2").isAvailable());
        assertFalse(db().findByIp("127.0.1.1").isAvailable());

        AlertDialog action = tapRow(manual, 2);
        assertTrue(text(action.getWindow().getDecorView()).startsWith("IP Address | 127.0.1.1"));
        // In the action dialog, the positive button opens the address dialog for editing; further
        // down, the negative button deletes the row.
        click(action, AlertDialog.BUTTON_POSITIVE);
        store(manual, dialog(), "127.0.1.2");
        assertEquals("Register New IP Address | 127.0.0.2 | Stand-in Hall ID:1A MTX-SI | 127.0.1.2 | Not Connected |",
                text(manual));
        click(tapRow(manual, 2), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Register New IP Address | 127.0.0.2 | Stand-in Hall ID:1A MTX-SI |", text(manual));
        assertEquals(1, db().countEntries());

        host.top().onBackPressed();
        ListView list = host.runUntil(DeviceSearchActivity.class, 3000).findViewById(R.id.mdnslist);
        awaitText(list, "Stand-in Hall | ID:1A MTX-SI (127.0.0.2) |", 10000);
    }

    @Test
    public void theAddressFieldsTakeOnly0To255AndMoveOn() throws Exception {
        AppHost.setWifi(false);
        AlertDialog d = tapRow(host.launch(ManualIpActivity.class).findViewById(R.id.manualiplist), 0);
        View register = d.getButton(AlertDialog.BUTTON_POSITIVE);
        assertFalse(register.isEnabled());
        type(box(d, 0), "192");
        assertTrue(box(d, 1).hasFocus());
        // "30" moves focus on at once, since a third digit would pass 255, while "25" stays.
        type(box(d, 1), "30");
        assertTrue(box(d, 2).hasFocus());
        type(box(d, 2), "256");
        assertEquals("25", box(d, 2).getText().toString());
        box(d, 2).onEditorAction(EditorInfo.IME_ACTION_NEXT);
        // DEL in the empty fourth field sends focus back to the third.
        d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        assertTrue(box(d, 2).hasFocus());
        assertFalse(register.isEnabled());
        // "next" in the empty fourth field fills in "0", which completes the address and enables
        // the button.
        box(d, 3).onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertEquals("0", box(d, 3).getText().toString());
        assertTrue(register.isEnabled());
        // Typing after a lone "0" replaces it, giving "5" rather than "05".
        type(box(d, 3), "5");
        assertEquals("5", box(d, 3).getText().toString());
        // An address of all zeros leaves the register button disabled.
        for (int i = 0; i < 4; i++) {
            box(d, i).setText("0");
        }
        assertFalse(register.isEnabled());
    }
}
