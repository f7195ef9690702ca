package com.calvetix.callrecorder.Fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;

import com.calvetix.R;
import com.calvetix.callrecorder.MainActivity;
import com.calvetix.callrecorder.utils.IntentUtils;
import com.calvetix.callrecorder.utils.SharedPreferenceUtility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** The drawer's settings as a user runs them: the app lock and the excluded numbers. */
@RunWith(RobolectricTestRunner.class)
public class FragmentSettingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = IntentUtils.getDefaultPreferences(app);
    private MainActivity activity;

    @Before
    public void openSettings() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        SharedPreferenceUtility.putFirstRun(app);
        activity = start();
        click(R.id.nav_setting);
        assertTrue(top() instanceof FragmentSetting);
    }

    private MainActivity start() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        activity = a;
        return a;
    }

    private Fragment top() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_layout);
    }

    private View view(int id) {
        return top().getView().findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private void pin(String digits) {
        for (char c : digits.toCharArray()) {
            view(activity.getResources().getIdentifier("btn_" + c, "id", app.getPackageName())).performClick();
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private void assertToast(int res) {
        assertEquals(app.getString(res), ShadowToast.getTextOfLatestToast());
    }

    private void assertRefused(int res) {
        assertToast(res);
        assertTrue(top() instanceof PassCodeFragment);
    }

    private boolean lockShown() {
        return top() instanceof FragmentSetting && ((android.widget.Checkable) view(R.id.switch_app_lock)).isChecked()
                && view(R.id.text_change_password).getVisibility() == View.VISIBLE;
    }

    private void setPin() {
        click(R.id.switch_app_lock);
        pin("1234");
        pin("1234");
    }

    @Test
    public void setPinThenLockAskedOnStart() {
        assertEquals(View.GONE, view(R.id.text_change_password).getVisibility());
        click(R.id.switch_app_lock);
        pin("1234");
        pin("4321");
        assertRefused(R.string.msg_retype_pass_not_match);
        assertNull(prefs.getString("password", null));
        pin("1234");
        pin("1234");
        assertEquals("1234", prefs.getString("password", null));
        assertTrue(lockShown());

        start();
        assertTrue(top() instanceof PassCodeFragment);
        pin("0000");
        assertRefused(R.string.msg_password_wrong);
        assertTrue(shadowOf((Vibrator) app.getSystemService(Vibrator.class)).isVibrating());
        pin("1234");
        assertTrue(top() instanceof FragmentMain);
    }

    @Test
    public void changePinAsksOldFirst() {
        setPin();
        click(R.id.text_change_password);
        pin("0000");
        assertRefused(R.string.msg_password_wrong);
        pin("1234");
        pin("5678");
        pin("5678");
        assertEquals("5678", prefs.getString("password", null));
        assertTrue(lockShown());
    }

    @Test
    public void disableLock() {
        setPin();
        // Backing out of the disable screen keeps the lock, and the switch shows it.
        click(R.id.switch_app_lock);
        activity.onBackPressed();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(lockShown());
        click(R.id.switch_app_lock);
        pin("0000");
        assertRefused(R.string.msg_password_wrong);
        pin("1234");
        assertFalse(prefs.getBoolean("enable_app_lock", true));
        assertFalse(((android.widget.Checkable) view(R.id.switch_app_lock)).isChecked());
        assertEquals(View.GONE, view(R.id.text_change_password).getVisibility());
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void addNumber(String number) {
        click(R.id.btn_action);
        dialog().getListView().performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        ((EditText) dialog().findViewById(R.id.edit_text)).setText(number);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private int rows() {
        return ((RecyclerView) view(R.id.recycler_view)).getAdapter().getItemCount();
    }

    private void menu(int id) {
        ((Toolbar) view(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void excludedNumbers() {
        click(R.id.text_excluded_numbers);
        assertTrue(top() instanceof ExcludedNumbersFragment);
        addNumber(" ");
        assertToast(R.string.msg_number_empty);
        addNumber("12-34");
        assertToast(R.string.msg_incorrect_phone_number_format);
        addNumber("555 123");
        addNumber("555123");
        assertToast(R.string.msg_exist_number);
        addNumber("+1 555 999");
        String plus = IntentUtils.normalizePhoneNumber("+1555999", IntentUtils.getCountryCallingCode(app));
        assertEquals("555123;" + plus + ";", prefs.getString("excluded_numbers", ""));

        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        click(R.id.btn_action);
        dialog().getListView().performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        assertTrue(top() instanceof ContactSelectFragment);
        // TODO select Ann, menu action_select
        assertTrue(top() instanceof ExcludedNumbersFragment);
        assertEquals(3, rows());

        ((EditText) view(R.id.edit_search)).setText("555");
        assertEquals(2, rows());
        ((EditText) view(R.id.edit_search)).setText("");
        menu(R.id.action_select_all);
        assertEquals("3", ((Toolbar) view(R.id.toolbar)).getTitle());
        menu(R.id.action_delete);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, rows());
        assertEquals("", prefs.getString("excluded_numbers", null));
    }

    /** The phone's contacts: one contact, Ann. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
