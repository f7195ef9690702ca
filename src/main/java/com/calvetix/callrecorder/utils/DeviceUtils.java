/*
 * Static helpers that answer device questions: API level, installed apps and camera features,
 * screen shape and size, country code and memory class. Every query goes through the context
 * returned by MyApplication.getInstance(), so that must be non-null before any of them is called,
 * and nothing is cached between calls.
 */
package com.calvetix.callrecorder.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.calvetix.callrecorder.MyApplication;

import java.util.Locale;

public final class DeviceUtils {

    /**
     * Throwing here blocks instantiation even through reflection.
     */
    private DeviceUtils() {
        throw new UnsupportedOperationException();
    }

    /**
     * True only on exactly KitKat, unlike isLollipop, which also holds for every later level.
     */
    public static boolean isKitKat() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT;
    }

    public static boolean isLollipop() {
        return isApiLevelAtLeast(Build.VERSION_CODES.LOLLIPOP);
    }

    public static boolean isApiLevelAtLeast(int apiLevel) {
        return Build.VERSION.SDK_INT >= apiLevel;
    }

    public static boolean hasImageCaptureApp() {
        // resolveActivity returns null when no installed activity handles the capture intent.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        return intent.resolveActivity(MyApplication.getInstance().getPackageManager()) != null;
    }

    public static boolean hasCamera() {
        return MyApplication.getInstance().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    public static boolean hasCameraFlash() {
        return MyApplication.getInstance().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    public static boolean hasManualSensor() {
        // The level check comes first and short-circuits, so pre-Lollipop devices get false
        // without the feature lookup.
        return isLollipop() && MyApplication.getInstance().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_CAPABILITY_MANUAL_SENSOR);
    }

    public static boolean isAppInstalled(String packageName) {
        PackageManager pm = MyApplication.getInstance().getPackageManager();
        // Packages that are installed but have no launcher activity also give null, so they report
        // as not installed.
        Intent intent = pm.getLaunchIntentForPackage(packageName);
        return intent != null;
    }

    public static boolean isLandscape() {
        Display display = ((WindowManager) MyApplication.getInstance().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);
        // A square display counts as portrait.
        return screenSize.x > screenSize.y;
    }

    public static boolean isLargeScreen() {
        // Masking keeps only the size bits, so both LARGE and XLARGE pass the comparison.
        int screenSize = MyApplication.getInstance().getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;
        return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    private static Display getDefaultDisplay() {
        //noinspection deprecation
        return ((WindowManager) MyApplication.getInstance().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

    public static int getMaxScreenSize() {
        Point screenSize = new Point();
        getDefaultDisplay().getSize(screenSize);
        // Returns the longer side in pixels, for example 1920 for a 1080 by 1920 display.
        return Math.max(screenSize.x, screenSize.y);
    }

    public static double getScreenSizeInches() {
        DisplayMetrics metrics = new DisplayMetrics();
        getDefaultDisplay().getMetrics(metrics);
        Point screenSize = new Point();
        getDefaultDisplay().getSize(screenSize);
        // Dividing pixels by dots per inch gives each side in inches, and the longer side is
        // returned rather than the diagonal: 1080 px at 420 dpi is about 2.57 and 1920 px is about
        // 4.57, so the result is 4.57.
        return Math.max(screenSize.x / metrics.xdpi, screenSize.y / metrics.ydpi);
    }

    private static String getDeviceId(){
        TelephonyManager telephonyManager = ((TelephonyManager)MyApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE));
        return telephonyManager.getDeviceId();
    }

    public static String getCountryCode() {
        Context context = MyApplication.getInstance();
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String simCountry = manager.getSimCountryIso();
        // Only a two-letter SIM code is used, upper-cased; anything else falls through to the
        // locale country below.
        if (simCountry != null && simCountry.length() == 2) { // SIM country code is available
            simCountry = simCountry.toUpperCase(Locale.getDefault());
        } else {
            String networkCountry = null;
            if (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                networkCountry = manager.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2) { // network country code is available
                    networkCountry = networkCountry.toLowerCase(Locale.getDefault());
                }
            }
        }
        String currentCountry = simCountry;
        if (currentCountry != null && currentCountry.length() == 2)
            return currentCountry;
        else
            // system default locale country
            return context.getResources().getConfiguration().locale.getCountry();
    }

    public static int getMemoryClass() {
        // The value comes from getLargeMemoryClass, in megabytes.
        return ((ActivityManager)MyApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE)).
                getLargeMemoryClass();
    }
}
