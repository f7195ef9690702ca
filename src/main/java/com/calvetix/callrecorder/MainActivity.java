package com.calvetix.callrecorder;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.provider.DocumentFile;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.dallavan.core.PromoDialogHelper;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.calvetix.R;
import com.calvetix.callrecorder.Fragment.BaseFragment;
import com.calvetix.callrecorder.Fragment.CallHistoryFragment;
import com.calvetix.callrecorder.Fragment.FragmentActionBottom;
import com.calvetix.callrecorder.Fragment.FragmentCallList;
import com.calvetix.callrecorder.Fragment.FragmentMain;
import com.calvetix.callrecorder.Fragment.FragmentSplash;
import com.calvetix.callrecorder.Fragment.PassCodeFragment;
import com.calvetix.callrecorder.Fragment.SearchFragment;
import com.calvetix.callrecorder.service.CallRecorderService;
import com.calvetix.callrecorder.utils.IntentUtils;
import com.calvetix.callrecorder.utils.Logger;
import com.calvetix.callrecorder.utils.SharedPreferenceUtility;
import com.calvetix.ringdroid.AudioEditorFragment;

import java.io.File;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    /**
     * Lock states shared through the static lockState. onCreate moves SPLASH to REQUIRED or
     * NO_LOCK, showing the passcode moves it to SHOWN, and onStop returns only SPLASH or REQUIRED
     * to REQUIRED.
     */
    public static final int STATE_PASSWORD_REQUIRED = 0x10;
    public static final int STATE_PASSWORD_SHOWN = 0x11;
    public static final int STATE_SPLASH = 0x12;
    public static final int STATE_NO_LOCK = 0x13;

    /**
     * Static, so the value outlives a single activity instance. onCreate and initMainContent
     * overwrite it from the "enable_app_lock" preference.
     */
    public static int lockState = STATE_SPLASH;

    public static boolean isForeground;
    private ActionModeCallback actionModeCallback;
    private ActionMode actionMode;
    private int currentTab;
    private boolean passwordPending;
    private AlertDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // This is set before the permission request so that lockState reflects the lock preference
        // even while permission dialogs are pending.
        SharedPreferences preferences = IntentUtils.getDefaultPreferences(this);
        if (preferences.getBoolean("enable_app_lock", false)) {
            lockState = STATE_PASSWORD_REQUIRED;
        } else {
            lockState = STATE_NO_LOCK;
        }
        requestPermissions();
    }

    private void requestPermissions() {
        String[] perms = {Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        if (hasAllPermissions(perms)) {
            initMainContent(false);
        } else {
            Dexter.withActivity(this).withPermissions(perms).withListener(new PermissionListener()).check();
        }
    }

    private boolean hasAllPermissions(String... perms) {
        // Below M, permissions are granted at install, so nothing is checked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        boolean ok = true;
        for (String p : perms) {
            // Short-circuits: after the first denied permission, checkSelfPermission is no longer
            // called.
            ok = ok && (ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED);
        }
        return ok;
    }

    /**
     * isGranted is true only when called from the permission callback.
     */
    private void initMainContent(boolean isGranted) {
        SharedPreferences preferences = IntentUtils.getDefaultPreferences(this);
        if (preferences.getBoolean("enable_record", false)) {
            Intent service = new Intent(this, CallRecorderService.class);
            startService(service);
        }
        String path = IntentUtils.getStoragePath(this);
        // A .nomedia file keeps the media scanner from indexing the recordings folder. It is
        // created only once.
        if (!(new File(path + "/.nomedia").exists())) {
            try {
                String uriStr = MyApplication.getTreeUri();
                // When a tree URI is stored on Lollipop or later, the file is created through the
                // document tree instead of java.io.File. Any failure is only logged.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && uriStr != null) {
                    DocumentFile dirDocument = DocumentFile.fromTreeUri(this, Uri.parse(uriStr));
                    dirDocument.createFile("*", ".nomedia");
                } else {
                    (new File(path, ".nomedia")).createNewFile();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.logError("Exception: " + e.toString());
            }
        }
        // Recomputed here because this method also runs from the permission callback, after a
        // retry from onActivityResult.
        SharedPreferences sp = IntentUtils.getDefaultPreferences(this);
        if (sp.getBoolean("enable_app_lock", false)) {
            lockState = STATE_PASSWORD_REQUIRED;
        } else {
            lockState = STATE_NO_LOCK;
        }
        actionModeCallback = new ActionModeCallback();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        if (lockState == STATE_PASSWORD_REQUIRED) {
            // The passcode is added on top with a back-stack entry, so onPasswordEntered can pop
            // it.
            transaction.add(R.id.main_layout, PassCodeFragment.newInstance("action_enter_password", null)).addToBackStack(null);
            // passwordPending true tells onPasswordEntered to show the splash after popping,
            // because no content exists below yet. SHOWN keeps onResume from adding a second
            // passcode.
            passwordPending = true;
            lockState = STATE_PASSWORD_SHOWN;
        } else {
            transaction.replace(R.id.main_layout, FragmentSplash.newInstance());
        }
        if (isGranted) {
            // The permission callback can arrive after the state was saved, where commit() would
            // throw IllegalStateException.
            transaction.commitAllowingStateLoss();
        } else {
            transaction.commit();
        }
    }

    private void initAds() {
        SharedPreferenceUtility.getProdVersion(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        showProPromoIfDue();
        addAppToProtectedMode();
        isForeground = true;
        // Returning after onStop set REQUIRED re-adds the passcode over the existing content.
        if (lockState == STATE_PASSWORD_REQUIRED) {
            FragmentManager fm = getSupportFragmentManager();
            fm.beginTransaction().add(R.id.main_layout, PassCodeFragment.newInstance("action_enter_password", null)).addToBackStack(null).commit();
            // Content already exists here, so onPasswordEntered only pops the passcode.
            passwordPending = false;
            lockState = STATE_PASSWORD_SHOWN;
        }
    }

    private void addAppToProtectedMode() {
    }

    private void showProPromoIfDue() {
        // The counter starts at 1 and grows on every resume. The promo shows when it reads 9, 19,
        // 29 and so on, i.e. on the 9th, 19th and 29th resume.
        int count = IntentUtils.getDefaultPreferences(this).getInt("PREF_COUNT_PRO", 1);
        if (count % 10 == 9) {
            PromoDialogHelper.showPromoDialog(this, "com.callrecorder.procallrecorder.pro", 3);
        }
        IntentUtils.getDefaultPreferences(this).edit().putInt("PREF_COUNT_PRO", count + 1).apply();
    }

    public void onPasswordEntered() {
        getSupportFragmentManager().popBackStack();
        if (passwordPending) {
            getSupportFragmentManager().beginTransaction().replace(R.id.main_layout, FragmentSplash.newInstance()).commit();
        }
    }

    @Override
    public void onPause() {
        // With the app lock on, open selection mode and any dialog are closed when the activity is
        // left.
        if (IntentUtils.getDefaultPreferences(this).getBoolean("enable_app_lock", false) && actionMode != null) {
            actionMode.finish();
        }
        if (IntentUtils.getDefaultPreferences(this).getBoolean("enable_app_lock", false) && dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        isForeground = false;
        if (lockState != STATE_NO_LOCK && lockState != STATE_PASSWORD_SHOWN) {
            lockState = STATE_PASSWORD_REQUIRED;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(FragmentActionBottom.TAG);
        // Request codes 199 and 197 (connect) and 198 (response) go to the bottom action fragment
        // found by its tag, and only on RESULT_OK.
        if (requestCode == 199 && resultCode == RESULT_OK) {
            if (fragment instanceof FragmentActionBottom) {
                ((FragmentActionBottom) fragment).connectDrive();
            }
        } else if (requestCode == 198 && resultCode == RESULT_OK) {
            if (fragment instanceof FragmentActionBottom) {
                ((FragmentActionBottom) fragment).handleDriveResponse(data);
            }
        } else if (requestCode == 197 && resultCode == RESULT_OK) {
            if (fragment instanceof FragmentActionBottom) {
                ((FragmentActionBottom) fragment).connectDrive();
            }
        } else if (requestCode == 8216) {
            requestPermissions();
        }
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_layout);
        if (fragment instanceof FragmentMain) {
            FragmentMain fragmentMain = (FragmentMain) fragment;
            // With FragmentMain shown, back first closes an open drawer; otherwise it finishes the
            // activity.
            if (fragmentMain.drawerLayout != null && fragmentMain.drawerLayout.isDrawerOpen(GravityCompat.START)) {
                fragmentMain.drawerLayout.closeDrawers();
                return;
            } else {
                finish();
            }
        }
        if (fragment instanceof BaseFragment) {
            ((BaseFragment) fragment).finishFragment();
        } else if (fragment instanceof AudioEditorFragment) {
            getSupportFragmentManager().popBackStack();
        }
    }


    public void beginSelectionMode() {
        // Only one action mode at a time. The drawer is locked closed here, and
        // onDestroyActionMode unlocks it again.
        if (actionMode == null) {
            actionMode = startSupportActionMode(actionModeCallback);
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_layout);
            if (fragment instanceof FragmentMain) {
                ((FragmentMain) fragment).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
        }
    }

    public void updateSelectionCount(int countSelected) {
        if (actionMode == null) {
            return;
        }
        // Reaching zero ends selection mode, and onDestroyActionMode then clears the selection.
        if (countSelected == 0) {
            actionMode.finish();
        } else {
            actionMode.setTitle(String.valueOf(countSelected));
            actionMode.invalidate();
        }
    }

    public void setCurrentTab(int currentTab) {
        // currentTab picks the list that the action mode acts on, so a tab change ends any
        // selection first.
        if (actionMode != null) {
            actionMode.finish();
        }
        this.currentTab = currentTab;
    }

    public void finishSelectionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    public void showDeleteConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        builder.setTitle(R.string.action_delete).
                setMessage(R.string.confirm_delete_record).
                setPositiveButton(R.string.dialog_btn_ok, new DeleteConfirmListener()).
                setNegativeButton(R.string.dialog_btn_cancel, new CancelClickListener());
        showDialog(builder);
    }

    private void showDialog(AlertDialog.Builder builder) {
        // The dialog is kept in a field so onPause can dismiss it.
        dialog = builder.create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }
        dialog.show();
    }

    public void onSplashDone() {
    }

    class DeleteConfirmListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_layout);
            if (fragment instanceof FragmentMain) {
                // The delete targets the call list of the tab that was current when the dialog was
                // confirmed.
                FragmentCallList fragmentCallList = ((FragmentMain) fragment).getCallListFragment(currentTab);
                if (fragmentCallList != null) {
                    fragmentCallList.deleteSelectedCalls();
                }
            } else if (fragment instanceof CallHistoryFragment) {
                ((CallHistoryFragment) fragment).deleteSelectedCalls();
            } else if (fragment instanceof SearchFragment) {
                ((SearchFragment) fragment).deleteSelectedCalls();
            }
            actionMode.finish();
        }
    }

    class CancelClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {

        }
    }

    class ExitClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            finish();
        }
    }

    class PermissionListener implements MultiplePermissionsListener {

        public PermissionListener() {
        }

        @Override
        public void onPermissionsChecked(MultiplePermissionsReport report) {
            if (report.areAllPermissionsGranted()) {
                initMainContent(true);
            } else {
                showPermissionDeniedDialog();
            }
        }

        @Override
        public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
            // Continues the request without showing any rationale.
            token.continuePermissionRequest();
        }
    }

    private void showPermissionDeniedDialog() {
        // The exit button finishes the activity. The 8216 result comes back to onActivityResult.
        PromoDialogHelper.showPermissionDialog(this, 8216, new ExitClickListener());
    }

    private class ActionModeCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            MenuInflater inflater = actionMode.getMenuInflater();
            inflater.inflate(R.menu.menu_action_mode, menu);
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_layout);
            if (fragment instanceof FragmentMain) {
                FragmentCallList fragmentCallList = ((FragmentMain) fragment).getCallListFragment(currentTab);
                if (fragmentCallList != null) {
                    fragmentCallList.setRefreshEnabled(false);
                }
            } else if (fragment instanceof CallHistoryFragment) {
                ((CallHistoryFragment) fragment).setRefreshEnabled(false);
            } else if (fragment instanceof SearchFragment) {
                ((SearchFragment) fragment).setRefreshing(false);
            }
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // False: the menu is not changed when the mode is invalidated.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                case R.id.action_delete: {
                    showDeleteConfirmDialog();
                    return true;
                }
                case R.id.action_select_all: {
                    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_layout);
                    if (fragment instanceof FragmentMain) {
                        FragmentCallList fragmentCallList = ((FragmentMain) fragment).getCallListFragment(currentTab);
                        // If toggleSelectAll returns false, selection mode ends.
                        if (fragmentCallList != null && !fragmentCallList.toggleSelectAll()) {
                            MainActivity.this.actionMode.finish();
                        }
                    } else if (fragment instanceof CallHistoryFragment) {
                        boolean isSelectMode = ((CallHistoryFragment) fragment).toggleSelectAll();
                        if (!isSelectMode) {
                            MainActivity.this.actionMode.finish();
                        }
                    } else if (fragment instanceof SearchFragment) {
                        boolean allSelected = ((SearchFragment) fragment).toggleSelectAll();
                        if (!allSelected) {
                            MainActivity.this.actionMode.finish();
                        }
                    }

                    return true;
                }
            }
            // Unhandled items return false so other handlers may take them.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            // Cleared first so beginSelectionMode can start a new mode, and so
            // updateSelectionCount ignores calls until then.
            MainActivity.this.actionMode = null;
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_layout);
            if (fragment instanceof FragmentMain) {
                FragmentCallList fragmentCallList = ((FragmentMain) fragment).getCallListFragment(currentTab);
                if (fragmentCallList != null) {
                    fragmentCallList.setRefreshEnabled(true);
                    fragmentCallList.clearSelection();
                }
                ((FragmentMain) fragment).setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            } else if (fragment instanceof CallHistoryFragment) {
                ((CallHistoryFragment) fragment).setRefreshEnabled(true);
                ((CallHistoryFragment) fragment).clearSelection();
            } else if (fragment instanceof SearchFragment) {
                ((SearchFragment) fragment).setRefreshing(true);
                ((SearchFragment) fragment).clearSelection();
            }
        }
    }
}
