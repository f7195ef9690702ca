package com.calvetix.callrecorder;

import android.app.Application;

import com.calvetix.callrecorder.utils.IntentUtils;

public class MyApplication extends Application {

    private static MyApplication instance;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /**
     * The document tree chosen for the recordings, or null when none was chosen.
     */
    public static String getTreeUri() {
        return IntentUtils.getDefaultPreferences(instance).getString("uri_tree", null);
    }
}
