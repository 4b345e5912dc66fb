/*
 * Checks where the splash screen leads under Robolectric with Wi-Fi set off. It goes to device
 * search when no login is saved, and to PIN entry when the saved-login preferences hold a device.
 * It starts exactly one next screen even when paused and resumed before its delay ends. The
 * AppHost is closed after each test.
 */
package com.dalratix.pa.wirelessdcp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import java.time.Duration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void withoutSavedLoginGoesToDeviceSearch() throws Exception {
        AppHost.setWifi(false);
        host.launch(SplashActivity.class);
        assertTrue(host.runUntil(DeviceSearchActivity.class, 3000) != null);
    }

    @Test
    public void aPauseBeforeTheDelayEndsStillStartsTheNextScreenOnce() throws Exception {
        AppHost.setWifi(false);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        splash.pause().resume();
        // Three seconds of main-looper time pass after the pause and resume; one started activity
        // must exist and a second must not.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void withSavedLoginGoesToPasswordEntry() throws Exception {
        AppHost.setWifi(false);
        // commit writes the saved login, an empty password included, before the launch reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("lOgiNDevICeiNfO", Context.MODE_PRIVATE).edit()
                .putString("LoginScpHostIp", "127.0.0.1").putString("LoginScpDeviceName", "Stand-in")
                .putString("LoginScpLabel", "ID:1 MTX3").putString("LoginScpProductName", "MTX3")
                .putString("LoginScpSerialNo", "S0001").putString("LoginScpPassword", "").commit();
        host.launch(SplashActivity.class);
        assertTrue(host.runUntil(EnterPasswordActivity.class, 3000) != null);
    }
}
