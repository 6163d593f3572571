/*
 * Forwards the system's screen-on and screen-off broadcasts to a single listener. Each call to
 * requestScreenStateUpdate replaces the stored listener and registers another anonymous receiver,
 * so every receiver registered so far reports to the latest listener. No reference to any receiver
 * is kept.
 */
package com.zentavia.smarttable;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

//監聽screen on和screen off
public class ScreenObserver {
    private final static String TAG = "ScreenObserver";
    private Context mContext;
    private ScreenStateListener mScreenStateListener;

    public interface ScreenStateListener {
        void onScreenOn();

        void onScreenOff();
    }

    public ScreenObserver(Context context) {
        mContext = context;
    }

    public void requestScreenStateUpdate(ScreenStateListener listener) {
        mScreenStateListener = listener;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // Screen on/off broadcasts reach only receivers registered at run time like this, not ones
        // declared in the manifest.
        mContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Log.i(TAG, "onReceive:" + action);
                if (Intent.ACTION_SCREEN_ON.equals(action)) {
                    mScreenStateListener.onScreenOn();
                } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    mScreenStateListener.onScreenOff();
                }
            }
        }, filter);
    }
}
