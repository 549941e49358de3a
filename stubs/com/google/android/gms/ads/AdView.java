// Stand-in for the Google Mobile Ads SDK, which no registry serves here: no ad ever loads,
// so the banner stays an empty view and its listener is never called.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        // No ad server: nothing loads and no callback arrives.
    }

    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }
}
