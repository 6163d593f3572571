/*
 * Static helper for blocking form posts: each call builds its own DefaultHttpClient, so calls
 * share no connection state. Every failure is reported only through Log.e under the NetUtil tag.
 */
package com.zentavia.smarttable;

import android.util.Log;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class NetUtil {
    private final static String TAG = "NetUtil";

    //POST表單到POS，返回200的內容，連不上或其他狀態時返回null
    public static String executePost(String url, List<NameValuePair> params) {
        try {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(url);
            httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            HttpResponse response = httpclient.execute(httppost);
            int statusCode = response.getStatusLine().getStatusCode();
            // Only status 200 yields a body. Any other code, including other 2xx codes such as
            // 204, falls through to the error log and gives null, as does any exception from
            // encoding, connecting or reading.
            if (HttpStatus.SC_OK == statusCode) {
                return EntityUtils.toString(response.getEntity(), "UTF-8");
            }
            Log.e(TAG, url + " code:" + statusCode + " ERROR!");
        } catch (Exception e) {
            Log.e(TAG, url + " ERROR! " + e.getMessage());
        }
        return null;
    }
}
