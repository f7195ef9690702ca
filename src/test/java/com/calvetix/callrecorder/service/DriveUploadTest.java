package com.calvetix.callrecorder.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.DialogFragment;
import android.view.ViewGroup;
import android.widget.ListView;

import com.calvetix.R;
import com.calvetix.callrecorder.AppTest;
import com.calvetix.callrecorder.MainActivity;
import com.calvetix.callrecorder.Fragment.FragmentActionBottom;
import com.calvetix.callrecorder.model.Call;
import com.calvetix.callrecorder.utils.IntentUtils;
import com.google.android.gms.drive.FolderPickerActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class DriveUploadTest extends AppTest {
    private MainActivity activity;

    /** Starts the app as a pro user with one stored call and taps the upload action of its sheet. */
    private Call tapUpload() throws Exception {
        IntentUtils.getDefaultPreferences(app).edit().putBoolean("prod_version", true).commit();
        Call call = storeCall("5551234", 1, System.currentTimeMillis());
        activity = startMain();
        activity.findViewById(R.id.btn_more).performClick();
        idle(0);
        DialogFragment sheet = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(FragmentActionBottom.TAG);
        sheet.getDialog().findViewById(R.id.action_upload).performClick();
        idle(0);
        return call;
    }

    @Test
    public void uploadPutsTheRecordingInThePickedFolder() throws Exception {
        File folder = new File(app.getFilesDir(), "drive/Calls");
        folder.mkdirs();
        File file = new File(tapUpload().getFilePath());

        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        assertEquals(198, request.requestCode);
        Intent pickerIntent = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
        FolderPickerActivity picker = Robolectric.buildActivity(FolderPickerActivity.class, pickerIntent).setup().get();
        ListView list = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        list.performItemClick(null, 1, 1); // 0 is "My Drive", 1 the folder "Calls"
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        activity.onActivityResult(198, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        Intent upload = shadowOf(app).getNextStartedService();
        DriveUploadService service = Robolectric.buildIntentService(DriveUploadService.class, upload).create().get();
        service.onHandleIntent(upload);
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(new File(folder, file.getName()).toPath()));

        file.delete();
        service.onHandleIntent(upload);
        idle(0);
        assertEquals(app.getString(R.string.drive_file_missing, file.getPath()), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void uploadWithoutNetworkSaysSo() throws Exception {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tapUpload();
        assertEquals(app.getString(R.string.not_connect_internet), ShadowToast.getTextOfLatestToast());
    }
}
