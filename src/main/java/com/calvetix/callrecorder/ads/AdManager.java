/*
 * Maps each ad kind to an AdConst identifier for AdBanner and AdInterstitial.
 * getBannerHintInterval returns 0, so AdBanner.onAdLoaded returns before scheduling anything.
 */
package com.calvetix.callrecorder.ads;

public class AdManager {

    public static String getBannerUnitId() {

        return AdConst.AD_MYBANNER_UNIT_ID;
    }

    public static String getInterstitialUnitId() {

       return AdConst.AD_NYINTER_UNIT_ID;
    }

    public static String getNativeUnitId() {

        return AdConst.AD_NATIVE_AD_UNIT_ID;

    }

    public static String getVideoUnitId() {

        return  AdConst.AD_VIDEO_UNIT_ID;

    }

    public static String getAppId() {

        return AdConst.AD_MYAPP_ID;
    }

    public static String getBannerHint() {

        return "";
    }

    public static int getBannerHintInterval() {

        return 0;
    }

}
