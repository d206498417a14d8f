/*
 * Lets the user crop one image. onCreate reads a Uri and a flag from the Intent, loads a bitmap
 * scaled to the screen width and the screen height less 102 pixels, and shows it in a
 * CropImageView. Buttons switch between a free shape and fixed ratios; each ratio listener sets
 * fixed mode and then passes its pair of numbers. Done stores the crop in the static croppedBitmap
 * and finishes with RESULT_OK, or shows a toast and finishes with RESULT_CANCELED when no crop
 * comes back. Ad objects are created after the layout is set and released in onDestroy.
 */
package com.lorsato.mangabey.blur.image.pro.display;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.jordan.iraq.blur.image.pro.R;
import com.lorsato.mangabey.blur.image.pro.util.DimensionHelper;
import com.lorsato.mangabey.blur.image.pro.ads.BannerAd;
import com.lorsato.mangabey.blur.image.pro.ads.InterstitialAd;
import com.lorsato.mangabey.blur.image.pro.widget.CropImageView;

/**
 * All views are looked up once in bindViews, which must run before setClickListeners and before
 * cropImageView is given an image.
 */
public class CropActivity extends AppCompatActivity
{
    /**
     * Static, so its value outlives the activity. It first holds the loaded source bitmap and is
     * then overwritten by the result of done. setResult passes no Intent, so this field is the
     * only place the crop is kept. When no Uri arrives, onCreate shows whatever value it already
     * holds, possibly null.
     */
    public static Bitmap croppedBitmap;
    // Views ...
    CropImageView cropImageView;
    /**
     * The ratio buttons map to pairs set in setClickListeners, not to their own number: ratio1
     * passes 1 and 2, ratio15 passes 16 and 9.
     */
    Button           customButton;
    Button           squareButton;
    Button           ratio1Button;
    Button           ratio2Button;
    Button           ratio3Button;
    Button           ratio4Button;
    Button           ratio5Button;
    Button           ratio6Button;
    Button           ratio7Button;
    Button           ratio8Button;
    Button           ratio9Button;
    Button           ratio10Button;
    Button           ratio11Button;
    Button           ratio12Button;
    Button           ratio13Button;
    Button           ratio14Button;
    Button           ratio15Button;
    /**
     * Read from the extra key_uri; when it is null, no bitmap is loaded.
     */
    private Uri    imageUri;
    /**
     * Read from the extra from, defaulting to false, and passed as the first argument of
     * DimensionHelper.loadScaledBitmap.
     */
    private boolean fromCamera;

    /**
     * Key given to BannerAd for the banner placed in banner_holder.
     */
    private final String innerBannerKey = "cropInner";
    private       BannerAd innerBanner  = null;
    /**
     * Key given to the InterstitialAd constructor.
     */
    private final String  interstitialKey = "cropInt";
    private       InterstitialAd interstitial = null;

    /**
     * Must run after setContentView, since banner_holder is looked up in the inflated layout and
     * findViewById returns null before it exists.
     */
    private void initAds()
    {
        interstitial = new InterstitialAd(CropActivity.this, interstitialKey);
        innerBanner = new BannerAd((ViewGroup) findViewById(R.id.banner_holder), innerBannerKey, com.ads.ads.AdSize.SMALL);
    }

    private void onRatiosReady()
    {

    }

    /**
     * Fills every view field from activity_crop; the listeners dereference these fields, so this
     * runs first in onCreate.
     */
    private void bindViews()
    {
        cropImageView = findViewById(R.id.cropimage);
        customButton = findViewById(R.id.cutom);
        squareButton = findViewById(R.id.square);
        ratio1Button = findViewById(R.id.ratio1);
        ratio2Button = findViewById(R.id.ratio2);
        ratio3Button = findViewById(R.id.ratio3);
        ratio4Button = findViewById(R.id.ratio4);
        ratio5Button = findViewById(R.id.ratio5);
        ratio6Button = findViewById(R.id.ratio6);
        ratio7Button = findViewById(R.id.ratio7);
        ratio8Button = findViewById(R.id.ratio8);
        ratio9Button = findViewById(R.id.ratio9);
        ratio10Button = findViewById(R.id.ratio10);
        ratio11Button = findViewById(R.id.ratio11);
        ratio12Button = findViewById(R.id.ratio12);
        ratio13Button = findViewById(R.id.ratio13);
        ratio14Button = findViewById(R.id.ratio14);
        ratio15Button = findViewById(R.id.ratio15);
    }


    /**
     * Each ratio listener calls setFixedAspectRatio(true) before setAspectRatio, so choosing a
     * ratio after the free button switches fixed mode back on.
     */
    private void setClickListeners()
    {

        // The free listener calls only setFixedAspectRatio(false) and never setAspectRatio, so no
        // new pair is passed when switching to free.
        customButton.setOnClickListener(new FreeRatioListener());
        squareButton.setOnClickListener(new Ratio1x1Listener());
        ratio1Button.setOnClickListener(new Ratio1x2Listener());
        ratio2Button.setOnClickListener(new Ratio2x1Listener());
        ratio3Button.setOnClickListener(new Ratio2x3Listener());
        ratio4Button.setOnClickListener(new Ratio3x2Listener());
        ratio5Button.setOnClickListener(new Ratio3x4Listener());

        // ratio6 to ratio15 repeat the same two calls as the named inner classes, with pairs from
        // 3, 5 up to 16, 9.
        ratio6Button.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                cropImageView.setFixedAspectRatio(true);
                cropImageView.setAspectRatio(3, 5);

            }
        });

        ratio7Button.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                cropImageView.setFixedAspectRatio(true);
                cropImageView.setAspectRatio(4, 3);

            }
        });

        ratio8Button.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                cropImageView.setFixedAspectRatio(true);
                cropImageView.setAspectRatio(4, 5);

            }
        });

        ratio9Button.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                cropImageView.setFixedAspectRatio(true);
                cropImageView.setAspectRatio(4, 7);

            }
        });

        ratio10Button.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                cropImageView.setFixedAspectRatio(true);
                cropImageView.setAspectRatio(5, 3);

            }
        });

        ratio11Button.setOnClickListener(new View.OnClickListener()
        {

            public void onClick(View v)
            {
                cropImageView.setFixedAspectRatio(true);
                cropImageView.setAspectRatio(5, 4);

            }
        });

        ratio12Button.setOnClickListener(new View.OnClickListener()
        {

            public void onClick(View v)
            {
                cropImageView.setFixedAspectRatio(true);
                cropImageView.setAspectRatio(5, 6);

            }
        });

        ratio13Button.setOnClickListener(new View.OnClickListener()
        {

            public void onClick(View v)
            {
                cropImageView.setFixedAspectRatio(true);
                cropImageView.setAspectRatio(5, 7);

            }
        });

        ratio14Button.setOnClickListener(new View.OnClickListener()
        {

            public void onClick(View v)
            {
                cropImageView.setFixedAspectRatio(true);
                cropImageView.setAspectRatio(9, 16);

            }
        });

        ratio15Button.setOnClickListener(new View.OnClickListener()
        {

            public void onClick(View v)
            {
                cropImageView.setFixedAspectRatio(true);
                cropImageView.setAspectRatio(16, 9);

            }
        });


        //Ratios ready...
        onRatiosReady();

        // Finishes without setResult, so the caller gets RESULT_CANCELED, the Activity default,
        // and croppedBitmap still holds the loaded source bitmap.
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        findViewById(R.id.done).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Overwrites the static field even when the crop is null, so a failed crop also
                // drops the loaded bitmap from it.
                croppedBitmap = cropImageView.getCroppedImage();
                if (croppedBitmap != null)
                {
                    CropActivity.this.setResult(RESULT_OK);
                } else
                {
                    // No crop came back: the toast shows the picUpImg string and the result
                    // becomes RESULT_CANCELED.
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.picUpImg), Toast.LENGTH_LONG)
                            .show();
                    CropActivity.this.setResult(RESULT_CANCELED);
                }
                // Runs on both branches, after setResult, so the result is set before the activity
                // closes.
                CropActivity.this.finish();
            }
        });



    }


    /**
     * Order matters: setContentView comes before bindViews and initAds, bindViews before the image
     * is set, and setClickListeners last, once cropImageView exists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);


        // bind all views
        bindViews();

        // get uri
        imageUri = getIntent().getParcelableExtra("key_uri");
        fromCamera = getIntent().getBooleanExtra("from", false);

        // With no Uri, nothing is loaded, and the static croppedBitmap left from an earlier crop,
        // or null, is shown.
        if (imageUri != null)
        {

            // The default display's metrics give the target size for the scaled load.
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            // Height available for the crop view
            int    cropImageHeight = dm.heightPixels - 102;
            // The target height is the display height less 102 pixels; with metrics of 1080 by
            // 1920, the bitmap is loaded for 1080 by 1818.
            croppedBitmap = DimensionHelper.loadScaledBitmap(fromCamera,
                                                             CropActivity.this,
                                                             imageUri,
                                                             dm.widthPixels,
                                                             cropImageHeight);
        }
        // Runs even when imageUri was null, using the current static value.
        cropImageView.setImageBitmap(croppedBitmap);

        //Init ads
        initAds();

        //Set click listener's
        setClickListeners();
    }

    /**
     * Named listeners cover 3:4, 3:2, 2:3, 2:1, 1:2, 1:1 and free mode. As non-static inner
     * classes, each reaches the cropImageView of its own activity.
     */
    class Ratio3x4Listener implements View.OnClickListener
    {
        public void onClick(View v)
        {
            cropImageView.setFixedAspectRatio(true);
            cropImageView.setAspectRatio(3, 4);

        }
    }

    class Ratio3x2Listener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            cropImageView.setFixedAspectRatio(true);
            cropImageView.setAspectRatio(3, 2);
        }
    }

    class Ratio2x3Listener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            cropImageView.setFixedAspectRatio(true);
            cropImageView.setAspectRatio(2, 3);
        }
    }

    class Ratio2x1Listener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            cropImageView.setFixedAspectRatio(true);
            cropImageView.setAspectRatio(2, 1);
        }
    }

    class Ratio1x2Listener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            cropImageView.setFixedAspectRatio(true);
            cropImageView.setAspectRatio(1, 2);
        }
    }

    class Ratio1x1Listener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            cropImageView.setFixedAspectRatio(true);
            cropImageView.setAspectRatio(1, 1);
        }
    }

    class FreeRatioListener implements View.OnClickListener
    {
        public void onClick(View v)
        {
            cropImageView.setFixedAspectRatio(false);
        }
    }

    /**
     * Destroys both ad objects before super.onDestroy and nulls the fields, so a second pass finds
     * null and skips them.
     */
    @Override
    protected void onDestroy()
    {
        if (interstitial != null)
        {
            interstitial.destroy();
            interstitial = null;
        }

        if (innerBanner != null)
        {
            innerBanner.destroy();
            innerBanner = null;
        }

        super.onDestroy();
    }

    /**
     * Back finishes directly and returns false without calling super; other keys go to the default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            finish();
            return false;
        } else
        {
            return super.onKeyDown(keyCode, event);
        }
    }
}
