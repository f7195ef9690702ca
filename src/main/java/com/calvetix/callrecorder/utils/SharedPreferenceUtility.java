package com.calvetix.callrecorder.utils;

import android.content.Context;

/**
 * Flags of the onboarding steps and the pro version, kept in the default preferences.
 */
public class SharedPreferenceUtility {

    private static final String PREF_PROD_VERSION = "prod_version";
    private static final String PREF_FIRST_RUN_DONE = "first_run_done";
    private static final String PREF_BATTERY_OPTIMIZE = "battery_optimize";
    private static final String PREF_BATTERY_OPTIMIZE_IGNORE = "battery_optimize_ignore";
    private static final String PREF_CUSTOM_PM_DONE = "custom_pm_done";

    /**
     * The purchase gate: true only once the pro version is bought. Nothing in this app sets it.
     */
    public static boolean getProdVersion(Context context) {
        return getFlag(context, PREF_PROD_VERSION);
    }

    /**
     * True until the onboarding page has been left once through putFirstRun.
     */
    public static boolean isFirstRun(Context context) {
        return !getFlag(context, PREF_FIRST_RUN_DONE);
    }

    public static void putFirstRun(Context context) {
        putFlag(context, PREF_FIRST_RUN_DONE);
    }

    public static boolean getBatteryOptimize(Context context) {
        return getFlag(context, PREF_BATTERY_OPTIMIZE);
    }

    public static void putBatteryOptimize(Context context) {
        putFlag(context, PREF_BATTERY_OPTIMIZE);
    }

    public static boolean getBatteryOptimizeIgnore(Context context) {
        return getFlag(context, PREF_BATTERY_OPTIMIZE_IGNORE);
    }

    public static void putBatteryOptimizeIgnore(Context context) {
        putFlag(context, PREF_BATTERY_OPTIMIZE_IGNORE);
    }

    public static boolean getCustomPMDone(Context context) {
        return getFlag(context, PREF_CUSTOM_PM_DONE);
    }

    public static void putCustomPMDone(Context context) {
        putFlag(context, PREF_CUSTOM_PM_DONE);
    }

    private static boolean getFlag(Context context, String key) {
        return IntentUtils.getDefaultPreferences(context).getBoolean(key, false);
    }

    private static void putFlag(Context context, String key) {
        IntentUtils.getDefaultPreferences(context).edit().putBoolean(key, true).apply();
    }
}
