/*
 * Places AdMob banner and medium-rectangle views over the game layout, and loads and shows
 * interstitials. init must run first. It sets ready, which every other public method checks, and
 * it starts AdsInitThread, which moves initState from 1 to 2 on success or to 3 on error. Views
 * are touched only on the UI thread: the async methods and the interstitial methods start a thread
 * that posts work back through runOnUiThread. Each loaded interstitial gets an
 * InterstitialCallback, which resumes the game when the ad is dismissed and loads the next one.
 */
package com.dalrevan.SiyuWar_Lite;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class AdManager {
    /**
     * Static, so only one interstitial load runs at a time across all instances. It is cleared on
     * load success, on load failure, or when the request throws.
     */
    static boolean loadingInterstitial;
    static boolean loadingBanner;
    Activity activity;
    GameView game;
    public AdView bannerAd;
    public AdView rectangleAd;
    InterstitialAd interstitialAd;
    public boolean enabled = true;
    public boolean bannerListenerSet = false;
    boolean ready = false;
    boolean initStarted = false;
    /**
     * 0 before init, 1 while the SDK initializes, 2 when done and 3 on error. It is volatile
     * because loadInterstitial polls it from another thread.
     */
    volatile int initState = 0;
    public boolean bannerShown = false;
    int bannerHeight = 50;
    /**
     * Stays 0 until BannerListener sets 2 (loaded) or 3 (failed).
     */
    int bannerState = 0;
    /**
     * 1 while a request is pending, 2 when loaded, and 3 after a failed load or a failed show.
     */
    volatile int interstitialState = 0;
    private RelativeLayout container = null;
    float screenWidthPx = 0.0F;

    /**
     * Called right after each successful load, so every new ad gets the dismiss and show handling
     * in InterstitialCallback.
     */
    static void attachCallback(AdManager adManager) {
        InterstitialAd interstitialAd = adManager.interstitialAd;
        if (interstitialAd != null) {
            interstitialAd.setFullScreenContentCallback(new InterstitialCallback(adManager));
        }
    }

    /**
     * Touches the view, so it must run on the UI thread, which showBannerAsync arranges. The
     * stored height is refreshed only when the banner view exists.
     */
    static void showBanner(AdManager adManager) {
        if (adManager.ready && adManager.enabled) {
            adManager.bannerShown = true;
            AdView adView = adManager.bannerAd;
            if (adView != null) {
                adView.setVisibility(View.VISIBLE);
                adManager.bannerHeight = adManager.currentBannerSize().getHeightInPixels(adManager.activity);
            }
        }
    }

    static void hideBanner(AdManager adManager) {
        if (adManager.ready) {
            if (adManager.enabled) {
                adManager.bannerShown = false;
                AdView adView = adManager.bannerAd;
                if (adView != null) {
                    adView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Also stores the pixel width in screenWidthPx. Example: 1080 px at density 2.625 gives 411
     * dp, and the anchored adaptive size is computed for that width in the current orientation.
     */
    private AdSize currentBannerSize() {
        int widthInDp;
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        screenWidthPx = displayMetrics.widthPixels;
        widthInDp = (int) (this.screenWidthPx / displayMetrics.density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this.activity, widthInDp);
    }

    /**
     * Returns at once. The banner is hidden later on the UI thread, and only if ready and enabled
     * still hold at that point.
     */
    public void hideBannerAsync() {
        if (this.ready) {
            if (this.enabled) {
                new Thread() {
                    public void run() {
                        AdManager.this.activity.runOnUiThread(new Runnable() {
                            public void run() {
                                AdManager.hideBanner(AdManager.this);
                            }
                        });
                    }
                }.start();
            }
        }
    }

    public void showBannerAsync() {
        if (this.ready) {
            if (this.enabled) {
                new Thread() {
                    public void run() {
                        AdManager.this.activity.runOnUiThread(new Runnable() {
                            public void run() {
                                AdManager.showBanner(AdManager.this);
                            }
                        });
                    }
                }.start();
            }
        }
    }

    /**
     * Unlike the cached bannerHeight, this is computed fresh from the current display on each
     * call.
     */
    public int getBannerHeight() {
        return currentBannerSize().getHeightInPixels(this.activity);
    }

    /**
     * References are stored before the ready check, so a second call rebinds game, activity and
     * container but adds no views and starts no second init thread.
     */
    void init(GameView game, SiyuWar activity, RelativeLayout container, int screenDpi) {
        this.game = game;
        this.activity = activity;
        this.container = container;
        if (this.ready) {
            return;
        }
        this.ready = true;
        if (!this.initStarted) {
            this.initStarted = true;
            this.initState = 1;
            new AdsInitThread(this).start();
        }
        this.enabled = true;
        // Full width and wrapped height, pinned to the top and centred horizontally.
        RelativeLayout.LayoutParams bannerParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        bannerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        bannerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        RelativeLayout bannerContainer = new RelativeLayout(activity);
        bannerContainer.setLayoutParams(bannerParams);
        this.bannerAd = new AdView(activity);
        this.bannerAd.setAdUnitId("ca-app-pub-0000000000000000/0000000001");
        // currentBannerSize also fills screenWidthPx, which the rectangle placement below depends
        // on.
        AdSize bannerSize = currentBannerSize();
        this.bannerAd.setAdSize(bannerSize);
        this.bannerHeight = bannerSize.getHeightInPixels(activity);
        bannerContainer.addView(this.bannerAd);
        this.container.addView(bannerContainer);
        this.container.bringChildToFront(bannerContainer);
        // Only re-reads the width if currentBannerSize stored 0.
        if (this.screenWidthPx == 0.0F) {
            Display display = activity.getWindowManager().getDefaultDisplay();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getMetrics(displayMetrics);
            this.screenWidthPx = displayMetrics.widthPixels;
        }
        RelativeLayout.LayoutParams rectParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rectParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rectParams.addRule(RelativeLayout.CENTER_VERTICAL);
        rectParams.rightMargin = 60;
        // The right margin is 60 px, or 40 px on screens at most 960 px wide.
        if (this.screenWidthPx <= 960.0f) {
            rectParams.rightMargin = 40;
        }
        AdSize mediumRect = AdSize.MEDIUM_RECTANGLE;
        int rectWidth = mediumRect.getWidthInPixels(activity);
        // True when the rectangle is wider than half the screen. Example: on a 960 px screen at
        // density 2, the 300 dp rectangle is 600 px wide; 960 - 600 = 360 is below 480, so the
        // margin drops to 5.
        if (this.screenWidthPx - rectWidth < this.screenWidthPx / 2.0f) {
            rectParams.rightMargin = 5;
        }
        RelativeLayout rectContainer = new RelativeLayout(activity);
        rectContainer.setLayoutParams(rectParams);
        this.rectangleAd = new AdView(activity);
        this.rectangleAd.setAdUnitId("ca-app-pub-0000000000000000/0000000002");
        this.rectangleAd.setAdSize(mediumRect);
        rectContainer.addView(this.rectangleAd);
        this.container.addView(rectContainer);
        this.container.bringChildToFront(rectContainer);
    }

    /**
     * True only when ready and enabled are set, a banner load result has arrived (bannerState is
     * nonzero), and showBanner was the last of show and hide to run.
     */
    public boolean isBannerShown() {
        if (!this.ready) {
            return false;
        }
        if (!this.enabled) {
            return false;
        }
        if (this.bannerState == 0) {
            return false;
        }
        if (this.bannerShown) {
            return true;
        }
        return false;
    }

    /**
     * Does nothing before init or while a load is already under way.
     */
    public void loadInterstitial() {
        if (!this.ready) {
            return;
        }
        if (loadingInterstitial) {
            return;
        }
        loadingInterstitial = true;
        new Thread() {
            public void run() {
                super.run();
                long start = System.currentTimeMillis();
                // Wait up to 10 seconds for MobileAds initialization
                while (initState < 2) {
                    if (System.currentTimeMillis() - start >= 10000) {
                        break;
                    }
                }
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // If the request throws, the flag is cleared so a later call can try
                        // again; interstitialState stays at 1 in that case.
                        try {
                            interstitialState = 1;
                            AdRequest adRequest = new AdRequest.Builder().build();
                            InterstitialAd.load(activity, "ca-app-pub-0000000000000000/0000000003", adRequest, new InterstitialAdLoadCallback() {
                                @Override
                                public void onAdFailedToLoad(LoadAdError loadAdError) {
                                    Log.i("GameAds", loadAdError.toString());
                                    interstitialState = 3;
                                    interstitialAd = null;
                                    loadingInterstitial = false;
                                }

                                @Override
                                public void onAdLoaded(InterstitialAd interstitialAd2) {
                                    interstitialAd = interstitialAd2;
                                    Log.d("GameAds", "admob Interstitial loaded");
                                    interstitialState = 2;
                                    loadingInterstitial = false;
                                    AdManager.attachCallback(AdManager.this);
                                }
                            });
                        } catch (Exception e) {
                            loadingInterstitial = false;
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * If an ad is loaded, pauses the game with onVisibilityChange(0) and shows the ad;
     * InterstitialCallback resumes the game when the ad is dismissed. If no ad is loaded, this
     * call only starts a load and shows nothing.
     */
    public void showInterstitial() {
        if (!this.ready) {
            return;
        }
        new Thread() {
            public void run() {
                super.run();
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (interstitialAd != null) {
                            GameView gameView = game;
                            if (gameView != null) {
                                gameView.onVisibilityChange(0);
                            }
                            interstitialAd.show(AdManager.this.activity);
                            return;
                        }
                        loadInterstitial();
                    }
                });
            }
        }.start();
    }
}
