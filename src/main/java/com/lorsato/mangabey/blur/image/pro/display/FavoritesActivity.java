/*
 * Shows the images saved in the Blur Image Pro folder on external storage as a grid of thumbnails.
 * reloadImages shows a non-cancelable progress dialog and runs scanSavedImages on a worker thread.
 * The scan decodes each file at reduced size into new lists and swaps them in on the main thread,
 * and the dialog's dismiss listener refreshes the grid again. Tapping a thumbnail opens FxActivity
 * with that file's path, and both back paths go to MasterActivity, all through the interstitial's
 * openActivity. A RESULT_OK result for request 1001 triggers a rescan.
 */
package com.lorsato.mangabey.blur.image.pro.display;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.jordan.iraq.blur.image.pro.R;
import com.lorsato.mangabey.blur.image.pro.ads.BannerAd;
import com.lorsato.mangabey.blur.image.pro.ads.InterstitialAd;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FavoritesActivity extends AppCompatActivity
{
    /**
     * Caches the cell's ImageView in the view's tag, so recycled cells skip findViewById.
     */
    class ViewHolder
    {
        ImageView imageView;
    }

    /**
     * imagePaths and thumbnails are parallel lists, where index i in one matches index i in the
     * other. They are always replaced together, on the main thread.
     */
    private List<String>  imagePaths   = new ArrayList<>();
    private List<Bitmap>  thumbnails   = new ArrayList<>();
    private boolean       loaded       = false;
    private TextView      noImageText;
    private GridView      gridView;
    /**
     * Created once in setupAdapter; it reads imagePaths and thumbnails directly, so swapping the
     * lists and calling notifyDataSetChanged is enough to refresh it.
     */
    private GridImageAdapter gridAdapter;

    /**
     * Keys given to BannerAd and InterstitialAd in initAds.
     */
    private final String innerBannerKey = "collectInner";
    private       BannerAd innerBanner  = null;
    private final String  interstitialKey = "collectInt";
    private       InterstitialAd interstitial = null;

    /**
     * Needs gridView from bindViews, and must run before reloadImages, whose callbacks call
     * gridAdapter.notifyDataSetChanged.
     */
    private void setupAdapter()
    {
        gridAdapter = new GridImageAdapter();
        gridView.setAdapter(gridAdapter);
    }

    /**
     * Runs after setContentView, since banner_holder is looked up in the layout. The interstitial
     * must exist before any tap or back press, because those handlers all call it.
     */
    private void initAds()
    {
        interstitial = new InterstitialAd(FavoritesActivity.this, interstitialKey);
        innerBanner = new BannerAd((ViewGroup) findViewById(R.id.banner_holder), innerBannerKey, com.ads.ads.AdSize.SMALL);
    }

    private void reloadImages()
    {
        // Indeterminate and not cancelable, so the grid cannot be used until the worker dismisses
        // the dialog.
        final ProgressDialog dialog = ProgressDialog.show(this, "", getString(R.string.plzwait), true);
        dialog.setCancelable(false);
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Exceptions from the scan or the sleep are printed, and dismiss runs after the
                // catch, so the dialog also closes on failure.
                try
                {
                    scanSavedImages();
                    // Keeps the dialog up one more second after the scan; the main-thread swap
                    // posted by the scan may run during this wait.
                    Thread.sleep(1000);
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        }).start();
        // Dismissal calls notifyDataSetChanged again, on top of the call made by the scan's swap.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialogInterface)
            {
                gridAdapter.notifyDataSetChanged();
            }
        });
    }

    private void onAdsReady()
    {

    }

    private void bindViews()
    {
        noImageText = findViewById(R.id.no_image);
        gridView = findViewById(R.id.gridView);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK)
        {
            // Only request 1001 with RESULT_OK rescans; any other result leaves the grid as it is.
            if (requestCode == 1001)
            {
                // just scan and reload favorites
                reloadImages();
            }
        }
    }

    /**
     * Order: views, then ads, then the adapter, then the scan, since the scan's callbacks use the
     * adapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorites);

        //Bind all views of xml
        bindViews();


        //Init ads
        initAds();

        //Setup adapter for grid
        setupAdapter();

        //Reload images from local
        reloadImages();

        //Ads ready
        onAdsReady();


        // The back button and the back key both hand MasterActivity.class to the interstitial's
        // openActivity with true, instead of calling finish.
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // go back to the main screen
                interstitial.openActivity(MasterActivity.class, true);
            }
        });


    }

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

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Go back to the main screen
            interstitial.openActivity(MasterActivity.class, true);
            // super.onKeyDown is skipped for back, and false is returned after the launch.
            return false;
        } else
        {
            return super.onKeyDown(keyCode, event);
        }
    }


    /**
     * When the folder is missing or cannot be listed, both lists keep their previous contents.
     */
    public void scanSavedImages()
    {
        // The path is the external storage root plus /Blur Image Pro. When the folder is missing,
        // or a plain file sits at that path, isDirectory is false and nothing changes.
        File file = new File(Environment
                                     .getExternalStorageDirectory()
                                     .getPath() + "/Blur Image Pro");


        if (file.isDirectory())
        {
            File[] listFile = file.listFiles();
            // listFiles returns null on an I/O error; returning here leaves both lists as they
            // were.
            if (listFile == null)
            {
                return;
            }
            // New lists are filled here and handed to the grid on the main thread, so getView never
            // reads a list while it is refilled.
            final List<String> paths = new ArrayList<>();
            final List<Bitmap> thumbs = new ArrayList<>();
            int count = listFile.length;
            // Walks the array from the end, so the grid shows files in the reverse of the order
            // listFiles returned, which is unsorted; for a, b, c it shows c, b, a.
            for (int i = count - 1; i >= 0; i--)
            {
                paths.add(listFile[i].getAbsolutePath());
                Log.e("count =", count + "");
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The decoder rounds a sample size of 5 down to the power of two 4, so a 4000×3000
                // photo decodes as about 1000×750.
                options.inSampleSize = 5;
                // decodeFile returns null for a file it cannot decode. That null is still added,
                // so paths and thumbs keep the same length and index, and the cell shows no image.
                thumbs.add(BitmapFactory.decodeFile(listFile[i].getAbsolutePath(), options));
            }
            // Posted to the main thread, where getView runs, so the lists are swapped only there.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    imagePaths = paths;
                    thumbnails = thumbs;
                    gridAdapter.notifyDataSetChanged();
                }
            });

        }
    }

    private class GridImageAdapter extends BaseAdapter
    {

        private LayoutInflater inflater = LayoutInflater.from(FavoritesActivity.this);

        @Override
        public int getCount()
        {
            // Counts thumbnails; after a swap both lists share a length, so either gives the same
            // count.
            return thumbnails.size();
        }

        @Override
        public Object getItem( int i)
        {
            // Returns the position itself, not the path or the bitmap; nothing in this activity
            // reads it.
            return i;
        }

        @Override
        public long getItemId( int i)
        {
            return i;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup)
        {

            ViewHolder holder;
            // Inflated without a parent, so layout params on item_grid's root are not applied.
            if (view == null)
            {
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.item_grid, null);
                holder.imageView = view.findViewById(R.id.image);
                view.setTag(holder);
            } else
            {
                holder = (ViewHolder) view.getTag();
            }

            // The ImageView's id becomes its position, for example 0 for the first cell.
            holder.imageView.setId(position);
            Log.e("position =", position + "");
            // noImageText's visibility is updated only here, as cells are drawn.
            if (getCount() == 0)
            {
                noImageText.setVisibility(View.VISIBLE);
                Log.e("VISIBLE att ", position + "");
            } else
            {
                noImageText.setVisibility(View.INVISIBLE);
                Log.e("INVISIBLE att ", "" + position);
            }

            // May be null for a file that failed to decode, which leaves the cell empty.
            holder.imageView.setImageBitmap(thumbnails.get(position));
            // A new listener is set on every bind, so a recycled cell opens the position it now
            // shows, not the one it was first made for.
            holder.imageView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    openImageActivity(position);
                }
            });

            return view;
        }
    }

    /**
     * The path index matches the tapped thumbnail because the lists are parallel; FxActivity
     * receives the path as the imageSaveLocation extra.
     */
    private void openImageActivity(int position)
    {
        Intent i = new Intent(FavoritesActivity.this, FxActivity.class);
        i.putExtra("imageSaveLocation", imagePaths.get(position));
        interstitial.openActivity(i, true);
    }

}
