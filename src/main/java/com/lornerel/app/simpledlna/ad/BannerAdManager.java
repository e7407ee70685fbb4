/*
 * Keeps one shared instance that remembers the last attached activity. show() empties the
 * container first, so repeated calls leave just one banner in it.
 */
package com.lornerel.app.simpledlna.ad;

import android.app.Activity;
import android.view.ViewGroup;

import com.lornerel.standin.ads.AdService;

/** Puts the banner stand-in into a container of the attached activity. */
public final class BannerAdManager {
    private static final BannerAdManager INSTANCE = new BannerAdManager();
    /**
     * Null until attach() runs; each attach() replaces it.
     */
    private Activity activity;

    public static BannerAdManager getInstance() {
        return INSTANCE;
    }

    public void attach(Activity activity) {
        this.activity = activity;
    }

    public void show(ViewGroup container) {
        container.removeAllViews();
        container.addView(AdService.createBanner(activity));
    }
}
