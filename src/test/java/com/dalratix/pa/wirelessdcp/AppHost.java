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
import android.widget.TextView;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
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
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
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

    /** Starts the launcher activity. */
    public <T extends Activity> T launch(Class<T> activityClass) {
        return launch(activityClass, new Intent(RuntimeEnvironment.getApplication(), activityClass));
    }

    public <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        setTopPackage(RuntimeEnvironment.getApplication().getPackageName());
        for (ActivityController<? extends Activity> c : screens) {
            if (!c.get().isFinishing()) {
                c.pause().stop();
            }
        }
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    /** The activity on top: the last one started that has not finished. */
    public Activity top() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            if (!screens.get(i).get().isFinishing()) {
                return screens.get(i).get();
            }
        }
        return null;
    }

    /**
     * Runs the main looper and the app's timers for ms milliseconds of real time, so that replies
     * from the network threads and delayed posts both arrive. Activities the app starts meanwhile
     * are started, and the one under them is paused and stopped; finished ones are destroyed.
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
            for (ActivityController<? extends Activity> c : new ArrayList<>(screens)) {
                if (c.get().isFinishing()) {
                    screens.remove(c);
                    c.pause().stop().destroy();
                }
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

    /** Runs until the top activity is of the given class, for at most ms milliseconds. */
    public <T extends Activity> T runUntil(Class<T> activityClass, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!activityClass.isInstance(top()) && System.currentTimeMillis() < end) {
            run(50);
        }
        return activityClass.cast(top());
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
