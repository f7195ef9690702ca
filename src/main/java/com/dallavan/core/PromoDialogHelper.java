package com.dallavan.core;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import com.calvetix.R;
import com.calvetix.callrecorder.utils.IntentUtils;

/**
 * The permission dialog and the dialog that offers another app of ours.
 */
public class PromoDialogHelper {

    public static void showPermissionDialog(Activity activity, int requestCode, DialogInterface.OnClickListener exitListener) {
        showPermissionSettingsDialog(activity, requestCode, exitListener);
    }

    /**
     * Settings opens this app's settings page; its result comes back to the activity under
     * requestCode. Exit calls exitListener.
     */
    public static void showPermissionSettingsDialog(final Activity activity, final int requestCode, DialogInterface.OnClickListener exitListener) {
        new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.title_permission_required)
                .setMessage(R.string.msg_permission_required)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_btn_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null));
                        activity.startActivityForResult(intent, requestCode);
                    }
                })
                .setNegativeButton(R.string.dialog_btn_exit, exitListener)
                .show();
    }

    public static void showPromoDialog(final Activity activity, final String packageName, int requestCode) {
        new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.title_pro_version)
                .setMessage(R.string.msg_pro_version)
                .setPositiveButton(R.string.dialog_btn_get_it, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        IntentUtils.openAppInStore(activity, packageName);
                    }
                })
                .setNegativeButton(R.string.dialog_btn_cancel, null)
                .show();
    }
}
