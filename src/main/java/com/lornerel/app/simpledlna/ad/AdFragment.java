package com.lornerel.app.simpledlna.ad;

import com.lornerel.app.simpledlna.base.BaseFragment;
import com.lornerel.standin.ads.AdService;

/** showAd() plays an interstitial, then onAdCompleted() and onAdClosed() run. */
public abstract class AdFragment extends BaseFragment {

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
