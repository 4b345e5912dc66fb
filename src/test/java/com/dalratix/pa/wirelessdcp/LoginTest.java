/*
 * Robolectric tests of the password and reset screens against a StandInDevice listening on a
 * loopback address. Each test starts the device with start, reaches EnterPasswordActivity through
 * AppHost, submits a PIN through the field's send action, and checks the next screen, the account
 * the device reports as logged in, the saved PIN, or the dialog fragment the app shows under a
 * tag. answer polls the top activity for that tag and presses the positive button, so a test steps
 * through several refusals in a fixed order. tearDown closes the host before stopping the device.
 */
package com.dalratix.pa.wirelessdcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import standin.StandInDevice;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Loopback address for this class's device; MainScreenTest and PlayerTest use other addresses
     * with the same StandInDevice.PORT.
     */
    private static final String ADDR = "127.0.0.21";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final AppHost host = new AppHost();
    /**
     * Stays null in the test that serves the port with a plain ServerSocket, which is why tearDown
     * checks it.
     */
    private StandInDevice device;

    @Before
    public void setUp() throws Exception {
        // Every test here needs the app to see Wi-Fi as on.
        AppHost.setWifi(true);
    }

    @After
    public void tearDown() {
        // The app's side is shut down first, then the device.
        host.close();
        if (device != null) {
            device.stop();
        }
    }

    /** Starts the stand-in with its data file, each given line overriding it. */
    private void start(String... lines) throws Exception {
        // With no lines the shared data file is used as is.
        File data = new File("stubs/device.properties");
        if (lines.length > 0) {
            // The TemporaryFolder rule deletes this copy after the test.
            File copy = tmp.newFile();
            // The copy is the whole base file followed by the given lines, so start("dcp.exist=0")
            // gives the base contents, a newline, then dcp.exist=0.
            Files.write(copy.toPath(), (new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8)
                    + "\n" + String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
            data = copy;
        }
        device = StandInDevice.start(ADDR, data, new File("stubs/media"), null);
    }

    /**
     * Returns the PIN the app kept after a login with the save box checked, or null when none is
     * stored.
     */
    private static String savedPassword() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("lOgiNDevICeiNfO", Context.MODE_PRIVATE)
                .getString("LoginScpPassword", null);
    }

    /**
     * Submitting through IME_ACTION_SEND goes through the field's editor action, as the keyboard's
     * send key does, rather than a button.
     */
    private static void send(EditText field, String text) {
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_SEND);
    }

    /** Waits for the dialog the top screen shows under tag and presses its positive button. */
    private void answer(String tag) throws Exception {
        // Polls for up to 15 s, letting the app run 50 ms between tries; the top activity is
        // looked up each round because screens change while waiting.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; host.run(50)) {
            Fragment f = ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentByTag(tag);
            // The fragment can exist before its dialog is created or shown, so both are checked.
            Dialog d = f == null ? null : ((DialogFragment) f).getDialog();
            if (d != null && d.isShowing()) {
                ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                // Lets the button's effects run before the test continues.
                host.run(100);
                return;
            }
        }
        fail("no dialog " + tag);
    }

    /** A second connection that logs in to the stand-in first. */
    private Socket loginElsewhere(String pin) throws Exception {
        // Waits until the app's own session has been logged out at the device, so this socket can
        // take the login.
        while (device.getLoggedIn() != null) {
            Thread.sleep(20);
        }
        Socket s = new Socket(ADDR, StandInDevice.PORT);
        // The PIN goes out in the form TimedPinEncoder produces, as the app's own login command
        // does.
        s.getOutputStream().write(("event MTX:Rmt_Login " + TimedPinEncoder.encode(pin) + "\n").getBytes(StandardCharsets.UTF_8));
        // Reading one reply line makes sure the device handled the login before the app tries; the
        // caller keeps the socket open to hold the login.
        new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
        return s;
    }

    @Test
    public void adminPinOpensMainScreenWithDevicePagesAndPresetsAndSavesPin() throws Exception {
        start();
        // No saved PIN, so nothing is tried before the user types one.
        AppHost.saveLogin(ADDR, null);
        EnterPasswordActivity screen = host.launch(EnterPasswordActivity.class);
        ((CheckBox) screen.findViewById(R.id.passSaveCheck)).setChecked(true);
        send(screen.findViewById(R.id.enter_pass_word_text), "1234");
        WSServerActivity main = host.runUntil(WSServerActivity.class, 20000);
        host.run(500);
        // PIN 1234 is the administrator PIN, which arrives as account type 1.
        assertEquals(1, main.getIntent().getIntExtra("ACCOUNTTYPE", 0));
        assertEquals("administrator", device.getLoggedIn());
        assertEquals("1234", savedPassword());
        // No log line may carry the login command with a hex argument, so the encoded PIN never
        // reaches the log.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.matches("(?s).*Rmt_Login \"[0-9A-F]+\".*"));
        }
        String shown = AppHost.text(main.getWindow().getDecorView());
        assertTrue(shown, shown.startsWith("Lobby | Stand-in Hall") && shown.contains("Lobby On | Lobby Vol"));
        ViewGroup tabs = main.findViewById(R.id.tabbarlist);
        // Clicks the tab whose label is Preset; its position is not fixed.
        for (int i = 0; i < tabs.getChildCount(); i++) {
            if (((TextView) tabs.getChildAt(i)).getText().toString().equals("Preset")) {
                tabs.getChildAt(i).performClick();
            }
        }
        host.run(300);
        shown = AppHost.text(main.getWindow().getDecorView());
        assertTrue(shown, shown.contains("01: Morning | 02: Lunch"));
    }

    @Test
    public void savedPinIsTriedFirstAndUserLoginWithBoxClearedForgetsIt() throws Exception {
        start();
        // A wrong saved PIN is tried as soon as the screen opens, which brings up the failure
        // dialog.
        AppHost.saveLogin(ADDR, "0000");
        EnterPasswordActivity screen = host.launch(EnterPasswordActivity.class);
        answer("dialog_password_failed");
        CheckBox box = screen.findViewById(R.id.passSaveCheck);
        // The box starts checked because a PIN was saved.
        assertTrue(box.isChecked());
        box.setChecked(false);
        send(screen.findViewById(R.id.enter_pass_word_text), "5678");
        WSServerActivity main = host.runUntil(WSServerActivity.class, 20000);
        // 5678 is the user PIN, account type 2; with the box cleared the saved PIN is removed.
        assertEquals(2, main.getIntent().getIntExtra("ACCOUNTTYPE", 0));
        assertEquals("user", device.getLoggedIn());
        assertNull(savedPassword());
    }

    @Test
    public void resetClearsBothPinsWithTheRightMacOnly() throws Exception {
        start();
        AppHost.saveLogin(ADDR, null);
        host.launch(EnterPasswordActivity.class).findViewById(R.id.enter_pass_resetbtn).performClick();
        ResetPasswordActivity reset = host.runUntil(ResetPasswordActivity.class, 2000);
        // One field per MAC byte; the first five are filled and the sixth is submitted.
        int[] ids = {R.id.reset_pass_mac1, R.id.reset_pass_mac2, R.id.reset_pass_mac3, R.id.reset_pass_mac4,
                R.id.reset_pass_mac5, R.id.reset_pass_mac6};
        // Tries a MAC that differs from the device's first, then the device's own.
        for (String mac : new String[] {"02:00:5E:10:00:02", device.getMacAddress()}) {
            String[] parts = mac.split(":");
            for (int i = 0; i < 5; i++) {
                ((EditText) reset.findViewById(ids[i])).setText(parts[i]);
            }
            send(reset.findViewById(ids[5]), parts[5]);
            // Every attempt asks for confirmation before anything is sent.
            answer("dialog_macaddress_inquiry");
            // A wrong MAC must leave both PINs as they were.
            if (!mac.equals(device.getMacAddress())) {
                answer("dialog_macaddress_failed");
                assertEquals("1234", device.getAdminPin());
                assertEquals("5678", device.getUserPin());
            }
        }
        // Only the matching MAC clears the PINs, and the app then returns to the password screen.
        answer("dialog_cleared_password");
        assertEquals("", device.getAdminPin());
        assertEquals("", device.getUserPin());
        EnterPasswordActivity screen = host.runUntil(EnterPasswordActivity.class, 2000);
        // With the PINs cleared, an empty PIN logs in as administrator.
        send(screen.findViewById(R.id.enter_pass_word_text), "");
        assertEquals(1, host.runUntil(WSServerActivity.class, 20000).getIntent().getIntExtra("ACCOUNTTYPE", 0));
    }

    @Test
    public void refusalsShowTheirDialogs() throws Exception {
        start();
        // A wrong PIN, so the first dialog is the password failure.
        host.enterPassword(ADDR, "9999");
        answer("dialog_password_failed");
        EditText field = host.top().findViewById(R.id.enter_pass_word_text);
        // While another connection holds the administrator or the user login, the app's attempt
        // shows the dialog for that account; closing the socket frees it for the next case.
        for (String[] c : new String[][] {{"1234", "dialog_logged_in_admin"}, {"5678", "dialog_logged_in_user"}}) {
            try (Socket other = loginElsewhere(c[0])) {
                send(field, "1234");
                answer(c[1]);
            }
        }
        device.setRunMode("emergency");
        send(field, "1234");
        answer("dialog_illegal_runmode");
        // The connections are dropped 1.5 s after the send, while the app is still talking to the
        // device.
        send(field, "1234");
        host.run(1500);
        device.dropConnections();
        answer("dialog_error");
        device.stop();
        // Restarts the device with one key overridden; each override yields its own refusal
        // dialog.
        start("dcp.exist=0");
        send(field, "1234");
        answer("dialog_dcp_exist_error");
        device.stop();
        start("paramsetver=MTX:0.9.0");
        send(field, "1234");
        answer("dialog_received_error_response");
    }

    @Test
    public void cancelClosesTheConnectionWithoutAnErrorDialog() throws Exception {
        // A listener that accepts but never answers, so the app stays waiting on its first reply.
        try (ServerSocket silentDevice = new ServerSocket(StandInDevice.PORT, 1, InetAddress.getByName(ADDR))) {
            host.enterPassword(ADDR, "1234");
            try (Socket app = silentDevice.accept()) {
                app.setSoTimeout(3000);
                BufferedReader in = new BufferedReader(new InputStreamReader(app.getInputStream(), StandardCharsets.UTF_8));
                // The first command the app sends on a new connection.
                assertEquals("devstatus runmode", in.readLine());
                host.run(300);
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
                host.run(1000);
                // A null line means the app closed the socket.
                assertNull(in.readLine());
            }
        }
        // No dialog may stay open after the cancel, so none reports an error.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(d.isShowing());
        }
    }
}
