package com.google.android.gms.drive;

/**
 * Stand-in for Google Play services, written for this project (no registry serves Play services).
 * Entry point of the Drive calls the app makes: the folder picker.
 */
public class DriveApi {
    DriveApi() {
    }

    public OpenFileActivityBuilder newOpenFileActivityBuilder() {
        return new OpenFileActivityBuilder();
    }
}
