/*
 * Keeps one process-wide interstitial ad in static fields; init builds it with the application
 * context and starts preloading. init must run before show. Each close starts loading the next ad.
 * When no ad is ready, show calls the close listener instead, so callers go on the same way
 * whether or not an ad appeared.
 */
package com.calvetix.callrecorder.ads;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.calvetix.callrecorder.MyApplication;

public class AdInterstitial {
    private static final String TAG = "AdRewardVideo";
    private static InterstitialAd interstitialAd;
    private static OnClosedListener onClosedListener;

    public static void init() {
        if (interstitialAd == null) {
            interstitialAd = new InterstitialAd(MyApplication.getInstance().getApplicationContext());
            interstitialAd.setAdUnitId(AdManager.getInterstitialUnitId());
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    loadAd();

                    if (onClosedListener != null) {
                        onClosedListener.onClosed();
                    }
                }
            });

            loadAd();
        }

    }

    public static void show() {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            if (onClosedListener != null) {
                onClosedListener.onClosed();
            }
        }
    }

    private static void loadAd() {
        if (interstitialAd == null) return;
        // Returning while a load is in flight or an ad is ready prevents duplicate requests, since
        // both init and onAdClosed call this.
        if (interstitialAd.isLoading() ||  interstitialAd.isLoaded()) {
            return;
        }
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    public interface OnClosedListener {
        void onClosed();
    }
}
