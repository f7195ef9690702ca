/*
 * Builds the main screen: a toolbar, a navigation drawer holding a recording on/off switch and
 * menu entries, and a four-tab pager of call lists. Whether recording is on is kept in the default
 * shared preferences under "enable_record", and the switch, the confirm dialog and the start/stop
 * intents sent to CallRecorderService are kept in step here. Toolbar items open search or choice
 * dialogs that write "format_type", "bitrate" and "bitrate_value" to the same preferences, and the
 * bitrate list offered depends on the stored format. A broadcast receiver that lives from onCreate
 * to onDestroy reloads the visible tab's call list when a recording finishes.
 */
package com.calvetix.callrecorder.Fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.calvetix.R;
import com.calvetix.callrecorder.MainActivity;
import com.calvetix.callrecorder.onboarding.TutorialBatteryOptimization;
import com.calvetix.callrecorder.onboarding.TutorialCustomPowerManagement;
import com.calvetix.callrecorder.service.CallRecorderService;
import com.calvetix.callrecorder.utils.DialogUtils;
import com.calvetix.callrecorder.utils.IntentUtils;
import com.calvetix.callrecorder.utils.SharedPreferenceUtility;
import com.calvetix.callrecorder.view.ToastHelper;

public class FragmentMain extends BaseFragment implements Toolbar.OnMenuItemClickListener, View.OnClickListener {
    /**
     * Tab positions. getItem maps each one to a call-list filter, and getCount returns TAB_COUNT,
     * so the titles array read by getPageTitle must hold at least TAB_COUNT entries.
     */
    public static final int TAB_ALL = 0;
    public static final int TAB_INCOMING = 1;
    public static final int TAB_OUTGOING = 2;
    public static final int TAB_FAVORITE = 3;
    public static final int TAB_COUNT = 4;

    /**
     * Action that FinishRecordReceiver is registered for; a sender must use this exact string for
     * the visible list to reload.
     */
    public static final String FINISH_RECORD_ACTION = "com.dallavan.callrecord.FINISH_RECORD";

    /**
     * Null until initDrawer runs in onViewCreated, which is why finishFragment checks it and why
     * setDrawerLockMode must not be called earlier.
     */
    public DrawerLayout drawerLayout;
    private SharedPreferences sharedPreferences;
    private Toolbar toolbar;
    private ViewPager viewPager;
    private SwitchCompat swEnableRecord;
    private AnimationDrawable animationDrawable;
    /**
     * Lives across view destruction and recreation, unlike the view fields, so onReceive has to
     * check for a view before touching the pager.
     */
    private FinishRecordReceiver finishRecordReceiver;

    public static FragmentMain newInstance() {
        return new FragmentMain();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPreferences = IntentUtils.getDefaultPreferences(getActivity());
        IntentFilter intentFilter = new IntentFilter(FINISH_RECORD_ACTION);
        finishRecordReceiver = new FinishRecordReceiver();
        // Registered on the activity for the fragment's whole life, not its view's; onDestroy must
        // unregister this same instance, or the activity throws.
        requireActivity().registerReceiver(finishRecordReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        // Unregistered before super.onDestroy, while requireActivity still returns the activity
        // the receiver was registered on.
        requireActivity().unregisterReceiver(finishRecordReceiver);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initToolbar must come first: initDrawer builds the drawer toggle from the toolbar field.
        initToolbar(view);
        initDrawer(view);
        initViewPager(view);
        // Runs on every view creation, so while recording is off the prompt also reappears when
        // this view is rebuilt, such as after a fragment shown with showFragment is popped.
        if (!sharedPreferences.getBoolean("enable_record", false)) {
            showRecordConfirmDialog(true);

        }
    }

    private void initToolbar(View view) {
        toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);
        toolbar.setNavigationIcon(R.drawable.ic_menu_white_24);
        toolbar.setNavigationOnClickListener(new NavigationClickListener());
        toolbar.inflateMenu(R.menu.menu_main);
        toolbar.setOnMenuItemClickListener(this);
    }

    private void initDrawer(View view) {
        drawerLayout = view.findViewById(R.id.drawer_layout);
        // The toggle is only added as a drawer listener here; opening the drawer from the toolbar
        // icon is wired separately in initToolbar.
        drawerLayout.addDrawerListener(
                new ActionBarDrawerToggle(requireActivity(), drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close));
        drawerLayout.closeDrawers();
        swEnableRecord = view.findViewById(R.id.swEnableRecord);
        // The stored state is applied before the listener is attached on the next line, so this
        // setChecked neither starts the service nor opens a dialog.
        swEnableRecord.setChecked(sharedPreferences.getBoolean("enable_record", false));
        swEnableRecord.setOnCheckedChangeListener(new onCheckChangedListener());
        view.findViewById(R.id.nav_setting).setOnClickListener(this);
        view.findViewById(R.id.nav_rate).setOnClickListener(this);
        view.findViewById(R.id.nav_share).setOnClickListener(this);
        view.findViewById(R.id.nav_faq).setOnClickListener(this);
        view.findViewById(R.id.nav_feedback).setOnClickListener(this);
        view.findViewById(R.id.nav_info).setOnClickListener(this);
        view.findViewById(R.id.nav_more_app).setOnClickListener(this);
        view.findViewById(R.id.nav_pro_version).setOnClickListener(this);
        view.findViewById(R.id.nav_repeat).setOnClickListener(this);
        ImageView ivHeader = view.findViewById(R.id.iv_header);
        ivHeader.setBackgroundResource(R.drawable.logo);

        if (getContext() != null) {
            // The "repeat tutorial" entry is only shown when a power-management tutorial still applies
            if (TutorialCustomPowerManagement.needsCustomPmSetup(getContext())
                    || TutorialBatteryOptimization.shouldShowTutorial(getContext())) {
                view.findViewById(R.id.nav_repeat).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.nav_repeat).setVisibility(View.GONE);
            }
        }

        // When this flag is set the "more apps" entry is hidden; every other entry stays as
        // configured above.
        if (SharedPreferenceUtility.getProdVersion(getActivity())) {
            view.findViewById(R.id.nav_more_app).setVisibility(View.GONE);
        }
    }


    /**
     * Sends the user to the first tutorial that still applies, custom power management before
     * battery optimization, or otherwise relaunches MainActivity; in every branch the current
     * activity is finished, so this screen is closed too.
     */
    private void openMainOrTutorial(boolean hide) {
        if (getContext() != null) {
            if (TutorialCustomPowerManagement.needsCustomPmSetup(getContext())) {
                Intent intent = new Intent(getContext(), TutorialCustomPowerManagement.class);
                startActivity(intent);
                getActivity().finish();

                return;
            }

            if (TutorialBatteryOptimization.shouldShowTutorial(getContext())) {
                Intent intent = new Intent(getContext(), TutorialBatteryOptimization.class);
                startActivity(intent);
                getActivity().finish();

                return;
            }

            Intent intent = new Intent(getContext(), MainActivity.class);
            startActivity(intent);
            getActivity().finish();

        }
    }


    /**
     * enable true asks to turn recording on, false to turn it off. OK stores the flag and sends
     * the matching start or stop action to the service. Cancel sets the switch to !enable. For the
     * first prompt from onViewCreated the switch is already off, so Cancel changes nothing. After
     * the user unchecks the switch, Cancel re-checks it, and the switch listener sends the start
     * action again.
     */
    private void showRecordConfirmDialog(final boolean enable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.dialog_title_confirm)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        sharedPreferences.edit().putBoolean("enable_record", enable).apply();
                        Intent intent = new Intent(getContext(), CallRecorderService.class);
                        if (enable) {
                            intent.setAction("action_start_foreground");
                            // If the switch was off, this fires onCheckChangedListener, which
                            // repeats the start intent and the preference write. Both are
                            // idempotent writes of the same state.
                            swEnableRecord.setChecked(true);
                        } else {
                            intent.setAction("action_stop_foreground");
                        }
                        requireContext().startService(intent);
                    }
                })
                .setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        swEnableRecord.setChecked(!enable);
                    }
                })
                .setCancelable(false);
        if (enable) {
            builder.setMessage(R.string.msg_enable_call_recorder);
        } else {
            builder.setMessage(R.string.msg_disable_call_recorder);
        }
        showDialog(builder);
    }

    private void initViewPager(View view) {
        TabLayout tabLayout = view.findViewById(R.id.tab_layout);
        viewPager = view.findViewById(R.id.view_pager);
        // The child fragment manager is used because the pages are nested in this fragment;
        // getCallListFragment looks them up in the same manager.
        viewPager.setAdapter(new TabPagerAdapter(getChildFragmentManager()));
        tabLayout.setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(new PageChangeListener());
    }

    public FragmentCallList getCallListFragment(int tabIndex) {
        // Relies on FragmentPagerAdapter tagging each page "android:switcher:<pager id>:<item
        // id>", where the item id is the position by default. For tabIndex 2 the tag ends in ":2".
        // The result is null when that page has not been created yet, for example a tab two steps
        // from the current one, or when the page is not a FragmentCallList.
        Fragment fragment = getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + tabIndex);
        if (fragment instanceof FragmentCallList) {
            return (FragmentCallList) fragment;
        }
        return null;
    }

    public void showFragment(BaseFragment fragment) {
        // replace removes this fragment's view; popping the back stack rebuilds it through
        // onCreateView and onViewCreated.
        requireActivity().getSupportFragmentManager().beginTransaction().replace(R.id.main_layout, fragment).addToBackStack(null).commit();
    }

    /**
     * add keeps this fragment's view underneath the new fragment. The same slide animations are
     * used for both the push and the pop.
     */
    public void startFragment(BaseFragment fragment, boolean hasAnimation) {
        FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
        if (hasAnimation) {
            transaction.setCustomAnimations(R.anim.slide_right_enter, R.anim.slide_right_exit, R.anim.slide_right_enter, R.anim.slide_right_exit);
        }
        transaction.add(R.id.main_layout, fragment).addToBackStack(null).commit();
    }

    @Override
    public void onClick(View view) {
        // Unmatched ids fall through without action, but the drawer is still closed below.
        switch (view.getId()) {
            case R.id.nav_setting:
                startFragment(FragmentSetting.newInstance(), true);
                break;
            case R.id.nav_rate:
                // Starting a market URI throws ActivityNotFoundException when no app handles it,
                // which the catch turns into a toast.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.callrecorder.procallrecorder")));
                } catch (Exception e) {
                    Toast.makeText(getActivity(), "Play store not found.", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.nav_share:
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, "Share App");
                intent.putExtra(Intent.EXTRA_TEXT, "Automatic Call Recorder Pro app download now. https://play.google.com/store/apps/details?id=com.callrecorder.procallrecorder&hl=en");
                startActivity(Intent.createChooser(intent, "Share via"));
                break;
            case R.id.nav_faq:
                startFragment(FragmentFaq.newInstance(), true);
                break;
            case R.id.nav_feedback:
                IntentUtils.sendFeedback(requireActivity(), "");
                break;
            case R.id.nav_info:
                try {
                    // getPackageInfo on the app's own package can throw NameNotFoundException, so
                    // building the version text sits inside the try with an error toast as the
                    // fallback.
                    dialog = DialogUtils.createAlertDialog(
                            requireActivity(),
                            getString(R.string.nav_info),
                            getString(R.string.msg_about) + ": " + requireActivity().getPackageManager().getPackageInfo(requireActivity().getPackageName(), 0).versionName);
                    dialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastHelper.showToast(requireActivity(), R.string.msg_error_about, Toast.LENGTH_SHORT);
                }
                break;
            case R.id.nav_more_app:
                try {
                    IntentUtils.openAppInStore(requireActivity(), "com.callrecorder.procallrecorder");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.nav_pro_version:
                IntentUtils.openAppInStore(requireActivity(), "");
                break;
            case R.id.nav_repeat:
                openMainOrTutorial(true);
                break;
        }
        // Runs after every entry, including those that start a new activity or fragment.
        drawerLayout.closeDrawers();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Returning true marks the item as handled; false leaves unknown items to other handlers.
        switch (item.getItemId()) {
            case R.id.action_search:
                showFragment(SearchFragment.newInstance());
                return true;
            case R.id.action_format:
                showFormatDialog();
                return true;
            case R.id.action_bitrate:
                showBitrateDialog(getBitrateArrayRes());
                return true;
            default:
                return false;
        }
    }

    private void showFormatDialog() {
        final String[] lstFileExtension = getResources().getStringArray(R.array.list_file_type);
        // A stored index past the end of the list, such as one written for a longer list, is reset
        // to 0 so the dialog always preselects a real item.
        int index = sharedPreferences.getInt("format_type", 3);
        if (index >= lstFileExtension.length) {
            index = 0;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setTitle(R.string.menu_format);
        builder.setSingleChoiceItems(R.array.list_file_type, index, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // Changing the format resets both bitrate keys to 0 because each format offers its
                // own bitrate list, so the old index may not match or exist in the new one.
                editor.putInt("format_type", which);
                editor.putInt("bitrate", 0);
                editor.putInt("bitrate_value", 0).apply();
                ToastHelper.showToast(requireActivity(), getString(R.string.msg_set_file_type_success) + " " + lstFileExtension[which], 3);

                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.dialog_btn_cancel, null);
        showDialog(builder);
    }

    private void showBitrateDialog(int bitrateArrayRes) {
        final String[] bitrates = getResources().getStringArray(bitrateArrayRes);
        // Same clamp as for the format: with the default 3 and a list of three items, the first
        // item is preselected.
        int index = sharedPreferences.getInt("bitrate", 3);
        if (index >= bitrates.length) {
            index = 0;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setTitle(R.string.menu_bitrate);
        builder.setSingleChoiceItems(bitrateArrayRes, index, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Takes the number before the first space of the chosen item: an item "128 kbps"
                // gives 128. Items must start with an integer, or parseInt throws
                // NumberFormatException.
                int bitrate = Integer.parseInt(bitrates[which].split(" ")[0]);
                // The index and the parsed value are saved by two separate edits, each applied on
                // its own.
                sharedPreferences.edit().putInt("bitrate", which).apply();
                sharedPreferences.edit().putInt("bitrate_value", bitrate).apply();
                ToastHelper.showToast(requireActivity(), getString(R.string.msg_set_bitrate_success) + " " + bitrate + " kbps", 3);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.dialog_btn_cancel, null);
        showDialog(builder);
    }

    private int getBitrateArrayRes() {
        // Format index 1 selects the m4a list and 2 the ogg list; 0 and any other value, including
        // an index past the end, fall back to the mp3 list.
        switch (sharedPreferences.getInt("format_type", 0)) {
            case 1:
                return R.array.list_bitrate_m4a;
            case 2:
                return R.array.list_bitrate_ogg;
            default:
                return R.array.list_bitrate_mp3;
        }
    }

    @Override
    public void finishFragment() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawers();
        } else if (requireActivity() instanceof MainActivity) {
            ((MainActivity) requireActivity()).onSplashDone();
        }
    }

    public void setDrawerLockMode(int lockMode) {
        drawerLayout.setDrawerLockMode(lockMode);
    }

    /**
     * Turning the switch on starts the service at once, without a dialog; turning it off only
     * opens the confirmation, and the stop is sent from its OK button. It also fires for
     * setChecked calls made in code, not just user taps.
     */
    class onCheckChangedListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            if (isChecked) {
                Intent intent = new Intent(getContext(), CallRecorderService.class);
                intent.setAction("action_start_foreground");
                requireContext().startService(intent);
                sharedPreferences.edit().putBoolean("enable_record", true).apply();
            } else {
                showRecordConfirmDialog(false);
            }
        }
    }

    /**
     * FragmentPagerAdapter keeps created pages in the child manager and reuses them by tag, so
     * getItem only runs for a position that has no page yet.
     */
    private class TabPagerAdapter extends FragmentPagerAdapter {
        /**
         * Read when the adapter is constructed, so this needs the fragment attached to its
         * activity.
         */
        private String[] titles = getResources().getStringArray(R.array.titles);

        TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case TAB_ALL:
                    return FragmentCallList.getInstance("filter_all_calls");
                case TAB_INCOMING:
                    return FragmentCallList.getInstance("filter_incoming_call");
                case TAB_OUTGOING:
                    return FragmentCallList.getInstance("filter_outgoing_call");
                case TAB_FAVORITE:
                    return FragmentCallList.getInstance("filter_favorite_call");
                // Unreachable while getCount returns TAB_COUNT, as positions then run only from 0
                // to 3.
                default:
                    return FragmentCallList.getInstance("filter_all_calls");
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public int getCount() {
            return TAB_COUNT;
        }
    }

    class NavigationClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Opens the drawer anchored at the start edge, the same edge finishFragment checks.
            drawerLayout.openDrawer(Gravity.START);
        }
    }

    class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Passes the selected tab to MainActivity; under another host activity the change is
            // ignored.
            if (requireActivity() instanceof MainActivity) {
                ((MainActivity) requireActivity()).setCurrentTab(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    /**
     * Inner class so it can reach this fragment's view, pager and child fragments.
     */
    class FinishRecordReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the currently visible tab is reloaded, and only while this screen has its view.
            // Other tabs, and the lists of a screen shown again, reload themselves.
            FragmentCallList fragment = getView() == null ? null : getCallListFragment(viewPager.getCurrentItem());
            // Null when there is no view or the current page is not a created call list; the
            // broadcast is then dropped.
            if (fragment != null) {
                fragment.reloadCalls();
            }
        }
    }
}
