package com.calvetix.callrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvetix.R;
import com.calvetix.callrecorder.Fragment.FragmentFaq;
import com.calvetix.callrecorder.Fragment.FragmentMain;
import com.calvetix.callrecorder.Fragment.FragmentSplash;
import com.calvetix.callrecorder.Fragment.PassCodeFragment;
import com.calvetix.callrecorder.onboarding.FragmentB;
import com.calvetix.callrecorder.onboarding.TutorialBatteryOptimization;
import com.calvetix.callrecorder.onboarding.TutorialCustomPowerManagement;
import com.calvetix.callrecorder.service.CallRecorderService;
import com.calvetix.callrecorder.utils.IntentUtils;
import com.calvetix.callrecorder.utils.SharedPreferenceUtility;
import com.dallavan.core.RateAppActivity;
import com.dallavan.core.RateAppService;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.DexterActivity;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The start of the app: permissions, splash, first run, lock, tutorials, promotion, drawer. */
public class StartTest extends AppTest {

    @Before
    public void resetStatics() {
        ReflectionHelpers.setStaticField(Dexter.class, "instance", null);
        ReflectionHelpers.setStaticField(TutorialBatteryOptimization.class, "ignoreSettingsAvailable", false);
    }

    private static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_layout);
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void deniedPermissionsShowTheDialogWhoseExitEndsAndWhoseSettingsAskAgain() {
        shadowOf(app).denyPermissions(PERMISSIONS);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent dexter = shadowOf(activity).getNextStartedActivity();
        assertEquals(DexterActivity.class.getName(), dexter.getComponent().getClassName());
        DexterActivity request = Robolectric.buildActivity(DexterActivity.class, dexter).setup().get();
        int[] denied = new int[PERMISSIONS.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        request.onRequestPermissionsResult(42, PERMISSIONS, denied);
        idle(100);

        AlertDialog dialog = latestDialog();
        assertEquals(activity.getString(R.string.msg_permission_required),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        shadowOf(activity).clearNextStartedActivities();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());

        // Back from the settings page with the permissions given, the app asks again and goes on.
        shadowOf(app).grantPermissions(PERMISSIONS);
        activity.onActivityResult(8216, Activity.RESULT_CANCELED, null);
        idle(0);
        assertTrue(shown(activity) instanceof FragmentSplash);

        request.onRequestPermissionsResult(42, PERMISSIONS, denied);
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void grantedStartWritesNomediaStartsTheRecorderAndShowsSplashThenMain() {
        SharedPreferenceUtility.putFirstRun(app);
        IntentUtils.getDefaultPreferences(app).edit().putBoolean("enable_record", true).apply();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(new File(IntentUtils.getStoragePath(app), ".nomedia").exists());
        assertEquals(CallRecorderService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(shown(activity) instanceof FragmentSplash);
        idle(2000);
        assertTrue(shown(activity) instanceof FragmentMain);
    }

    @Test
    public void firstRunShowsOnboardingThatLeadsToMainOrToATutorial() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(2000);
        assertTrue(shown(activity) instanceof FragmentB);
        activity.findViewById(R.id.bGivePermissions).performClick();
        assertEquals(android.Manifest.permission.MODIFY_AUDIO_SETTINGS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.findViewById(R.id.bDone).performClick();
        assertFalse(SharedPreferenceUtility.isFirstRun(app));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // Where battery optimisation can be turned off, Done leads to that tutorial instead.
        offerBatterySettings();
        IntentUtils.getDefaultPreferences(app).edit().clear().apply();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(2000);
        activity.findViewById(R.id.bDone).performClick();
        assertEquals(TutorialBatteryOptimization.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void appLockAsksThePinOnStartAndOnReturn() {
        SharedPreferenceUtility.putFirstRun(app);
        IntentUtils.getDefaultPreferences(app).edit().putBoolean("enable_app_lock", true).putString("password", "1234").apply();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertTrue(shown(activity) instanceof PassCodeFragment);

        enterPin(activity, "1111");
        assertEquals(activity.getString(R.string.msg_password_wrong), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(activity) instanceof PassCodeFragment);
        enterPin(activity, "1234");
        idle(2000);
        assertTrue(shown(activity) instanceof FragmentMain);

        controller.pause().stop().restart().start().resume();
        idle(0);
        assertTrue(shown(activity) instanceof PassCodeFragment);
        enterPin(activity, "1234");
        assertTrue(shown(activity) instanceof FragmentMain);
    }

    private static void enterPin(MainActivity activity, String pin) {
        int[] buttons = {R.id.btn_0, R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4, R.id.btn_5, R.id.btn_6, R.id.btn_7, R.id.btn_8, R.id.btn_9};
        for (char digit : pin.toCharArray()) {
            shown(activity).getView().findViewById(buttons[digit - '0']).performClick();
        }
        idle(400);
    }

    private void offerBatterySettings() {
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.android.settings", "Battery"));
        android.content.IntentFilter filter = new android.content.IntentFilter(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName("com.android.settings", "Battery"), filter);
        // The tutorial looks this up once per process.
        ReflectionHelpers.setStaticField(TutorialBatteryOptimization.class, "ignoreSettingsAvailable", null);
    }

    @Test
    public void vendorTutorialOpensThePowerManagerOrIsIgnored() {
        ShadowBuild.setManufacturer("Xiaomi");
        ComponentName autoStart = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(autoStart);
        assertTrue(TutorialCustomPowerManagement.needsCustomPmSetup(app));

        ActivityController<TutorialCustomPowerManagement> controller = Robolectric.buildActivity(TutorialCustomPowerManagement.class).setup();
        TutorialCustomPowerManagement tutorial = controller.get();
        assertEquals(app.getString(R.string.tutorial_5_cpm_xiaomi_0), ((TextView) tutorial.findViewById(R.id.title)).getText().toString());
        tutorial.findViewById(R.id.action_button).performClick();
        assertEquals(autoStart, shadowOf(tutorial).getNextStartedActivity().getComponent());
        // Back from the vendor screen, the tutorial hands on to the battery one.
        controller.pause().stop().restart().start();
        assertEquals(TutorialBatteryOptimization.class.getName(), shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());

        IntentUtils.getDefaultPreferences(app).edit().clear().apply();
        tutorial = Robolectric.buildActivity(TutorialCustomPowerManagement.class).setup().get();
        tutorial.findViewById(R.id.ignore_button).performClick();
        assertTrue(SharedPreferenceUtility.getBatteryOptimizeIgnore(app));
        assertEquals(MainActivity.class.getName(), shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void batteryTutorialOpensTheSettingsOrIsIgnored() {
        offerBatterySettings();
        ActivityController<TutorialBatteryOptimization> controller = Robolectric.buildActivity(TutorialBatteryOptimization.class).setup();
        TutorialBatteryOptimization tutorial = controller.get();
        tutorial.findViewById(R.id.action_button).performClick();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(tutorial).getNextStartedActivity().getAction());
        assertFalse(tutorial.isFinishing());
        // The user turns the optimisation off and comes back: on to the app.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        controller.pause().stop().restart().start();
        assertEquals(MainActivity.class.getName(), shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());

        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), false);
        tutorial = Robolectric.buildActivity(TutorialBatteryOptimization.class).setup().get();
        tutorial.findViewById(R.id.ignore_button).performClick();
        assertTrue(SharedPreferenceUtility.getBatteryOptimizeIgnore(app));
        assertEquals(MainActivity.class.getName(), shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void proPromotionComesOnTheNinthResumeAndEveryTenthAfter() {
        SharedPreferenceUtility.putFirstRun(app);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        String offer = app.getString(R.string.msg_pro_version);
        for (int resume = 2; resume <= 19; resume++) {
            controller.pause().resume();
            idle(0);
            boolean promoted = latestDialog() != null && latestDialog().isShowing()
                    && offer.equals(((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
            assertEquals("resume " + resume, resume == 9 || resume == 19, promoted);
            if (promoted) {
                latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                idle(0);
                assertEquals("market://details?id=com.callrecorder.procallrecorder.pro",
                        shadowOf(controller.get()).getNextStartedActivity().getDataString());
            }
        }
    }

    @Test
    public void drawerEntriesDoTheirJobs() {
        MainActivity activity = startMain();
        clickDrawer(activity, R.id.nav_rate);
        assertEquals("market://details?id=com.callrecorder.procallrecorder", shadowOf(activity).getNextStartedActivity().getDataString());
        clickDrawer(activity, R.id.nav_share);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        clickDrawer(activity, R.id.nav_feedback);
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:feedback@mail.example", mail.getDataString());
        clickDrawer(activity, R.id.nav_info);
        assertTrue(((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString().endsWith("2.6.10"));
        latestDialog().dismiss();
        clickDrawer(activity, R.id.nav_more_app);
        assertEquals("market://details?id=com.callrecorder.procallrecorder", shadowOf(activity).getNextStartedActivity().getDataString());
        clickDrawer(activity, R.id.nav_pro_version);
        assertEquals("market://details?id=com.callrecorder.procallrecorder", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.nav_repeat).getVisibility());
        clickDrawer(activity, R.id.nav_faq);
        assertTrue(shown(activity) instanceof FragmentFaq);

        // With a tutorial that applies, the drawer offers to repeat it.
        offerBatterySettings();
        activity = startMain();
        clickDrawer(activity, R.id.nav_repeat);
        assertEquals(TutorialBatteryOptimization.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private static void clickDrawer(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle(500);
    }

    @Test
    public void rateScreenClosesOutsideItsPanelAndRateServiceStops() {
        Activity rate = Robolectric.buildActivity(RateAppActivity.class).setup().get();
        ViewGroup panel = rate.findViewById(R.id.rate_panel);
        assertEquals(app.getString(R.string.rate_title), ((TextView) panel.getChildAt(0)).getText().toString());
        assertEquals(app.getString(R.string.rate_text), ((TextView) panel.getChildAt(1)).getText().toString());
        panel.performClick();
        assertFalse(rate.isFinishing());
        rate.findViewById(R.id.rate_layout).performClick();
        assertTrue(rate.isFinishing());
        rate = Robolectric.buildActivity(RateAppActivity.class).setup().get();
        rate.onBackPressed();
        assertTrue(rate.isFinishing());

        ServiceController<RateAppService> service = Robolectric.buildService(RateAppService.class).create();
        assertEquals(android.app.Service.START_STICKY, service.get().onStartCommand(new Intent(), 0, 1));
        service.destroy();
    }
}
