/*
 * Sends this table device's requests to the server URL held in GlobalParam and routes each reply
 * back to MainActivity. Each public method builds a JSON content object with the device id and
 * local IP plus its own fields, pairs it with a method name as form fields, and posts it on an
 * AsyncTask through NetUtil.executePost. onPostExecute then runs on the UI thread and treats a
 * reply as successful only when error_msg equals "Successes". GlobalParam is the shared state:
 * sendLogin stores the printer list and the is_table_printer flag that PrinterSetDialog later
 * reads, while sendPrinterSet and sendTableOpen set that flag to 1. If the server URL is null or
 * empty, nothing is sent and MainActivity gets no callback.
 */
package com.zentavia.smarttable;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class httpdUtil {
    private final String TAG = "httpdUtil";
    private Context context;
    private GlobalParam theGlobalParam;

    public httpdUtil(Context context){
        this.context = context;
        theGlobalParam = (GlobalParam) context.getApplicationContext();
    }

    /**
     * Registers the device with TableLogin and loads its printer setup. A success reply with
     * non-empty data stores the flag and the printer list and calls posConnSuccess(true). Any
     * other error_msg calls posConnSuccess(false). No reply or unparsable JSON calls ConnFail. A
     * success reply whose data object is empty produces no callback and resets the flag to 0.
     */
    public void sendLogin() {
        String url = theGlobalParam.getServerUrl();
        if(null != url && !url.isEmpty()) {
            Log.i(TAG, "post to:"+url);
            JsonObject jsonObj = new JsonObject();
            jsonObj.addProperty("device_id", theGlobalParam.getUniqueAndroidId());
            jsonObj.addProperty("device_ip", theGlobalParam.getLocalIP());
            Log.i(TAG, "jsonObj:"+jsonObj.toString());
            // The server receives two form fields: method names the operation, and content carries
            // the JSON object as a string.
            final List<NameValuePair> postparams = new ArrayList<>();
            postparams.add(new BasicNameValuePair("method", "TableLogin"));
            postparams.add(new BasicNameValuePair("content", jsonObj.toString()));

            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {

                    // Runs off the main thread; a null or empty return is handled as a connection
                    // failure in onPostExecute.
                    return NetUtil.executePost(url, postparams);
                }

                @Override
                protected void onPostExecute(String result) {

                    if(null == result || result.isEmpty()) {
                        Log.i("上传OrderDetail数据", "null == result || result.isEmpty()");
                        ((MainActivity) context).ConnFail(context.getString(R.string.toast_connect_error));
                    } else {
                        Log.i(TAG, "Post Result:"+result);
                        try {
                            JSONObject jo = new JSONObject(result);
                            // Starts at 0 because the flag is written again after the branches: a
                            // failed or empty-data reply leaves the flag at 0, and a full success
                            // rewrites the value already stored.
                            int is_table_printer = 0;
                            if(jo.getString("error_msg").equals("Successes")) {
                                JSONObject data = new JSONObject(jo.getString("data"));
                                if(data.length() > 0) {
                                    // getInt and getString throw JSONException when a key is
                                    // missing, so a reply without is_table_printer or printer_list
                                    // ends in the catch branch and stores no printer list.
                                    is_table_printer = data.getInt("is_table_printer");
                                    theGlobalParam.setIs_table_printer(is_table_printer);
                                    List<Printer> lsPrinter = new ArrayList<>();
                                    JSONArray printer_list = new JSONArray(data.getString("printer_list"));
                                    if(printer_list!= null && printer_list.length() > 0) {
                                        // Printers keep the server's order, and PrinterSetDialog
                                        // preselects the first entry.
                                        for (int i = 0; i < printer_list.length(); i++) {
                                            JSONObject printerObj = printer_list.getJSONObject(i);
                                            Printer printer = new Printer();
                                            printer.setPrinter_id(printerObj.getInt("printer_id"));
                                            printer.setPrinter_name(printerObj.getString("printer_name"));
                                            lsPrinter.add(printer);
                                        }
                                    }

                                    // Replaces any previously stored list as a whole; an empty
                                    // printer_list stores an empty list.
                                    theGlobalParam.setLsPrinter(lsPrinter);
                                    ((MainActivity)context).posConnSuccess(true);
                                }
                            } else {
                                Log.i(TAG,  "請求發送失敗。");
                                ((MainActivity)context).posConnSuccess(false);
                            }
                            theGlobalParam.setIs_table_printer(is_table_printer);
                        } catch (JSONException e) {
                            ((MainActivity) context).ConnFail(context.getString(R.string.toast_connect_error));
                            e.printStackTrace();
                        }
                    }
                }
            }.execute();

        } else {
            Log.i(TAG, "Url is null or empty.");
        }
    }

    /**
     * Sends the chosen printer id with TablePrinterSet. On success, the table is marked as having
     * a printer and printer_setup_ok is shown. A refusal calls posConnSuccess(false). No reply or
     * bad JSON shows toast_connect_failed through showMessage instead of ConnFail.
     */
    public void sendPrinterSet(final int printer_id) {
        Log.i(TAG, "sendPrinterSet:"+printer_id);
        String url = theGlobalParam.getServerUrl();
        if(null != url && !url.isEmpty()) {
            Log.i(TAG, "post to:"+url);
            JsonObject jsonObj = new JsonObject();
            jsonObj.addProperty("device_id", theGlobalParam.getUniqueAndroidId());
            jsonObj.addProperty("device_ip", theGlobalParam.getLocalIP());
            // Added as a number, so an id of 7 is sent as "printer_id":7.
            jsonObj.addProperty("printer_id", printer_id);
            Log.i(TAG, "jsonObj:"+jsonObj.toString());
            final List<NameValuePair> postparams = new ArrayList<>();
            postparams.add(new BasicNameValuePair("method", "TablePrinterSet"));
            postparams.add(new BasicNameValuePair("content", jsonObj.toString()));

            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {

                    return NetUtil.executePost(url, postparams);
                }

                @Override
                protected void onPostExecute(String result) {

                    if(null == result || result.isEmpty()) {
                        ((MainActivity) context).showMessage(context.getString(R.string.toast_connect_failed));
                    } else {
                        Log.i(TAG, "Post Result:"+result);
                        try {
                            JSONObject jo = new JSONObject(result);
                            if(jo.getString("error_msg").equals("Successes")) {
                                // This is the same flag that sendLogin takes from the server;
                                // setting it to 1 records the printer setup locally without asking
                                // the server again.
                                theGlobalParam.setIs_table_printer(1);
                                // 提示打印机安装成功
                                ((MainActivity) context).showMessage(context.getString(R.string.printer_setup_ok));
                            } else {
                                Log.i(TAG,  "請求發送失敗。");
                                ((MainActivity)context).posConnSuccess(false);
                            }
                        } catch (JSONException e) {
                            ((MainActivity) context).showMessage(context.getString(R.string.toast_connect_failed));
                            e.printStackTrace();
                        }
                    }
                }
            }.execute();

        } else {
            Log.i(TAG, "Url is null or empty.");
        }
    }


    /**
     * Checks a staff password with TableStaffLogin before printer setup is allowed. Acceptance
     * opens the printer dialog through showPrinterSetDialog. A rejection calls
     * showStaffLoginDialog(true). No reply or bad JSON shows toast_connect_failed.
     */
    public void sendStaffLogin(final String password) {
        Log.i(TAG, "sendStaffLogin");
        String url = theGlobalParam.getServerUrl();
        if(null != url && !url.isEmpty()) {
            Log.i(TAG, "post to:"+url);
            JsonObject jsonObj = new JsonObject();
            jsonObj.addProperty("device_id", theGlobalParam.getUniqueAndroidId());
            jsonObj.addProperty("device_ip", theGlobalParam.getLocalIP());
            jsonObj.addProperty("password", password);
            // The signature comes from GlobalParam for the method name "TableStaffLogin", the same
            // name sent in the method field, so the two must be changed together.
            jsonObj.addProperty("md5_sign", theGlobalParam.getHttpRequestMd5Sign("TableStaffLogin"));
            final List<NameValuePair> postparams = new ArrayList<>();
            postparams.add(new BasicNameValuePair("method", "TableStaffLogin"));
            postparams.add(new BasicNameValuePair("content", jsonObj.toString()));

            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {

                    return NetUtil.executePost(url, postparams);
                }

                @Override
                protected void onPostExecute(String result) {

                    if(null == result || result.isEmpty()) {
                        ((MainActivity) context).showMessage(context.getString(R.string.toast_connect_failed));
                    } else {
                        Log.i(TAG, "Post Result:"+result);
                        try {
                            JSONObject jo = new JSONObject(result);
                            if(jo.getString("error_msg").equals("Successes")) {
                                Log.i(TAG, "open printer setup dialog");
                                ((MainActivity) context).showPrinterSetDialog();
                            } else {
                                // Any error_msg other than "Successes" counts as a rejected
                                // password here, including other server-side errors.
                                Log.i(TAG, "密码验证失败，提示，并重新弹开dialog输入密码");
                                ((MainActivity) context).showStaffLoginDialog(true);
                            }
                        } catch (JSONException e) {
                            ((MainActivity) context).showMessage(context.getString(R.string.toast_connect_failed));
                            e.printStackTrace();
                        }
                    }
                }
            }.execute();

        } else {
            Log.i(TAG, "Url is null or empty.");
        }
    }


    /**
     * Sends the number of people at the table with TableOrder. Success only sets is_table_printer
     * to 1 and gives the user no feedback. A refusal calls posConnSuccess(false). No reply or bad
     * JSON calls ConnFail with toast_connect_failed.
     */
    public void sendTableOpen(final int peoplenum) {
        Log.i(TAG, "sendTableOpen");

        String url = theGlobalParam.getServerUrl();
        if(null != url && !url.isEmpty()) {
            Log.i(TAG, "post to:"+url);
            JsonObject jsonObj = new JsonObject();
            jsonObj.addProperty("device_id", theGlobalParam.getUniqueAndroidId());
            jsonObj.addProperty("device_ip", theGlobalParam.getLocalIP());
            jsonObj.addProperty("peoplenum", peoplenum);
            // Signed with "TableOrder", the same name placed in the method field below; the
            // signature and the method must name the same operation.
            jsonObj.addProperty("md5_sign", theGlobalParam.getHttpRequestMd5Sign("TableOrder"));
            Log.i(TAG, "jsonObj:"+jsonObj.toString());
            final List<NameValuePair> postparams = new ArrayList<>();
            postparams.add(new BasicNameValuePair("method", "TableOrder"));
            postparams.add(new BasicNameValuePair("content", jsonObj.toString()));

            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {

                    return NetUtil.executePost(url, postparams);
                }

                @Override
                protected void onPostExecute(String result) {
                    if(null == result || result.isEmpty()) {
                        Log.i(TAG, "null == result || result.isEmpty()");
                        ((MainActivity) context).ConnFail(context.getString(R.string.toast_connect_failed));
                    } else {
                        Log.i(TAG, "Post Result:"+result);
                        try {
                            JSONObject jo = new JSONObject(result);
                            if(jo.getString("error_msg").equals("Successes")) {
                                theGlobalParam.setIs_table_printer(1);
                            } else {
                                Log.i(TAG,  "請求發送失敗。");
                                ((MainActivity)context).posConnSuccess(false);
                            }
                        } catch (JSONException e) {
                            ((MainActivity) context).ConnFail(context.getString(R.string.toast_connect_failed));
                            e.printStackTrace();
                        }
                    }
                }
            }.execute();

        } else {
            Log.i(TAG, "Url is null or empty.");
        }
    }
}
