package com.calvetix.callrecorder.Fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calvetix.R;
import com.calvetix.callrecorder.onboarding.FragmentB;
import com.calvetix.callrecorder.utils.SharedPreferenceUtility;

/**
 * Shows the logo briefly, then the main screen, or the onboarding page on the first run.
 */
public class FragmentSplash extends BaseFragment {

    private static final long SPLASH_DELAY_MS = 1500;

    private Handler handler = new Handler();
    private Runnable nextScreenRunnable = new NextScreenRunnable();

    public static FragmentSplash newInstance() {
        return new FragmentSplash();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_splash, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        handler.postDelayed(nextScreenRunnable, SPLASH_DELAY_MS);
    }

    @Override
    public void onDestroyView() {
        handler.removeCallbacks(nextScreenRunnable);
        super.onDestroyView();
    }

    class NextScreenRunnable implements Runnable {
        @Override
        public void run() {
            Fragment next;
            if (SharedPreferenceUtility.isFirstRun(getContext())) {
                next = FragmentB.newInstance(null, null);
            } else {
                next = FragmentMain.newInstance();
            }
            // The activity may have been left while the logo showed.
            requireActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_layout, next).commitAllowingStateLoss();
        }
    }
}
