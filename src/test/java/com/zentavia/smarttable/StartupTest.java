/*
 * Robolectric checks of app startup: the activity's two buttons, the crash handler GlobalParam
 * installs, and the screen-on/off receiver. The crash test replaces the default uncaught-exception
 * handler, so the handler captured at construction is restored after each test.
 */
package com.zentavia.smarttable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    private final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(original);
    }

    @Test
    public void startShowsButtons() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof GlobalParam);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(activity.findViewById(R.id.order_btn));
        assertNotNull(activity.findViewById(R.id.setup_btn));
    }

    @Test
    public void crashIsZippedAndHandedOn() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final Throwable[] handed = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handed[0] = e);
        GlobalParam app = (GlobalParam) RuntimeEnvironment.getApplication();
        // onCreate runs after the capturing handler is set, so the handler it installs is expected
        // to wrap that one and pass the crash on to it.
        app.onCreate();
        RuntimeException crash = new RuntimeException("table crashed");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        assertSame(crash, handed[0]);
        // The crash is expected to be written as the first entry of log.zip in the log folder,
        // containing the exception's class and message.
        ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(app.getLogFolder(), "log.zip")));
        assertNotNull(zip.getNextEntry());
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        zip.transferTo(text);
        assertTrue(text.toString().contains("RuntimeException: table crashed"));
    }

    @Test
    public void screenOnTriesPosAgainAndScreenOffShowsNothing() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ShadowToast.shownToastCount());

        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.not_wifi_network), ShadowToast.getTextOfLatestToast());
    }
}
