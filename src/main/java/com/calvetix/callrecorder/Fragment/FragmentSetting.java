package com.calvetix.callrecorder.Fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calvetix.R;
import com.calvetix.callrecorder.utils.IntentUtils;

/**
 * Settings screen: the app lock switch, changing the PIN while the lock is on, and the way to the
 * excluded numbers. The switch always shows the stored "enable_app_lock".
 */
public class FragmentSetting extends BaseFragment implements PassCodeFragment.PassCodeListener {

    private SwitchCompat appLockSwitch;
    private View changePasswordView;
    private BackStackListener backStackListener = new BackStackListener();

    public static FragmentSetting newInstance() {
        return new FragmentSetting();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setting, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_settings);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new NavigationClickListener());

        appLockSwitch = view.findViewById(R.id.switch_app_lock);
        // A click, not a checked change, opens the passcode, so setting the switch from code
        // opens nothing.
        appLockSwitch.setOnClickListener(new AppLockClickListener());
        changePasswordView = view.findViewById(R.id.text_change_password);
        changePasswordView.setOnClickListener(new ChangePasswordClickListener());
        view.findViewById(R.id.text_excluded_numbers).setOnClickListener(new ExcludedNumbersClickListener());
        showLockState(IntentUtils.getDefaultPreferences(getActivity()).getBoolean("enable_app_lock", false));

        // Backing out of the passcode screen leaves the lock as stored, so the switch is reread
        // whenever the back stack changes.
        requireActivity().getSupportFragmentManager().addOnBackStackChangedListener(backStackListener);
    }

    @Override
    public void onDestroyView() {
        requireActivity().getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
        super.onDestroyView();
    }

    private void showLockState(boolean enabled) {
        appLockSwitch.setChecked(enabled);
        changePasswordView.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Added over main_layout with a back stack entry, so Back returns here.
     */
    private void addFragment(BaseFragment fragment) {
        FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_right_enter, R.anim.slide_right_exit, R.anim.slide_right_enter, R.anim.slide_right_exit);
        transaction.add(R.id.main_layout, fragment).addToBackStack(null).commit();
    }

    @Override
    public void onPasswordSet() {
        showLockState(true);
    }

    @Override
    public void onPasswordDisabled() {
        showLockState(false);
    }

    class BackStackListener implements FragmentManager.OnBackStackChangedListener {
        @Override
        public void onBackStackChanged() {
            showLockState(IntentUtils.getDefaultPreferences(getContext()).getBoolean("enable_app_lock", false));
        }
    }

    class AppLockClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The switch has already turned: on sets a PIN, off asks for it to disable the lock.
            if (appLockSwitch.isChecked()) {
                addFragment(PassCodeFragment.newInstance(PassCodeFragment.ACTION_SET_PASSWORD, FragmentSetting.this));
            } else {
                addFragment(PassCodeFragment.newInstance(PassCodeFragment.ACTION_DISABLE_PASS, FragmentSetting.this));
            }
        }
    }

    class ChangePasswordClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // With a PIN stored, the set action asks for the current one first.
            addFragment(PassCodeFragment.newInstance(PassCodeFragment.ACTION_SET_PASSWORD, FragmentSetting.this));
        }
    }

    class ExcludedNumbersClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            addFragment(ExcludedNumbersFragment.newInstance());
        }
    }

    class NavigationClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            finishFragment();
        }
    }
}
