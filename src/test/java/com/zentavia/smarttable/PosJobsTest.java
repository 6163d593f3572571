/*
 * Robolectric tests that drive MainActivity and GlobalParam against two in-process HttpServer
 * handlers, checking the form requests the app sends and the toasts and dialogs it shows. Before
 * each test, startServers fills posAnswers with success replies, binds both servers and gives the
 * shadowed Wi-Fi a loopback address. Tests then change displayHost, uploadAnswer or posAnswers to
 * steer the next reply. The handlers record each request into lists that count and lastPos read.
 * Requests reach the servers on the servers' own threads, so checks poll through waitFor, which
 * idles the main looper between polls.
 */
package com.zentavia.smarttable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.Spinner;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

// The cloud (port 80) and the POS (port 8082) are small handlers here; stubs/hosts points the vendor's names at 127.0.0.1.
@RunWith(RobolectricTestRunner.class)
public class PosJobsTest {
    /**
     * Two printers in the order the POS lists them. The spinner check expects "Bar" at index 1,
     * and the printer-set test expects id 12 when index 1 is chosen.
     */
    private static final String PRINTERS = "[{\"printer_id\":11,\"printer_name\":\"Kitchen\"},{\"printer_id\":12,\"printer_name\":\"Bar\"}]";
    /**
     * Default reply to the store lookup: a non-zero user_id and loopback addresses, so the app
     * goes on to TableLogin against the local POS handler.
     */
    private static final String STORE = "{\"user_id\":7,\"www_ip\":\"127.0.0.1\",\"ip\":\"127.0.0.1\"}";
    private HttpServer cloud;
    private HttpServer pos;
    /**
     * Copy-on-write lists, because the server threads append while the test thread reads.
     */
    private final List<String> cloudPaths = new CopyOnWriteArrayList<>();
    private final List<byte[]> uploads = new CopyOnWriteArrayList<>();
    /**
     * Each entry is {method, content} from the posted form; content is the JSON text that lastPos
     * parses.
     */
    private final List<String[]> posRequests = new CopyOnWriteArrayList<>();
    /**
     * Read by the cloud handler for every request not ending in upload_log.php, so a change
     * affects the next launch's store lookup.
     */
    private String displayHost = STORE;
    private String uploadAnswer = "OK";
    /**
     * Keyed by the form's method field; tests overwrite an entry to make the POS answer
     * differently from then on.
     */
    private final Map<String, String> posAnswers = new HashMap<>();
    private GlobalParam app;
    private WifiInfo wifi;

    @Before
    public void startServers() throws Exception {
        // Login starts with is_table_printer 0, so a plain login is expected to open the printer
        // dialog.
        posAnswers.put("TableLogin", loginAnswer(0));
        posAnswers.put("TablePrinterSet", "{\"error_msg\":\"Successes\"}");
        posAnswers.put("TableStaffLogin", "{\"error_msg\":\"Successes\"}");
        posAnswers.put("TableOrder", "{\"error_msg\":\"Successes\"}");
        cloud = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        cloud.createContext("/", ex -> {
            byte[] body = ex.getRequestBody().readAllBytes();
            cloudPaths.add(ex.getRequestURI().toString());
            // Routing is by path suffix only, so both the root and the /api/ form of the upload
            // path are stored, and every other path, such as /api/get_display_host.php, gets
            // displayHost.
            if (ex.getRequestURI().getPath().endsWith("upload_log.php")) {
                uploads.add(body);
                answer(ex, uploadAnswer);
            } else {
                answer(ex, displayHost);
            }
        });
        pos = HttpServer.create(new InetSocketAddress("127.0.0.1", 8082), 0);
        pos.createContext("/", ex -> {
            Map<String, String> form = new HashMap<>();
            // Each pair is split at its first '='. Only the value is URL-decoded; the keys the app
            // sends (method, content) need no decoding.
            for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
            }
            // The request is recorded before the reply is written, so a test waiting on count sees
            // it no later than the app sees the answer.
            posRequests.add(new String[]{form.get("method"), form.get("content")});
            answer(ex, posAnswers.get(form.get("method")));
        });
        cloud.start();
        pos.start();
        app = (GlobalParam) RuntimeEnvironment.getApplication();
        // "table-7" is the device_id the login test expects in the TableLogin content.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "table-7");
        wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
    }

    @After
    public void stopServers() {
        // Stopping with no delay frees ports 80 and 8082 at once, so the next test's startServers
        // can bind them again.
        cloud.stop(0);
        pos.stop(0);
    }

    /**
     * Every reply is status 200 with the exact byte length, so any error the app sees must come
     * from the body text, such as error_msg.
     */
    private static void answer(HttpExchange ex, String text) throws java.io.IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    /**
     * Polls up to 250 times at 20 ms, about 5 seconds, idling the main looper each round so posted
     * callbacks such as toasts and dialogs run. A last idle and assert fail the test if the
     * condition never held.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    /**
     * Only the latest toast counts: a matching toast that has since been replaced by another does
     * not satisfy the wait.
     */
    private void waitForToast(int id) throws InterruptedException {
        waitFor(() -> app.getString(id).equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * is_table_printer 0 is expected to lead to the printer dialog after login, and 1 to no
     * dialog.
     */
    private static String loginAnswer(int isTablePrinter) {
        return "{\"error_msg\":\"Successes\",\"data\":{\"is_table_printer\":" + isTablePrinter + ",\"printer_list\":" + PRINTERS + "}}";
    }

    private long count(String method) {
        return posRequests.stream().filter(r -> r[0].equals(method)).count();
    }

    /**
     * Scans from the end, so it returns the newest request of that method, or null if none was
     * sent; tests use that null to assert a request never went out.
     */
    private JSONObject lastPos(String method) throws Exception {
        for (int i = posRequests.size() - 1; i >= 0; i--) {
            if (posRequests.get(i)[0].equals(method)) return new JSONObject(posRequests.get(i)[1]);
        }
        return null;
    }

    /**
     * The connect-success toast is awaited, so both the store lookup and TableLogin have been
     * answered before the caller goes on.
     */
    private MainActivity loggedIn() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForToast(R.string.toast_connect_success);
        return activity;
    }

    /**
     * A null text leaves the field untouched, and field is then unused, as in the call with 0. The
     * idle after the click lets the dialog's main-thread work run.
     */
    private void confirm(Dialog dialog, String text, int field) {
        if (text != null) ((EditText) dialog.findViewById(field)).setText(text);
        dialog.findViewById(R.id.d_confirmbtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void storeLoginConnectsToPosAndOffersItsPrinters() throws Exception {
        loggedIn();
        // The store lookup is expected to be the first cloud call, on the root path rather than
        // under /api/.
        assertEquals("/get_display_host.php", cloudPaths.get(0));
        JSONObject login = lastPos("TableLogin");
        assertEquals("table-7", login.getString("device_id"));
        assertEquals("127.0.0.1", login.getString("device_ip"));
        // With is_table_printer 0, the login leaves a printer dialog whose spinner holds both
        // names in list order.
        Spinner spinner = ShadowDialog.getLatestDialog().findViewById(R.id.printer_spinner);
        assertEquals(2, spinner.getCount());
        assertEquals("Bar", spinner.getItemAtPosition(1));
    }

    @Test
    public void storeLoginBranches() throws Exception {
        posAnswers.put("TableLogin", loginAnswer(1));
        loggedIn();
        assertNull(ShadowDialog.getLatestDialog());

        // Any error_msg other than "Successes" is expected to give the connect-failed toast.
        posAnswers.put("TableLogin", "{\"error_msg\":\"device unknown\"}");
        Robolectric.buildActivity(MainActivity.class).setup();
        waitForToast(R.string.toast_connect_failed);

        // A lookup with user_id 0 and empty addresses is expected to end in the create_order
        // toast.
        displayHost = "{\"user_id\":0,\"www_ip\":\"\",\"ip\":\"\"}";
        Robolectric.buildActivity(MainActivity.class).setup();
        waitForToast(R.string.create_order);

        displayHost = STORE;
        shadowOf(wifi).setInetAddress(InetAddress.getByName("0.0.0.0"));
        Robolectric.buildActivity(MainActivity.class).setup();
        waitForToast(R.string.not_wifi_network);

        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        // An empty POS reply is expected to end in the connect-error toast, unlike a parsed reply
        // with an error message.
        posAnswers.put("TableLogin", "");
        Robolectric.buildActivity(MainActivity.class).setup();
        waitForToast(R.string.toast_connect_error);
        // Five launches in this test must have sent at least four TableLogin requests in all.
        waitFor(() -> count("TableLogin") >= 4);
    }

    @Test
    public void printerSetupSendsTheChosenPrinter() throws Exception {
        MainActivity activity = loggedIn();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.printer_spinner)).setSelection(1);
        // No text is needed because the dialog's only input is the spinner.
        confirm(dialog, null, 0);
        waitForToast(R.string.printer_setup_ok);
        // Spinner index 1 maps to printer id 12 through the order of PRINTERS.
        assertEquals(12, lastPos("TablePrinterSet").getInt("printer_id"));
        assertEquals(1, app.getIs_table_printer());

        activity.showPrinterSetDialog();
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.d_canclebtn).performClick();
        // The pause gives a stray request time to arrive before asserting that cancelling sent no
        // second TablePrinterSet.
        Thread.sleep(300);
        assertFalse(dialog.isShowing());
        assertEquals(1, count("TablePrinterSet"));
    }

    @Test
    public void staffLoginGuardsThePrinterDialog() throws Exception {
        posAnswers.put("TableLogin", loginAnswer(1));
        MainActivity activity = loggedIn();
        activity.findViewById(R.id.setup_btn).performClick();
        Dialog first = ShadowDialog.getLatestDialog();
        // An empty password is expected to be rejected locally, with a prompt toast and no request
        // to the POS.
        confirm(first, "", R.id.password);
        assertEquals(app.getString(R.string.inputpwd_title), ShadowToast.getTextOfLatestToast());
        assertNull(lastPos("TableStaffLogin"));

        posAnswers.put("TableStaffLogin", "{\"error_msg\":\"wrong password\"}");
        confirm(first, "0000", R.id.password);
        waitForToast(R.string.inputpwd_error);
        assertTrue(ShadowDialog.getLatestDialog() instanceof StaffLoginDialog);
        // A refused password is expected to replace the dialog with a fresh StaffLoginDialog
        // rather than keep the first one.
        assertTrue(ShadowDialog.getLatestDialog() != first);

        posAnswers.put("TableStaffLogin", "{\"error_msg\":\"Successes\"}");
        confirm(ShadowDialog.getLatestDialog(), "1234", R.id.password);
        // Only after an accepted staff login is the printer dialog expected to open.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof PrinterSetDialog);
        assertEquals("1234", lastPos("TableStaffLogin").getString("password"));
        assertEquals(1, app.getIs_table_printer());
    }

    @Test
    public void openTableSendsThePeopleCount() throws Exception {
        MainActivity activity = loggedIn();
        activity.findViewById(R.id.order_btn).performClick();
        confirm(ShadowDialog.getLatestDialog(), "4", R.id.peoplenum);
        waitFor(() -> count("TableOrder") > 0);
        JSONObject order = lastPos("TableOrder");
        assertEquals(4, order.getInt("peoplenum"));
        // md5_sign must be 32 lowercase hex digits, the same form mkMD5 produces in
        // globalParamRules.
        assertTrue(order.getString("md5_sign").matches("[0-9a-f]{32}"));
        // After a successful order, is_table_printer is expected to become 1 although login
        // reported 0.
        waitFor(() -> app.getIs_table_printer() == 1);

        posAnswers.put("TableOrder", "{\"error_msg\":\"table busy\"}");
        activity.findViewById(R.id.order_btn).performClick();
        // An empty people field is expected to be sent as peoplenum 1, and a refused order must
        // leave is_table_printer at 1.
        confirm(ShadowDialog.getLatestDialog(), "", R.id.peoplenum);
        waitForToast(R.string.toast_connect_failed);
        assertEquals(1, lastPos("TableOrder").getInt("peoplenum"));
        assertEquals(1, app.getIs_table_printer());
    }

    @Test
    public void logZipIsUploadedAndDeletedUnlessDenied() throws Exception {
        File zip = new File(app.getLogFolder(), "log.zip");
        byte[] content = "zipped log".getBytes(StandardCharsets.UTF_8);
        // "Access Denied." is the answer that must keep the zip on disk; any other answer here is
        // expected to lead to deletion.
        uploadAnswer = "Access Denied.";
        Files.write(zip.toPath(), content);
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> uploads.size() == 1);
        // The pause gives the app time to delete the file if it were going to, before asserting it
        // is still there.
        Thread.sleep(300);
        assertTrue(zip.exists());

        uploadAnswer = "OK";
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> !zip.exists());
        // The upload is expected to carry the user_id as a query parameter and the file's bytes
        // unchanged as its body, seen in the second upload.
        assertTrue(cloudPaths.stream().anyMatch(p -> p.startsWith("/upload_log.php?user_id=")));
        assertEquals("zipped log", new String(uploads.get(1), StandardCharsets.UTF_8));
    }

    @Test
    public void devWifiSwitchesTheApiHost() throws Exception {
        shadowOf(wifi).setSSID("SmartOrder-2");
        Robolectric.buildActivity(MainActivity.class).setup();
        // An SSID of this form is expected to move the store lookup under the /api/ path.
        waitFor(() -> cloudPaths.contains("/api/get_display_host.php"));

        shadowOf(wifi).setSSID("SANYWORK-DEBUG");
        assertTrue(app.isDevUser());
        // Under the debug SSID, getDebugApiUrl is expected to swap the given API URL for the fixed
        // LAN address.
        assertEquals("http://192.168.1.22/", app.getDebugApiUrl("http://dev.work.vendor.example/api/"));
    }

    @Test
    public void globalParamRules() {
        app.setPosIp(null);
        assertNull(app.getServerUrl());
        app.setPosIp("");
        assertNull(app.getServerUrl());
        app.setPosIp("0.0.0.0");
        assertNull(app.getServerUrl());
        app.setPosIp("127.0.0.1");
        assertEquals("http://127.0.0.1:8082/", app.getServerUrl());
        // The expected value is the lowercase hex MD5 of "abc".
        assertEquals("900150983cd24fb0d6963f7d28e17f72", app.mkMD5("abc"));
        // Chinese in each of these three regions maps to language code 1, and US English to 0.
        for (String country : new String[]{"TW", "CN", "HK"}) {
            RuntimeEnvironment.setQualifiers("zh-r" + country);
            assertEquals(1, app.getLanguageCode());
        }
        RuntimeEnvironment.setQualifiers("en-rUS");
        assertEquals(0, app.getLanguageCode());
    }
}
