package com.calvetix.callrecorder;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;

import com.calvetix.callrecorder.model.Call;
import com.calvetix.callrecorder.utils.CallDatabaseHelper;
import com.calvetix.callrecorder.utils.SharedPreferenceUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.util.ReflectionHelpers;

/** Runs the app as a user does: permissions granted, background loads run at once. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    protected Application app;
    protected ActivityController<MainActivity> controller;

    @Before
    public void setUpApp() {
        app = RuntimeEnvironment.getApplication();
        // The app's clock starts at today's date, as java.util.Date's does.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // Each test has a new application and database file.
        ReflectionHelpers.setStaticField(CallDatabaseHelper.class, "instance", null);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(app).grantPermissions(PERMISSIONS);
    }

    /** Starts the app past the first run and the splash, on the main screen. */
    protected MainActivity startMain() {
        SharedPreferenceUtility.putFirstRun(app);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle(2000);
        return controller.get();
    }

    /** Turns the phone: Android builds the activity again from its saved state. */
    protected MainActivity rotate() {
        MainActivity activity = controller.recreate().get();
        idle(2000);
        return activity;
    }

    /** The app's clock, which Robolectric keeps apart from the test's own System clock. */
    protected static long now() {
        return ShadowSystem.currentTimeMillis();
    }

    /** Lets the main looper run what is due within the given time. */
    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Stores a call with a real file, as the recorder does. */
    protected Call storeCall(String number, int type, long callAt) throws IOException {
        File file = new File(app.getFilesDir(), callAt + ".mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0});
        }
        Call call = new Call(number, null, type, callAt, "", false, file.getPath(), 5000,
                new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date(callAt)));
        call.setId((int) CallDatabaseHelper.getInstance(app).insertCall(call));
        return call;
    }
}
