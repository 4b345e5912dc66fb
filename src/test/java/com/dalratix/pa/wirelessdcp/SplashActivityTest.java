package com.dalratix.pa.wirelessdcp;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
    public void withSavedLoginGoesToPasswordEntry() throws Exception {
        AppHost.setWifi(false);
        RuntimeEnvironment.getApplication().getSharedPreferences("lOgiNDevICeiNfO", Context.MODE_PRIVATE).edit()
                .putString("LoginScpHostIp", "127.0.0.1").putString("LoginScpDeviceName", "Stand-in")
                .putString("LoginScpLabel", "ID:1 MTX3").putString("LoginScpProductName", "MTX3")
                .putString("LoginScpSerialNo", "S0001").putString("LoginScpPassword", "").commit();
        host.launch(SplashActivity.class);
        assertTrue(host.runUntil(EnterPasswordActivity.class, 3000) != null);
    }
}
