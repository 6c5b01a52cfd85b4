/*
 * Initializes the Mobile Ads SDK off the UI thread and reports the result through owner.initState,
 * which loadInterstitial polls: 2 once the completion listener fires, or 3 if a call throws.
 */
package com.dalrevan.SiyuWar_Lite;

import android.util.Log;
import android.webkit.WebSettings;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

class AdsInitThread extends Thread {
    final AdManager owner;

    AdsInitThread(AdManager manager) {
        super();
        owner = manager;
    }

    public void run() {
        super.run();
        try {
            WebSettings.getDefaultUserAgent(owner.activity);
            MobileAds.initialize(owner.activity, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                    Log.d("GameAds", "MobileAds Init.");
                    owner.initState = 2;
                }
            });
        } catch (Exception e) {
            // A failure also clears initStarted, and state 3 lets loadInterstitial stop waiting
            // before its 10-second limit.
            Log.d("GameAds", "MobileAds Init Error: 3");
            owner.initState = 3;
            owner.initStarted = false;
        }
    }
}
