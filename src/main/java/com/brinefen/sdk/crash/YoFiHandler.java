package com.brinefen.sdk.crash;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

/**
 * Crash handler: writes each uncaught exception's stack trace to
 * files/yofi_crash_<millis>.log and then hands the crash on to the handler that was installed
 * before it.
 */
public class YoFiHandler implements Thread.UncaughtExceptionHandler {
    static final String LOG_TAG = "YoFiHandler";

    private static YoFiHandler instance = null;

    private Thread.UncaughtExceptionHandler mDefaultHandler = null;
    private Context mContext = null;

    public static YoFiHandler getInstance() {
        if (instance == null) {
            instance = new YoFiHandler();
        }
        return instance;
    }

    /**
     * Installs this object as the default handler. When it already is the default one, only the
     * context is replaced, so it never hands a crash on to itself.
     */
    public void init(Context context) {
        mContext = context.getApplicationContext();
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current != this) {
            mDefaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        saveCrashInfo(thread, ex);
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }

    private void saveCrashInfo(Thread thread, Throwable ex) {
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        printWriter.println("thread: " + thread.getName());
        ex.printStackTrace(printWriter);
        printWriter.close();

        File file = new File(mContext.getFilesDir(), "yofi_crash_" + System.currentTimeMillis() + ".log");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(writer.toString().getBytes(StandardCharsets.UTF_8));
            Log.e(LOG_TAG, "crash saved to " + file.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
