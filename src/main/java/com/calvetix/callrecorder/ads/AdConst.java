/*
 * Holds the AdMob app and ad unit identifiers as string constants. Several are handed out through
 * the AdManager getters, and AdBanner.renderBanner reads AD_TEST_DEV directly, adding a test
 * device only when that string is non-empty.
 */
package com.calvetix.callrecorder.ads;

public class AdConst {
    public static final String AD_APP_ID = "ca-app-pub-3940256099942544~3347511713";
    public static final String AD_BANNER_UNIT_ID = "ca-app-pub-3940256099942544/6300978111";
    public static final String AD_NYINTER_UNIT_ID = "ca-app-pub-0000000000000000/0000000002";
    public static final String AD_INTERSTITIAL_UNIT_ID = "ca-app-pub-3940256099942544/1033173712";
    public static final String AD_NATIVE_AD_UNIT_ID = "ca-app-pub-3940256099942544/2247696110";
    public static final String AD_VIDEO_UNIT_ID = "ca-app-pub-3940256099942544/5224354917";
    public static final String AD_TEST_DEV = "";
    public static final String AD_MYBANNER_UNIT_ID ="ca-app-pub-0000000000000000/0000000001";
    public static final String AD_MYAPP_ID ="ca-app-pub-0000000000000000~0000000000";
}
