package com.lorsato.mangabey.blur.image.pro.ads;

import android.view.View;
import android.view.ViewGroup;

import com.ads.ads.AdBootstrap;
import com.ads.ads.AdSize;

/**
 * Asks the ad SDK for a banner for its placement and shows it in the holder. With no fill the
 * holder stays empty.
 */
public class BannerAd {
    private ViewGroup holder;

    public BannerAd(ViewGroup holder, String placement, AdSize size) {
        this.holder = holder;
        View banner = AdBootstrap.requestBanner(holder.getContext(), placement, size);
        if (banner != null) {
            holder.addView(banner);
        }
    }

    public void destroy() {
        if (holder != null) {
            holder.removeAllViews();
            holder = null;
        }
    }
}
