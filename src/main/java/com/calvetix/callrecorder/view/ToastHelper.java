package com.calvetix.callrecorder.view;

import android.content.Context;
import android.widget.Toast;

public class ToastHelper {

    public static void show(Context context, String message, int duration) {
        Toast.makeText(context, message, duration).show();
    }

    public static void showToast(Context context, String message, int duration) {
        show(context, message, duration);
    }

    public static void showToast(Context context, int messageRes, int duration) {
        show(context, context.getString(messageRes), duration);
    }
}
