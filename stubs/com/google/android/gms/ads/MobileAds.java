// Stand-in for the Google Mobile Ads SDK, which no registry serves here: no ad ever loads.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    private static boolean initialized;

    public static void initialize(Context context, String appId) {
        initialized = true;
    }

    static boolean isInitialized() {
        return initialized;
    }
}
