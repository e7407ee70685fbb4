package com.lornerel.app.simpledlna.ad;

import com.lornerel.app.simpledlna.base.BaseFragment;

/** showAd() plays an interstitial, then onAdCompleted() and onAdClosed() run. */
public abstract class AdFragment extends BaseFragment {

    public void showAd() {
        AdActivity.play(this::onAdCompleted, this::onAdClosed);
    }

    public void onAdCompleted() {
    }

    public void onAdClosed() {
    }
}
