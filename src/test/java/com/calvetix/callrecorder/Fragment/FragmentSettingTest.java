package com.calvetix.callrecorder.Fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Checkable;
import android.widget.EditText;

import com.calvetix.R;
import com.calvetix.callrecorder.AppTest;
import com.calvetix.callrecorder.MainActivity;
import com.calvetix.callrecorder.utils.IntentUtils;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The drawer's settings as a user runs them: the app lock and the excluded numbers. */
public class FragmentSettingTest extends AppTest {
    private MainActivity activity;
    private SharedPreferences prefs;

    private void openSettings() {
        activity = startMain();
        prefs = IntentUtils.getDefaultPreferences(app);
        click(R.id.nav_setting);
        assertTrue(top() instanceof FragmentSetting);
    }

    private Fragment top() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_layout);
    }

    private View view(int id) {
        return top().getView().findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        idle(1000);
    }

    private void pin(String digits) {
        for (char c : digits.toCharArray()) {
            view(app.getResources().getIdentifier("btn_" + c, "id", app.getPackageName())).performClick();
        }
        idle(300);
    }

    private void assertToast(int res) {
        assertEquals(app.getString(res), ShadowToast.getTextOfLatestToast());
    }

    private void assertRefused(int res) {
        assertToast(res);
        assertTrue(top() instanceof PassCodeFragment);
    }

    /** The setting screen is back on top, its switch and the change-PIN entry showing the lock. */
    private void assertLockShown(boolean on) {
        assertTrue(top() instanceof FragmentSetting);
        assertEquals(on, ((Checkable) view(R.id.switch_app_lock)).isChecked());
        assertEquals(on ? View.VISIBLE : View.GONE, view(R.id.text_change_password).getVisibility());
    }

    private void setPin() {
        openSettings();
        click(R.id.switch_app_lock);
        pin("1234");
        pin("1234");
        assertEquals("1234", prefs.getString("password", null));
        assertLockShown(true);
    }

    @Test
    public void setPinThenLockAskedOnStart() {
        openSettings();
        assertLockShown(false);
        click(R.id.switch_app_lock);
        pin("1234");
        pin("4321");
        assertRefused(R.string.msg_retype_pass_not_match);
        assertNull(prefs.getString("password", null));
        pin("1234");
        pin("1234");
        assertEquals("1234", prefs.getString("password", null));
        assertLockShown(true);

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(2000);
        assertTrue(top() instanceof PassCodeFragment);
        pin("0000");
        assertRefused(R.string.msg_password_wrong);
        assertEquals(300, shadowOf((Vibrator) app.getSystemService(Vibrator.class)).getMilliseconds());
        pin("1234");
        idle(2000);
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
        assertLockShown(true);
    }

    @Test
    public void disableLock() {
        setPin();
        // Backing out of the disable screen keeps the lock, and the switch shows it again.
        click(R.id.switch_app_lock);
        activity.onBackPressed();
        idle(1000);
        assertLockShown(true);
        click(R.id.switch_app_lock);
        pin("0000");
        assertRefused(R.string.msg_password_wrong);
        pin("1234");
        assertFalse(prefs.getBoolean("enable_app_lock", true));
        assertNull(prefs.getString("password", null));
        assertLockShown(false);
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The add button, then the chooser's item. */
    private void add(int item) {
        click(R.id.btn_action);
        dialog().getListView().performItemClick(null, item, item);
        idle(1000);
    }

    private void addNumber(String number) {
        add(0);
        ((EditText) dialog().findViewById(R.id.edit_text)).setText(number);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(1000);
    }

    private int rows() {
        return ((RecyclerView) view(R.id.recycler_view)).getAdapter().getItemCount();
    }

    private void menu(int id) {
        ((Toolbar) view(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        idle(1000);
    }

    @Test
    public void excludedNumbers() throws Exception {
        openSettings();
        click(R.id.text_excluded_numbers);
        assertTrue(top() instanceof ExcludedNumbersFragment);
        addNumber(" ");
        assertToast(R.string.msg_number_empty);
        addNumber("12-34");
        assertToast(R.string.msg_incorrect_phone_number_format);
        addNumber("555 123");
        addNumber("555123");
        assertToast(R.string.msg_exist_number);
        // The locale's country is the US (calling code 1): its numbers lose the +1.
        addNumber("+1 650 253 0000");
        assertEquals("555123;6502530000;", prefs.getString("excluded_numbers", ""));

        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "ann.png"))) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        add(1);
        assertTrue(top() instanceof ContactSelectFragment);
        RecyclerView list = (RecyclerView) view(R.id.recycler_view);
        // Ann's photo is shown in place of the default icon, here and in the excluded list.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.ic_people).getVisibility());
        list.getChildAt(0).findViewById(R.id.item_contact).performClick();
        menu(R.id.action_select);
        assertTrue(top() instanceof ExcludedNumbersFragment);
        assertEquals("555123;6502530000;777;", prefs.getString("excluded_numbers", ""));
        assertEquals(3, rows());
        list = (RecyclerView) view(R.id.recycler_view);
        assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.ic_people).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.ic_people).getVisibility());

        ((EditText) view(R.id.edit_search)).setText("555");
        assertEquals(1, rows());
        ((EditText) view(R.id.edit_search)).setText("");
        menu(R.id.action_select_all);
        assertEquals("3", ((Toolbar) view(R.id.toolbar)).getTitle());
        // A search after select all: only the numbers it shows stay selected.
        ((EditText) view(R.id.edit_search)).setText("555");
        menu(R.id.action_delete);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(1000);
        ((EditText) view(R.id.edit_search)).setText("");
        assertEquals(2, rows());
        assertEquals("6502530000;777;", prefs.getString("excluded_numbers", null));
        menu(R.id.action_select_all);
        menu(R.id.action_delete);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(1000);
        assertEquals(0, rows());
        assertEquals("", prefs.getString("excluded_numbers", null));
    }

    @Test
    public void excludedNumbersSeeWholeStoredEntries() {
        openSettings();
        prefs.edit().putString("excluded_numbers", "5551234;1234;").apply();
        click(R.id.text_excluded_numbers);
        // A search narrows the list; a stored number is still refused.
        ((EditText) view(R.id.edit_search)).setText("555");
        addNumber("1234");
        assertToast(R.string.msg_exist_number);
        ((EditText) view(R.id.edit_search)).setText("");
        // Deleting 1234 alone keeps 5551234 whole.
        ((RecyclerView) view(R.id.recycler_view)).getChildAt(0).findViewById(R.id.item_contact).performClick();
        menu(R.id.action_delete);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(1000);
        assertEquals("5551234;", prefs.getString("excluded_numbers", null));
        assertEquals(1, rows());
    }

    /** The phone's contacts: Ann, 777, with her photo. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"777", "Ann", Uri.fromFile(new File(getContext().getFilesDir(), "ann.png")).toString()});
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
