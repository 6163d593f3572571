/*
 * Holds app-wide state that the activities share: the user id, the server and POS addresses, the
 * local Wi-Fi IP, the device id, the printer list and the table-printer flag, all set by callers
 * and read back through getters. At startup it redirects logcat into a file on external storage
 * and initialises the crash handler. It also offers helpers: a background upload of a zipped log,
 * a zip writer, immersive-mode toggles for windows and dialogs, Wi-Fi SSID checks that pick a
 * development endpoint, and an MD5 request signature. Activities reach it by casting
 * getApplicationContext(), so one instance serves the whole process.
 */
package com.zentavia.smarttable;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class GlobalParam extends Application {
    private final static String TAG = "GlobalParam";
    /**
     * Set from the user_id in MainActivity's display-host reply, and only when that value is
     * positive; it stays 0 until then and is sent as the user_id query parameter of the log
     * upload.
     */
    private int userId;
    private String wwwIp;
    private String posIp;
    private int is_table_printer; // 是否為臺號機 1為台號机, 0為非台號机
    private List<Printer> lsPrinter;
    private String localIP;
    /**
     * Starts empty, so getUniqueAndroidId returns "" rather than null before setUniqueAndroidId
     * runs.
     */
    String androidid="";

    /**
     * True only for MEDIA_MOUNTED; a read-only mount gives false here but true in
     * isExternalStorageReadable.
     */
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Decides by the locale's country, not its language: a country of TW, CN or HK in any letter
     * case gives 1, so English with country TW also gives 1.
     */
    public int getLanguageCode() { //0為其他語言，1為中文
        Resources res = getResources();
        Configuration config = res.getConfiguration();
        String languageStr = config.locale.getCountry();
        int languageCode = 0;
        if (languageStr.equalsIgnoreCase("TW") || languageStr.equalsIgnoreCase("CN") || languageStr.equalsIgnoreCase("HK")) {
            languageCode = 1;
        }
        return languageCode;
    }

    /**
     * Creates posimage and then its log subfolder one level at a time, because mkdir does not
     * create missing parent folders.
     */
    public File getLogFolder() {
        File posimageDir = new File(Environment.getExternalStorageDirectory() + "/posimage");
        if (!posimageDir.exists()) {
            posimageDir.mkdir();
        }
        File logFolder = new File(posimageDir + "/log");
        if (!logFolder.exists()) {
            logFolder.mkdir();
        }
        return logFolder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        //logcat相關設定
        if (isExternalStorageWritable()) {
            File logFolder = getLogFolder();
            File logFile = new File(logFolder, "log.txt");
            Log.i("PHPDB", "logFile:" + logFile);
            //執行指令
            try {
                Runtime.getRuntime().exec("logcat -c");
                Runtime.getRuntime().exec("rm ./" + logFile);
                Runtime.getRuntime().exec("logcat -f " + logFile + " -v time ");
                Log.i("PHPDB", "写入日志文件中。");
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (isExternalStorageReadable()) {
            // 僅可讀，不寫入log
        }
        Log.i("PHPDB", "监控整个系统是否出现错误");
        // Runs after the logcat setup in every storage state, so crash handling is installed even
        // when no log file is written.
        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(getApplicationContext());
    }

    /* Checks if external storage is available to at least read */
    public boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }




    //上傳log歷程zip文件
    public void uploadLogZip() {
        // Runs on a new thread because the upload is blocking network I/O, which Android forbids
        // on the main thread; the caller gets no result or callback.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.i("PHPDB", "uploadLogZip start");
                String logFolderStr = Environment.getExternalStorageDirectory() + "/posimage/log";

                File logFile = new File(logFolderStr, "log.zip");
                Log.i("PHPDB", "ziplogFile:" + logFile);
                // Nothing is sent when log.zip is absent.
                if (!logFile.exists()) {
                    Log.i("PHPDB", "logFile is not exists!");
                } else {
                    //有檔案時要求httpd連接服務器
                    String php = "http://api.vendor.example/upload_log.php";
                    String api_url = php + "?user_id=" + GlobalParam.this.getUserId()+"&app=work_table";
                    // On a development Wi-Fi network the base URL comes from getDebugApiUrl and
                    // the app parameter is work_pos instead of work_table.
                    if (GlobalParam.this.isDevUser()) {
                        api_url = GlobalParam.this.getDebugApiUrl("http://api.vendor.example/") + "upload_log.php"+"?user_id=" + GlobalParam.this.getUserId()+"&app=work_pos";
                    }
                    Log.i("PHDPB", "api url:" + api_url);
                    Log.i("PHDPB", "api url:" + api_url);
                    try {
                        HttpClient httpclient = new DefaultHttpClient();
                        HttpPost httppost = new HttpPost(api_url);

                        // Length -1 means unknown, so the body is sent chunked and the file is
                        // streamed rather than loaded into memory.
                        InputStreamEntity reqEntity = new InputStreamEntity(
                                new FileInputStream(logFile), -1);
                        reqEntity.setContentType("binary/octet-stream");
                        reqEntity.setChunked(true); // Send in multiple parts if needed
                        httppost.setEntity(reqEntity);
                        HttpResponse response = httpclient.execute(httppost);
                        String result = "";
                        int statusCode = response.getStatusLine().getStatusCode();
                        if (HttpStatus.SC_OK == statusCode) {
                            HttpEntity httpEntity = response.getEntity();
                            if (httpEntity != null) {
                                result = EntityUtils.toString(httpEntity, "UTF-8");
                                //刪除logFile
                                if (!result.equals("Access Denied.")) {
                                    boolean ret = logFile.delete();
                                    Log.i("PHPDB", "log.zip delete:" + ret);
                                }
                            }
                        } else {
                            Log.e("GlobalParam", api_url + " code:" + statusCode + " ERROR!");
                            result = "error";
                        }
                        Log.i("PHPDB", "upload result:" + result);
                    } catch (Exception e) {
                    }
                }
            }
        }).start();
    }
    //壓縮檔案
    public static void zip(String[] files, String zipFile) throws IOException {
        // Writes each path as one entry named by the text after its last '/', so "/a/b/log.txt"
        // becomes "log.txt"; two paths with the same file name make putNextEntry throw a
        // ZipException for the duplicate entry.
        BufferedInputStream origin = null;
        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
                new FileOutputStream(zipFile)));
        try {
            // Copies in 2048-byte chunks; read returns -1 at end of file, and count can be below
            // 2048 on the last chunk.
            byte data[] = new byte[2048];
            for (int i = 0; i < files.length; i++) {
                FileInputStream fi = new FileInputStream(files[i]);
                origin = new BufferedInputStream(fi, 2048);

            try {
                ZipEntry entry = new ZipEntry(files[i].substring(files[i].lastIndexOf("/") + 1));
                out.putNextEntry(entry);
                int count;

                while ((count = origin.read(data, 0, 2048)) != -1) {
                    out.write(data, 0, count);
                }
            } finally {
                origin.close();
            }
            }
        } finally {
            out.close();
        }
    }



    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getUserId() {
        return this.userId;
    }


    //隱藏系統虛擬按鍵
    public void hideNavBar(Window window) {
        // Immersive mode is applied only on API 19 and above, and older versions are left
        // untouched; SYSTEM_UI_FLAG_IMMERSIVE keeps the bars hidden until the user swipes in from
        // an edge.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // hide navigation bar in Kitkat 4.4
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE);
        }
    }

    /**
     * Does nothing when isActivity is true, not even showing the dialog; otherwise it shows the
     * dialog and copies the given window's UI visibility flags onto the dialog's decor view so the
     * dialog keeps the same hidden bars.
     */
    public void hideNavBarDialog2(Dialog dialog, Window window, boolean isActivity) {
        Log.i(TAG, "isActivity:" + (isActivity ? "True" : "false"));
        if (!isActivity) {
            dialog.show();
            dialog.getWindow().getDecorView().setSystemUiVisibility(window.getDecorView().getSystemUiVisibility());

            //Set the dialog to focusable
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }


    /**
     * Returns the argument unchanged unless the current SSID, with its surrounding quotes removed
     * and upper-cased, matches the debug network name, in which case a fixed local base URL
     * replaces it.
     */
    public String getDebugApiUrl(String api) {
        //只本地電腦ssid為sanywork-debug時使用本機開發環境
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String ssid = wifiInfo.getSSID().replace("\"", "").toUpperCase();
        Log.i("SSID", ssid);
        if (ssid.equals("SANYWORK-DEBUG".toUpperCase())) {
            //本机開發環境
            api = "http://192.168.1.22/";
        }
        return api;
    }


    /**
     * Accepts two network names, one more than getDebugApiUrl, so on the second network callers
     * take their dev branch but getDebugApiUrl returns the URL they pass in.
     */
    public boolean isDevUser() {
        boolean is_dev_user = false;
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String ssid = wifiInfo.getSSID().replace("\"", "").toUpperCase();
        Log.i("SSID", ssid);
        if (ssid.equals("SANYWORK-DEBUG".toUpperCase()) || ssid.equals("SmartOrder-2".toUpperCase())) {
            is_dev_user = true;
            Log.i(TAG, "open debug mode already.");
        }
        Log.i("PHPDB", "isDevUser:" + is_dev_user);
        return is_dev_user;
    }
    public void setWwwIp(String wwwIp) {
        this.wwwIp = wwwIp;
    }

    public String getWwwIp() {
        return this.wwwIp;
    }

    public void setPosIp(String posIp) {
        this.posIp = posIp;
    }

    public String getPosIp() {
        return this.posIp;
    }
    public String getLocalIP(){
        return this.localIP;
    }
    public void setLocalIP(String localIP){
        this.localIP=localIP;
    }
    //get服務器全路徑
    public String getServerUrl() {
        String url = null;
        String posIp = getPosIp();
        if (posIp != null && !posIp.isEmpty() && !posIp.equals("0.0.0.0"))
            url = "http://" + posIp + ":8082/";
        return url;
    }


    public String getUniqueAndroidId(){
        return androidid;
    }

    public  void setUniqueAndroidId(String strid){
        this.androidid=strid;
    }
    //是否有台籍機
    public void setIs_table_printer(int is_table_printer) {
        this.is_table_printer = is_table_printer;
    }

    public int getIs_table_printer() {
        return is_table_printer;
    }



    public void setLsPrinter(List<Printer> lsPrinter) {
        this.lsPrinter = lsPrinter;
    }
    public List<Printer> getLsPrinter() {return lsPrinter; }

    //获取神秘数随机数
    public int getRandNumber(){
        // nextInt(999) gives 0..998, % 900 maps that to 0..899 (998 becomes 98), and adding 100
        // yields a three-digit value from 100 to 999.
        int MIN = 100;
        int MAX = 999;
        Random random = new Random();
        int s = random.nextInt(MAX)%(MAX-MIN+1) + MIN;
        return s;
    }
    //get http request md5 sign
    public String getHttpRequestMd5Sign(String biztoken) {
        Log.i(TAG, "getHttpRequestMd5Sign:" +biztoken);
        // Concatenates the token, the current local time to the second and a three-digit random
        // number, then hashes the result; token "abc" with random 123 hashes "abc" + timestamp +
        // "123". Only the digest is returned, not the time or the random value.
        Date curDate = new Date(System.currentTimeMillis());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String starttime = sdf.format(curDate);
        int randStr=getRandNumber();

        String md5_sign = biztoken + starttime + randStr;
        Log.i(TAG, "getHttpRequestMd5Sign:" +md5_sign);
        md5_sign = mkMD5(md5_sign);
        Log.i(TAG, "getHttpRequestMd5Sign2:" +md5_sign);
        return md5_sign;
    }

    //md5
    public String mkMD5(String str) {
        // Returns "" when no MD5 provider is available.
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        // Each char is cast to a byte, keeping only its low 8 bits, so characters above U+00FF are
        // not hashed as their UTF-8 bytes.
        char[] charArray = str.toCharArray();
        byte[] byteArray = new byte[charArray.length];

        for (int i = 0; i < charArray.length; i++) {
            byteArray[i] = (byte) charArray[i];
        }
        byte[] md5Bytes = md.digest(byteArray);
        StringBuffer hexValue = new StringBuffer();
        for (int i = 0; i < md5Bytes.length; i++) {
            // Masking with 0xff turns the signed byte into 0..255, and a leading 0 pads values
            // below 16 (0x0a becomes "0a"), so the result is always 32 hex characters.
            int val = md5Bytes[i] & 0xff;
            if (val < 16) {
                hexValue.append("0");
            }
            hexValue.append(Integer.toHexString(val));
        }
        return hexValue.toString();
    }
}
