// Stand-in for the Google Mobile Ads SDK, which no registry serves here: no ad ever loads.
// loadAd never reports back (not even a failure), so a listener that reloads on failure
// cannot recurse.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    private final Context context;
    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public boolean isLoading() {
        return false;
    }

    public boolean isLoaded() {
        return false;
    }

    public void loadAd(AdRequest request) {
        // No ad server: nothing loads and no callback arrives.
    }

    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    public void show() {
        // Nothing is ever loaded, so there is nothing to show.
    }
}
