/*
 * Records banner load results in owner.bannerState: 3 on failure and 2 on success. On success it
 * also makes the banner visible if showBanner already asked for it.
 */
package com.dalrevan.SiyuWar_Lite;

import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;

class BannerListener extends AdListener {
    final AdManager owner;

    BannerListener(AdManager manager) {
        super();
        owner = manager;
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
        Log.d("GameAds", "admob banner:" + loadAdError.toString());
        owner.bannerState = 3;
    }

    public void onAdLoaded() {
        owner.bannerState = 2;
        Log.d("GameAds", "admob banner loaded");
        // bannerShown can be set before any ad arrives; here the banner appears once loaded and
        // the stored height is refreshed.
        if (owner.bannerShown) {
            owner.bannerAd.setVisibility(View.VISIBLE);
            owner.bannerHeight = owner.getBannerHeight();
        }
    }
}
