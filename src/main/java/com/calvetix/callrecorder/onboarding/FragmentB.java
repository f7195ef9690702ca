/*
 * Onboarding fragment that requests the recording-related runtime permissions and then moves on.
 * The give-permissions button runs a plain system request on Android M and later; the done button
 * marks the first run as over and asks for recording, phone, contacts and storage permissions
 * through Dexter. When all are granted the user goes to the custom power management tutorial, the
 * battery optimization tutorial or MainActivity, checked in that order, and the host activity
 * finishes. If any permission is denied a settings dialog is shown with request code 8216, and
 * onActivityResult matches that code to run the check again.
 */
package com.calvetix.callrecorder.onboarding;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dallavan.core.PromoDialogHelper;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.calvetix.R;
import com.calvetix.callrecorder.MainActivity;
import com.calvetix.callrecorder.utils.SharedPreferenceUtility;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link FragmentB#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FragmentB extends Fragment {
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 2001;
    private static final int PERMISSIONS_REQUEST_READ_CONTACTS = 100;


    /**
     * Set in onAttach; startMainActivity and proceedToNextScreen do nothing while it is null.
     */
    private Context mContext;


    /**
     * Packs the two strings into the argument bundle, which the framework keeps when it re-creates
     * the fragment.
     */
    public static FragmentB newInstance(String param1, String param2) {
        FragmentB fragment = new FragmentB();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public FragmentB() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view=inflater.inflate(R.layout.fragment_b, container, false);
        Button givePermissionsButton = view.findViewById(R.id.bGivePermissions);
        givePermissionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Below M permissions are granted at install time, so the button does nothing
                // there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    checkAndRequestPermissions();

                }

            }
        });
        Button doneButton = view.findViewById(R.id.bDone);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startMainActivity();
            }
        });
        return view;
    }

    /**
     * The first-run flag is written before the permission check, so it is stored even if
     * permissions are then denied.
     */
    private void startMainActivity() {
        if (mContext != null) {
            SharedPreferenceUtility.putFirstRun(mContext);
            requestPermissions();
        }
    }


    /**
     * When all six are already granted the next screen opens at once; otherwise Dexter asks for
     * them and PermissionsCallback decides what follows.
     */
    private void requestPermissions() {
        String[] perms = {Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        if (hasAllPermissions(perms)) {
            proceedToNextScreen(false);
        } else {
            Dexter.withActivity(getActivity())
                    .withPermissions(perms)
                    .withListener(new PermissionsCallback())
                    .check();
        }
    }

    /**
     * Returns true below M, where there are no runtime permissions; otherwise each check is ANDed
     * in, so one missing permission makes it false.
     */
    private boolean hasAllPermissions(String... perms) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        boolean checkPerms = true;
        for (String perm : perms) {
            checkPerms = checkPerms
                    && ContextCompat.checkSelfPermission(getActivity(), perm)
                    == PackageManager.PERMISSION_GRANTED;
        }
        return checkPerms;
    }


    /**
     * Opens at most one screen: the power management tutorial first, then the battery optimization
     * tutorial, else MainActivity. Both tutorials are skipped once the user has chosen to ignore
     * battery optimization. Every branch finishes the host activity so Back does not return to
     * onboarding.
     */
    private void proceedToNextScreen(boolean needDelay) {
        if (mContext != null) {
            if (!SharedPreferenceUtility.getBatteryOptimizeIgnore(mContext)
                    && TutorialCustomPowerManagement.needsCustomPmSetup(mContext)) {
                Intent i = new Intent(mContext, TutorialCustomPowerManagement.class);
                startActivity(i);
                getActivity().finish();
                return;
            }
            if (!SharedPreferenceUtility.getBatteryOptimizeIgnore(mContext)
                    && TutorialBatteryOptimization.shouldShowTutorial(mContext)) {
                Intent i = new Intent(mContext, TutorialBatteryOptimization.class);
                startActivity(i);
                getActivity().finish();
                return;
            }
            Intent i = new Intent(mContext, MainActivity.class);
            startActivity(i);
            getActivity().finish();
        }
    }


    @Override
    public void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 8216 is the code handed to the settings dialog; on return the full check reruns, moving
        // on if everything was granted in settings or showing the dialog again if not.
        if (requestCode == 8216) {
            //refresh
            this.requestPermissions();
        }
    }

    private void showPermissionDeniedDialog() {
        // Choosing the exit option closes the host activity through ExitOnClickListener.
        PromoDialogHelper.showPermissionSettingsDialog(getActivity(), 8216, new ExitOnClickListener());
    }


    class ExitOnClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            getActivity().finish();
        }
    }

    class PermissionsCallback implements MultiplePermissionsListener {
        @Override
        public void onPermissionsChecked(MultiplePermissionsReport report) {
            // Only a full grant moves on; any single denial leads to the settings dialog.
            if (report.areAllPermissionsGranted()) {
                proceedToNextScreen(true);
            } else {
                showPermissionDeniedDialog();
            }
        }

        @Override
        public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions,
                                                       PermissionToken token) {
            // Continues the system request without showing a rationale first.
            token.continuePermissionRequest();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Collects only the permissions not yet granted and asks for them in one system dialog,
     * returning true when none were missing. Its list also includes MODIFY_AUDIO_SETTINGS, which
     * the done flow does not ask for, and it never opens the next screen; that still needs the
     * done button.
     */
    private boolean checkAndRequestPermissions() {
        int permissionMicrophone = 0;
        int permissionStorage = 0;
        int permissionPhoneState = 0;
        int permissionCallPhone = 0;
        int permissionContacts = 0;
        int permissionAudioSettings = 0;
        int permissionReadStorage = 0;

        List<String> listPermissionsNeeded = new ArrayList<>();
        listPermissionsNeeded.clear();

        permissionMicrophone = ContextCompat.checkSelfPermission(mContext, Manifest.permission.RECORD_AUDIO);
        permissionStorage = ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissionCallPhone = ContextCompat.checkSelfPermission(mContext, Manifest.permission.CALL_PHONE);
        permissionPhoneState = ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE);
        permissionContacts = ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_CONTACTS);
        permissionReadStorage = ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE);
        permissionAudioSettings = ContextCompat.checkSelfPermission(mContext, Manifest.permission.MODIFY_AUDIO_SETTINGS);

        if (permissionContacts != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_CONTACTS);
        }
        if (permissionStorage != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (permissionAudioSettings != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.MODIFY_AUDIO_SETTINGS);
        }
        if (permissionPhoneState != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (permissionCallPhone != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CALL_PHONE);
        }
        if (permissionMicrophone != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.RECORD_AUDIO);
        }
        if (permissionReadStorage != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (!listPermissionsNeeded.isEmpty()) {
            // The sized array gives the String[] the API expects, and 2001 tags the result.
            ActivityCompat.requestPermissions(getActivity(), listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
            return false;
        }
        return true;
    }
}
