/*
 * Installs a process-wide uncaught-exception handler. On a crash it writes the time and stack
 * trace to crash.txt in the log folder, then zips that file into log.zip, adding log.txt when it
 * exists. It then passes the exception to whichever handler was installed before. init must run
 * first, with a context that is a GlobalParam, because the crash path casts the context to reach
 * the log folder and the zip helper.
 */
package com.zentavia.smarttable;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

//未捕獲的異常寫入log資料夾並壓縮為log.zip，下次啟動時上傳
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private final static String TAG = "CrashHandler";
    private static CrashHandler instance = new CrashHandler();
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private Context mContext;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return instance;
    }

    public void init(Context context) {
        mContext = context;
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Skipping itself keeps a repeated init from making the handler its own successor, which
        // would recurse on every crash.
        if (handler != this) {
            mDefaultHandler = handler;
        }
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e(TAG, "uncaughtException", ex);
        try {
            File logFolder = ((GlobalParam) mContext).getLogFolder();
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            File crashFile = new File(logFolder, "crash.txt");
            // Opening the PrintWriter on the file truncates it, so crash.txt only ever holds the
            // latest crash.
            PrintWriter pw = new PrintWriter(crashFile, "UTF-8");
            pw.println(time);
            ex.printStackTrace(pw);
            pw.close();
            File logFile = new File(logFolder, "log.txt");
            String[] files = logFile.exists()
                    ? new String[]{crashFile.getPath(), logFile.getPath()}
                    : new String[]{crashFile.getPath()};
            GlobalParam.zip(files, new File(logFolder, "log.zip").getPath());
        } catch (Exception e) {
            Log.e(TAG, "save crash log ERROR! " + e.getMessage());
        }
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}
