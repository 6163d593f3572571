package com.zentavia.smarttable;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;

import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;

// The start: does the Android host's part (Wi-Fi address, ANDROID_ID, launching MainActivity) and keeps
// the main looper running until Ctrl-C. Not a test: run it with `mvn -B test -Dtest=AppLauncher`.
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void run() throws Exception {
        // Sends android.util.Log output to the console.
        ShadowLog.stream = System.out;
        Context app = RuntimeEnvironment.getApplication();
        // The app sends this ID as device_id; PosJobsTest checks it.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "smarttable-1");
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        Robolectric.buildActivity(MainActivity.class).setup();
        // Robolectric runs posted work, including replies from background requests, only when the
        // main looper is idled. This loop drains it every 50 ms and never returns.
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
