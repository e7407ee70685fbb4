package com.lornerel.app.simpledlna.ad;

import com.lornerel.app.simpledlna.base.BaseActivity;
import com.lornerel.standin.ads.AdService;

/** showAd() plays an interstitial, then onAdCompleted() and onAdClosed() run. */
public abstract class AdActivity extends BaseActivity {

    public void showAd() {
        if (AdSettings.disabled) {
            onAdCompleted();
            onAdClosed();
            return;
        }
        AdService.showInterstitial(new AdService.InterstitialListener() {
            @Override
            public void onCompleted() {
                onAdCompleted();
            }

            @Override
            public void onClosed() {
                onAdClosed();
            }
        });
    }

    public void onAdCompleted() {
    }

    public void onAdClosed() {
    }
}
