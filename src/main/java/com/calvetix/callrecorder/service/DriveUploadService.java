package com.calvetix.callrecorder.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.calvetix.R;
import com.calvetix.callrecorder.utils.GlobalConstants;
import com.calvetix.callrecorder.utils.IntentUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Uploads recordings to Drive on a worker thread. Each path of the LIST_FILE_PATH extra is written
 * into the folder stored under DRIVE_FOLDER_ENCODE_ID; a toast tells how each file went.
 */
public class DriveUploadService extends IntentService {

    public DriveUploadService() {
        super("DriveUploadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String[] paths = intent.getStringArrayExtra(GlobalConstants.KEY_LIST_FILE_PATH);
        String folderId = IntentUtils.getDefaultPreferences(this).getString(GlobalConstants.KEY_DRIVE_FOLDER_ENCODE_ID, null);
        DriveFolder folder = DriveId.decodeFromString(folderId).asDriveFolder();
        GoogleApiClient client = new GoogleApiClient.Builder(this)
                .addApi(Drive.API)
                .addScope(Drive.SCOPE_FILE)
                .build();
        if (!client.blockingConnect().isSuccess()) {
            showToast(getString(R.string.drive_connect_failed));
            return;
        }
        for (String path : paths) {
            File file = new File(path);
            if (!file.isFile()) {
                showToast(getString(R.string.drive_file_missing, path));
                continue;
            }
            try (InputStream in = new FileInputStream(file)) {
                folder.createFile(client, file.getName(), in);
                showToast(getString(R.string.drive_upload_done, file.getName()));
            } catch (IOException e) {
                showToast(getString(R.string.drive_upload_failed, file.getName()));
            }
        }
        client.disconnect();
    }

    /**
     * Toasts need a looper, so they are shown from the main thread.
     */
    private void showToast(final String text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
            }
        });
    }
}
