/*
 * Onboarding screen that asks the user to exempt the app from battery optimization, plus static
 * helpers FragmentB uses to decide whether to show it. shouldShowTutorial is true only when the
 * stored battery-optimize flag is unset, the system screen for ignoring optimizations exists and
 * the app is not yet exempt. onStart checks it again, so coming back from settings after granting
 * the exemption goes straight to MainActivity. The ignore button stores the skip choice and
 * continues; the action button opens the settings screen, or continues to MainActivity when that
 * screen is missing or fails to start.
 */
package com.calvetix.callrecorder.onboarding;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.calvetix.R;
import com.calvetix.callrecorder.MainActivity;
import com.calvetix.callrecorder.utils.SharedPreferenceUtility;

public class TutorialBatteryOptimization extends AppCompatActivity {

    /**
     * Process-wide cache for isIgnoreSettingsAvailable; null means not yet computed.
     */
    private static Boolean ignoreSettingsAvailable = null;

    /**
     * Returns true if should display the Optimization Tutorial
     * when the activity is launched
     */
    public static boolean shouldShowTutorial(Context context) {
        return (!SharedPreferenceUtility.getBatteryOptimize(context))
                && isIgnoreSettingsAvailable(context)               // If Ignore Settings available
                && !isIgnoringBatteryOptimizations(context);        // If the app is not already ignoring optimizations
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial6_battery_optimization);
        findViewById(R.id.action_button)
                .setOnClickListener(new BtnOkeyListener());
        findViewById(R.id.ignore_button)
                .setOnClickListener(new BtnIgnoreListener());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every return to this screen, so it closes itself once the app is exempt or the
        // flag is set.
        if(!shouldShowTutorial(this)) {
            Intent i = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(i);
            finish();
        }
    }

    static public boolean isIgnoreSettingsAvailable(Context context) {
        // Result is cached for the lifetime of the process
        if(ignoreSettingsAvailable == null) {
            // The false default stands for devices below M and Meizu devices, which are never
            // probed.
            ignoreSettingsAvailable = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Build.MANUFACTURER.equalsIgnoreCase("meizu")) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                // Available only when some activity resolves the settings intent.
                ignoreSettingsAvailable = (intent.resolveActivity(context.getPackageManager()) != null);
            }
        }
        return ignoreSettingsAvailable;
    }

    /**
     * Returns false only when starting the settings activity throws; below M it starts nothing and
     * returns true.
     */
    static public boolean openIgnoreSettings(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            try {
                activity.startActivity(intent);
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }

    static public boolean isIgnoringBatteryOptimizations(Context context) {
        // Before M there is no battery optimization to ignore, so the app counts as exempt; a
        // missing PowerManager counts as not exempt.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        PowerManager pwrm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        return (pwrm != null && pwrm.isIgnoringBatteryOptimizations(context.getPackageName()));
    }

    class BtnIgnoreListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // This flag also makes FragmentB skip both power tutorials from now on.
            SharedPreferenceUtility.putBatteryOptimizeIgnore(TutorialBatteryOptimization.this);
            Intent i = new Intent(getApplicationContext(), MainActivity.class);
            TutorialBatteryOptimization.this.startActivity(i);
            TutorialBatteryOptimization.this.finish();
        }
    }

    class BtnOkeyListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if(!isIgnoreSettingsAvailable(TutorialBatteryOptimization.this)) {
                Intent i = new Intent(getApplicationContext(), MainActivity.class);
                TutorialBatteryOptimization.this.startActivity(i);
                TutorialBatteryOptimization.this.finish();
            }
            else {
                // On success this screen stays open and onStart decides on return. If settings
                // cannot open, the flag is stored so shouldShowTutorial stays false from then on.
                if(!openIgnoreSettings(TutorialBatteryOptimization.this)) {
                    SharedPreferenceUtility.putBatteryOptimize(TutorialBatteryOptimization.this);
                    Intent i = new Intent(getApplicationContext(), MainActivity.class);
                    TutorialBatteryOptimization.this.startActivity(i);
                    TutorialBatteryOptimization.this.finish();
                }
            }
        }
    }
}
