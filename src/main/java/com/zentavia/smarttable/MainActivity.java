/*
 * Drives the start screen of the table device: on creation it stores the device id, asks a web API
 * which user and POS host this device belongs to, and then connects to that POS through httpdUtil.
 * Network work runs off the main thread, and outcomes become UI actions by posting numbered
 * messages to myHandler. A screen observer pauses reconnection while the screen is off and retries
 * when it comes back on. ConnFail and posConnSuccess are public entry points that report a failed
 * or finished POS login, and the two buttons open the staff login and people-count dialogs.
 */
package com.zentavia.smarttable;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements View.OnClickListener {
    private static String TAG = "MainActivity";
    private Button order_btn;
    private ImageButton setup_btn;
    private httpdUtil httpdUtil;
    /**
     * True only after deviceLogin received a positive user_id.
     */
    private boolean isLogin;
    private boolean is_connect;     // 與POS是否連接上
    private GlobalParam theGlobalParam;
    private ScreenObserver mScreenObserver;
    /**
     * Counts connPOS calls that arrived while an attempt was still running; it is only logged.
     */
    private int reconnTime = 0;
    /**
     * True while the worker thread is inside httpdUtil.sendLogin; connPOS does not start a new
     * attempt while it is set.
     */
    private boolean tryConnecting = false;
    private boolean bscreenoff = false;//false:亮着   true:熄灭
    /**
     * Number of failed connections while the screen was on; past 20 the retry delay in ConnFail
     * grows tenfold.
     */
    private int failtimes=0;

    @Override
    protected void onCreate(Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The cast works only because GlobalParam is the app's Application class.
        theGlobalParam = (GlobalParam)getApplicationContext();
        order_btn = (Button) findViewById(R.id.order_btn);
        setup_btn = (ImageButton) findViewById(R.id.setup_btn);
        isLogin = false;
        is_connect = false;
        httpdUtil = new httpdUtil(MainActivity.this);
        // The device id is stored before the login request starts, so later calls can use it.
        setAndroidId();
        deviceLogin();

        //監聽screen off和screen on
        mScreenObserver = new ScreenObserver(this);
        mScreenObserver.requestScreenStateUpdate(new ScreenObserver.ScreenStateListener() {
            @Override
            public void onScreenOn() {
                doSomethingOnScreenOn();
            }

            @Override
            public void onScreenOff() {
                doSomethingOnScreenOff();
            }
        });

        order_btn.setOnClickListener(this);
        setup_btn.setOnClickListener(this);
        // The upload runs on its own thread, in parallel with the login request.
        theGlobalParam.uploadLogZip();
    }

    /**
     * Turning the screen back on clears the pause flag and tries to reconnect at once.
     */
    private void doSomethingOnScreenOn() {
        Log.i(TAG, "Screen is on");
        bscreenoff = false;
        connPOS();
    }

    private void doSomethingOnScreenOff() {
        Log.i(TAG, "Screen is off");
        bscreenoff = true;
    }

    private boolean checkWifiNetwork() {
        Log.i(TAG, "checkWifiNetwork");
        ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
        boolean netState = false;
        if (mNetworkInfo != null && mNetworkInfo.isAvailable()) {
            getWifiIP();
            String localIp=theGlobalParam.getLocalIP();
            Log.i(TAG, "localIp:" + localIp);
            if(localIp!=null&&!localIp.equals("-1")&&!localIp.equals("0.0.0.0")){
                netState = true;
            }else {
                netState = false;
            }
        }
        return netState;
    }

    public void getWifiIP() {
        WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        int ip = wifiInfo.getIpAddress();
        String ipAddress = Formatter.formatIpAddress(ip);
        Log.i(TAG,"getWifiIP:"+ipAddress);
        theGlobalParam.setLocalIP(ipAddress);
    }

    public void showMessage(String message) {
        Log.i(TAG, "showMessage:" + message);
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    //與pos連接
    public boolean connPOS() {
        // Returns true only when a new attempt thread was started; with no Wi-Fi it shows a toast
        // and returns false, and while an attempt is running it only bumps reconnTime and returns
        // false.
        Log.i(TAG, "connPOS");
        boolean ok= false;
        // 檢查wifi連線
        if (!checkWifiNetwork()) {
            showMessage(getString(R.string.not_wifi_network));
        }
        else {
            if(tryConnecting) {
                reconnTime = reconnTime + 1;
                Log.i(TAG, "正在尝试连接中，该连接被中断，reconnTime："+reconnTime);
            } else {
                ok= true;
                // 若連接成功，會觸發連接事件，若連接失敗會進行連接失敗事件
                new Thread(new Runnable() {
                    public void run() {
                        // The screen state is checked when the thread runs, so an attempt started
                        // just before the screen turned off is dropped.
                        if(bscreenoff) {
                            Log.i(TAG, "屏幕關閉，停止連接服務器。");
                        } else {
                            tryConnecting=true;
                            Log.i(TAG, "http登入設備");
                            Log.i(TAG, "連接POS");
                            httpdUtil.sendLogin();
                            tryConnecting=false;
                        }
                    }
                }).start();
            }
        }
        return ok;
    }
    private void setAndroidId(){
        // Concatenating with "" turns a null id into the text "null", so this path never stores
        // null.
        String androidId=Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        androidId=""+androidId;
        theGlobalParam.setUniqueAndroidId(androidId);
    }

    public void ConnFail(String message){
        // Ignored while the screen is off. Otherwise it shows a toast through message 3, waits
        // 5000 ms (50000 ms after more than 20 failures, so the 21st failure waits 50 s), clears
        // tryConnecting and calls connPOS again; the sleep blocks whichever thread calls this
        // method.
        Log.i(TAG,"ConnFail::"+bscreenoff);
        if(!bscreenoff) {
            failtimes=failtimes+1;
            Log.i(TAG,"=========ConnFail=========="+failtimes);
            myHandler.sendEmptyMessage(3);
            int st=5000;
            if(failtimes>20){
                st=st*10;
            }
            Log.i(TAG,"sleepTime:"+st);
            try {
                Thread.sleep(st);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            tryConnecting=false;
            connPOS();
        }
    }

    public void posConnSuccess(boolean is_connect) {
        Log.i(TAG, "posConnSuccess:" + is_connect);
        this.is_connect = is_connect;
        // Message 2 opens the printer setup dialog only when this device is not a table-number
        // printer (flag 0); a toast reports success or failure in either case.
        if (is_connect) {
            // 是否開啟打印機設定dialog
            if (theGlobalParam.getIs_table_printer() == 0) {
                myHandler.sendEmptyMessage(2);
            }
            showMessage(getString(R.string.toast_connect_success));
        }
        else {
            showMessage(getString(R.string.toast_connect_failed));
        }
    }

    /**
     * Created on the main thread while the activity is built, so its messages run there: 0 starts
     * connPOS, 1 reports a failed device login, 2 opens printer setup and 3 reports a connection
     * error; other codes are ignored.
     */
    Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) // 用來接收handler機制傳遞回來的訊息
        {
            switch (msg.what) // 判斷接收的訊息
            {
                case 0:
                    connPOS();
                    break;
                case 1:
                    Log.i(TAG, "login pos failed.");
                    showMessage(getString(R.string.create_order));
                    break;
                case 2:
                    Log.i(TAG, "showPrinterSetDialog");
                    showPrinterSetDialog();
                    break;
                case 3:
                    showMessage(getString(R.string.toast_connect_error));
                    break;
            }
        }
    };

    public void showPrinterSetDialog() {
        Log.i(TAG, "showPrinterSetDialog");
        PrinterSetDialog printerSetDialog = new PrinterSetDialog(this,R.style.dialog);
        printerSetDialog.show();
    }

    /*
     * 顯示設置登入dialog
     */
    public void showStaffLoginDialog(boolean is_error) {
        Log.i(TAG, "showStaffLoginDialog,is_error:" + is_error);
        // With is_error, the error toast is shown and then a new login dialog opens.
        if (is_error) {
            //登入錯誤訊息提示
            showMessage(getString(R.string.inputpwd_error));
        }
        StaffLoginDialog staffLoginDialog = new StaffLoginDialog(this,R.style.dialog);
        staffLoginDialog.show();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.setup_btn:
                Log.i(TAG, "onClick:setup_btn");
                showStaffLoginDialog( false);
                break;
            case R.id.order_btn:
                Log.i(TAG, "onClick:order_btn");
                PeopleNumDialog peopleNumDialog = new PeopleNumDialog(this,R.style.dialog);
                peopleNumDialog.show();
                break;
        }
    }

    public void hideBar(){
        theGlobalParam.hideNavBar(getWindow());
    }
    @Override
    protected void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();
        // Reapplied on every resume, because the system clears immersive flags when the activity
        // goes to the background.
        theGlobalParam.hideNavBar(getWindow());
    }

    //登入
    public void deviceLogin() {
        Log.i(TAG, "deviceLogin");
        //获取display_host

        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String get_display_host = "http://api.vendor.example/"+"get_display_host.php";
                if (theGlobalParam.isDevUser()) {
                    get_display_host = theGlobalParam.getDebugApiUrl("http://dev.work.vendor.example/api/") + "get_display_host.php";
                }
                Log.i(TAG, "get_display_host:" + get_display_host);
                // Makes at most three GET attempts (retry 1, 2, 3) with no delay between them; a
                // non-200 status or an IOException moves on to the next attempt, and the first 200
                // body is returned at once, so after three failures the result is still null.
                int retry = 1;
                String httpResult = null;
                while (retry < 4) {
                    Log.i(TAG, "retry:" + retry);
                    try {
                        HttpClient client = new DefaultHttpClient();
                        HttpGet getRequest = new HttpGet(get_display_host);
                        HttpResponse getResponse;
                        getResponse = client.execute(getRequest);
                        final int statusCode = getResponse.getStatusLine().getStatusCode();

                        if (HttpStatus.SC_OK == statusCode) {
                            HttpEntity getResponseEntity = getResponse.getEntity();
                            httpResult = EntityUtils.toString(getResponseEntity);
                            Log.i(TAG, "httpResult2:" + httpResult);
                            return httpResult;
                        } else {
                            Log.i(TAG, get_display_host + " ERROR! ");
                        }
                    } catch (IOException e) {
                        Log.e(TAG, get_display_host + " ERROR! " + e.getMessage());
                    }
                    retry = retry + 1;
                }
                Log.i(TAG, "httpResult:" + httpResult);
                return httpResult;
            }

            @Override
            protected void onPostExecute(String result) {
                // Runs on the main thread. A null or empty body is only logged, and a body without
                // user_id, www_ip or ip throws a JSONException that is only logged, so in those
                // cases no message is posted and no POS connection starts.
                if (result != null && !result.isEmpty()) {
                    try {
                        JSONObject jo = new JSONObject(result);
                        int user_id = jo.getInt("user_id");
                        String www_ip = jo.getString("www_ip");
                        String ip = jo.getString("ip");
                        // Only a positive user_id stores the user and addresses and posts message
                        // 0 to connect; a value of 0 or less posts message 1.
                        if (user_id > 0) {
                            theGlobalParam.setUserId(user_id);
                            theGlobalParam.setWwwIp(www_ip);
                            theGlobalParam.setPosIp(ip);
                            Log.i(TAG, "user_id:" + user_id + ";www_ip:" + www_ip + ";ip" + ip);
                            isLogin = true;
                            myHandler.sendEmptyMessage(0);
                        } else {
                            isLogin = false;
                            myHandler.sendEmptyMessage(1);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.i(TAG, "訪問有錯誤2。");
                    }
                } else {
                    Log.i(TAG, "訪問有錯誤。");
                }
            }
        }.execute();
    }
}
