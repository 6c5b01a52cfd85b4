/*
 * Waits on a background thread until the ad manager's interstitial and init states allow banner
 * loading, or until 10 seconds pass. It then attaches a banner listener once and posts the banner
 * request to the activity's UI thread. The static AdManager.loadingBanner flag is cleared at the
 * end of that posted task.
 */
package com.dalrevan.SiyuWar_Lite;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.BaseAdView;

class AdLoadThread extends Thread {
    final AdManager adManager;

    AdLoadThread(AdManager adManager) {
        this.adManager = adManager;
    }

    @Override
    public void run() {
        super.run();
        long startTime = System.currentTimeMillis();
        // Wait until loading has progressed far enough or 10 seconds have passed
        for (; ; ) {
            // While interstitialState is 1 only the timeout ends the wait.
            if (this.adManager.interstitialState != 1 || System.currentTimeMillis() - startTime >= 10000) {
                // The loop exits only when interstitialState has left 1 and initState has reached
                // 2, or when 10000 ms have elapsed since startTime.
                if (this.adManager.initState >= 2 || System.currentTimeMillis() - startTime >= 10000) {
                    break;
                }
            }
        }
        AdManager manager = this.adManager;
        if (manager.enabled && !manager.bannerListenerSet) {
            BaseAdView baseAdView = manager.bannerAd;
            if (baseAdView != null) {
                // bannerListenerSet is set first so a later run skips this block and the listener is
                // attached only once.
                manager.bannerListenerSet = true;
                baseAdView.setAdListener(new BannerListener(manager));
            }
        }
        // The request is posted to the activity's UI thread because bannerAd is an Android view.
        this.adManager.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (AdLoadThread.this.adManager.bannerAd != null) {
                        // bannerState is set to 1 before loadAd, so a later run that finds it
                        // already at 1 sends no second request.
                        if (AdLoadThread.this.adManager.bannerState != 1) {
                            AdLoadThread.this.adManager.bannerState = 1;
                            AdLoadThread.this.adManager.bannerAd.loadAd(new AdRequest.Builder().build());
                            if (!AdLoadThread.this.adManager.bannerShown) {
                                AdManager.hideBanner(AdLoadThread.this.adManager);
                            }
                        }
                    }
                } catch (Exception e) {
                }
                // This sits after the try, so loadingBanner is cleared even when bannerAd is null
                // or loading throws.
                AdManager.loadingBanner = false;
            }
        });
    }
}
