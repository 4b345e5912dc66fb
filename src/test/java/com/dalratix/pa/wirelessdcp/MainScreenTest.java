/*
 * Robolectric tests of WSServerActivity's controller tabs: which style fragment each page gets,
 * how touches on controls reach the device and device values reach the controls, page picking,
 * logout paths, progress dialogs and demo mode. login starts one StandInDevice per test, can write
 * a settings row to DeviceDatabase first, and then logs in through AppHost; startDemo reaches the
 * same screen with Wi-Fi off through the demo button. shown, page and half walk the nested
 * fragments: controller fragment, then the style fragment in its container, then for a composite
 * the half in its own container. touch builds each MotionEvent at a control's centre but
 * dispatches it to the page's touch view, since the pages take input there.
 */
package com.dalratix.pa.wirelessdcp;

import static com.dalratix.pa.wirelessdcp.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import standin.StandInDevice;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private static final String ADDRESS = "127.0.0.22";
    /**
     * C1 is the first controller tab's fragment and C2 the second's, shown after clickTab(1).
     */
    private static final int C1 = R.id.controller1fragment;
    private static final int C2 = R.id.controller2fragment;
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
     * Style A with controller 2 on page 1, which needs no stored setting.
     */
    private void login(int style) throws Exception {
        login(style, 1);
    }

    /**
     * Logs in to the stand-in as administrator; style 2 (B, linear knobs), or a page other than 1 on
     * controller 2, is stored in devicesetting.db first.
     */
    private void login(int style, int page2) throws Exception {
        AppHost.setWifi(true);
        // Started only once per test, so the event test's three logins reuse the same device.
        if (device == null) {
            device = StandInDevice.start(ADDRESS, new File("stubs/device.properties"), new File("stubs/media"), null);
        }
        // The default style and page need no row.
        if (style != 1 || page2 != 1) {
            DeviceDatabase db = new DeviceDatabase(RuntimeEnvironment.getApplication());
            db.insertSetting(new DeviceInfo2("MTX-SI", "SI000001", true, true, true, true, 0, page2, 0, 1, style, style,
                    false, false, false));
            db.close();
        }
        // Logs in with the administrator PIN.
        main = host.login(ADDRESS, "1234");
    }

    private void startDemo() throws Exception {
        // The demo button is pressed with Wi-Fi reported off.
        AppHost.setWifi(false);
        host.launch(DeviceSearchActivity.class).findViewById(R.id.demobtn).performClick();
        main = host.runUntil(WSServerActivity.class, 3000);
    }

    private void until(BooleanSupplier condition) throws Exception {
        host.runUntil(condition, 5000);
    }

    /**
     * Returns null until the controller has put a style fragment in its container.
     */
    private StyleFragmentBase shown(int controllerId) {
        ControllerFragment c = (ControllerFragment) main.getSupportFragmentManager().findFragmentById(controllerId);
        return (StyleFragmentBase) c.getChildFragmentManager().findFragmentById(c.container.getId());
    }

    /** The page on the controller once it shows the label. */
    private StyleFragmentBase page(int controllerId, String label) throws Exception {
        // Waits up to 5 s; the assertion then reports the page's text if the label never appeared.
        until(() -> shown(controllerId) != null && text(shown(controllerId).getView()).contains(label));
        assertTrue(text(shown(controllerId).getView()), text(shown(controllerId).getView()).contains(label));
        return shown(controllerId);
    }

    /**
     * A composite page holds one half at a time in its own container; the change button swaps it.
     */
    private static StyleFragmentBase half(StyleFragmentBase composite) {
        return (StyleFragmentBase) composite.getChildFragmentManager()
                .findFragmentById(((CompositeStyleFragment) composite).container.getId());
    }

    /**
     * Converts the control's screen position into touchView's coordinates and aims at its centre,
     * dy pixels lower; a control at screen (100, 400) of size 40 by 60 under a touch view at (0,
     * 300) gives x = 120 and y = 130 + dy.
     */
    private static void touch(View touchView, int action, View at, float dy) {
        int[] a = new int[2];
        int[] b = new int[2];
        at.getLocationOnScreen(a);
        touchView.getLocationOnScreen(b);
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, a[0] - b[0] + at.getWidth() / 2f,
                a[1] - b[1] + at.getHeight() / 2f + dy, 0);
        touchView.dispatchTouchEvent(e);
        // The event is released once dispatched.
        e.recycle();
    }

    private static void press(View touchView, View control) {
        touch(touchView, MotionEvent.ACTION_DOWN, control, 0);
        touch(touchView, MotionEvent.ACTION_UP, control, 0);
    }

    /**
     * Negative dy moves the finger up; the release happens at the moved point.
     */
    private static void drag(View touchView, View control, float dy) {
        touch(touchView, MotionEvent.ACTION_DOWN, control, 0);
        touch(touchView, MotionEvent.ACTION_MOVE, control, dy);
        touch(touchView, MotionEvent.ACTION_UP, control, dy);
    }

    private void clickTab(int position) {
        ((ViewGroup) main.findViewById(R.id.tabbarlist)).getChildAt(position).performClick();
    }

    /**
     * Waits until the fragment is added, then returns its dialog.
     */
    private AlertDialog dialog(String tag) throws Exception {
        until(() -> main.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /**
     * Text of the first ProgressDialog still showing, or null, so callers can wait for one to
     * appear and then to close.
     */
    private static String progress() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ProgressDialog && d.isShowing()) {
                return text(d.getWindow().getDecorView());
            }
        }
        return null;
    }

    private String title() {
        return ((TextView) main.findViewById(R.id.controller_title_text)).getText().toString();
    }

    @Test
    public void controllerTabsShowTheDevicesPagesInStyleA() throws Exception {
        login(1);
        View page = page(C1, "Lobby On").getView();
        // Style 1 with template 0 gives StyleA1Fragment; the first fader reads 60, the first
        // switch 100, and the third switch is not latching.
        assertTrue(shown(C1) instanceof StyleA1Fragment);
        assertEquals("Lobby On | Lobby Vol | Lobby BGM | BGM Vol | Lobby Chime | Mic Vol | Lobby Mic | Chime Vol |", text(page));
        assertEquals("Lobby", title());
        assertEquals("Stand-in Hall", ((TextView) main.findViewById(R.id.controller_device_text)).getText().toString());
        assertEquals(60, ((FaderViewA) page.findViewById(R.id.style_a1_faderView1)).getValue());
        assertEquals(100, ((LatchSwitch) page.findViewById(R.id.style_a1_toggleButton1)).getValue());
        assertFalse(((LatchSwitch) page.findViewById(R.id.style_a1_toggleButton3)).getIsLatch());

        clickTab(1);
        assertTrue(text(page(C2, "Bar Vol").getView()).startsWith("Bar On"));
        assertTrue(shown(C2) instanceof StyleA2Fragment);
        assertEquals("Bar", title());
    }

    @Test
    public void movedControlsReachTheDeviceAndDeviceValuesMoveThem() throws Exception {
        // Controller 2 is set to page 3, which shows Patio instead of Bar.
        login(1, 3);
        View page = page(C1, "Lobby On").getView();
        View touchView = page.findViewById(R.id.style_a1_touchView);
        FaderViewA fader = page.findViewById(R.id.style_a1_faderView1);
        // Drags the fader's knob, the first child of its second child, 10 px up; index 4 at the
        // device holds this fader's value, which starts at 60.
        drag(touchView, ((ViewGroup) fader.getChildAt(1)).getChildAt(0), -10);
        until(() -> !device.getIndexValue(4).equals("60"));
        assertNotEquals(60, fader.getValue());
        assertEquals(String.valueOf(fader.getValue()), device.getIndexValue(4));
        // While a finger is down the fader has two more child views, and a cancel removes them
        // again.
        touch(touchView, MotionEvent.ACTION_DOWN, ((ViewGroup) fader.getChildAt(1)).getChildAt(0), 0);
        assertEquals(4, fader.getChildCount());
        touch(touchView, MotionEvent.ACTION_CANCEL, ((ViewGroup) fader.getChildAt(1)).getChildAt(0), 0);
        assertEquals(2, fader.getChildCount());

        // The latching switch writes 100 and then 0 to index 1 on alternate presses.
        LatchSwitch latching = page.findViewById(R.id.style_a1_toggleButton2);
        press(touchView, latching);
        until(() -> device.getIndexValue(1).equals("100"));
        assertEquals(100, latching.getValue());
        press(touchView, latching);
        until(() -> device.getIndexValue(1).equals("0"));
        assertEquals(0, latching.getValue());

        LatchSwitch momentary = page.findViewById(R.id.style_a1_toggleButton3);
        // The momentary switch sends 100 to index 2 but shows 0 once released.
        press(touchView, momentary);
        until(() -> device.getIndexValue(2).equals("100"));
        assertEquals("100", device.getIndexValue(2));
        assertEquals(0, momentary.getValue());

        FaderViewA fader2 = page.findViewById(R.id.style_a1_faderView2);
        LatchSwitch first = page.findViewById(R.id.style_a1_toggleButton1);
        // Values set at the device move the controls: index 5 drives the second fader and index 0
        // the first switch.
        device.setIndexValue(5, "20");
        device.setIndexValue(0, "0");
        until(() -> fader2.getValue() == 20 && first.getValue() == 0);
        assertEquals(20, fader2.getValue());
        assertEquals(0, first.getValue());
        // A momentary switch driven to 100 by the device shows it and then returns to 0 by itself.
        device.setIndexValue(2, "100");
        until(() -> momentary.getValue() == 100);
        assertEquals(100, momentary.getValue());
        until(() -> momentary.getValue() == 0);
        assertEquals(0, momentary.getValue());

        clickTab(1);
        View patio = page(C2, "Patio Call").getView();
        View patioTouch = patio.findViewById(R.id.style_a1_touchView);
        MyToggleButtonA call = patio.findViewById(R.id.style_a4_toggleButton4);
        // The Patio call switch reads 100 while a finger is down and 0 after a cancel; a full
        // press sends 100 to index 27.
        touch(patioTouch, MotionEvent.ACTION_DOWN, call, 0);
        assertEquals(100, call.getValue());
        touch(patioTouch, MotionEvent.ACTION_CANCEL, call, 0);
        assertEquals(0, call.getValue());
        press(patioTouch, call);
        until(() -> device.getIndexValue(27).equals("100"));
        assertEquals("100", device.getIndexValue(27));
    }

    @Test
    public void controllerTabsShowTheDevicesPagesInStyleBAndFlagsSwitchHalves() throws Exception {
        // Style 2 shows a composite page whose first half, EnabledStyleFragment, holds the knobs.
        login(2);
        StyleFragmentBase composite = page(C1, "Lobby Vol");
        assertTrue(composite instanceof CompositeStyleFragment);
        View knobs = half(composite).getView();
        assertTrue(half(composite) instanceof EnabledStyleFragment);
        View touchView = knobs.findViewById(R.id.style_b1_touchView);
        FaderViewB knob = knobs.findViewById(R.id.style_b1_faderView1);
        assertEquals(60, knob.getValue());
        // A 20 px upward drag changes the knob and sends its new value to index 4.
        drag(touchView, knob, -20);
        until(() -> !device.getIndexValue(4).equals("60"));
        assertNotEquals(60, knob.getValue());
        assertEquals(String.valueOf(knob.getValue()), device.getIndexValue(4));
        // A drag ended by a cancel still leaves the device at the knob's value.
        touch(touchView, MotionEvent.ACTION_DOWN, knob, 0);
        touch(touchView, MotionEvent.ACTION_MOVE, knob, -20);
        touch(touchView, MotionEvent.ACTION_CANCEL, knob, -20);
        until(() -> device.getIndexValue(4).equals(String.valueOf(knob.getValue())));
        int held = knob.getValue();
        // A move with no distance leaves the knob's value as it was.
        touch(touchView, MotionEvent.ACTION_DOWN, knob, 0);
        touch(touchView, MotionEvent.ACTION_MOVE, knob, 0);
        assertEquals(held, knob.getValue());
        touch(touchView, MotionEvent.ACTION_UP, knob, 0);

        // The change button in each half swaps to the other: knobs to StyleB12Fragment switches
        // and back.
        press(touchView, knobs.findViewById(R.id.style_b1_change_flagment_button));
        page(C1, "Lobby On");
        View switches = half(composite).getView();
        assertTrue(half(composite) instanceof StyleB12Fragment);
        press(switches.findViewById(R.id.style_b1_2_touchView), switches.findViewById(R.id.style_b1_2_change_flagment_button));
        page(C1, "Lobby Vol");
        assertTrue(half(composite) instanceof EnabledStyleFragment);

        clickTab(1);
        page(C2, "Bar Vol");
        // In style B the second controller's page is a SliderStyleFragment.
        assertTrue(shown(C2) instanceof SliderStyleFragment);
    }

    @Test
    public void thePickedPageIsShownAndKeptForTheNextLogin() throws Exception {
        login(1);
        page(C1, "Lobby On");
        main.findViewById(R.id.pagebtn).performClick();
        ListView list = host.runUntil(SelectPageActivity.class, 3000).findViewById(R.id.pagelist);
        // The page list shows the device's pages in order; position 2 is Hall, drawn with
        // StyleA3Fragment.
        assertTrue(text(list), text(list).startsWith("Lobby | Bar | Hall | Patio |"));
        list.performItemClick(list.getChildAt(2), 2, 2);
        host.runUntil(WSServerActivity.class, 3000);
        page(C1, "Hall On");
        assertTrue(shown(C1) instanceof StyleA3Fragment);
        assertEquals("Hall", title());

        // Logs out through the back dialog, then logs in again to the same device.
        main.onBackPressed();
        dialog("dialog_backwidget").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.runUntil(DeviceSearchActivity.class, 3000);
        login(1);
        // The second login opens on Hall, so the picked page is kept across the logout.
        page(C1, "Hall On");
        assertEquals("Hall", title());
    }

    @Test
    public void backAsksAndYesLogsOutToTheDeviceSearch() throws Exception {
        login(1);
        main.onBackPressed();
        AlertDialog d = dialog("dialog_backwidget");
        assertTrue(text(d.getWindow().getDecorView()).contains("Are you sure you want to disconnect"));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Yes returns to the device search screen and the device then reports no login.
        assertTrue(host.runUntil(DeviceSearchActivity.class, 3000) != null);
        until(() -> device.getLoggedIn() == null);
        assertNull(device.getLoggedIn());
    }

    @Test
    public void leavingTheAppLogsOutAndComingBackStartsAtTheSplash() throws Exception {
        login(1);
        // Leaving the app logs out at the device; returning starts over at SplashActivity.
        host.leaveApp();
        until(() -> device.getLoggedIn() == null);
        assertNull(device.getLoggedIn());
        host.returnToApp();
        assertTrue(host.runUntil(SplashActivity.class, 3000) != null);
    }

    @Test
    public void deviceEventsLogOutAndShowTheirDialog() throws Exception {
        // One tag per event, in order: emergency, dropped connection, and an error reply to a
        // request sent through DeviceClient.
        String[] tags = {"dialog_error_notify_emergency", "dialog_error", "dialog_error_scp_response"};
        for (int i = 0; i < 3; i++) {
            login(1);
            if (i == 0) {
                device.emergency();
            } else if (i == 1) {
                device.dropConnections();
            } else {
                // A raw request sent on the app's own connection; the device's reply brings up the
                // error-response dialog.
                DeviceClient.getInstance().send2("get MTX:Dcp_Index_Val 0 99\n");
            }
            AlertDialog d = dialog(tags[i]);
            until(() -> device.getLoggedIn() == null);
            assertNull(device.getLoggedIn());
            // The dropped-connection dialog is left with its negative button, the others with the
            // positive one.
            d.getButton(i == 1 ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE).performClick();
            host.run(300);
            // The first two events lead to the device search, the error reply to the password
            // screen.
            assertTrue(String.valueOf(host.top()), (i < 2 ? DeviceSearchActivity.class : EnterPasswordActivity.class).isInstance(host.top()));
            // Puts the run mode back to normal so the next round can log in.
            device.setRunMode("normal");
        }
    }

    @Test
    public void presetRecallAndEditorSyncShowProgressAndReloadThePages() throws Exception {
        login(1);
        StyleFragmentBase before = page(C1, "Lobby On");
        // A recall at the device shows a progress dialog naming the device, then the pages are
        // rebuilt with new fragments.
        device.recallPreset(3);
        until(() -> progress() != null);
        assertTrue(progress(), progress().startsWith("Preset Recall | Synchronizing with Stand-in Hall"));
        until(() -> progress() == null && shown(C1) != before);
        assertNull(progress());
        assertNotSame(before, page(C1, "Lobby On"));

        StyleFragmentBase recalled = shown(C1);
        // Editor sync keeps the progress dialog up until it is turned off, and the pages are
        // rebuilt afterwards.
        device.setEditorSync(true);
        until(() -> progress() != null);
        assertTrue(progress(), progress().contains("The editor is synchronizing"));
        device.setEditorSync(false);
        until(() -> progress() == null && shown(C1) != recalled);
        assertNull(progress());
        assertNotSame(recalled, page(C1, "Lobby On"));
    }

    @Test
    public void demoModeShowsLocalPagesOnBothTabs() throws Exception {
        startDemo();
        View page = page(C1, "Lobby").getView();
        assertTrue(shown(C1) instanceof StyleA1Fragment);
        // Demo pages come from local data: the first fader reads 10 and the title is Banquet Hall.
        assertEquals(10, ((FaderViewA) page.findViewById(R.id.style_a1_faderView1)).getValue());
        assertEquals("Banquet Hall", title());
        clickTab(1);
        page(C2, "Bar");
        assertTrue(shown(C2) instanceof StyleA2Fragment);
    }

    @Test
    public void templateAndStylePickTheFragment() throws Exception {
        startDemo();
        ControllerFragment c = (ControllerFragment) main.getSupportFragmentManager().findFragmentById(C1);
        // Expected fragment per style (row, style 1 then 2) and template (column 0 to 4).
        Class<?>[][] expected = {
            {StyleA1Fragment.class, StyleA2Fragment.class, StyleA3Fragment.class, StyleA4Fragment.class, StyleA5Fragment.class},
            {CompositeStyleFragment.class, SliderStyleFragment.class, KnobStyleFragment.class, RotateStyleFragment.class,
                StyleDemoFragment.class}};
        for (int style = 1; style <= 2; style++) {
            for (int template = 0; template <= 4; template++) {
                c.showStyleFragment(template, style, 1);
                host.run(50);
                assertTrue(template + "/" + style, expected[style - 1][template].isInstance(shown(C1)));
            }
        }
        // Template 0 in style 2 is a composite whose first half is EnabledStyleFragment.
        c.showStyleFragment(0, 2, 1);
        host.run(50);
        assertTrue(half(shown(C1)) instanceof EnabledStyleFragment);
        StyleFragmentBase kept = shown(C1);
        // Template 5 and style 3 fall outside the table above; the test expects the same fragment
        // instance to stay on screen.
        c.showStyleFragment(5, 2, 1);
        c.showStyleFragment(0, 3, 1);
        host.run(50);
        assertSame(kept, shown(C1));
    }
}
