// Stand-in for the Facebook Audience Network SDK, which no registry serves here: no ad ever loads.
package com.facebook.ads;

import android.content.Context;

public class NativeAd {

    private final String placementId;

    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
    }
}
