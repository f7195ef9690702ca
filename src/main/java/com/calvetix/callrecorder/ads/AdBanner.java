/*
 * Builds an AdMob banner view inside a caller-supplied LinearLayout, sends it one ad request and
 * can tear it down again. The activity, and optionally a size, come in through a constructor, and
 * setContainer must run before renderBanner. The fluent setters tune click and hint behaviour. One
 * AdListener is shared by every view this object renders: on open, leave-app and close it notifies
 * the optional OnBannerAdListener and, if hideWhenClicked is set, calls hideBanner, which clears
 * mAdView so that renderBanner may build a new view.
 */
package com.calvetix.callrecorder.ads;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class AdBanner {

    private static final String TAG = "AdBanner";
    private LinearLayout container;
    private AdView mAdView;
    private AdSize mAdSize;
    private Activity activity;
    /**
     * Counts loaded ads to space out hint scheduling; it is read and changed only in onAdLoaded.
     */
    private int counter = 0;
    /**
     * The no-argument Handler binds to the looper of the constructing thread, so an AdBanner must
     * be created on a thread with a Looper, such as the UI thread.
     */
    private Handler handler = new Handler();
    private OnBannerAdListener onBannerAdListener;

    public void setContainer(LinearLayout container) {
        this.container = container;
    }

    private boolean isEnabledHint = false;

    public AdBanner setEnabledHint(boolean enabledHint) {
        isEnabledHint = enabledHint;
        return this;
    }

    private boolean hideWhenClicked = false;

    public AdBanner setHideWhenClicked(boolean hideWhenClicked) {
        this.hideWhenClicked = hideWhenClicked;
        return this;
    }

    public AdBanner(Activity activity) {
        this.activity = activity;
    }

    public AdBanner(Activity activity, AdSize adSize) {
        this.activity = activity;
        this.mAdSize = adSize;
    }


    private AdListener adListener = new AdListener() {



        @Override
        public void onAdLoaded() {

            if (!isEnabledHint) return;
            int hintInterval = AdManager.getBannerHintInterval();
            if (hintInterval <= 0) return;
            String text = AdManager.getBannerHint();
            if (TextUtils.isEmpty(text)) return;
            // Schedule the hint once every hintInterval loads
            counter = counter % hintInterval;
            if (counter == 0) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                    }
                }, 10000L);
            }
            counter++;

        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
        }

        @Override
        public void onAdOpened() {
            if (onBannerAdListener!=null){
                onBannerAdListener.onClicked();
            }
            if (hideWhenClicked) {
                hideBanner();
            }
        }

        @Override
        public void onAdLeftApplication() {
            if (onBannerAdListener!=null){
                onBannerAdListener.onClicked();
            }
            if (hideWhenClicked) {
                hideBanner();
            }
        }

        @Override
        public void onAdClosed() {
            if (onBannerAdListener!=null){
                onBannerAdListener.onClicked();
            }
            if (hideWhenClicked) {
                hideBanner();
            }
        }
    };

    public boolean renderBanner() {
        // Returns false without side effects when a banner already exists or no container was set.
        // True means a new view was attached and a load was started.
        if (mAdView != null) return false;

        if (container == null) return false;

        AdView adView = new AdView(activity);
        adView.setAdUnitId(AdManager.getBannerUnitId());
        // The view joins the container before its size is set and before any request is made.
        container.addView(adView);

        if (mAdSize == null) {
            adView.setAdSize(AdSize.BANNER);
        } else {
            adView.setAdSize(mAdSize);
        }

        AdRequest.Builder builder = new AdRequest.Builder();

        // A test device is registered only when AD_TEST_DEV holds text.
        if (!TextUtils.isEmpty(AdConst.AD_TEST_DEV)) {
            builder.addTestDevice(AdConst.AD_TEST_DEV);
        }

        AdRequest adRequest = builder.build();

        adView.loadAd(adRequest);

        // Keeping the view here makes any later renderBanner call return false until hideBanner
        // clears it.
        this.mAdView = adView;

        adView.setAdListener(adListener);
        return true;
    }

    public AdView getAdView() {
        return mAdView;
    }

    /**
     * Acts only when a view exists; it is removed from the container that renderBanner added it
     * to. Clearing mAdView lets renderBanner build a new view. Exceptions are caught and printed.
     */
    public void hideBanner() {
        try {
            if (mAdView != null && container != null) {
                mAdView.destroy();
                mAdView.setEnabled(false);
                mAdView.setVisibility(View.GONE);
                container.removeView(mAdView);
                container.invalidate();
                mAdView = null;
            }
        } catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * onClicked is told when the banner is opened, leaves the app or is closed.
     */
    public interface OnBannerAdListener {
        void onClicked();
        LinearLayout getContainer();
    }
}
