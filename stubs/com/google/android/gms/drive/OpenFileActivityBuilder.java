package com.google.android.gms.drive;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for Google Play services, written for this project (no registry serves Play services).
 * Builds the IntentSender that opens FolderPickerActivity; the picked folder comes back as the
 * DriveId extra "response_drive_id".
 */
public class OpenFileActivityBuilder {
    OpenFileActivityBuilder() {
    }

    /**
     * The stand-in's picker lists folders only, the one type this app asks for, so the types are
     * not kept.
     */
    public OpenFileActivityBuilder setMimeType(String[] mimeTypes) {
        return this;
    }

    public IntentSender build(GoogleApiClient client) {
        Intent intent = new Intent(client.getContext(), FolderPickerActivity.class);
        return PendingIntent.getActivity(client.getContext(), 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE).getIntentSender();
    }
}
