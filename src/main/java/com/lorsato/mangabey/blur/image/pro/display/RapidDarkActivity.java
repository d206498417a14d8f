/*
 * Lets the user pick or crop a photo, renders five blurred versions of it and lays one of them
 * over the sharp original, with a circle or rectangle drawer marking the area to keep. A new
 * source bitmap goes through setSourceBitmap, which starts a BlurTask; the task renders the
 * selected blur off the UI thread and then refreshes the overlay, the thumbnails and both drawers.
 * Which blur is selected is kept as yes/no string flags in a private preferences file, and these
 * flags steer both the thumbnails and the render. Saving hides the drawers, draws the container
 * into a JPEG, has the media scanner index it and moves on to FxActivity.
 */
package com.lorsato.mangabey.blur.image.pro.display;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jordan.iraq.blur.image.pro.R;
import com.lorsato.mangabey.blur.image.pro.util.DimensionHelper;
import com.lorsato.mangabey.blur.image.pro.util.DeviceUtils;
import com.lorsato.mangabey.blur.image.pro.util.FilterPipeline;
import com.lorsato.mangabey.blur.image.pro.util.ImagePicker;
import com.lorsato.mangabey.blur.image.pro.util.MediaScanClient;
import com.lorsato.mangabey.blur.image.pro.util.MessageHelper;
import com.lorsato.mangabey.blur.image.pro.util.RadialBlurFilter;
import com.lorsato.mangabey.blur.image.pro.util.SimpleBlurFilter;
import com.lorsato.mangabey.blur.image.pro.ads.BannerAd;
import com.lorsato.mangabey.blur.image.pro.ads.InterstitialAd;
import com.lorsato.mangabey.blur.image.pro.widget.DensityUtil;
import com.lorsato.mangabey.blur.image.pro.widget.DrawerCircleView;
import com.lorsato.mangabey.blur.image.pro.widget.DrawerRectView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageBoxBlurFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGlassSphereFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImagePixelationFilter;

/**
 * The activity is its own click and seek-bar listener, so onClick and onProgressChanged tell the
 * views apart by their ids.
 */
public class RapidDarkActivity extends AppCompatActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Keys passed to InterstitialAd and BannerAd in initAds.
     */
    private final String interstitialAdKey = "quickInt";
    private final String innerAdKey = "quickInner";
    private BannerAd bannerAd = null;
    private InterstitialAd interstitialAd = null;
    SharedPreferences blurPrefs;
    SharedPreferences.Editor prefsEditor;
    SharedPreferences prefs;
    /**
     * Thumbnail views that showResult fills from the bitmaps declared on the next line, in the
     * same order.
     */
    ImageView simpleBlurImage, lineBlurImage, glassBlurImage, boxBlurImage, pixelBlurImage;
    /**
     * Rendered previews, written only by BlurTask.generateBlur; all are null until the first task
     * finishes.
     */
    Bitmap simpleBlurBitmap, lineBlurBitmap, glassBlurBitmap, boxBlurBitmap, pixelBlurBitmap;
    /**
     * baseAlpha of 1 serves twice: setSourceBitmap turns it into a divisor of 2, and
     * applySeekAlpha adds it to a progress of at most 254 to reach 255. onCreate replaces
     * startRadius with 65dp in pixels before any drawer is configured.
     */
    int baseAlpha = 1, startRadius = 2;
    ProgressDialog progressDialog;
    /**
     * sourceBitmap is the unblurred, screen-fitted input that every filter reads; resultBitmap is
     * the fitted bitmap currently handed to the overlay and the drawers.
     */
    Bitmap resultBitmap, sourceBitmap;
    ImageView overlayImage;
    ImageView sourceImage, saveButton, addButton;
    /**
     * blurType holds either "circle" or "Ract"; saveImage and applySeekAlpha compare against these
     * exact strings, so a new value must be added in both places.
     */
    String selectionState = "no", savePath, blurType = "circle";
    DrawerCircleView circleDrawer;
    DrawerRectView rectDrawer;
    RelativeLayout completeLayout, blurTypeLayout;
    /**
     * Set to false when setSourceBitmap starts a BlurTask and back to true in showResult, so a
     * second source that arrives while a render is still running does not start another task.
     */
    boolean needsReload = true;
    TextView linearTab, blurTypeTab, circleTab;
    int bitmapWidth = 0;
    float screenWidth, canvasHeight;
    private View[] tabViews = new View[3];
    private TextView[] tabLabels = new TextView[3];
    /**
     * Parallel arrays: highlightBlurOption shows the seek bar at the same index as the option it
     * selects, so index order ties each option to one bar.
     */
    private View[] seekBarViews = new View[5];
    private View[] blurOptionViews = new View[5];
    /**
     * Starts at 60 and is replaced by computeSampleScale once a source bitmap exists; the drawers
     * get it through configure.
     */
    float sampleScale = 60;
    int divisor = 4;
    /**
     * True when the source is new. The next generateBlur then renders all five previews instead of
     * only the selected one.
     */
    boolean needsRegenerate = true;
    int bitmapHeight = 0;
    /**
     * Built when the activity object is created, from the external storage root; saveImage writes
     * each JPEG here.
     */
    String saveDirectory = Environment.getExternalStorageDirectory().getPath() + "/"
            + "Blur Image Pro";
    private boolean busy = false;

    private void initState() {
    }

    /**
     * The null check lets showResult and onDestroy call this even if no task ever created the
     * dialog.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * The dialog is created once and reused for each task. It cannot be cancelled, so the user
     * cannot dismiss it while the background render is still running.
     */
    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.processing));
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }


    // The shorter side of the source bitmap divided by the divisor (integer division).
    private float computeSampleScale() {
        // Example with a 1080×720 source and divisor 2: width is larger, so 720/2 = 360. A square
        // source takes the second branch. Both operands are ints, so 721/2 is also 360 before the
        // result widens to float.
        if (sourceBitmap != null) {
            bitmapWidth = sourceBitmap.getWidth();
            bitmapHeight = sourceBitmap.getHeight();
            if (bitmapWidth > bitmapHeight) {
                sampleScale = bitmapHeight / divisor;
            } else if (bitmapHeight > bitmapWidth || bitmapHeight == bitmapWidth) {
                sampleScale = bitmapWidth / divisor;
            }
        } else {
            // With no source, the last stored height is reused; before any bitmap this is 0,
            // giving 0.
            sampleScale = bitmapHeight / divisor;
            Log.e("complete else  <200 " + ", w=" + bitmapWidth, "h=" + bitmapHeight);
        }
        return sampleScale;
    }

    private void bindViews() {
        overlayImage = (ImageView) findViewById(R.id.overlay_image);
        completeLayout = (RelativeLayout) findViewById(R.id.complete_image);
        saveButton = (ImageView) findViewById(R.id.save);
        saveButton.setOnClickListener(this);
        circleDrawer = (DrawerCircleView) findViewById(R.id.drawView);
        rectDrawer = (DrawerRectView) findViewById(R.id.drawRectView);
        sourceImage = (ImageView) findViewById(R.id.imageView);
        blurTypeLayout = (RelativeLayout) findViewById(R.id.lay_blrType);
    }

    private void setSourceBitmap(Bitmap bmp) {
        // screenWidth and canvasHeight must already be set by onCreate, because the bitmap is
        // fitted to them.
        sourceBitmap = DimensionHelper.resizeBitmap(bmp, (int) screenWidth, (int) canvasHeight);
        if (sourceBitmap != null) {
            // With baseAlpha at 1 this is always 2, so the scale becomes half the shorter side.
            divisor = baseAlpha + 1;
            sampleScale = computeSampleScale();
            // Posting defers sizing the container to the bitmap until the view's queued work runs
            // on the UI thread.
            completeLayout.post(new LayoutRunnable());
            // The overlay first shows the unblurred image, so the drawers have a bitmap before the
            // blurred one arrives.
            resultBitmap = sourceBitmap;
            resultBitmap = DimensionHelper.resizeBitmap(resultBitmap, (int) screenWidth, (int) canvasHeight);
            // If fitting fails, the drawers are not configured and no task starts.
            if (resultBitmap == null) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.picUpImg), Toast.LENGTH_LONG).show();
                return;
            }
            overlayImage.setImageBitmap(resultBitmap);
            sourceImage.setImageBitmap(sourceBitmap);
            if (resultBitmap.getHeight() / 2 > resultBitmap.getHeight() / 2) {
            } else if (resultBitmap.getHeight() / 2 > resultBitmap.getHeight() / 2) {
            }
            // Both drawers get identical settings so either one can be shown when the tab changes
            // without configuring it again.
            circleDrawer.configure(startRadius, resultBitmap, overlayImage, sampleScale, screenWidth);
            rectDrawer.configure(startRadius, resultBitmap, overlayImage, sampleScale, screenWidth);
            // The task only starts when no earlier render is still pending; see needsReload.
            if (needsReload) {
                new BlurTask(this).execute("");
                needsReload = false;
            }
            return;
        }
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.picUpImg), Toast.LENGTH_LONG).show();
    }

    private void saveImage() {
        // A millisecond timestamp names the file, so each save creates a new JPEG rather than
        // overwriting the last.
        savePath = saveDirectory + "/" + System.currentTimeMillis() + ".jpg";
        File file = new File(savePath);
        // The folder may not exist yet if it could not be made when the screen opened.
        new File(saveDirectory).mkdirs();
        try {
            // The drawers are hidden first so their outline is not drawn into the saved image.
            circleDrawer.setVisibility(View.GONE);
            rectDrawer.setVisibility(View.GONE);
            // Measuring with UNSPECIFIED lets the container take its natural size, and layout then
            // gives getWidth and getHeight real values. If either is 0, createBitmap throws, which
            // the catch below handles.
            completeLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            completeLayout.layout(0, 0, completeLayout.getMeasuredWidth(), completeLayout.getMeasuredHeight());
            // ARGB_4444 keeps memory low; the alpha channel is lost anyway when the image is
            // written as JPEG.
            Bitmap b = Bitmap.createBitmap(completeLayout.getWidth(), completeLayout.getHeight(), Bitmap.Config.ARGB_4444);
            Canvas c = new Canvas(b);
            completeLayout.draw(c);
            // Visibility is restored from blurType right after drawing, before the file is
            // written, so the screen looks the same whether or not the write succeeds.
            if (blurType.equals("circle")) {
                circleDrawer.setVisibility(View.VISIBLE);
                rectDrawer.setVisibility(View.GONE);
            } else if (blurType.equals("Ract")) {
                circleDrawer.setVisibility(View.GONE);
                rectDrawer.setVisibility(View.VISIBLE);
            } else {
                circleDrawer.setVisibility(View.GONE);
                rectDrawer.setVisibility(View.GONE);
            }
            // Any failure while capturing or writing is caught and removes the file. Whether the
            // follow-up steps run is then decided only by whether the file exists.
            OutputStream fout = new FileOutputStream(file);
            try {
                // Quality 100 is the highest JPEG setting.
                b.compress(Bitmap.CompressFormat.JPEG, 100, fout);
                fout.flush();
            } finally {
                // The stream is closed in finally so a failed compress still releases the file
                // handle before the outer catch deletes the file.
                fout.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A write that failed part way leaves no file behind.
            file.delete();
        }
        if (file.exists()) {
            // The saved path goes to MediaScanClient, which receives the scanner connection before
            // connect is called.
            MediaScanClient client = new MediaScanClient(savePath);
            MediaScannerConnection scanner = new MediaScannerConnection(this, client);
            client.setConnection(scanner);
            scanner.connect();
            // FxActivity receives the path under "imageSaveLocation" and is opened through the
            // interstitial.
            Intent intent = new Intent(this, FxActivity.class);
            intent.putExtra("imageSaveLocation", savePath);
            interstitialAd.openActivity(intent, true);
            Toast.makeText(this, getString(R.string.save_success_message), Toast.LENGTH_LONG).show();
        }
    }

    private Bitmap createGlassBitmap() {
        // Each call builds its own GPUImage, so the glass, box and pixel renders share no state.
        // getBitmapWithFilterApplied returns a new bitmap and leaves sourceBitmap as it was. These
        // methods run on the BlurTask background thread.
        GPUImage pipeline = new GPUImage(this);
        GPUImageGlassSphereFilter filter = new GPUImageGlassSphereFilter();
        pipeline.setFilter(filter);
        // The strength is applied through a FilterStep that wraps the same filter object, before
        // the render is requested.
        FilterPipeline.FilterStep step = new FilterPipeline.FilterStep(filter);
        step.setStrength(100);
        pipeline.requestRender();
        return pipeline.getBitmapWithFilterApplied(sourceBitmap);
    }

    /**
     * Same steps as createGlassBitmap, with a box blur filter and a strength of 200.
     */
    private Bitmap createBoxBitmap() {
        GPUImage pipeline = new GPUImage(this);
        GPUImageBoxBlurFilter filter = new GPUImageBoxBlurFilter();
        pipeline.setFilter(filter);
        FilterPipeline.FilterStep step = new FilterPipeline.FilterStep(filter);
        step.setStrength(200);
        pipeline.requestRender();
        return pipeline.getBitmapWithFilterApplied(sourceBitmap);
    }

    /**
     * Same steps as createGlassBitmap, with a pixelation filter and a strength of 10.
     */
    private Bitmap createPixelBitmap() {
        GPUImage pipeline = new GPUImage(this);
        GPUImagePixelationFilter filter = new GPUImagePixelationFilter();
        pipeline.setFilter(filter);
        FilterPipeline.FilterStep step = new FilterPipeline.FilterStep(filter);
        step.setStrength(10);
        pipeline.requestRender();
        return pipeline.getBitmapWithFilterApplied(sourceBitmap);
    }

    private void showAddPhotoDialog() {
        // The handler matches the tapped text against the same string resources, not positions, so
        // reordering the labels needs no change below.
        final CharSequence[] options = {getString(R.string.pick_gallery), getString(R.string.pick_camera), getString(R.string.cancel)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.add_photo));
        builder.setItems(options, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (options[item].equals(getString(R.string.pick_camera))) {
                    // Without camera permission nothing opens here; onRequestPermissionsResult
                    // opens the camera when request code 104 comes back fully granted.
                    if (ImagePicker.getInstance().checkCameraPermission(RapidDarkActivity.this)) {
                        ImagePicker.getInstance().openCamera(RapidDarkActivity.this);
                    }
                } else if (options[item].equals(getString(R.string.pick_gallery))) {
                    openGallery();
                } else if (options[item].equals(getString(R.string.cancel))) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * From KitKat on, the picker uses ACTION_OPEN_DOCUMENT and goes through ImagePicker after a
     * storage check. Older versions use a chooser with request code 101, which onActivityResult
     * sends on to cropping.
     */
    private void openGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent.setAction(Intent.ACTION_OPEN_DOCUMENT);

            if (ImagePicker.getInstance().checkGalleryPermission(RapidDarkActivity.this)) {
                ImagePicker.getInstance().startGallery(RapidDarkActivity.this, intent);
            }
        } else {
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, getString(R.string.select_image)), 101);
        }
    }

    /**
     * Must run before setSourceBitmap: it fills the option and seek-bar arrays and opens
     * blurPrefs, which BlurTask reads.
     */
    private void setupControls() {
        circleTab = (TextView) findViewById(R.id.tvCircle);
        circleTab.setOnClickListener(this);
        linearTab = (TextView) findViewById(R.id.tvLinear);
        linearTab.setOnClickListener(this);
        blurTypeTab = (TextView) findViewById(R.id.tvBlurType);
        blurTypeTab.setOnClickListener(this);
        simpleBlurImage = (ImageView) findViewById(R.id.img11);
        lineBlurImage = (ImageView) findViewById(R.id.img22);
        glassBlurImage = (ImageView) findViewById(R.id.img33);
        boxBlurImage = (ImageView) findViewById(R.id.img44);
        pixelBlurImage = (ImageView) findViewById(R.id.img55);
        blurOptionViews[0] = findViewById(R.id.imag_blur_line);
        blurOptionViews[1] = findViewById(R.id.imag_blur_simple);
        blurOptionViews[2] = findViewById(R.id.imag_blur_glassrine);
        blurOptionViews[3] = findViewById(R.id.imag_blur_box);
        blurOptionViews[4] = findViewById(R.id.imag_blur_pixl);
        for (View option : blurOptionViews) {
            option.setOnClickListener(this);
        }
        seekBarViews[0] = findViewById(R.id.seek_motion);
        seekBarViews[1] = findViewById(R.id.seek_gausian);
        seekBarViews[2] = findViewById(R.id.seek_line);
        seekBarViews[3] = findViewById(R.id.seek_box);
        seekBarViews[4] = findViewById(R.id.seek_pixcel);
        SeekBar bar = (SeekBar) findViewById(R.id.seek_motion);
        SeekBar bar2 = (SeekBar) findViewById(R.id.seek_gausian);
        SeekBar bar3 = (SeekBar) findViewById(R.id.seek_line);
        SeekBar bar4 = (SeekBar) findViewById(R.id.seek_box);
        SeekBar bar5 = (SeekBar) findViewById(R.id.seek_pixcel);
        // Each bar starts at its maximum of 254, so applySeekAlpha's first value is 1 + 254 = 255,
        // a fully opaque overlay.
        bar.setMax(254);
        bar.setProgress(254);
        bar2.setMax(254);
        bar2.setProgress(254);
        bar3.setMax(254);
        bar3.setProgress(254);
        bar4.setMax(254);
        bar4.setProgress(254);
        bar5.setMax(254);
        bar5.setProgress(254);
        bar.setOnSeekBarChangeListener(this);
        bar2.setOnSeekBarChangeListener(this);
        bar3.setOnSeekBarChangeListener(this);
        bar4.setOnSeekBarChangeListener(this);
        bar5.setOnSeekBarChangeListener(this);
        // The editor and the reader point at the same file; commit writes before returning, so a
        // render that reads right afterwards sees the new flag.
        prefsEditor = getSharedPreferences("MY_PREFS_NAME", MODE_PRIVATE).edit();
        blurPrefs = getSharedPreferences("MY_PREFS_NAME", MODE_PRIVATE);
        // The first flag set to "yes" in this order wins. If none is set, glass is chosen and
        // stored, so generateBlur also takes the glass branch on the first run.
        if (blurPrefs.getString("line", "").equals("yes")) {
            highlightBlurOption(R.id.imag_blur_line);
        } else if (blurPrefs.getString("simple", "").equals("yes")) {
            highlightBlurOption(R.id.imag_blur_simple);
        } else if (blurPrefs.getString("glass", "").equals("yes")) {
            highlightBlurOption(R.id.imag_blur_glassrine);
        } else if (blurPrefs.getString("box", "").equals("yes")) {
            highlightBlurOption(R.id.imag_blur_box);
        } else if (blurPrefs.getString("pixl", "").equals("yes")) {
            highlightBlurOption(R.id.imag_blur_pixl);
        } else {
            highlightBlurOption(R.id.imag_blur_glassrine);
            prefsEditor.putString("glass", "yes");
            prefsEditor.commit();
        }
    }

    /**
     * Must run before any back press or save, because onClick, onKeyDown and saveImage call
     * interstitialAd without a null check.
     */
    private void initAds() {
        interstitialAd = new InterstitialAd(this, interstitialAdKey);
        bannerAd = new BannerAd((ViewGroup) findViewById(R.id.banner_holder), innerAdKey, com.ads.ads.AdSize.SMALL);
    }

    /**
     * Two-stage flow: a gallery result (101) or a camera result (100) is sent to CropActivity with
     * "from" false or true and the image Uri; its result (106) supplies the bitmap to edit.
     */
    protected void onActivityResult(int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 101) {
                Intent intent = new Intent(this, CropActivity.class);
                intent.putExtra("from", false);
                intent.putExtra("key_uri", data.getData());
                startActivityForResult(intent, 106);
            } else if (requestCode == 100) {
                Intent intent = new Intent(this, CropActivity.class);
                intent.putExtra("from", true);
                // For the camera path, the Uri is the one ImagePicker holds, not one from the
                // returned intent.
                intent.putExtra("key_uri", ImagePicker.getInstance().getImageUri());
                startActivityForResult(intent, 106);
            } else if (requestCode == 106) {
                // The cropped image is read from CropActivity's static field; needsRegenerate
                // makes the next render rebuild all five previews for it.
                if (CropActivity.croppedBitmap != null) {
                    needsRegenerate = true;
                    sourceBitmap = CropActivity.croppedBitmap;
                    setSourceBitmap(sourceBitmap);
                }
            }
        }
    }

    public void onClick(View view) {

        int id = view.getId();

        if (id == R.id.add) {
            showAddPhotoDialog();
        } else if (id == R.id.back) {
            interstitialAd.openActivity(MasterActivity.class, true);
        } else if (id == R.id.tvCircle) {
            // Choosing the circle tab hides the blur-type panel if it is open and shows only the
            // circle drawer.
            blurType = "circle";
            selectionState = "no";
            if (blurTypeLayout.getVisibility() == View.VISIBLE) {
                Animation bottomDown = AnimationUtils.loadAnimation(this,
                        R.anim.slide_down);
                blurTypeLayout.startAnimation(bottomDown);
                blurTypeLayout.setVisibility(View.GONE);
            }
            overlayImage.setVisibility(View.VISIBLE);
            circleTab.setSelected(true);
            linearTab.setSelected(false);
            blurTypeTab.setSelected(false);
            rectDrawer.setVisibility(View.GONE);
            // Both drawers' animations are cancelled before the paints are set back to 255, so a
            // fade that was cut off does not leave the circle handles half transparent.
            if (rectDrawer.fadeAnimator != null) {
                rectDrawer.fadeAnimator.cancel();
            }
            if (circleDrawer.alphaAnimator != null) {
                circleDrawer.alphaAnimator.cancel();
            }
            circleDrawer.setVisibility(View.VISIBLE);
            circleDrawer.innerPaint.setAlpha(255);
            circleDrawer.fillPaint.setAlpha(255);
            circleDrawer.dashedPaint.setAlpha(255);
            circleDrawer.invalidate();
            Log.e("s1", "" + blurPrefs.getString("circle", ""));
        } else if (id == R.id.tvLinear) {
            // "Ract" is the value saveImage and applySeekAlpha check for the rectangle drawer.
            blurType = "Ract";
            selectionState = "no";
            if (blurTypeLayout.getVisibility() == View.VISIBLE) {
                Animation bottomDown = AnimationUtils.loadAnimation(this,
                        R.anim.slide_down);
                blurTypeLayout.startAnimation(bottomDown);
                blurTypeLayout.setVisibility(View.GONE);
            }
            circleTab.setSelected(false);
            linearTab.setSelected(true);
            blurTypeTab.setSelected(false);
            if (rectDrawer.fadeAnimator != null) {
                rectDrawer.fadeAnimator.cancel();
            }
            if (circleDrawer.alphaAnimator != null) {
                circleDrawer.alphaAnimator.cancel();
            }
            overlayImage.setVisibility(View.VISIBLE);
            circleDrawer.setVisibility(View.GONE);
            rectDrawer.setVisibility(View.VISIBLE);
            rectDrawer.strokePaint.setAlpha(255);
            rectDrawer.fillPaint.setAlpha(255);
            rectDrawer.dashPaint.setAlpha(255);
            rectDrawer.invalidate();

            Log.e("s2", "" + blurPrefs.getString("ract", ""));
        } else if (id == R.id.tvBlurType) {
            // The blur-type tab keeps whichever drawer matches blurType visible and slides the
            // panel of blur options up.
            circleTab.setSelected(false);
            linearTab.setSelected(false);
            blurTypeTab.setSelected(true);
            if (blurType.equals("circle")) {
                if (rectDrawer.fadeAnimator != null) {
                    rectDrawer.fadeAnimator.cancel();
                }
                if (circleDrawer.alphaAnimator != null) {
                    circleDrawer.alphaAnimator.cancel();
                }
                circleDrawer.setVisibility(View.VISIBLE);
                circleDrawer.innerPaint.setAlpha(255);
                circleDrawer.fillPaint.setAlpha(255);
                circleDrawer.dashedPaint.setAlpha(255);
                circleDrawer.invalidate();
                overlayImage.setVisibility(View.VISIBLE);
                circleDrawer.setVisibility(View.VISIBLE);
                rectDrawer.setVisibility(View.GONE);
            } else if (blurType.equals("Ract")) {
                if (rectDrawer.fadeAnimator != null) {
                    rectDrawer.fadeAnimator.cancel();
                }
                if (circleDrawer.alphaAnimator != null) {
                    circleDrawer.alphaAnimator.cancel();
                }
                rectDrawer.strokePaint.setAlpha(255);
                rectDrawer.fillPaint.setAlpha(255);
                rectDrawer.dashPaint.setAlpha(255);
                rectDrawer.invalidate();
                overlayImage.setVisibility(View.VISIBLE);
                rectDrawer.setVisibility(View.VISIBLE);
                circleDrawer.setVisibility(View.GONE);
            }
            // The panel only slides up when hidden, so tapping the tab again does not replay the
            // animation.
            if (blurTypeLayout.getVisibility() == View.GONE) {
                Animation bottomUp = AnimationUtils.loadAnimation(this,
                        R.anim.slide_up);
                blurTypeLayout.startAnimation(bottomUp);
                blurTypeLayout.setVisibility(View.VISIBLE);
            }
            Log.e("s6", "" + blurPrefs.getString("blurtype", ""));
            if (!blurPrefs.getString("blurtype", "").equals("")) {
            }
        } else if (id == R.id.imag_blur_line) {
            // Each option writes all five flags with exactly one "yes", keeping setupControls and
            // generateBlur agreed on one choice. No render starts: the preview already made by the
            // last task is shown.
            highlightBlurOption(R.id.imag_blur_line);
            prefsEditor.putString("simple", "no");
            prefsEditor.putString("line", "yes");
            prefsEditor.putString("glass", "no");
            prefsEditor.putString("box", "no");
            prefsEditor.putString("pixl", "no");
            prefsEditor.commit();
            setPreviewBitmap(lineBlurBitmap);
        } else if (id == R.id.imag_blur_simple) {
            highlightBlurOption(R.id.imag_blur_simple);
            prefsEditor.putString("simple", "yes");
            prefsEditor.putString("line", "no");
            prefsEditor.putString("glass", "no");
            prefsEditor.putString("box", "no");
            prefsEditor.putString("pixl", "no");
            prefsEditor.commit();
            setPreviewBitmap(simpleBlurBitmap);
        } else if (id == R.id.imag_blur_glassrine) {
            highlightBlurOption(R.id.imag_blur_glassrine);
            prefsEditor.putString("simple", "no");
            prefsEditor.putString("line", "no");
            prefsEditor.putString("glass", "yes");
            prefsEditor.putString("box", "no");
            prefsEditor.putString("pixl", "no");
            prefsEditor.commit();
            setPreviewBitmap(glassBlurBitmap);
        } else if (id == R.id.imag_blur_box) {
            highlightBlurOption(R.id.imag_blur_box);
            prefsEditor.putString("simple", "no");
            prefsEditor.putString("line", "no");
            prefsEditor.putString("glass", "no");
            prefsEditor.putString("box", "yes");
            prefsEditor.putString("pixl", "no");
            prefsEditor.commit();
            setPreviewBitmap(boxBlurBitmap);
        } else if (id == R.id.imag_blur_pixl) {
            highlightBlurOption(R.id.imag_blur_pixl);
            prefsEditor.putString("simple", "no");
            prefsEditor.putString("line", "no");
            prefsEditor.putString("glass", "no");
            prefsEditor.putString("box", "no");
            prefsEditor.putString("pixl", "yes");
            prefsEditor.commit();
            setPreviewBitmap(pixelBlurBitmap);
        } else if (id == R.id.save) {
            // Saving asks for confirmation first.
            AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.setTitle(getString(R.string.confirm));
            dialog.setMessage(getString(R.string.save_question));

            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // If storage permission is missing, nothing is saved here;
                            // onRequestPermissionsResult calls saveImage when request code 102
                            // comes back granted.
                            if (ImagePicker.getInstance().checkStoragePermission(RapidDarkActivity.this)) {
                                saveImage();
                            }
                        }
                    });

            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            dialog.show();
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature must be requested before setContentView, so these two calls cannot
        // swap.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_rapid_dark);
        initAds();
        findViewById(R.id.back).setOnClickListener(this);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Both drawers start with a radius of 65dp, converted to pixels for this screen.
        startRadius = DensityUtil.dpToPx(this, 65);
        addButton = (ImageView) findViewById(R.id.add);
        addButton.setOnClickListener(this);
        // The screen width and the reduced height set the bounds that every bitmap is fitted to.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        // Tablets subtract the value getNavigationHeight returns for 190, other devices the value
        // for 140, leaving the height of the image area.
        if (DeviceUtils.isTablet(this)) {
            canvasHeight = metrics.heightPixels - DimensionHelper.getNavigationHeight(this, 190);
        } else {
            canvasHeight = metrics.heightPixels - DimensionHelper.getNavigationHeight(this, 140);
        }
        // Views, arrays and preferences must exist before setSourceBitmap runs, because it touches
        // the container, the overlay, the drawers and, through BlurTask, blurPrefs.
        bindViews();
        setupControls();
        // A bundled drawable is the starting image; the circle tab is marked selected only if it
        // decoded.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.adultbeautiful);
        if (bitmap != null) {
            setSourceBitmap(bitmap);
            circleTab.setSelected(true);
        }
        initState();
        // The save folder is created here, and again by saveImage if it could not be made yet.
        File file = new File(saveDirectory);
        if (!file.exists()) {
            file.mkdirs();
        }
    }


    /**
     * The ads are destroyed and the progress dialog dismissed before the window goes away.
     */
    protected void onDestroy() {
        if (interstitialAd != null) {
            interstitialAd.destroy();
            interstitialAd = null;
        }
        if (bannerAd != null) {
            bannerAd.destroy();
            bannerAd = null;
        }

        dismissProgress();

        super.onDestroy();
    }


    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through the interstitial to MasterActivity instead of the default finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning false reports the key as not handled after the interstitial has been
            // started.
            interstitialAd.openActivity(MasterActivity.class, true);
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * All five bars do the same thing: each drives the overlay alpha, whatever blur is selected.
     */
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        int id = seekBar.getId();
        if (id == R.id.seek_box) {
            applySeekAlpha(progress);
        } else if (id == R.id.seek_gausian) {
            applySeekAlpha(progress);
        } else if (id == R.id.seek_line) {
            applySeekAlpha(progress);
        } else if (id == R.id.seek_motion) {
            applySeekAlpha(progress);
        } else if (id == R.id.seek_pixcel) {
            applySeekAlpha(progress);
        }
    }

    /**
     * Request codes: 104 is the camera path with two results, 105 the gallery and 102 saving.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // For 104, index 0 is checked against storage and index 1 against camera, matching the
        // rationale checks below.
        if (requestCode == 104 && grantResults.length > 1 && grantResults[0] ==
                PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            ImagePicker.getInstance().openCamera(this);
        } else if (requestCode == 105 && grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            ImagePicker.getInstance().startGallery(this, ImagePicker.getInstance().getGalleryIntent());
        } else {
            if (requestCode == 102 && grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                saveImage();
            }

            // Permanently denied permissions get an explanation message.
            if (requestCode == 104 && grantResults.length > 1) {
                if (grantResults[0] == PackageManager.PERMISSION_DENIED &&
                        !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    MessageHelper.showMessage(this, getString(R.string.external_storage_permission));
                } else if (grantResults[1] == PackageManager.PERMISSION_DENIED &&
                        !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                    MessageHelper.showMessage(this, getString(R.string.camera_permission));
                }
            } else if ((requestCode == 105 || requestCode == 102) && grantResults.length > 0) {
                // The storage message is shown unless the rationale may still be shown for both
                // storage permissions.
                if (grantResults[0] == PackageManager.PERMISSION_DENIED &&
                        !(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                                ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE))) {
                    MessageHelper.showMessage(this, getString(R.string.external_storage_permission));
                }
            }
        }
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
        seekBar.getId();
    }

    /**
     * Runs one render: onPreExecute shows the dialog on the UI thread, doInBackground renders on a
     * worker thread, and onPostExecute applies the result on the UI thread.
     */
    private class BlurTask extends AsyncTask<String, Void, Bitmap> {
        Bitmap result;

        private BlurTask() {
        }

        BlurTask(RapidDarkActivity activity) {
            this();
        }

        /**
         * The preview fields are written here off the UI thread and read in onPostExecute after
         * the render returns.
         */
        protected Bitmap doInBackground(String... params) {
            return generateBlur(params);
        }
        /**
         * Runs on the UI thread, so touching views in showResult is allowed.
         */
        protected void onPostExecute(Bitmap bitmap) {
            showResult(bitmap);
        }

        protected void onPreExecute() {
            showProgress();
        }

        // Renders the selected blur; after a new image the other previews are rendered as well.
        protected Bitmap generateBlur(String[] params) {
            // The "pixl" flag is not read: whenever none of these four is "yes", the pixel branch
            // runs.
            String isSimple = blurPrefs.getString("simple", "");
            String isLine = blurPrefs.getString("line", "");
            String isBox = blurPrefs.getString("box", "");
            String isGlass = blurPrefs.getString("glass", "");
            // Each branch renders its own blur every time. Only when the source is new does it
            // also render the other four and clear needsRegenerate.
            if (isSimple.equals("yes")) {
                simpleBlurBitmap = SimpleBlurFilter.applyBlur(sourceBitmap, 1.0f, 60);
                result = simpleBlurBitmap;
                if (needsRegenerate) {
                    // The radial blur is centred on the bitmap, for example at (540, 360) for a
                    // 1080×720 source, with an amount of 0.02.
                    lineBlurBitmap = RadialBlurFilter.applyBlur(sourceBitmap, sourceBitmap.getWidth() / 2,
                            sourceBitmap.getHeight() / 2, 0.02f);
                    glassBlurBitmap = createGlassBitmap();
                    boxBlurBitmap = createBoxBitmap();
                    pixelBlurBitmap = createPixelBitmap();
                    needsRegenerate = false;
                }
            } else if (isLine.equals("yes")) {
                lineBlurBitmap = RadialBlurFilter.applyBlur(sourceBitmap, sourceBitmap.getWidth() / 2,
                        sourceBitmap.getHeight() / 2, 0.02f);
                result = lineBlurBitmap;
                if (needsRegenerate) {
                    simpleBlurBitmap = SimpleBlurFilter.applyBlur(sourceBitmap, 1.0f, 60);
                    glassBlurBitmap = createGlassBitmap();
                    boxBlurBitmap = createBoxBitmap();
                    pixelBlurBitmap = createPixelBitmap();
                    needsRegenerate = false;
                }
            } else if (isGlass.equals("yes")) {
                glassBlurBitmap = createGlassBitmap();
                result = glassBlurBitmap;
                if (needsRegenerate) {
                    simpleBlurBitmap = SimpleBlurFilter.applyBlur(sourceBitmap, 1.0f, 60);
                    lineBlurBitmap = RadialBlurFilter.applyBlur(sourceBitmap, sourceBitmap.getWidth() / 2,
                            sourceBitmap.getHeight() / 2, 0.02f);
                    boxBlurBitmap = createBoxBitmap();
                    pixelBlurBitmap = createPixelBitmap();
                    needsRegenerate = false;
                }
            } else if (isBox.equals("yes")) {
                boxBlurBitmap = createBoxBitmap();
                result = boxBlurBitmap;
                if (needsRegenerate) {
                    simpleBlurBitmap = SimpleBlurFilter.applyBlur(sourceBitmap, 1.0f, 60);
                    lineBlurBitmap = RadialBlurFilter.applyBlur(sourceBitmap, sourceBitmap.getWidth() / 2,
                            sourceBitmap.getHeight() / 2, 0.02f);
                    glassBlurBitmap = createGlassBitmap();
                    pixelBlurBitmap = createPixelBitmap();
                    needsRegenerate = false;
                }
            } else {
                pixelBlurBitmap = createPixelBitmap();
                result = pixelBlurBitmap;
                if (needsRegenerate) {
                    simpleBlurBitmap = SimpleBlurFilter.applyBlur(sourceBitmap, 1.0f, 60);
                    lineBlurBitmap = RadialBlurFilter.applyBlur(sourceBitmap, sourceBitmap.getWidth() / 2,
                            sourceBitmap.getHeight() / 2, 0.02f);
                    glassBlurBitmap = createGlassBitmap();
                    boxBlurBitmap = createBoxBitmap();
                    needsRegenerate = false;
                }
            }
            return result;
        }

        protected void showResult(Bitmap bitmap) {
            // The result is dropped if the activity is finishing or, from API 17 on, already
            // destroyed, so no views of a closed screen are touched.
            if (!isFinishing() && (Build.VERSION.SDK_INT < 17 || !isDestroyed())) {
                dismissProgress();
                // The rendered bitmap is fitted to the screen bounds; if that fails, a toast is
                // shown and nothing else is updated.
                resultBitmap = DimensionHelper.resizeBitmap(bitmap, (int) screenWidth, (int) canvasHeight);
                if (resultBitmap == null) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.picUpImg), Toast.LENGTH_LONG).show();
                    return;
                }
                // The container is resized to the fitted result so the sharp layer and the overlay
                // line up.
                completeLayout.getLayoutParams().width = resultBitmap.getWidth();
                completeLayout.getLayoutParams().height = resultBitmap.getHeight();
                completeLayout.requestLayout();
                completeLayout.postInvalidate();
                // The overlay gets the rendered bitmap as returned, while the drawers get the
                // fitted copy.
                overlayImage.setImageBitmap(bitmap);
                simpleBlurImage.setImageBitmap(simpleBlurBitmap);
                lineBlurImage.setImageBitmap(lineBlurBitmap);
                glassBlurImage.setImageBitmap(glassBlurBitmap);
                boxBlurImage.setImageBitmap(boxBlurBitmap);
                pixelBlurImage.setImageBitmap(pixelBlurBitmap);
                // A later setSourceBitmap may start a new task from here on.
                needsReload = true;
                circleDrawer.configure(startRadius, resultBitmap, overlayImage, sampleScale, screenWidth);
                rectDrawer.configure(startRadius, resultBitmap, overlayImage, sampleScale, screenWidth);
                circleDrawer.invalidate();
                rectDrawer.invalidate();
            }
        }
    }

    /**
     * Posted by setSourceBitmap; it sizes the container to sourceBitmap and shows both image
     * layers.
     */
    class LayoutRunnable implements Runnable {
        LayoutRunnable() {
        }

        public void run() {
            completeLayout.getLayoutParams().width = sourceBitmap.getWidth();
            completeLayout.getLayoutParams().height = sourceBitmap.getHeight();
            completeLayout.requestLayout();
            completeLayout.postInvalidate();
            sourceImage.setVisibility(View.VISIBLE);
            overlayImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Exactly the option whose id matches is selected and its seek bar at the same index shown;
     * all others are deselected and their bars hidden. An id matching no option hides every bar.
     */
    public void highlightBlurOption(int id) {
        for (int i = 0; i < blurOptionViews.length; i++) {
            if (blurOptionViews[i].getId() == id) {
                blurOptionViews[i].setSelected(true);
                seekBarViews[i].setVisibility(View.VISIBLE);
            } else {
                blurOptionViews[i].setSelected(false);
                seekBarViews[i].setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only takes effect with the circle or rectangle drawer active. Example: progress 254 gives
     * alpha 1 + 254 = 255, fully opaque; progress 0 gives 1, almost transparent.
     */
    private void applySeekAlpha(int progress) {
        if (blurType.equals("circle") || blurType.equals("Ract")) {
            overlayImage.setVisibility(View.VISIBLE);
            overlayImage.setAlpha(baseAlpha + progress);
        }
    }

    /**
     * Shows an already rendered preview without a new task: the bitmap is fitted to the screen
     * bounds, then shown in the overlay and handed to both drawers.
     */
    private void setPreviewBitmap(Bitmap bitmap) {
        resultBitmap = bitmap;
        resultBitmap = DimensionHelper.resizeBitmap(resultBitmap, (int) screenWidth,
                (int) canvasHeight);
        overlayImage.setImageBitmap(resultBitmap);
        circleDrawer.setSourceBitmap(resultBitmap);
        rectDrawer.setSourceBitmap(resultBitmap);
    }
}
