/*
 * Shows the FAQ layout under a toolbar that has a settings menu and a back icon; the back icon
 * closes the fragment through finishFragment. addFragment pushes another fragment over
 * main_layout, with optional slide animations and a back stack entry. The click and passcode
 * callbacks have empty bodies.
 */
package com.calvetix.callrecorder.Fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calvetix.R;

public class FragmentFaq extends BaseFragment implements View.OnClickListener, PassCodeFragment.PassCodeListener {

    public FragmentFaq() {
        // Required empty public constructor
    }

    public static FragmentFaq newInstance() {
        return new FragmentFaq();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_faq, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        setupToolbar(v);
        initBanner(v);
    }

    private void setupToolbar(View v) {
        Toolbar toolbar = v.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.nav_faq);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new NavigationClickListener());
        toolbar.inflateMenu(R.menu.menu_setting);
    }

    @Override
    public void onClick(View v) {

    }

    class NavigationClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            finishFragment();
        }
    }

    public void addFragment(BaseFragment fragment, boolean transition) {
        FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
        if (transition) {
            // The same enter and exit pair serves both the push and the pop animations.
            transaction.setCustomAnimations(
                    R.anim.slide_right_enter,
                    R.anim.slide_right_exit,
                    R.anim.slide_right_enter,
                    R.anim.slide_right_exit
            );
        }
        // Uses add, not replace, so the FAQ view stays underneath and is shown again when the back
        // stack pops.
        transaction.add(R.id.main_layout, fragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onPasswordSet() {

    }

    @Override
    public void onPasswordDisabled() {

    }

    private void initBanner(View v) {
    }
}
