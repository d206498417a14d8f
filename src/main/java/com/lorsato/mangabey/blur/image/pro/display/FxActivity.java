/*
 * Shows a saved picture full screen with a small banner, and leaves for MasterActivity through an
 * interstitial, finishing itself, from either the on-screen back button or the back key. The
 * interstitial is created before the listeners that call it, and onDestroy releases both ad
 * helpers so neither keeps the activity or the banner holder.
 */
package com.lorsato.mangabey.blur.image.pro.display;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ads.ads.AdSize;
import com.jordan.iraq.blur.image.pro.R;
import com.lorsato.mangabey.blur.image.pro.ads.BannerAd;
import com.lorsato.mangabey.blur.image.pro.ads.InterstitialAd;

/**
 * Shows the saved picture named by the extra "imageSaveLocation". Back goes to the main screen.
 */
public class FxActivity extends AppCompatActivity {
    private BannerAd bannerAd = null;
    private InterstitialAd interstitialAd = null;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fx);
        interstitialAd = new InterstitialAd(this, "fxInt");
        bannerAd = new BannerAd((ViewGroup) findViewById(R.id.banner_holder), "fxInner", AdSize.SMALL);
        String path = getIntent().getStringExtra("imageSaveLocation");
        ((ImageView) findViewById(R.id.image)).setImageBitmap(BitmapFactory.decodeFile(path));
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                interstitialAd.openActivity(MasterActivity.class, true);
            }
        });
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            interstitialAd.openActivity(MasterActivity.class, true);
            // Returning without calling super for the back key keeps the default back handling
            // from also running; leaving goes only through the interstitial.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    protected void onDestroy() {
        // After destroy the interstitial drops its activity, so later openActivity calls on it do
        // nothing.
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
