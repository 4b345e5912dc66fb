package com.dalratix.pa.wirelessdcp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The host's part of running the app under Robolectric: the emulated Wi-Fi connection (carrying
 * 127.0.0.1), the task list the app reads to see whether it is on top, the main looper and the
 * app's timers in real time, and the start of each activity the app asks for.
 */
public class AppHost {
    private final List<Dialog> seenDialogs = new ArrayList<>();

    /** Connects the emulated Wi-Fi (address 127.0.0.1), or leaves the phone without a network. */
    public static void setWifi(boolean connected) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!connected) {
            shadowOf(cm).setActiveNetworkInfo(null);
            return;
        }
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);
    }

    /** Puts another app's activity on top of the task list, as when the user leaves the app. */
    public static void setTopPackage(String packageName) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(packageName, packageName + ".Main");
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setTasks(Collections.singletonList(task));
    }

    /** One started activity, with the one that started it for a result, if any. */
    private static final class Screen {
        ActivityController<? extends Activity> controller;
        Activity parent;
        int requestCode = -1;
        boolean resumed;
        boolean stopped;
        long destroyAt;
    }

    private final List<Screen> stack = new ArrayList<>();

    /** Starts the launcher activity. */
    public <T extends Activity> T launch(Class<T> activityClass) {
        return launch(activityClass, new Intent(RuntimeEnvironment.getApplication(), activityClass));
    }

    /**
     * Starts an activity as the system does: an existing one of the same class is cleared with
     * the screens above it when the intent says FLAG_ACTIVITY_CLEAR_TOP; the screen below is paused
     * before the new one starts and stopped after it.
     */
    public <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        setTopPackage(RuntimeEnvironment.getApplication().getPackageName());
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = 0; i < stack.size(); i++) {
                if (activityClass.isInstance(stack.get(i).controller.get())) {
                    for (Screen s : new ArrayList<>(stack.subList(i, stack.size()))) {
                        s.controller.get().finish();
                        end(s);
                    }
                    break;
                }
            }
        }
        for (Screen s : stack) {
            if (s.resumed && s.controller.get().isFinishing()) {
                s.controller.pause();
                s.resumed = false;
            }
        }
        Screen below = topScreen();
        Screen screen = new Screen();
        if (below != null) {
            ShadowActivity.IntentForResult forResult = shadowOf(below.controller.get()).peekNextStartedActivityForResult();
            if (forResult != null && forResult.intent.filterEquals(intent)) {
                shadowOf(below.controller.get()).getNextStartedActivityForResult();
                screen.parent = below.controller.get();
                screen.requestCode = forResult.requestCode;
            }
            if (below.resumed) {
                below.controller.pause();
                below.resumed = false;
            }
        }
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        screen.controller = controller;
        screen.resumed = true;
        stack.add(screen);
        if (below != null && !below.stopped) {
            below.controller.stop();
            below.stopped = true;
        }
        return controller.get();
    }

    private Screen topScreen() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (!stack.get(i).controller.get().isFinishing()) {
                return stack.get(i);
            }
        }
        return null;
    }

    /** The activity on top: the last one started that has not finished. */
    public Activity top() {
        Screen s = topScreen();
        return s == null ? null : s.controller.get();
    }

    /** Ends a finished screen at once: see leave and destroy. */
    private void end(Screen s) {
        leave(s);
        destroy(s);
    }

    /** A finished screen is paused and its result handed to the screen that asked for it. */
    private void leave(Screen s) {
        if (s.resumed) {
            s.controller.pause();
            s.resumed = false;
        }
        if (s.parent != null && !s.parent.isDestroyed()) {
            shadowOf(s.parent).callOnActivityResult(s.requestCode, shadowOf(s.controller.get()).getResultCode(),
                    shadowOf(s.controller.get()).getResultIntent());
        }
        s.parent = null;
    }

    private void destroy(Screen s) {
        stack.remove(s);
        if (!s.stopped) {
            s.controller.stop();
        }
        s.controller.destroy();
    }

    /**
     * Runs the main looper and the app's timers for ms milliseconds of real time, so that replies
     * from the network threads and delayed posts both arrive. Activities the app starts meanwhile
     * are started; finished ones are ended, and the screen that comes back on top is resumed.
     */
    public void run(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                launch(c, next);
                onScreen(top());
            }
            for (Screen s : new ArrayList<>(stack)) {
                if (s.controller.get().isFinishing() && s.destroyAt == 0) {
                    // what the app posted before finishing runs first, and the screen is
                    // destroyed a little later than it is paused, as on the device
                    shadowOf(Looper.getMainLooper()).idle();
                    leave(s);
                    s.destroyAt = System.currentTimeMillis() + 300;
                } else if (s.destroyAt != 0 && System.currentTimeMillis() >= s.destroyAt) {
                    destroy(s);
                }
            }
            Screen top = topScreen();
            if (top != null && !top.resumed) {
                top.controller.restart().resume();
                top.resumed = true;
                top.stopped = false;
                onScreen(top.controller.get());
            }
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && !seenDialogs.contains(d)) {
                    seenDialogs.add(d);
                    onDialog(d);
                }
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /** Runs until condition holds, for at most ms milliseconds. */
    public void runUntil(BooleanSupplier condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            run(50);
        }
    }

    /** Runs until the top activity is of the given class, for at most ms milliseconds. */
    public <T extends Activity> T runUntil(Class<T> activityClass, long ms) throws Exception {
        runUntil(() -> activityClass.isInstance(top()), ms);
        return activityClass.cast(top());
    }

    /** The user opens another app: it goes on top, and the app's screen is paused and stopped. */
    public void leaveApp() {
        setTopPackage("com.example.other");
        Screen top = topScreen();
        top.controller.pause().stop();
        top.resumed = false;
        top.stopped = true;
    }

    /** The user comes back: the app's task is on top again and its screen is resumed. */
    public void returnToApp() throws Exception {
        setTopPackage(RuntimeEnvironment.getApplication().getPackageName());
        run(50);
    }

    /** Ends every screen, as when the process goes. */
    public void close() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Screen s = stack.get(i);
            s.controller.get().finish();
            s.parent = null;
            end(s);
        }
    }

    /**
     * Stores the login preferences for the stand-in device (stubs/device.properties) at address,
     * as the device search stores them when a device is tapped; a null password is not stored.
     */
    public static void saveLogin(String address, String password) {
        RuntimeEnvironment.getApplication().getSharedPreferences("lOgiNDevICeiNfO", Context.MODE_PRIVATE).edit()
                .putString("LoginScpHostIp", address).putString("LoginScpDeviceName", "Stand-in Hall")
                .putString("LoginScpLabel", "ID:01A MTX-SI").putString("LoginScpProductName", "MTX-SI")
                .putString("LoginScpSerialNo", "SI000001").putString("LoginScpPassword", password).commit();
    }

    /** Opens the password screen for the device at address, enters pin and sends it. */
    public EnterPasswordActivity enterPassword(String address, String pin) throws Exception {
        saveLogin(address, null);
        EnterPasswordActivity screen = launch(EnterPasswordActivity.class);
        run(300);
        EditText field = screen.findViewById(R.id.enter_pass_word_text);
        field.setText(pin);
        field.onEditorAction(EditorInfo.IME_ACTION_SEND);
        return screen;
    }

    /** Logs in to the device at address with pin and runs until the main screen is shown. */
    public WSServerActivity login(String address, String pin) throws Exception {
        enterPassword(address, pin);
        WSServerActivity main = runUntil(WSServerActivity.class, 20000);
        run(1500);
        return main;
    }

    /** Called for each screen the app moves to. */
    protected void onScreen(Activity activity) {
    }

    /** Called for each dialog the app shows. */
    protected void onDialog(Dialog dialog) {
    }

    /** The texts a screen shows, in layout order. */
    public static String text(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString().trim();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append(" | ");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), sb);
            }
        }
    }
}
