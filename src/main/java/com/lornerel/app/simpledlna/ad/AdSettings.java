package com.lornerel.app.simpledlna.ad;

/** Ads are on unless disabled (e.g. by a test). */
public final class AdSettings {
    public static boolean disabled = false;

    private AdSettings() {
    }
}
