package com.calvetix.callrecorder.utils;

import android.util.Log;

public class Logger {

    private static final String TAG = "CallRecorder";

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    public static void logError(String message) {
        Log.e(TAG, message);
    }
}
