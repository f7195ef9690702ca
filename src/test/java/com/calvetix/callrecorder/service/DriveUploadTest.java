package com.calvetix.callrecorder.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.app.DialogFragment;
import android.view.ViewGroup;
import android.widget.ListView;

import com.calvetix.R;
import com.calvetix.callrecorder.MainActivity;
import com.calvetix.callrecorder.Fragment.FragmentActionBottom;
import com.calvetix.callrecorder.model.Call;
import com.calvetix.callrecorder.utils.CallDatabaseHelper;
import com.calvetix.callrecorder.utils.IntentUtils;
import com.google.android.gms.drive.FolderPickerActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DriveUploadTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    /** Stores a call for path, starts the app as a pro user and opens the call's bottom sheet. */
    private DialogFragment openSheet(String path) {
        IntentUtils.getDefaultPreferences(app).edit().putBoolean("prod_version", true).commit();
        CallDatabaseHelper.getInstance(app).insertCall(new Call("5551234", "", 1,
                System.currentTimeMillis(), "", false, path, 5000, "20240101"));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Robolectric.flushBackgroundThreadScheduler();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.btn_more).performClick();
        ShadowLooper.idleMainLooper();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(FragmentActionBottom.TAG);
    }

    @Test
    public void uploadPutsTheRecordingInThePickedFolder() throws Exception {
        File file = new File(IntentUtils.getStoragePath(app), "20240101120000.mp3");
        byte[] bytes = {7, 1, 2, 3, 5};
        Files.write(file.toPath(), bytes);
        File folder = new File(app.getFilesDir(), "drive/Calls");
        folder.mkdirs();
        openSheet(file.getPath()).getDialog().findViewById(R.id.action_upload).performClick();
        ShadowLooper.idleMainLooper();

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
        assertArrayEquals(bytes, Files.readAllBytes(new File(folder, file.getName()).toPath()));

        file.delete();
        service.onHandleIntent(upload);
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.drive_file_missing, file.getPath()), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void uploadWithoutNetworkSaysSo() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        openSheet("/nowhere.mp3").getDialog().findViewById(R.id.action_upload).performClick();
        assertEquals(app.getString(R.string.not_connect_internet), ShadowToast.getTextOfLatestToast());
    }
}
