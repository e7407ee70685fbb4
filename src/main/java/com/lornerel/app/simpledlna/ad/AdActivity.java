package com.lornerel.app.simpledlna.ad;

import com.lornerel.app.simpledlna.base.BaseActivity;
import com.lornerel.standin.ads.AdService;

/** showAd() plays an interstitial, then onAdCompleted() and onAdClosed() run. */
public abstract class AdActivity extends BaseActivity {

    public void showAd() {
        play(this::onAdCompleted, this::onAdClosed);
    }

    /** The ad flow of both AdActivity and AdFragment; with ads disabled both hooks run at once. */
    static void play(Runnable completed, Runnable closed) {
        if (AdSettings.disabled) {
            completed.run();
            closed.run();
            return;
        }
        AdService.showInterstitial(new AdService.InterstitialListener() {
            @Override
            public void onCompleted() {
                completed.run();
            }

            @Override
            public void onClosed() {
                closed.run();
            }
        });
    }

    public void onAdCompleted() {
    }

    public void onAdClosed() {
    }
}
