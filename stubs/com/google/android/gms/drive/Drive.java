package com.google.android.gms.drive;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

import java.io.File;

/**
 * Stand-in for Google Play services, written for this project (no registry serves Play services).
 * Drive is a folder on this device: the default preference "drive_root" names it, otherwise it is
 * "drive" in the app's files folder. Connecting the API makes that folder.
 */
public final class Drive {
    public static final Api API = new Api() {
        @Override
        public boolean connect(Context context) {
            File root = rootFolder(context);
            return root.isDirectory() || root.mkdirs();
        }
    };
    public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");
    public static final Scope SCOPE_APPFOLDER = new Scope("https://www.googleapis.com/auth/drive.appdata");
    public static final DriveApi DriveApi = new DriveApi();

    private Drive() {
    }

    static File rootFolder(Context context) {
        String path = PreferenceManager.getDefaultSharedPreferences(context).getString("drive_root", null);
        if (path != null) {
            return new File(path);
        }
        return new File(context.getFilesDir(), "drive");
    }
}
