/*
 * Sets the emulated network and, if a saved login is given, writes it into the app's login
 * preferences before any screen starts. It then starts the splash screen through an AppHost whose
 * two hooks print to standard output. After that it polls in half-second steps until the run time
 * is used up.
 */
package com.dalratix.pa.wirelessdcp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app under Robolectric, its host: the manifest's launcher activity first, then each
 * screen the app moves to, printing the activity and the text it shows, and again when that text
 * changes. Settings of the run:
 * -Dlaunch.seconds (how long to run, default 10), -Dlaunch.wifi=false (no network),
 * -Dlaunch.login=host,deviceName,label,productName,serialNo,password (a saved login).
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        // Any value other than the exact text "false", including no property at all, connects the
        // emulated Wi-Fi.
        AppHost.setWifi(!"false".equals(System.getProperty("launch.wifi")));
        String login = System.getProperty("launch.login");
        if (login != null && !login.isEmpty()) {
            // The limit -1 keeps trailing empty fields, so an empty password still fills v[5];
            // fewer than six fields throws ArrayIndexOutOfBoundsException.
            String[] v = login.split(",", -1);
            SharedPreferences.Editor e = RuntimeEnvironment.getApplication()
                    .getSharedPreferences("lOgiNDevICeiNfO", Context.MODE_PRIVATE).edit();
            e.putString("LoginScpHostIp", v[0]).putString("LoginScpDeviceName", v[1]).putString("LoginScpLabel", v[2])
                    .putString("LoginScpProductName", v[3]).putString("LoginScpSerialNo", v[4])
                    .putString("LoginScpPassword", v[5]).commit();
        }
        AppHost host = new AppHost() {
            @Override
            protected void onScreen(Activity activity) {
                System.out.println("screen: " + activity.getClass().getSimpleName() + " [" + activity.getTitle() + "] "
                        + text(activity.getWindow().getDecorView()));
            }

            @Override
            protected void onDialog(Dialog dialog) {
                // Only an AlertDialog has a title and message to print; any other dialog prints
                // just the text of its views.
                ShadowAlertDialog alert = dialog instanceof android.app.AlertDialog
                        ? org.robolectric.Shadows.shadowOf((android.app.AlertDialog) dialog) : null;
                System.out.println("dialog: " + (alert != null ? alert.getTitle() + " " + alert.getMessage() + " " : "")
                        + text(dialog.getWindow().getDecorView()));
            }
        };
        // launch does not call onScreen itself, so the first screen is printed here.
        host.onScreen(host.launch(SplashActivity.class));
        long end = System.currentTimeMillis() + 1000L * Integer.parseInt(System.getProperty("launch.seconds", "10"));
        String shown = null;
        while (System.currentTimeMillis() < end) {
            host.run(500);
            Activity top = host.top();
            String now = top == null ? null : AppHost.text(top.getWindow().getDecorView());
            // On the first pass shown is still null, so it only records a starting text; a missing
            // top activity gives null and prints nothing.
            if (now != null && shown != null && !now.equals(shown)) {
                host.onScreen(top);
            }
            shown = now;
        }
    }
}
