/*
 * The hub screen: each of its three buttons opens its target through an interstitial placement and
 * finishes this screen, so a target must open this screen again to come back. A small banner fills
 * the holder, and onDestroy releases both ad helpers, interstitial first, before the superclass
 * tears the activity down.
 */
package com.lorsato.mangabey.blur.image.pro.display;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;

import com.ads.ads.AdSize;
import com.jordan.iraq.blur.image.pro.R;
import com.lorsato.mangabey.blur.image.pro.ads.BannerAd;
import com.lorsato.mangabey.blur.image.pro.ads.InterstitialAd;

/**
 * The main screen: opens point blur, quick blur and the collection. Every screen comes back here.
 */
public class MasterActivity extends AppCompatActivity implements View.OnClickListener {
    private BannerAd bannerAd = null;
    private InterstitialAd interstitialAd = null;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_master);
        interstitialAd = new InterstitialAd(this, "masterInt");
        bannerAd = new BannerAd((ViewGroup) findViewById(R.id.banner_holder), "masterInner", AdSize.SMALL);
        findViewById(R.id.point_blur).setOnClickListener(this);
        findViewById(R.id.quick_blur).setOnClickListener(this);
        findViewById(R.id.collection).setOnClickListener(this);
    }

    public void onClick(View view) {
        // A click from any other view falls through all three branches and does nothing.
        int id = view.getId();
        if (id == R.id.point_blur) {
            // Passing true finishes this screen after the target starts, whether the ad showed or
            // not.
            interstitialAd.openActivity(SpotDarkActivity.class, true);
        } else if (id == R.id.quick_blur) {
            interstitialAd.openActivity(RapidDarkActivity.class, true);
        } else if (id == R.id.collection) {
            interstitialAd.openActivity(FavoritesActivity.class, true);
        }
    }

    protected void onDestroy() {
        if (interstitialAd != null) {
            interstitialAd.destroy();
            interstitialAd = null;
        }
        if (bannerAd != null) {
            bannerAd.destroy();
            bannerAd = null;
        }
        super.onDestroy();
    }
}
