package com.calvetix.callrecorder.utils;

import android.content.Context;

/**
 * Stand-in for the cross-promotion ad service (Constants.CROSS_APPS_URL), which is not part of this
 * project and can't be reached: it shows nothing.
 */
public class AppPromoUtils {

    public static void promoteAppDialog(Context context) {
    }
}
