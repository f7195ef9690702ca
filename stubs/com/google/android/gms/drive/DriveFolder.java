package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for Google Play services, written for this project (no registry serves Play services).
 * A folder of the local Drive; createFile writes a file into it.
 */
public class DriveFolder {
    private final DriveId driveId;

    DriveFolder(DriveId driveId) {
        this.driveId = driveId;
    }

    /**
     * Writes the bytes of contents into this folder as the file title (an existing one is
     * replaced). The client must be connected.
     */
    public void createFile(GoogleApiClient client, String title, InputStream contents) throws IOException {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        File folder = new File(Drive.rootFolder(client.getContext()), driveId.getResourceId());
        try (OutputStream out = new FileOutputStream(new File(folder, title))) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = contents.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
    }
}
