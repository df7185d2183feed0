// Stand-in for the Google Mobile Ads SDK, which is not served here and whose ad network cannot be
// reached: it keeps the app id it is handed and connects to nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    private static String appId;

    public static void initialize(Context context, String applicationId) {
        appId = applicationId;
    }

    public static String getAppId() {
        return appId;
    }
}
