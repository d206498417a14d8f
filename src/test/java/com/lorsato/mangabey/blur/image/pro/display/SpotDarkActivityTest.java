/*
 * Exercises the spot-blur screen through SpotDarkActivity's static fields and its TouchImageView.
 * A stroke paints the sharp source in colour mode, or the blurred copy in gray mode, onto
 * currentBitmap. Each stroke saves a canvasLogN.jpg snapshot in workDir, and undo walks back
 * through those snapshots. Zoom mode only moves the image matrix, and a confirmed blur change or
 * reset rebuilds the blurred copy and clears the snapshots. Before each test, open resets the
 * ImagePicker singleton, runs the blur task inline and drains the main looper so the first blur
 * lands.
 */
package com.lorsato.mangabey.blur.image.pro.display;

import static android.Manifest.permission.*;
import static android.content.DialogInterface.*;
import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import android.view.*;
import android.widget.SeekBar;

import com.jordan.iraq.blur.image.pro.R;
import com.lorsato.mangabey.blur.image.pro.MediaStoreStandIn;
import com.lorsato.mangabey.blur.image.pro.util.ImagePicker;
import com.lorsato.mangabey.blur.image.pro.widget.TouchImageView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpotDarkActivityTest {
    private static final Bitmap.Config ARGB = Bitmap.Config.ARGB_8888;
    private SpotDarkActivity activity;
    private TouchImageView view;

    @Before
    public void open() {
        // BlurTask's doInBackground runs inline; its onPostExecute waits for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ReflectionHelpers.setStaticField(ImagePicker.class, "instance", null); // no stale intent
        activity = Robolectric.buildActivity(SpotDarkActivity.class).setup().get();
        idle();
        // Tests reach the drawing view through the activity's static field rather than by id.
        view = SpotDarkActivity.drawingView;
        assertTrue(view.getWidth() > 0 && view.getHeight() > 0);
    }

    @Test
    public void openShowsBlurredBundledPictureInColourMode() {
        Bitmap shown = view.currentBitmap;
        // The picture is shown at the bundled picture's own size. It is the drawable itself and
        // equals the blurred copy, and colour mode is on with only snapshot 0 saved.
        assertEquals(size(BitmapFactory.decodeResource(activity.getResources(), R.drawable.adultbeautiful)), size(shown));
        assertSame(shown, ((BitmapDrawable) view.getDrawable()).getBitmap());
        assertTrue(shown.sameAs(processed()));
        assertTrue(activity.colorButton.isSelected() && !activity.grayButton.isSelected());
        assertEquals("0", logs());
    }

    @Test
    public void strokesPaintSharpOrBlurredAndZoomOnlyMovesThePicture() {
        // With a known stack blur and a small brush, the pixels a stroke paints can be predicted.
        useStackBlur();
        Bitmap sharp = SpotDarkActivity.sourceBitmap, blurred = processed();
        assertNotEquals(sharp.getPixel(40, 50), view.currentBitmap.getPixel(40, 50));
        stroke(40, 40, 40, 60);
        // A colour stroke down x = 40 restores the sharp pixel at (40, 50), while (140, 180) stays
        // blurred.
        assertEquals(sharp.getPixel(40, 50), view.currentBitmap.getPixel(40, 50));
        assertEquals(blurred.getPixel(140, 180), view.currentBitmap.getPixel(140, 180));
        activity.grayButton.performClick();
        stroke(40, 40, 40, 60);
        // A gray-mode stroke over the same spot paints the blurred pixel back.
        assertEquals(blurred.getPixel(40, 50), view.currentBitmap.getPixel(40, 50));

        Matrix fit = new Matrix(view.getImageMatrix());
        Bitmap before = view.currentBitmap.copy(ARGB, false);
        activity.zoomButton.performClick();
        pinch();
        // The pinch spreads the fingers from 40 to 120 px apart, which gives a zoom of 3.
        assertEquals(3f, view.zoomFactor, 0.01f);
        float x0 = transX();
        view.dispatchTouchEvent(ev(ACTION_DOWN, 50, 50));
        view.dispatchTouchEvent(ev(ACTION_MOVE, 80, 70));
        view.dispatchTouchEvent(ev(ACTION_UP, 80, 70));
        // In zoom mode a 30 px drag moves the picture 30 px. It leaves the bitmap and the snapshot
        // count from the two strokes unchanged.
        assertEquals(x0 + 30, transX(), 0.01f);
        assertTrue(before.sameAs(view.currentBitmap));
        assertEquals(2, view.logIndex);
        activity.fitButton.performClick();
        // Fit returns the zoom to 1 and restores the exact matrix from before zooming.
        assertEquals(1f, view.zoomFactor, 0f);
        assertEquals(fit, view.getImageMatrix());
    }

    @Test
    public void widthBarPreviewsBrushAndBlurBarAsksBeforeReblurring() {
        SeekBar width = SpotDarkActivity.widthSeekBar, blur = SpotDarkActivity.blurSeekBar;
        View brush = SpotDarkActivity.brushView;
        activity.zoomButton.performClick();
        pinch();
        activity.onStartTrackingTouch(width);
        width.setProgress(100);
        assertEquals(View.VISIBLE, brush.getVisibility());
        // At progress 100 the brush is 150 view px, divided by the zoom so it is measured in
        // bitmap pixels.
        assertEquals(150f / view.zoomFactor, view.brushRadius, 0.001f);
        activity.onStopTrackingTouch(width);
        assertEquals(View.INVISIBLE, brush.getVisibility());

        int previous = blur.getProgress();
        dragBlur(5);
        confirm(BUTTON_NEGATIVE);
        // Cancelling the reblur prompt puts the bar back, and blurRadius stays at the old progress
        // plus one.
        assertEquals(previous, blur.getProgress());
        assertEquals(previous + 1, view.blurRadius, 0f);

        activity.colorButton.performClick();
        stroke(40, 40, 40, 60);
        assertEquals("01", logs());
        Bitmap old = processed();
        dragBlur(5);
        confirm(BUTTON_POSITIVE);
        assertNotSame(old, processed());
        // Confirming makes a new blurred copy with radius 5 + 1. It also drops the snapshot from
        // the stroke, returns the zoom to 1 and shows the new copy.
        assertEquals(6f, view.blurRadius, 0f);
        assertEquals("0", logs());
        assertEquals(0, view.logIndex);
        assertEquals(1f, view.zoomFactor, 0f);
        assertTrue(view.currentBitmap.sameAs(processed()));
    }

    @Test
    public void undoStepsBackThroughSnapshotsAndResetClearsThem() {
        useStackBlur();
        stroke(40, 40, 40, 60);
        Bitmap afterFirst = view.currentBitmap.copy(ARGB, false);
        stroke(120, 150, 120, 160);
        // Two strokes leave snapshots 0, 1 and 2.
        assertEquals("012", logs());
        activity.undoButton.performClick();
        assertEquals(1, view.logIndex);
        // Undo goes back one step, deletes the last snapshot and shows snapshot 1 as the drawable.
        assertEquals("01", logs());
        assertSame(view.currentBitmap, ((BitmapDrawable) view.getDrawable()).getBitmap());
        // Snapshots are JPEGs, so pixels are compared with a tolerance.
        assertClose(afterFirst.getPixel(120, 155), view.currentBitmap.getPixel(120, 155));
        activity.undoButton.performClick();
        activity.undoButton.performClick();
        // The third undo finds nothing left to remove, and the index stays at 0.
        assertEquals(0, view.logIndex);
        assertEquals("0", logs());
        assertClose(processed().getPixel(40, 50), view.currentBitmap.getPixel(40, 50));

        stroke(40, 40, 40, 60);
        activity.resetButton.performClick();
        // A confirmed reset clears the snapshots and shows the blurred copy again.
        confirm(BUTTON_POSITIVE);
        assertEquals("0", logs());
        assertEquals(0, view.logIndex);
        assertTrue(view.currentBitmap.sameAs(processed()));
    }

    @Test
    public void saveWritesJpegAndOpensIt() {
        // Removing the folder means save must create it.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Blur Image Pro").delete()); // no folder yet
        shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        activity.saveButton.performClick();
        confirm(BUTTON_POSITIVE);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(FxActivity.class.getName(), next.getComponent().getClassName());
        File saved = new File(next.getStringExtra("imageSaveLocation"));
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Blur Image Pro"), saved.getParentFile());
        Bitmap decoded = BitmapFactory.decodeFile(saved.getPath());
        assertEquals(size(view.currentBitmap), size(decoded));
        // The file is a lossy JPEG, so the pixel check uses a tolerance.
        assertClose(view.currentBitmap.getPixel(80, 100), decoded.getPixel(80, 100));
    }

    @Test
    public void addPhotoGoesThroughCropAndReblurs() {
        MediaStoreStandIn.install();
        shadowOf(activity.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, CAMERA);
        ShadowAlertDialog dialog = addPhotoDialog();
        assertEquals("[Gallery, Camera, Cancel]", Arrays.toString(dialog.getItems()));
        dialog.clickOnItem(0);
        assertGallery();
        // A granted 105 answer also opens the gallery, whether or not a request is pending.
        grant105();
        Uri picked = Uri.parse("content://media/external/images/7");
        activity.onActivityResult(101, Activity.RESULT_OK, new Intent().setData(picked));
        assertCrop(picked, false);

        addPhotoDialog().clickOnItem(1);
        IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(100, camera.requestCode);
        activity.onActivityResult(100, Activity.RESULT_OK, null);
        assertCrop(ImagePicker.getInstance().getImageUri(), true);

        Bitmap old = processed();
        // A 90x60 green crop becomes the new source, is blurred again and is shown at 90x60.
        CropActivity.croppedBitmap = Bitmap.createBitmap(90, 60, ARGB);
        CropActivity.croppedBitmap.eraseColor(Color.GREEN);
        activity.onActivityResult(106, Activity.RESULT_OK, null);
        idle();
        CropActivity.croppedBitmap = null;
        assertEquals(Color.GREEN, SpotDarkActivity.sourceBitmap.getPixel(45, 30));
        assertNotSame(old, processed());
        assertEquals("90x60", size(view.currentBitmap));
    }

    @Test
    public void permissionAnswersExplainStorageOrOpenGallery() {
        // Denying storage and camera for request 104 only shows the storage toast.
        activity.onRequestPermissionsResult(104, new String[]{WRITE_EXTERNAL_STORAGE, CAMERA}, new int[]{-1, -1});
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.external_storage_permission), ShadowToast.getTextOfLatestToast());
        // Gallery picked before READ_EXTERNAL_STORAGE is granted: the grant (105) must open it.
        addPhotoDialog().clickOnItem(0);
        assertEquals(105, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Requesting a permission counts as a started activity, so it is taken off the queue
        // before the grant is checked.
        shadowOf(activity).getNextStartedActivity(); // the permission prompt
        shadowOf(activity.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE);
        grant105();
    }

    @Test
    public void stackBlurSmoothsEdgesKeepsAlphaAndInput() {
        Bitmap flat = Bitmap.createBitmap(20, 12, ARGB);
        flat.eraseColor(0xFF336699);
        Bitmap expected = flat.copy(ARGB, false);
        // A single colour is unchanged by the blur, whatever the radius.
        assertTrue(expected.sameAs(SpotDarkActivity.stackBlur(flat, 4)));

        Bitmap edge = Bitmap.createBitmap(20, 12, ARGB);
        // The left half is opaque black and the right half is half-transparent white.
        for (int x = 0; x < 20; x++) for (int y = 0; y < 12; y++) edge.setPixel(x, y, x < 10 ? 0xFF000000 : 0x80FFFFFF);
        expected = edge.copy(ARGB, false);
        Bitmap out = SpotDarkActivity.stackBlur(edge, 3);
        assertTrue(edge.sameAs(expected));
        int left = Color.red(out.getPixel(9, 6)), right = Color.red(out.getPixel(10, 6));
        // The two pixels next to the edge blend toward each other, while the far ends keep their
        // values.
        assertTrue(left > 0 && left < right && right < 250);
        assertEquals(0, Color.red(out.getPixel(0, 6)));
        assertEquals(255, Color.red(out.getPixel(19, 6)), 2);
        // The blur leaves alpha as it is on every pixel of the row, and the input is not changed.
        for (int x = 0; x < 20; x++) assertEquals(Color.alpha(edge.getPixel(x, 3)), Color.alpha(out.getPixel(x, 3)));
        // A radius of zero or less returns null instead of a bitmap.
        assertNull(SpotDarkActivity.stackBlur(edge, 0));
        assertNull(SpotDarkActivity.stackBlur(edge, -2));
    }

    private void useStackBlur() {
        SpotDarkActivity.widthSeekBar.setProgress(0); // small brush: 50 view px
        // The reset that follows shows this blurred copy and clears the snapshots, so strokes
        // start from it.
        SpotDarkActivity.processedBitmap = SpotDarkActivity.stackBlur(SpotDarkActivity.sourceBitmap, 10);
        activity.resetButton.performClick();
        confirm(BUTTON_POSITIVE);
    }

    private static String size(Bitmap b) {
        return b.getWidth() + "x" + b.getHeight();
    }

    private static Bitmap processed() {
        return SpotDarkActivity.processedBitmap;
    }

    /**
     * This follows a user's drag: start tracking, set the progress, stop tracking. Stopping is
     * what brings up the prompt that confirm answers.
     */
    private void dragBlur(int progress) {
        activity.onStartTrackingTouch(SpotDarkActivity.blurSeekBar);
        SpotDarkActivity.blurSeekBar.setProgress(progress);
        activity.onStopTrackingTouch(SpotDarkActivity.blurSeekBar);
    }

    private ShadowAlertDialog addPhotoDialog() {
        activity.newButton.performClick();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }

    private void grant105() {
        activity.onRequestPermissionsResult(105, new String[]{READ_EXTERNAL_STORAGE}, new int[]{0});
        assertGallery();
    }

    private void assertGallery() {
        IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, gallery.intent.getAction());
        assertNotEquals(MediaStore.ACTION_IMAGE_CAPTURE, gallery.intent.getAction());
        assertEquals(101, gallery.requestCode);
    }

    private void assertCrop(Uri uri, boolean fromCamera) {
        IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CropActivity.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals(106, crop.requestCode);
        assertEquals(uri, crop.intent.getParcelableExtra("key_uri"));
        assertEquals(fromCamera, crop.intent.getBooleanExtra("from", !fromCamera));
    }

    private void stroke(float x1, float y1, float x2, float y2) {
        float[] p = {x1, y1, x2, y2};
        // Points are given in bitmap pixels and mapped through the image matrix into the view
        // coordinates that touches use.
        view.getImageMatrix().mapPoints(p);
        view.dispatchTouchEvent(ev(ACTION_DOWN, p[0], p[1]));
        view.dispatchTouchEvent(ev(ACTION_MOVE, p[2], p[3]));
        view.dispatchTouchEvent(ev(ACTION_UP, p[2], p[3]));
    }

    private void pinch() {
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
        // The second finger's events carry pointer index 1 in the action's index bits. The fingers
        // start 40 px apart and end 120 px apart around the view centre.
        int second = 1 << ACTION_POINTER_INDEX_SHIFT;
        view.dispatchTouchEvent(ev(ACTION_DOWN, cx - 20, cy));
        view.dispatchTouchEvent(ev(ACTION_POINTER_DOWN | second, cx - 20, cy, cx + 20, cy));
        view.dispatchTouchEvent(ev(ACTION_MOVE, cx - 60, cy, cx + 60, cy));
        view.dispatchTouchEvent(ev(ACTION_POINTER_UP | second, cx - 60, cy, cx + 60, cy));
        view.dispatchTouchEvent(ev(ACTION_UP, cx - 60, cy));
    }

    /**
     * Builds an event with one pointer per (x, y) pair, with ids 0 to n-1. Precision is 1, and the
     * meta state, buttons, device, edge flags, source and flags are all 0.
     */
    private static MotionEvent ev(int action, float... xy) {
        int n = xy.length / 2;
        PointerProperties[] p = new PointerProperties[n];
        PointerCoords[] c = new PointerCoords[n];
        for (int i = 0; i < n; i++) {
            p[i] = new PointerProperties();
            p[i].id = i;
            c[i] = new PointerCoords();
            c[i].x = xy[2 * i];
            c[i].y = xy[2 * i + 1];
        }
        return obtain(0, 0, action, n, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private float transX() {
        float[] v = new float[9];
        view.getImageMatrix().getValues(v);
        return v[Matrix.MTRANS_X];
    }

    private static void assertClose(int expected, int actual) {
        // Compares each of the four 8-bit channels separately and allows a difference of up to 6
        // in each.
        for (int shift = 0; shift < 32; shift += 8) assertEquals(expected >>> shift & 0xFF, actual >>> shift & 0xFF, 6);
    }

    private void confirm(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // "01" = the work dir holds canvasLog0.jpg and canvasLog1.jpg only.
    private static String logs() {
        // Names are sorted as text, which keeps single-digit snapshot numbers in order.
        String[] names = new File(SpotDarkActivity.workDir).list();
        Arrays.sort(names);
        return String.join("", names).replaceAll("canvasLog(\\d+)\\.jpg", "$1");
    }
}
