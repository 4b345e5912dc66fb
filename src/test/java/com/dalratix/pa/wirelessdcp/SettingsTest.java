/*
 * Drives the app's settings screens under Robolectric against a StandInDevice on ADDRESS, then
 * checks both the screens and the device's own state: PINs, logged-in role, the clock it was sent,
 * and the per-device row in DeviceDatabase. Each test logs in with a PIN through AppHost, and the
 * helpers chain from there. openSettings clicks the main screen's Settings button, found by its
 * text. open clicks a settings row found by its title, dialog and answer find a dialog fragment by
 * tag on the top screen, and back presses Back on that screen. The main field is set by each login
 * and read by openSettings and controllerPage, so a login or the demo start must come first.
 */
package com.dalratix.pa.wirelessdcp;

import static com.dalratix.pa.wirelessdcp.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import standin.StandInDevice;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Every test's device binds to this loopback address and logins connect to it; the fixture's
     * PINs are 1234 for the administrator and 5678 for the user, as pinRules checks at its end.
     */
    private static final String ADDRESS = "127.0.0.24";
    private final AppHost host = new AppHost();
    private StandInDevice device;
    /**
     * The WSServerActivity from the latest login or demo start; it is reassigned whenever a test
     * logs in again.
     */
    private WSServerActivity main;

    @Before
    public void setUp() throws Exception {
        // Each test starts with Wi-Fi set on through AppHost; demoRowsAndNoDeviceCommands sets it
        // off for its own run.
        AppHost.setWifi(true);
        // A fresh device per test re-reads stubs/device.properties, so PINs and login state
        // changed by one test start over in the next; the null instance name means no mDNS
        // announcement, so the app reaches the device only by address.
        device = StandInDevice.start(ADDRESS, new File("stubs/device.properties"), new File("stubs/media"), null);
    }

    @After
    public void tearDown() {
        // The host is closed before the device is stopped, and stop also closes any connection
        // still open.
        host.close();
        device.stop();
    }

    private SettingsActivity login(String pin) throws Exception {
        main = host.login(ADDRESS, pin);
        return openSettings();
    }

    private SettingsActivity openSettings() throws Exception {
        // The button is found by its visible text rather than its id; if no view carries that
        // text, find returns null and the click throws NullPointerException.
        find(main.getWindow().getDecorView(), main.getString(R.string.btn_Settings)).performClick();
        return host.runUntil(SettingsActivity.class, 3000);
    }

    /**
     * Searches depth-first in child order and returns the first TextView whose whole text equals
     * the given text, buttons included since Button extends TextView, or null when none matches.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Titles come from the list adapter's items, each cast to MenuItem2, so the order is the
     * adapter's and rows not yet laid out as views still count.
     */
    private static List<String> rows(SettingsActivity s) {
        ListView list = s.findViewById(R.id.settinglist);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((MenuItem2) list.getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    /**
     * String ids are resolved through the application's resources, so expected lists match the row
     * titles in the locale of the run.
     */
    private static List<String> titles(int... ids) {
        List<String> titles = new ArrayList<>();
        for (int id : ids) {
            titles.add(RuntimeEnvironment.getApplication().getString(id));
        }
        return titles;
    }

    /** Taps the settings row with the given title and runs until the screen it opens is on top. */
    private <T extends Activity> T open(SettingsActivity s, int title, Class<T> screen) throws Exception {
        // indexOf gives -1 for a missing row, and the assertion's message is the title, so a
        // failure names the row that was not offered.
        int pos = rows(s).indexOf(s.getString(title));
        assertTrue(s.getString(title), pos >= 0);
        ((ListView) s.findViewById(R.id.settinglist)).performItemClick(null, pos, pos);
        // The click passes no view and uses the position as the id; the expected screen is
        // SettingsActivity itself when the row opens a dialog rather than a new screen.
        return host.runUntil(screen, 3000);
    }

    /** The dialog shown under tag on the screen on top, waited for. */
    private AlertDialog dialog(String tag) throws Exception {
        // The dialog is looked up once more after the wait, because await only reports whether it
        // appeared.
        await(() -> shown(tag) != null);
        return shown(tag);
    }

    private AlertDialog shown(String tag) {
        // The top screen must be a FragmentActivity or the cast throws.
        DialogFragment f = (DialogFragment) ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentByTag(tag);
        // A fragment that exists but has no dialog yet, or whose dialog is hidden, counts as not
        // shown, so dialog keeps waiting.
        return f != null && f.getDialog() != null && f.getDialog().isShowing() ? (AlertDialog) f.getDialog() : null;
    }

    private void answer(String tag, int button) throws Exception {
        // The answer takes AlertDialog.BUTTON_POSITIVE or BUTTON_NEGATIVE; running the host for
        // 150 afterwards lets the answer's follow-up start before the next step.
        dialog(tag).getButton(button).performClick();
        host.run(150);
    }

    private void back() throws Exception {
        host.top().onBackPressed();
        host.run(150);
    }

    private DeviceInfo2 stored() {
        DeviceDatabase db = new DeviceDatabase(RuntimeEnvironment.getApplication());
        // Stored settings are keyed by product name and serial number, the same pair that
        // rowsFollowAccountTypeFlagsAndDeviceVersion seeds; a new database helper is opened and
        // closed for each read.
        DeviceInfo2 info = db.findSetting("MTX-SI", "SI000001");
        db.close();
        return info;
    }

    /** The style fragment the main screen's first controller page shows. */
    private Object controllerPage() {
        // Tests compare this first child page by type, or by identity, to see whether the main
        // screen rebuilt it.
        return ((ControllerFragment) main.getSupportFragmentManager().findFragmentById(R.id.controller1fragment))
                .getChildFragmentManager().getFragments().get(0);
    }

    private void await(BooleanSupplier done) throws Exception {
        // The wait has a limit of 5000, and the condition is checked again afterwards, so a wait
        // that runs out fails the test instead of going on.
        host.runUntil(done, 5000);
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void selectDeviceAsksThenLogsOut() throws Exception {
        SettingsActivity s = login("1234");
        assertEquals("Stand-in Hall ID:01A MTX-SI", ((MenuItem2) ((ListView) s.findViewById(R.id.settinglist))
                .getAdapter().getItem(0)).getSubTitle());
        open(s, R.string.label_SelectDevice, SettingsActivity.class);
        // Declining the question leaves the settings screen on top and the administrator still
        // logged in.
        answer("dialog_go_deviceselect", AlertDialog.BUTTON_NEGATIVE);
        assertTrue(host.top() instanceof SettingsActivity);
        assertEquals("administrator", device.getLoggedIn());
        open(s, R.string.label_SelectDevice, SettingsActivity.class);
        // Accepting opens device search; the device sees the logout only once the app has sent it,
        // hence the wait on getLoggedIn.
        answer("dialog_go_deviceselect", AlertDialog.BUTTON_POSITIVE);
        assertNotNull(host.runUntil(DeviceSearchActivity.class, 3000));
        await(() -> device.getLoggedIn() == null);
    }

    @Test
    public void changePasswordChangesPinsOnDevice() throws Exception {
        ChangePasswordActivity c = open(login("1234"), R.string.label_ChangePassword, ChangePasswordActivity.class);
        // No PIN is saved in the saved-login preferences after this login.
        assertNull(RuntimeEnvironment.getApplication().getSharedPreferences("lOgiNDevICeiNfO", 0)
                .getString("LoginScpPassword", null));
        // Giving 1234 as the current PIN and 4321 twice changes the administrator PIN, and the
        // device's own copy confirms it.
        enterPins(c, "1234", "4321", "4321");
        answer("dialog_adminchanged", AlertDialog.BUTTON_POSITIVE);
        assertEquals("4321", device.getAdminPin());
        // The staff toggle switches the form to the user PIN, which goes from 5678 to 8765;
        // StandInDevice accepts PIN changes only from an administrator session.
        c.findViewById(R.id.staffTglButton).performClick();
        enterPins(c, "5678", "8765", "8765");
        answer("dialog_userchanged", AlertDialog.BUTTON_POSITIVE);
        assertEquals("8765", device.getUserPin());
        back();
        // Back has left Change Password, so the settings screen is on top for the logout through
        // Select Device.
        open((SettingsActivity) host.top(), R.string.label_SelectDevice, SettingsActivity.class);
        answer("dialog_go_deviceselect", AlertDialog.BUTTON_POSITIVE);
        await(() -> device.getLoggedIn() == null);
        // Logging in with the new user PIN gives the user role, and that role sees only four rows.
        main = host.login(ADDRESS, "8765");
        assertEquals("user", device.getLoggedIn());
        assertEquals(titles(R.string.label_SelectDevice, R.string.label_About, R.string.label_Version,
                R.string.label_Legal), rows(openSettings()));
    }

    private void enterPins(ChangePasswordActivity c, String current, String pin, String repeat) throws Exception {
        ((EditText) c.findViewById(R.id.enter_current_pass_word_text)).setText(current);
        ((EditText) c.findViewById(R.id.enter_your_new_pass_word_text)).setText(pin);
        EditText field = c.findViewById(R.id.reenter_your_new_pass_word_text);
        field.setText(repeat);
        // The last field's send action submits the form, as the keyboard's send key would.
        field.onEditorAction(EditorInfo.IME_ACTION_SEND);
        host.run(100);
    }

    @Test
    public void pinRules() throws Exception {
        ChangePasswordActivity c = open(login("1234"), R.string.label_ChangePassword, ChangePasswordActivity.class);
        EditText current = c.findViewById(R.id.enter_current_pass_word_text);
        EditText pin = c.findViewById(R.id.enter_your_new_pass_word_text);
        // A three-digit PIN brings dialog_4digi; afterwards the current PIN stays and the new PIN
        // field is cleared.
        enterPins(c, "1234", "123", "123");
        answer("dialog_4digi", AlertDialog.BUTTON_POSITIVE);
        assertEquals("1234", current.getText().toString());
        assertEquals("", pin.getText().toString());
        enterPins(c, "1234", "1111", "2222");
        answer("dialog_nomatch", AlertDialog.BUTTON_POSITIVE);
        // A wrong current PIN fails on the device: dialog_adminfailed appears, the current field
        // is cleared and the new PIN is kept.
        enterPins(c, "9999", "1111", "1111");
        answer("dialog_adminfailed", AlertDialog.BUTTON_POSITIVE);
        assertEquals("", current.getText().toString());
        assertEquals("1111", pin.getText().toString());
        c.findViewById(R.id.staffTglButton).performClick();
        // Switching to the staff form clears the new PIN field.
        assertEquals("", pin.getText().toString());
        // The administrator PIN given as the current user PIN fails, because StandInDevice
        // compares it with the user PIN 5678.
        enterPins(c, "1234", "1111", "1111");
        answer("dialog_userfailed", AlertDialog.BUTTON_POSITIVE);
        assertEquals("1234", device.getAdminPin());
        assertEquals("5678", device.getUserPin());
    }

    @Test
    public void staffSettingsApplyAtNextStaffLogin() throws Exception {
        EditPageListActivity e = open(login("1234"), R.string.label_StaffSettings, EditPageListActivity.class);
        // The screen lists the device's four page names, then Preset, Player and Adjust Device
        // Time.
        assertEquals("Lobby | Bar | Hall | Patio | Preset | Player | Adjust Device Time |", text(e.getWindow().getDecorView()));
        ((CheckBox) e.findViewById(R.id.staff_settings_page1checkBox)).setChecked(false);
        ((CheckBox) e.findViewById(R.id.staff_settings_page3checkBox)).setChecked(false);
        e.findViewById(R.id.staff_settings_presettglbtn).performClick();
        e.findViewById(R.id.staff_settings_adjusttglbtn).performClick();
        back();
        DeviceInfo2 info = stored();
        // After Back the stored settings hold: pages 0 and 2 off, pages 1 and 3 on, preset on,
        // player off and adjust-time on. So checkbox page1 maps to page 0 and page3 to page 2.
        assertEquals(Arrays.asList(false, true, false, true, true, false, true), Arrays.asList(info.isPageEnabled(0),
                info.isPageEnabled(1), info.isPageEnabled(2), info.isPageEnabled(3), info.isPresetEnabled(), info.isPlayer(),
                info.isAdjustDeviceTime()));
        open((SettingsActivity) host.top(), R.string.label_SelectDevice, SettingsActivity.class);
        answer("dialog_go_deviceselect", AlertDialog.BUTTON_POSITIVE);
        await(() -> device.getLoggedIn() == null);

        SettingsActivity s = login("5678");
        // The new settings apply at the next user login: Adjust Device Time is offered here, while
        // Change Password, Staff Settings and Style are not.
        assertEquals(titles(R.string.label_SelectDevice, R.string.label_AdjustDeviceTime, R.string.label_About,
                R.string.label_Version, R.string.label_Legal), rows(s));
        back();
        String tabs = text(main.getWindow().getDecorView());
        // With page 0 off, the tabs begin at Bar and still end with two controller tabs, Preset
        // and Settings.
        assertTrue(tabs, tabs.startsWith("Bar | ") && tabs.endsWith("Controller | Controller | Preset | Settings |"));
        main.findViewById(R.id.pagebtn).performClick();
        SelectPageActivity p = host.runUntil(SelectPageActivity.class, 3000);
        // The page picker offers only the enabled pages 1 and 3, plus None.
        assertEquals("Bar | Patio | " + p.getString(R.string.label_None) + " |", text(p.findViewById(R.id.pagelist)));
    }

    @Test
    public void adjustDeviceTimeSendsPhoneTime() throws Exception {
        AdjustDeviceTimeActivity a = open(login("1234"), R.string.label_AdjustDeviceTime, AdjustDeviceTimeActivity.class);
        TextView clock = a.findViewById(R.id.clocktext);
        await(() -> clock.length() > 0);
        String first = clock.getText().toString();
        assertTrue(first, first.matches("\\d\\d:\\d\\d:\\d\\d"));
        // The clock field fills in as hh:mm:ss and then changes, which shows that it keeps
        // running.
        await(() -> !first.equals(clock.getText().toString()));
        a.findViewById(R.id.adjusttimebutton).performClick();
        answer("dialog_adjust_time", AlertDialog.BUTTON_POSITIVE);
        dialog("dialog_date_time_adjusted");
        long now = System.currentTimeMillis();
        // The device keeps the exact string it was sent, which is parsed here in the default time
        // zone.
        long sent = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse(device.getClockSet()).getTime();
        // dst is the daylight-saving part of the zone's current offset. In a zone one hour ahead
        // of its standard time it is 3 600 000, so the sent string must equal local time less that
        // hour, within 5000 ms. Outside daylight saving dst is 0.
        long dst = java.util.TimeZone.getDefault().getOffset(now) - java.util.TimeZone.getDefault().getRawOffset();
        assertTrue(device.getClockSet(), Math.abs(now - dst - sent) < 5000);
    }

    @Test
    public void styleIsSavedAndUsedByControllerPages() throws Exception {
        main = host.login(ADDRESS, "1234");
        ChangeStyleActivity c = open(openSettings(), R.string.label_Style, ChangeStyleActivity.class);
        // Slider and rotate start selected; clicking the knob and cross images selects those in
        // their place.
        assertEquals(View.VISIBLE, c.findViewById(R.id.sliderImageOn).getVisibility());
        assertEquals(View.VISIBLE, c.findViewById(R.id.rotateImageOn).getVisibility());
        c.findViewById(R.id.knobImageOff).performClick();
        c.findViewById(R.id.crossImageOff).performClick();
        assertEquals(View.VISIBLE, c.findViewById(R.id.knobImageOn).getVisibility());
        assertEquals(View.INVISIBLE, c.findViewById(R.id.sliderImageOn).getVisibility());
        back();
        // The first Back saves both style choices, each as 2; the second Back returns to the main
        // screen.
        assertEquals(2, stored().getStyleMode());
        assertEquals(2, stored().getStyleAction());
        back();
        assertTrue(host.top() instanceof WSServerActivity);
        // Back on the main screen, the first controller page is rebuilt as a
        // CompositeStyleFragment.
        await(() -> controllerPage() instanceof CompositeStyleFragment);
    }

    @Test
    public void versionAndLegal() throws Exception {
        SettingsActivity s = login("1234");
        open(s, R.string.label_Version, SettingsActivity.class);
        String version = s.getPackageManager().getPackageInfo(s.getPackageName(), 0).versionName;
        String shown = text(dialog("dialog_show_copyright").getWindow().getDecorView());
        // The expected text is msg_Version formatted with the installed package's versionName,
        // plus msg_Copyright.
        assertTrue(shown, shown.contains(s.getString(R.string.msg_Version, version)) && shown.contains(s.getString(R.string.msg_Copyright)));
        answer("dialog_show_copyright", AlertDialog.BUTTON_POSITIVE);
        ShowDocumentActivity d = open(s, R.string.label_Legal, ShowDocumentActivity.class);
        assertEquals(s.getString(R.string.actTitle_Legal), ((TextView) d.findViewById(R.id.showdoctitle)).getText().toString());
        assertEquals("file:///android_asset/legal.html", shadowOf((android.webkit.WebView) d.findViewById(R.id.docWebView)).getLastLoadedUrl());
        // The asset behind the loaded URL must exist and contain a body tag.
        assertTrue(new String(d.getAssets().open("legal.html").readAllBytes(), "UTF-8").contains("<body>"));
        back();
        assertTrue(host.top() instanceof SettingsActivity);
    }

    @Test
    public void demoRowsAndNoDeviceCommands() throws Exception {
        AppHost.setWifi(false);
        // With Wi-Fi off, the demo button on device search opens the main screen with no device
        // connected.
        host.launch(DeviceSearchActivity.class).findViewById(R.id.demobtn).performClick();
        main = host.runUntil(WSServerActivity.class, 3000);
        SettingsActivity s = openSettings();
        // The demo row set has Adjust Device Time and Style but not Change Password or Staff
        // Settings.
        assertEquals(titles(R.string.label_SelectDevice, R.string.label_AdjustDeviceTime, R.string.label_Style,
                R.string.label_About, R.string.label_Version, R.string.label_Legal), rows(s));
        open(s, R.string.label_AdjustDeviceTime, AdjustDeviceTimeActivity.class).findViewById(R.id.adjusttimebutton).performClick();
        answer("dialog_adjust_time", AlertDialog.BUTTON_POSITIVE);
        dialog("dialog_date_time_adjusted");
        // The demo flow shows the same dialogs but sends no time to the device.
        assertNull(device.getClockSet());
        back();
        // In demo mode Select Device opens device search directly, with no question to answer.
        assertNotNull(open(s, R.string.label_SelectDevice, DeviceSearchActivity.class));
    }

    @Test
    public void rowsFollowAccountTypeFlagsAndDeviceVersion() throws Exception {
        device.stop();
        File data = File.createTempFile("device", ".properties");
        data.deleteOnExit();
        // The copy lowers paramsetver from MTX:1.3.0 to MTX:1.1.0; if that exact text is missing
        // from the fixture file, replace silently changes nothing.
        Files.write(data.toPath(), new String(Files.readAllBytes(new File("stubs/device.properties").toPath()), "UTF-8")
                .replace("paramsetver=MTX:1.3.0", "paramsetver=MTX:1.1.0").getBytes("UTF-8"));
        device = StandInDevice.start(ADDRESS, data, new File("stubs/media"), null);
        // The stored row for this product and serial is written before login, so the app finds it
        // when it connects.
        new DeviceDatabase(RuntimeEnvironment.getApplication()).insertSetting(new DeviceInfo2("MTX-SI", "SI000001",
                true, true, true, true, 0, 1, 0, 1, 1, 1, false, false, true));
        SettingsActivity s = login("1234");
        // With this data the administrator gets Change Password, Staff Settings and Style but,
        // unlike the default fixture, not Adjust Device Time.
        assertEquals(titles(R.string.label_SelectDevice, R.string.label_ChangePassword, R.string.label_StaffSettings,
                R.string.label_Style, R.string.label_About, R.string.label_Version, R.string.label_Legal), rows(s));
        open(s, R.string.label_Style, ChangeStyleActivity.class);
        back();
        assertEquals(View.INVISIBLE, open(s, R.string.label_StaffSettings, EditPageListActivity.class)
                .findViewById(R.id.staff_settings_functions).getVisibility());
        back();
        open(s, R.string.label_SelectDevice, SettingsActivity.class);
        answer("dialog_go_deviceselect", AlertDialog.BUTTON_POSITIVE);
        await(() -> device.getLoggedIn() == null);
        s = login("5678");
        assertEquals(titles(R.string.label_SelectDevice, R.string.label_About, R.string.label_Version,
                R.string.label_Legal), rows(s));
        open(s, R.string.label_Legal, ShowDocumentActivity.class);
    }

    @Test
    public void editorSyncOnSettingsScreenReloadsMainScreen() throws Exception {
        SettingsActivity s = login("1234");
        // Kept so the final wait can tell by identity whether the main screen built a new
        // controller page.
        Object shown = controllerPage();
        EditPageListActivity e = open(s, R.string.label_StaffSettings, EditPageListActivity.class);
        // Editor sync starting on the device is notified to the logged-in app while Staff Settings
        // is open, and a progress dialog with msg_EditorSyncing appears until the sync ends.
        device.setEditorSync(true);
        await(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(text(progress.getWindow().getDecorView()).contains(e.getString(R.string.msg_EditorSyncing)));
        device.setEditorSync(false);
        await(() -> !progress.isShowing());
        back();
        // Each settings screen finishes with result code 3 as it is left, after which the main
        // screen replaces its controller page.
        assertEquals(3, shadowOf(e).getResultCode());
        back();
        assertEquals(3, shadowOf(s).getResultCode());
        assertTrue(host.top() instanceof WSServerActivity);
        await(() -> shown != controllerPage());
    }

    @Test
    public void deviceErrorsOnSettingsScreens() throws Exception {
        open(login("1234"), R.string.label_Legal, ShowDocumentActivity.class);
        // Dropping every connection while the Legal page is open brings dialog_error, and its OK
        // leads back to PIN entry.
        device.dropConnections();
        answer("dialog_error", AlertDialog.BUTTON_POSITIVE);
        assertTrue(host.top() instanceof EnterPasswordActivity);

        open(login("1234"), R.string.label_AdjustDeviceTime, AdjustDeviceTimeActivity.class);
        // The app itself asks for preset 4, which the device answers with ERROR ssrecall
        // InvalidArgument.
        DeviceClient.getInstance().recallPreset(4);
        String error = text(dialog("dialog_error_scp_response").getWindow().getDecorView());
        assertTrue(error, error.contains("ERROR ssrecall InvalidArgument"));
        // After that error the app logs out, and the dialog's negative button goes to device
        // search.
        await(() -> device.getLoggedIn() == null);
        answer("dialog_error_scp_response", AlertDialog.BUTTON_NEGATIVE);
        assertTrue(host.top() instanceof DeviceSearchActivity);

        open(login("1234"), R.string.label_ChangePassword, ChangePasswordActivity.class);
        // The emergency run mode is notified to the logged-in app, which shows
        // dialog_error_notify_emergency and logs out; OK then leads to device search.
        device.emergency();
        dialog("dialog_error_notify_emergency");
        await(() -> device.getLoggedIn() == null);
        answer("dialog_error_notify_emergency", AlertDialog.BUTTON_POSITIVE);
        assertTrue(host.top() instanceof DeviceSearchActivity);
    }
}
