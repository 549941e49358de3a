/*
 * Keeps one app-wide interstitial ad in a static field and loads it ahead of time so it can be
 * shown at once; it also loads banner ads into given views. Constructing an AdManager initializes
 * the ads SDK and creates the interstitial on first use. Each close or failed load starts another
 * load. showInterstitialAd shows only a ready ad and relies on an earlier construction having set
 * the field.
 */
package com.rallerel.video.player.d;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.rallerel.video.player.R;

public class AdManager {

    /**
     * Shared by all instances and the static methods. It is built on the application context, so
     * it is not tied to the Activity passed to the constructor.
     */
    public static InterstitialAd interstitialAd;
    public static String TAG = "a";

    public AdManager(Context mContext){
        MobileAds.initialize(mContext,mContext.getResources().getString(R.string.native_ad_app_id));

        if (interstitialAd == null) {
            interstitialAd = new InterstitialAd(mContext.getApplicationContext());
            interstitialAd.setAdUnitId(mContext.getResources().getString(R.string.interstial_ad_unit_id));
        }

        // Skips a new request while one is in flight or an ad is already waiting, so repeated
        // constructions do not stack loads.
        if (!interstitialAd.isLoading() && !interstitialAd.isLoaded()) {
            loadInterstitialAd();
        }
    }

    public static void loadInterstitialAd() {
        interstitialAd.loadAd(new AdRequest.Builder().build());
        // This listener keeps the cycle going: closing a shown ad or failing to load immediately
        // requests another one.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                AdManager.loadInterstitialAd();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                Log.e(AdManager.TAG, "The interstitial faild");
                AdManager.loadInterstitialAd();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Log.e(AdManager.TAG, "The interstitial is loaded");
            }
        });
    }

    public static void showInterstitialAd() {
        // When no ad is ready the call only logs, so callers cannot count on an ad appearing.
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
            loadInterstitialAd();
            return;
        }
        Log.e(TAG, "The interstitial wasn't loaded yet.");
    }

    public void loadBannerAd(AdView adView){
            adView.loadAd(new AdRequest.Builder().build());
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    // Hides a failed banner so it takes no space; a later successful load makes it
                    // visible again.
                    adView.setVisibility(View.GONE);
                    Log.e(AdManager.TAG, "The banner wasn't loaded yet.");
                }

                @Override
                public void onAdOpened() {
                }

                @Override
                public void onAdLoaded() {
                    adView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdClicked() {
                }
            });

    }
}
