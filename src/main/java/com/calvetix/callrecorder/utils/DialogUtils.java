package com.calvetix.callrecorder.utils;

import android.content.Context;
import android.support.v7.app.AlertDialog;

import com.calvetix.R;

public class DialogUtils {

    /**
     * A message dialog with a single OK button. The caller shows it.
     */
    public static AlertDialog createAlertDialog(Context context, String title, String message) {
        return new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_btn_ok, null)
                .create();
    }
}
