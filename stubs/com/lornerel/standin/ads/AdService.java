// Stand-in for the ad network service (interstitial and banner ads): no SDK, no real ad.
// An interstitial completes and closes right away on the main thread; a banner is a plain view
// that says it is an ad.
package com.lornerel.standin.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public final class AdService {
    public interface InterstitialListener {
        void onCompleted();

        void onClosed();
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private AdService() {
    }

    public static void showInterstitial(InterstitialListener listener) {
        MAIN.post(() -> {
            listener.onCompleted();
            listener.onClosed();
        });
    }

    public static View createBanner(Context context) {
        TextView view = new TextView(context);
        view.setText("广告");
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.GRAY);
        return view;
    }
}
