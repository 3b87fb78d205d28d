package ru.quarorel.dpsorder.utils;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log for warnings that are caught and not rethrown.
 */
public class Logger {

    private Logger() {
    }

    public static void w(String tag, Throwable tr) {
        Log.w(tag, tr);
    }

    public static void w(String tag, String message, Throwable tr) {
        Log.w(tag, message, tr);
    }
}
