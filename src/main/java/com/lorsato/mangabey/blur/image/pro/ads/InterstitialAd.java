package com.lorsato.mangabey.blur.image.pro.ads;

import android.app.Activity;
import android.content.Intent;

import com.ads.ads.AdBootstrap;

/**
 * Shows an interstitial before the next screen opens. With no fill the next screen opens at once.
 */
public class InterstitialAd {
    private Activity activity;
    private final String placement;

    public InterstitialAd(Activity activity, String placement) {
        this.activity = activity;
        this.placement = placement;
    }

    public void openActivity(Class<?> target, boolean finishCurrent) {
        if (activity != null) {
            openActivity(new Intent(activity, target), finishCurrent);
        }
    }

    /**
     * Opens the intent once the ad closes, or at once when there is none; finishes the current
     * screen when finishCurrent says so.
     */
    public void openActivity(final Intent intent, final boolean finishCurrent) {
        final Activity current = activity;
        if (current == null) {
            return;
        }
        Runnable next = new Runnable() {
            @Override
            public void run() {
                current.startActivity(intent);
                if (finishCurrent) {
                    current.finish();
                }
            }
        };
        if (!AdBootstrap.showInterstitial(current, placement, next)) {
            next.run();
        }
    }

    public void destroy() {
        activity = null;
    }
}
