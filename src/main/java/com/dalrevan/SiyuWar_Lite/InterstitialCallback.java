/*
 * Handles one shown interstitial for its AdManager: dismissal resumes the game and loads the next
 * ad.
 */
package com.dalrevan.SiyuWar_Lite;

import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;

class InterstitialCallback extends FullScreenContentCallback {
    final AdManager owner;

    InterstitialCallback(AdManager manager) {
        super();
        owner = manager;
    }

    public void onAdDismissedFullScreenContent() {
        Log.d("GameAds", "The ad was dismissed.");
        GameView gameView = owner.game;
        if (gameView != null) {
            gameView.onVisibilityChange(2);
        }
        owner.loadInterstitial();
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
        Log.d("GameAds", "The ad failed to show.");
        // A failed show drops the ad and sets state 3 without starting a new load; the next
        // showInterstitial call will start one.
        owner.interstitialAd = null;
        owner.interstitialState = 3;
    }

    public void onAdShowedFullScreenContent() {
        // Clearing the reference keeps the same ad from being shown twice.
        owner.interstitialAd = null;
        Log.d("GameAds", "The ad was shown.");
    }
}
