/*
 * Loads a photo, blurs a copy of it in the background, and lets a TouchImageView work with the
 * original and the blurred bitmaps before saving the result as a JPEG. The first source is a
 * bundled drawable; later ones come from the gallery or camera through CropActivity. Each new
 * source, and each confirmed change of blur strength, runs BlurTask, which fills processedBitmap
 * from sourceBitmap and then resets the canvas and the undo history. The color and gray buttons
 * swap the view's base bitmap between those two shared static bitmaps, and undo reloads numbered
 * snapshot files kept in workDir. Saving goes through a confirm dialog and a storage permission
 * check, writes into saveDir, asks the media scanner to index the file and opens FxActivity
 * through an interstitial.
 */
package com.lorsato.mangabey.blur.image.pro.display;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build.VERSION;
import android.os.Bundle;
import android.os.Environment;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.jordan.iraq.blur.image.pro.R;
import com.lorsato.mangabey.blur.image.pro.util.ImagePicker;
import com.lorsato.mangabey.blur.image.pro.util.DeviceUtils;
import com.lorsato.mangabey.blur.image.pro.util.MediaScanClient;
import com.lorsato.mangabey.blur.image.pro.util.MessageHelper;
import com.lorsato.mangabey.blur.image.pro.ads.BannerAd;
import com.lorsato.mangabey.blur.image.pro.ads.InterstitialAd;
import com.lorsato.mangabey.blur.image.pro.widget.BrushView;
import com.lorsato.mangabey.blur.image.pro.widget.DensityUtil;
import com.lorsato.mangabey.blur.image.pro.widget.TouchImageView;
import com.ads.ads.AdSize;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Implements the click and seek-bar listeners itself, so one onClick and one set of seek-bar
 * callbacks serve every button and both bars, told apart by view id.
 */
public class SpotDarkActivity extends AppCompatActivity
        implements OnClickListener, OnSeekBarChangeListener {

    /**
     * These static fields live at class level, so one set of views and bitmaps is shared by every
     * instance and by the nested listeners and task; sourceBitmap is the unblurred image and
     * processedBitmap its blurred copy.
     */
    public static BrushView brushView;
    public static int screenWidth;
    public static Bitmap processedBitmap;
    public static ImageView previewView;
    public static Bitmap sourceBitmap;
    public static SeekBar widthSeekBar;
    public static File canvasDir;
    static SeekBar blurSeekBar;
    static int screenHeight;
    /**
     * Folder of canvasLog<n>.jpg snapshots that undo reads and clearWorkDir empties; saveDir below
     * is where finished images are written.
     */
    static String workDir = Environment.getExternalStorageDirectory().getPath() + "/BlurEffectPro";
    static TouchImageView drawingView;
    private final String bannerPlacement = "pointInner";
    private final String interstitialPlacement = "pointInt";
    ImageView fitButton;
    ImageView newButton;
    ImageView resetButton;
    ImageView saveButton;
    ImageView undoButton;
    TextView colorButton;
    TextView grayButton;
    TextView zoomButton;
    TextView blurIndicator;
    TextView brushIndicator;
    ProgressDialog progressDialog;
    /**
     * Blur bar progress captured when a drag starts, put back if the re-blur warning is cancelled.
     */
    int savedBlurRadius;
    /**
     * Starts true to match colorButton being selected in findViews; BlurTask reads it to decide
     * whether to swap in the new blurred bitmap.
     */
    boolean isColorMode = true;
    String saveDir = Environment.getExternalStorageDirectory().getPath() + "/Blur Image Pro";
    String savedFilePath;
    private int displayWidth;
    private int canvasHeight;
    private BannerAd bannerAd = null;
    private InterstitialAd interstitialAd = null;
    private boolean isLoading = false;

    private void findViews() {
        fitButton = (ImageView) findViewById(R.id.fitBtn);
        newButton = (ImageView) findViewById(R.id.newBtn);
        resetButton = (ImageView) findViewById(R.id.resetBtn);
        saveButton = (ImageView) findViewById(R.id.saveBtn);
        undoButton = (ImageView) findViewById(R.id.undoBtn);
        colorButton = (TextView) findViewById(R.id.colorBtn);
        colorButton.setSelected(true);
        grayButton = (TextView) findViewById(R.id.grayBtn);
        zoomButton = (TextView) findViewById(R.id.zoomBtn);
	}
	
	private void initAds() {
        // Runs after setContentView because the banner looks up its holder view in the layout;
        // onDestroy releases both ad objects.
        interstitialAd = new InterstitialAd(this, interstitialPlacement);
        bannerAd = new BannerAd((ViewGroup) findViewById(R.id.banner_holder), bannerPlacement, AdSize.SMALL);
    }
	
	public static Bitmap blurBitmap(Context context, Bitmap bitmap, int radius) {
        // Works on a mutable ARGB_8888 copy, so the caller's bitmap is untouched and the pixel
        // layout matches the U8_4 element the intrinsic uses.
        Bitmap argbCopy = bitmap.copy(Config.ARGB_8888, true);
        Bitmap outputBitmap = Bitmap.createBitmap(argbCopy);
        // Below API 17 the blur intrinsic is not available, so stackBlur does the work instead; it
        // returns null when radius is below 1.
        if (VERSION.SDK_INT < 17) {
            return SpotDarkActivity.stackBlur(argbCopy, radius);
        }
        RenderScript renderScript = RenderScript.create(context);
        ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
        Allocation inputAllocation = Allocation.createFromBitmap(renderScript, argbCopy);
        Allocation outputAllocation = Allocation.createFromBitmap(renderScript, outputBitmap);
        // The intrinsic accepts radii above 0 up to 25. The blur bar sets blurRadius to progress +
        // 1 over 0 to 24, which gives exactly that range; progress 24 gives radius 25.
        blurScript.setRadius(radius);
        blurScript.setInput(inputAllocation);
        blurScript.forEach(outputAllocation);
        // Copies the blurred result back into outputBitmap, which is what the caller receives.
        outputAllocation.copyTo(outputBitmap);
        // The allocations, the script and then the context are released.
        inputAllocation.destroy();
        outputAllocation.destroy();
        blurScript.destroy();
        renderScript.destroy();
        return outputBitmap;
    }

    // Software stack blur, used where the RenderScript blur intrinsic is unavailable.
    public static Bitmap stackBlur(Bitmap sentBitmap, int radius) {
        int x;
        // The input is copied first, so the caller's bitmap is never changed; a radius below 1
        // returns null instead of a bitmap.
        Bitmap bitmap = sentBitmap.copy(sentBitmap.getConfig(), true);
        if (radius < 1) {
            return null;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int wm = w - 1;
        int hm = h - 1;
        int wh = w * h;
        // div is the window width. divsum is (radius + 1) squared, which is the total of the
        // triangular weights: for radius 2 the weights across the window are 1, 2, 3, 2, 1,
        // summing to 9, and ((5 + 1) >> 1) squared is also 9.
        int div = (radius * 2) + 1;
        int[] r = new int[wh];
        int[] g = new int[wh];
        int[] b = new int[wh];
        int[] vmin = new int[Math.max(w, h)];
        int divsum = (div + 1) >> 1;
        divsum *= divsum;
        // dv turns a weighted channel sum into an average by table lookup. Its size of 256 *
        // divsum is just above the largest possible sum of 255 * divsum, so every index stays in
        // range; for radius 2 that is 2304 entries against a maximum sum of 2295.
        int[] dv = new int[(divsum * 256)];
        for (int i = 0; i < 256 * divsum; i++) {
            dv[i] = i / divsum;
        }
        // Circular buffer holding the r, g and b of the div pixels currently in the window.
        int[][] stack = new int[div][3];
        int r1 = radius + 1;
        int yi = 0;
        int yw = 0;
        int[] pix = new int[(w * h)];
        Log.e("pix", w + " " + h + " " + pix.length);
        bitmap.getPixels(pix, 0, w, 0, 0, w, h);
        int y = 0;
        // Horizontal pass: blurred channels go to r, g and b.
        while (y < h) {
            int i;
            int p;
            int[] sir;
            int rbs;
            int rinsum = 0;
            int ginsum = 0;
            int binsum = 0;
            int routsum = 0;
            int goutsum = 0;
            int boutsum = 0;
            int rsum = 0;
            int gsum = 0;
            int bsum = 0;
            // Seeds the window for this row. Positions left of the row start and right of its end
            // are clamped to the edge pixels, and each pixel is weighted r1 - |i|. The center and
            // the left half go into the out sums, and the right half into the in sums.
            for (i = -radius; i <= radius; i++) {
                p = pix[yi + Math.min(wm, Math.max(i, 0))];
                sir = stack[i + radius];
                sir[0] = (p & 0xff0000) >> 16;
                sir[1] = (p & 0x00ff00) >> 8;
                sir[2] = p & 0x0000ff;
                rbs = r1 - Math.abs(i);
                rsum += sir[0] * rbs;
                gsum += sir[1] * rbs;
                bsum += sir[2] * rbs;
                if (i > 0) {
                    rinsum += sir[0];
                    ginsum += sir[1];
                    binsum += sir[2];
                } else {
                    routsum += sir[0];
                    goutsum += sir[1];
                    boutsum += sir[2];
                }
            }
            i = radius;
            // Slides the window one pixel per step. Each step writes the average, removes the out
            // half from the sum and puts the pixel radius + 1 ahead into the oldest stack slot. It
            // then adds the new in half and moves the new center from the in sums to the out sums,
            // so the work per step does not grow with the radius.
            for (x = 0; x < w; x++) {
                r[yi] = dv[rsum];
                g[yi] = dv[gsum];
                b[yi] = dv[bsum];
                rsum -= routsum;
                gsum -= goutsum;
                bsum -= boutsum;
                sir = stack[((i - radius) + div) % div];
                routsum -= sir[0];
                goutsum -= sir[1];
                boutsum -= sir[2];
                // The look-ahead column depends only on x, so it is worked out on the first row
                // and reused for the rest; near the right edge it is clamped to the last column.
                if (y == 0) {
                    vmin[x] = Math.min(x + radius + 1, wm);
                }
                // yw is the start of the current row in pix, so this reads the incoming pixel from
                // the same row.
                p = pix[yw + vmin[x]];
                sir[0] = (p & 0xff0000) >> 16;
                sir[1] = (p & 0x00ff00) >> 8;
                sir[2] = p & 0x0000ff;
                rinsum += sir[0];
                ginsum += sir[1];
                binsum += sir[2];
                rsum += rinsum;
                gsum += ginsum;
                bsum += binsum;
                i = (i + 1) % div;
                sir = stack[i % div];
                routsum += sir[0];
                goutsum += sir[1];
                boutsum += sir[2];
                rinsum -= sir[0];
                ginsum -= sir[1];
                binsum -= sir[2];
                yi++;
            }
            yw += w;
            y++;
        }
        // Vertical pass: writes the final colors back into pix, keeping alpha.
        for (x = 0; x < w; x++) {
            int[] sir;
            int p;
            int i = -radius;
            // The seed starts radius rows above the top, and Math.max clamps those reads to the
            // first row.
            yi = -radius * w;
            int rinsum = 0;
            int ginsum = 0;
            int binsum = 0;
            int routsum = 0;
            int goutsum = 0;
            int boutsum = 0;
            int rsum = 0;
            int gsum = 0;
            int bsum = 0;
            while (i <= radius) {
                int yp = Math.max(0, yi) + x;
                sir = stack[i + radius];
                sir[0] = r[yp];
                sir[1] = g[yp];
                sir[2] = b[yp];
                int rbs = r1 - Math.abs(i);
                rsum += r[yp] * rbs;
                gsum += g[yp] * rbs;
                bsum += b[yp] * rbs;
                if (i > 0) {
                    rinsum += sir[0];
                    ginsum += sir[1];
                    binsum += sir[2];
                } else {
                    routsum += sir[0];
                    goutsum += sir[1];
                    boutsum += sir[2];
                }
                // Once i reaches the last row index the row stops advancing, so on an image no
                // taller than the radius the rest of the seed keeps reading the last row.
                if (i < hm) {
                    yi += w;
                }
                i++;
            }
            yi = x;
            int stackPointer = radius;
            y = 0;
            while (y < h) {
                // pix still holds the original pixels here, because the horizontal pass wrote only
                // to r, g and b; the source pixel's alpha byte is therefore kept while each color
                // comes from the vertical average.
                pix[yi] = (dv[rsum] << 16) | ((pix[yi] & 0xff000000) | (dv[gsum] << 8)) | dv[bsum];
                // Same sliding step as the horizontal pass, moving down one row per step instead
                // of right one column.
                rsum -= routsum;
                gsum -= goutsum;
                bsum -= boutsum;
                sir = stack[((stackPointer - radius) + div) % div];
                routsum -= sir[0];
                goutsum -= sir[1];
                boutsum -= sir[2];
                // This is computed on the first column and reused. It is stored already multiplied
                // by w, so it is a row offset into r, g and b.
                if (x == 0) {
                    vmin[y] = Math.min(y + r1, hm) * w;
                }
                p = x + vmin[y];
                sir[0] = r[p];
                sir[1] = g[p];
                sir[2] = b[p];
                rinsum += sir[0];
                ginsum += sir[1];
                binsum += sir[2];
                rsum += rinsum;
                gsum += ginsum;
                bsum += binsum;
                stackPointer = (stackPointer + 1) % div;
                sir = stack[stackPointer];
                routsum += sir[0];
                goutsum += sir[1];
                boutsum += sir[2];
                rinsum -= sir[0];
                ginsum -= sir[1];
                binsum -= sir[2];
                yi += w;
                y++;
            }
        }
        Log.e("pix", w + " " + h + " " + pix.length);
        bitmap.setPixels(pix, 0, w, 0, 0, w, h);
        return bitmap;
    }
	
	private void showProgress() {
        // The dialog is built once and reused. The user cannot cancel it, so it stays up until
        // hideProgress runs.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.processing));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }

    private void showAddPhotoDialog() {
        // Items are told apart by comparing their labels, so the three strings must stay distinct.
        final CharSequence[] items = new CharSequence[]{getString(R.string.pick_gallery), getString(R.string.pick_camera), getString(R.string.cancel)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.add_photo));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (items[which].equals(getString(R.string.pick_camera))) {
                    // The camera opens here only if the permission check passes;
                    // onRequestPermissionsResult also opens it after a later grant of request 104.
                    if (ImagePicker.getInstance().checkCameraPermission(SpotDarkActivity.this))
                        ImagePicker.getInstance().openCamera(SpotDarkActivity.this);
                } else if (items[which].equals(getString(R.string.pick_gallery))) {
                    pickFromGallery();
                } else if (items[which].equals(getString(R.string.cancel))) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    private void pickFromGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // From API 19 the document picker is started through ImagePicker after a permission check.
        // Older versions use a chooser with request 101, whose uri onActivityResult reads from the
        // result data.
        if (VERSION.SDK_INT >= 19) {
            intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
            if (ImagePicker.getInstance().checkGalleryPermission(this)) {
                ImagePicker.getInstance().startGallery(this, intent);
            }
        } else {
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, getString(R.string.select_image)), 101);
        }
    }

    private void hideProgress() {
        // Does nothing when the dialog was never made or is already closed, so onDestroy and
        // BlurTask can both call it.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void setClickListeners() {
        fitButton.setOnClickListener(this);
        newButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        undoButton.setOnClickListener(this);
        colorButton.setOnClickListener(this);
        grayButton.setOnClickListener(this);
        zoomButton.setOnClickListener(this);
    }
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled pickers and crops are ignored.
        if (resultCode == RESULT_OK) {
            Uri uri = null;
            // Request 101 carries the picked uri in the result data, while 100 takes the uri that
            // ImagePicker holds for the camera shot.
            if (requestCode == 101) {
                uri = data.getData();
            } else if (requestCode == 100) {
                uri = ImagePicker.getInstance().getImageUri();
            }
            if (requestCode == 101 || requestCode == 100) {
                // Both sources go through CropActivity as request 106; the from flag is true only
                // for the camera.
                Intent intent = new Intent(this, CropActivity.class);
                intent.putExtra("from", requestCode == 100);
                intent.putExtra("key_uri", uri);
                startActivityForResult(intent, 106);
            } else if (requestCode == 106 && CropActivity.croppedBitmap != null) {
                sourceBitmap = CropActivity.croppedBitmap.copy(Config.ARGB_8888, true);
                new BlurTask().execute(new String[0]);
            }
        }
    }

    /**
     * Color, gray and zoom each update all three selection states, so only one of them shows as
     * selected.
     */
    public void onClick(View v) {
        Log.wtf("Click : ", "Inside onclick");
        switch (v.getId()) {
            case R.id.colorBtn:
                isColorMode = true;
                drawingView.mode = 0;
                grayButton.setSelected(false);
                zoomButton.setSelected(false);
                colorButton.setSelected(true);
                // Color points the drawing view's base at the unblurred source and gray points it
                // at the blurred copy; both set mode 0 and reload the view from the new base.
                drawingView.baseBitmap = sourceBitmap;
                drawingView.prepareDrawing();
                drawingView.refreshSource();
                drawingView.colorEnabled = true;
                return;
            case R.id.fitBtn:
                drawingView.zoomFactor = 1.0f;
                // Brush radius is (progress + 50) / zoomFactor, so with zoom reset to 1, progress
                // 100 gives 150.
                drawingView.brushRadius = ((float) (widthSeekBar.getProgress() + 50)) / drawingView.zoomFactor;
                brushView.setShapeRadiusRatio(((float) (widthSeekBar.getProgress() + 50)) / drawingView.zoomFactor);
                drawingView.updateScale();
                drawingView.fitImage();
                return;
            case R.id.grayBtn:
                isColorMode = false;
                drawingView.mode = 0;
                colorButton.setSelected(false);
                zoomButton.setSelected(false);
                grayButton.setSelected(true);
                drawingView.baseBitmap = processedBitmap;
                drawingView.prepareDrawing();
                drawingView.refreshSource();
                drawingView.colorEnabled = false;
                return;
            case R.id.newBtn:
                showAddPhotoDialog();
                return;
            case R.id.resetBtn:
                showResetDialog();
                return;
            case R.id.saveBtn:
                final AlertDialog dialog = new AlertDialog.Builder(this).create();
                dialog.setTitle(getString(R.string.confirm));
                dialog.setMessage(getString(R.string.save_question));
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes), new SaveListener());
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no), new SaveCancelListener());
                dialog.show();
                return;
            case R.id.undoBtn:
                // Undo loads the snapshot one step back and deletes the current one. With logIndex
                // 3, canvasLog2.jpg is decoded, canvasLog3.jpg is removed and logIndex drops to 2;
                // if the earlier file is missing, nothing changes.
                String currentImage = workDir + "/canvasLog" + (drawingView.logIndex - 1) + ".jpg";
                Log.wtf("Current Image ", currentImage);
                if (new File(currentImage).exists()) {
                    drawingView.currentBitmap = null;
                    Options options = new Options();
                    options.inPreferredConfig = Config.ARGB_8888;
                    options.inMutable = true;
                    drawingView.currentBitmap = BitmapFactory.decodeFile(currentImage, options);
                    drawingView.setImageBitmap(drawingView.currentBitmap);
                    drawingView.magnifier.setBitmap(drawingView.currentBitmap);
                    File file = new File(workDir + "/canvasLog" + drawingView.logIndex + ".jpg");
                    if (file.exists()) {
                        file.delete();
                    }
                    drawingView.logIndex--;
                    return;
                }
                return;
            case R.id.zoomBtn:
                // Mode 1 is set only by this button; the base bitmap and the color flag are left
                // as they were.
                drawingView.mode = 1;
                grayButton.setSelected(false);
                colorButton.setSelected(false);
                zoomButton.setSelected(true);
                return;
            default:
                return;
        }
    }
	
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        setContentView(R.layout.activity_spot_dark);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		
		// Ads are set up after setContentView because the banner needs its holder view from the
		// layout.
		initAds();
		
        this.displayWidth = displaymetrics.widthPixels;
        // Canvas height is the screen height less a fixed dp allowance, which is larger on tablets
        // (260 dp) than on phones (210 dp).
        this.canvasHeight = DeviceUtils.isTablet(this) ? (displaymetrics.heightPixels - DensityUtil.dpToPx(this, 260)) : (displaymetrics.heightPixels - DensityUtil.dpToPx(this, 210));
        drawingView = (TouchImageView) findViewById(R.id.drawingImageView);
        previewView = (ImageView) findViewById(R.id.preview);
        // A bundled drawable is the first source image and is blurred right away.
        sourceBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.adultbeautiful);
        // execute runs onPreExecute at once, which shows the progress dialog. onPostExecute is
        // posted to the main thread, so it cannot run until onCreate returns, and by then the
        // buttons and bars set up below exist.
        new BlurTask().execute(new String[0]);
        findViews();
        setClickListeners();
        widthSeekBar = (SeekBar) findViewById(R.id.widthSeekBar);
        blurSeekBar = (SeekBar) findViewById(R.id.blurrinessSeekBar);
        brushView = (BrushView) findViewById(R.id.magnifyingView);
        brushView.setShapeRadiusRatio(drawingView.brushRadius);
        // The width bar runs 0 to 300 and the blur bar 0 to 24. Both start from the drawing view's
        // current radii, but later moves map width progress p to (p + 50) / zoomFactor and blur
        // progress p to p + 1.
        widthSeekBar.setMax(300);
        widthSeekBar.setProgress((int) drawingView.brushRadius);
        blurSeekBar.setMax(24);
        blurSeekBar.setProgress((int) drawingView.blurRadius);
        widthSeekBar.setOnSeekBarChangeListener(this);
        blurSeekBar.setOnSeekBarChangeListener(this);
        File saveFolder = new File(saveDir);
        if (!saveFolder.exists()) {
            saveFolder.mkdirs();
        }
        // Snapshots left from an earlier session are removed before any drawing starts.
        clearWorkDir();
        blurIndicator = (TextView) findViewById(R.id.tvIndicatorBlurrier);
        brushIndicator = (TextView) findViewById(R.id.tvIndicatorBrush);
        // The indicators start with fixed texts and then follow each bar's raw progress.
        blurIndicator.setText(String.valueOf(24));
        brushIndicator.setText(String.valueOf(150));
		
		findViewById(R.id.back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both this back button and the back key go to MasterActivity through the
                // interstitial.
                interstitialAd.openActivity(MasterActivity.class, true);
            }
        });
    }
	
	protected void onDestroy() {
        // The progress dialog is closed and both ads are released before the superclass tears the
        // activity down.
        hideProgress();
		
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
	
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key never reaches super.onKeyDown; it opens MasterActivity through the
			// interstitial instead.
			interstitialAd.openActivity(MasterActivity.class, true);
			return false;
        }
        return super.onKeyDown(keyCode, event);
    }
	
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (seekBar.getId()) {
            case R.id.blurrinessSeekBar:
                // While the blur bar moves, the brush outline is drawn unfilled with alpha equal
                // to the progress, so it grows more opaque as the blur grows. The actual re-blur
                // waits for onStopTrackingTouch.
                brushView.filled = false;
                brushView.setShapeRadiusRatio(drawingView.brushRadius);
                brushView.paint.setAlpha(blurSeekBar.getProgress());
                brushView.invalidate();
                // Radius is progress + 1, so progress 0 gives 1 and progress 24 gives 25, while
                // the indicator shows the raw progress.
                drawingView.blurRadius = progress + 1;
                drawingView.refreshPreview();
                blurIndicator.setText(String.valueOf(progress));
                return;
            case R.id.widthSeekBar:
                // Width changes show a filled, fully opaque brush. Progress 100 at zoom 2 gives
                // radius (100 + 50) / 2 = 75 for both the brush preview and the drawing view.
                brushView.filled = true;
                brushView.paint.setAlpha(255);
                brushView.setShapeRadiusRatio(((float) (widthSeekBar.getProgress() + 50)) / drawingView.zoomFactor);
                Log.wtf("radious :", "" + widthSeekBar.getProgress());
                brushView.invalidate();
                drawingView.brushRadius = ((float) (widthSeekBar.getProgress() + 50)) / drawingView.zoomFactor;
                drawingView.refreshPreview();
                brushIndicator.setText(String.valueOf(progress));
                return;
            default:
                return;
        }
    }
	
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request 104 needs both grants before the camera opens, and 105 starts the gallery with
        // the intent ImagePicker stored.
        if (requestCode == 104 && grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            ImagePicker.getInstance().openCamera(this);
        } else if (requestCode == 105 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            ImagePicker.getInstance().startGallery(this, ImagePicker.getInstance().getGalleryIntent());
        } else {
            // Request 102 is the storage grant for saving, and a grant resumes the save.
            if (requestCode == 102 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                saveImage();
            }
            if (requestCode == 104 && grantResults.length > 1) {
                // The message appears only when the system would not show a rationale.
                if (grantResults[0] == PackageManager.PERMISSION_DENIED && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    MessageHelper.showMessage(this, getString(R.string.external_storage_permission));
                } else if (grantResults[1] == PackageManager.PERMISSION_DENIED && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                    MessageHelper.showMessage(this, getString(R.string.camera_permission));
                }
            } else if ((requestCode == 105 || requestCode == 102) && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED && (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) || !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE))) {
                MessageHelper.showMessage(this, getString(R.string.external_storage_permission));
            }
        }
    }
	
	public void onStartTrackingTouch(SeekBar seekBar) {
        switch (seekBar.getId()) {
            case R.id.blurrinessSeekBar:
                // Remembers the starting progress so the warning dialog's cancel can put it back.
                savedBlurRadius = blurSeekBar.getProgress();
                return;
            case R.id.widthSeekBar:
                // The brush preview shows only while the width bar is dragged.
                brushView.setVisibility(View.VISIBLE);
                return;
            default:
                return;
        }
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
        if (seekBar.getId() == R.id.blurrinessSeekBar) {
            // Releasing the blur bar asks before re-blurring. Continue runs BlurTask with the
            // radius already set while dragging. Cancel restores the saved progress, which runs
            // onProgressChanged again and sets the radius back to saved + 1.
            final AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.setTitle(getString(R.string.warning));
            dialog.setMessage(getString(R.string.warning_blurriness_content));
            dialog.setCancelable(false);
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.continue_), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    new BlurTask().execute(new String[0]);
                }
            });
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    blurSeekBar.setProgress(savedBlurRadius);
                }
            });
            dialog.show();
        } else if (seekBar.getId() == R.id.widthSeekBar) {
            brushView.setVisibility(View.INVISIBLE);
        }
    }
	
	/**
	 * Yes runs ResetListener; No only closes the dialog.
	 */
	void showResetDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle(getString(R.string.reset_image));
        dialog.setMessage(getString(R.string.reset_image_question));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes), new ResetListener());
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no), new ResetCancelListener());
        dialog.show();
    }

    /**
     * Creates workDir when missing and deletes each direct entry; list returns null on an I/O
     * error, and then nothing is deleted. It runs on start, on reset and after each blur, so each
     * of these drops the undo history.
     */
    void clearWorkDir() {
        canvasDir = new File(workDir);
        if (!canvasDir.exists()) {
            canvasDir.mkdirs();
        }
        if (canvasDir.isDirectory()) {
            String[] children = canvasDir.list();
            if (children != null) {
                int i = 0;
                while (i < children.length) {
                    new File(canvasDir, children[i]).delete();
                    i++;
                }
            }
        }
    }

    void saveImage() {
        // File names use the current time in milliseconds, so saves made a millisecond or more
        // apart get distinct names.
        savedFilePath = saveDir + "/" + System.currentTimeMillis() + ".jpg";
        File imgFile = new File(savedFilePath);
        // The folder may not exist yet if it could not be made when the screen opened.
        new File(saveDir).mkdirs();
        try {
            OutputStream fos = new FileOutputStream(imgFile);
            try {
                // Writes the drawing view's current bitmap, not sourceBitmap or processedBitmap,
                // as JPEG at quality 100; close runs even when compress throws.
                drawingView.currentBitmap.compress(CompressFormat.JPEG, 100, fos);
                fos.flush();
            } finally {
                fos.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A write that failed part way leaves no file behind.
            imgFile.delete();
        }
        // A failed write is printed and leaves no file, so the scan and navigation run only if the
        // file exists.
        if (imgFile.exists()) {
            // Asks the media scanner to index the saved path, then opens FxActivity with that path
            // through the interstitial and shows a success toast.
            MediaScanClient scanClient = new MediaScanClient(savedFilePath);
            MediaScannerConnection scannerConnection = new MediaScannerConnection(this, scanClient);
            scanClient.setConnection(scannerConnection);
            scannerConnection.connect();
            Intent intent = new Intent(SpotDarkActivity.this, FxActivity.class);
			intent.putExtra("imageSaveLocation", savedFilePath);
            interstitialAd.openActivity(intent, true);
            Toast.makeText(SpotDarkActivity.this, getString(R.string.save_success_message), Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * Only closes the save confirmation.
     */
    class SaveCancelListener implements android.content.DialogInterface.OnClickListener {
        SaveCancelListener() {
        }

        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }

    /**
     * Saves at once only if the storage check passes; a later grant of request 102 also calls
     * saveImage.
     */
    class SaveListener implements android.content.DialogInterface.OnClickListener {
        SaveListener() {
        }


        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            if (ImagePicker.getInstance().checkStoragePermission(SpotDarkActivity.this)) {
                saveImage();
            }
        }
    }


    /**
     * Only closes the reset confirmation.
     */
    class ResetCancelListener implements android.content.DialogInterface.OnClickListener {
        ResetCancelListener() {
        }

        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }

    /**
     * Reset clears the snapshots and returns the view to its unzoomed, fitted state without
     * re-blurring, then clicks the color button so the base is the source again.
     */
    class ResetListener implements android.content.DialogInterface.OnClickListener {
        ResetListener() {
        }

        public void onClick(DialogInterface dialog, int which) {
            clearWorkDir();
            drawingView.reset();
            drawingView.zoomFactor = 1.0f;
            drawingView.updateScale();
            drawingView.fitImage();
            drawingView.refreshPreview();
            colorButton.performClick();
        }
    }

    /**
     * Blurs sourceBitmap on a background thread into the shared processedBitmap, then resets the
     * canvas on the main thread.
     */
    private class BlurTask extends AsyncTask<String, Integer, Bitmap> {
        private BlurTask() {
        }

        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
        }

        protected Bitmap doInBackground(String... strings) {
            // Reads the static sourceBitmap and the drawing view's blurRadius, so both must be set
            // before execute; the radius is truncated to int.
            processedBitmap = SpotDarkActivity.blurBitmap(getApplicationContext(), sourceBitmap, (int) drawingView.blurRadius);
            return processedBitmap;
        }

        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // UI work is skipped when the activity is finishing or destroyed. isDestroyed exists
            // only from API 17, so older versions check isFinishing alone.
            if (!isFinishing() && (VERSION.SDK_INT < 17 || !isDestroyed())) {
                // In gray mode the view's base is pointed at the new blurred bitmap, since the old
                // one has just been replaced.
                if (!isColorMode) {
                    drawingView.baseBitmap = processedBitmap;
                    drawingView.prepareDrawing();
                    drawingView.refreshSource();
                }
                // Each new blur wipes the undo snapshots and resets zoom. The final color click
                // leaves the view in color mode with the source as base, whichever mode it was in
                // before.
                clearWorkDir();
                drawingView.reset();
                drawingView.zoomFactor = 1.0f;
                drawingView.updateScale();
                drawingView.fitImage();
                drawingView.refreshPreview();
                hideProgress();
                colorButton.performClick();
            }
        }
    }
}
