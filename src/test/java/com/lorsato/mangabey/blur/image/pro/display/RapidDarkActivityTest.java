/*
 * Drives the quick-blur screen with its blur task run inline and GPUImage replaced by a shadow
 * that returns an unfiltered copy. Opening shows the bundled picture scaled to fit and five style
 * previews, and the overlay shows the chosen style. The circle and band drawers shape the blur
 * area by touch, and save writes a JPEG before opening FxActivity. Adding a photo goes through
 * permission, gallery or camera, then CropActivity, whose bitmap comes back through the static
 * croppedBitmap. The last two tests call the filter, resize and drawer classes directly.
 */
package com.lorsato.mangabey.blur.image.pro.display;

import static android.Manifest.permission.*;
import static android.graphics.Bitmap.Config.ARGB_8888;
import static android.graphics.Color.*;
import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.*;
import android.content.pm.PackageManager;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import android.view.*;
import android.widget.*;

import com.jordan.iraq.blur.image.pro.R;
import com.lorsato.mangabey.blur.image.pro.MediaStoreStandIn;
import com.lorsato.mangabey.blur.image.pro.util.*;
import com.lorsato.mangabey.blur.image.pro.widget.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.*;
import java.lang.reflect.Field;
import java.util.function.IntBinaryOperator;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RapidDarkActivityTest {
    /**
     * OPTIONS, BARS, PREVIEWS and KEYS pair by index. Option i shows bar i, stores "yes" under
     * KEYS[i] and puts PREVIEWS[i] in the overlay, so line maps to img22 and simple maps to img11.
     */
    static final int[] OPTIONS = {R.id.imag_blur_line, R.id.imag_blur_simple, R.id.imag_blur_glassrine,
            R.id.imag_blur_box, R.id.imag_blur_pixl};
    static final int[] BARS = {R.id.seek_motion, R.id.seek_gausian, R.id.seek_line, R.id.seek_box, R.id.seek_pixcel};
    static final int[] PREVIEWS = {R.id.img22, R.id.img11, R.id.img33, R.id.img44, R.id.img55};
    static final String[] KEYS = {"line", "simple", "glass", "box", "pixl"};
    /**
     * This is the action of the intent that a runtime permission request starts, as the shadow
     * records it.
     */
    static final String ASK = "android.content.pm.action.REQUEST_PERMISSIONS";

    @Before
    public void runBlurTaskInline() {
        // doInBackground runs on the caller; onPostExecute still waits for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static RapidDarkActivity open() {
        RapidDarkActivity a = Robolectric.buildActivity(RapidDarkActivity.class).setup().get();
        // Draining the looper lets the blur task's onPostExecute set the previews and close the
        // progress dialog.
        idle();
        return a;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Bitmap bmp(Activity a, int id) {
        return ((BitmapDrawable) ((ImageView) a.findViewById(id)).getDrawable()).getBitmap();
    }

    static void assertSize(Bitmap expected, Bitmap actual) {
        assertEquals(expected.getWidth() + "x" + expected.getHeight(), actual.getWidth() + "x" + actual.getHeight());
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    static int vis(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    /**
     * Fills a w by h ARGB bitmap pixel by pixel, with each colour computed from (x, y).
     */
    static Bitmap img(int w, int h, IntBinaryOperator colour) {
        Bitmap b = Bitmap.createBitmap(w, h, ARGB_8888);
        for (int x = 0; x < w; x++) for (int y = 0; y < h; y++) b.setPixel(x, y, colour.applyAsInt(x, y));
        return b;
    }

    static void drag(View v, double x0, double y0, double x1, double y1) {
        drag(v::dispatchTouchEvent, x0, y0, x1, y1);
    }

    /**
     * Sends a down at the start, one move to the end and an up there. Taking a Predicate lets the
     * same gesture go to a view directly or through the activity, which uses window coordinates.
     */
    static void drag(Predicate<MotionEvent> to, double x0, double y0, double x1, double y1) {
        double[][] steps = {{ACTION_DOWN, x0, y0}, {ACTION_MOVE, x1, y1}, {ACTION_UP, x1, y1}};
        for (double[] s : steps) to.test(MotionEvent.obtain(0, 0, (int) s[0], (float) s[1], (float) s[2], 0));
    }

    /**
     * Reads a private numeric field by reflection and returns it as a float. getDeclaredField
     * searches only the object's own class, not its superclasses.
     */
    static float f(Object o, String name) throws Exception {
        Field field = o.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return ((Number) field.get(o)).floatValue();
    }

    /**
     * Pops the next activity started for a result and checks its request code, and also its action
     * when one is given.
     */
    static IntentForResult started(Activity a, int code, String action) {
        IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(code, r.requestCode);
        if (action != null) assertEquals(action, r.intent.getAction());
        return r;
    }

    static void assertCrop(Activity a, Uri uri, boolean fromCamera) {
        Intent crop = started(a, 106, null).intent;
        assertEquals(CropActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(uri, crop.getParcelableExtra("key_uri"));
        // The default passed is the opposite of the expected value, so a missing "from" extra
        // fails.
        assertEquals(fromCamera, crop.getBooleanExtra("from", !fromCamera));
    }

    static void pick(Activity a, int item) {
        // The add button must open a three-item list of gallery, camera and cancel; the item is
        // then chosen by index.
        click(a, R.id.add);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(new CharSequence[]{a.getString(R.string.pick_gallery), a.getString(R.string.pick_camera),
                a.getString(R.string.cancel)}, shadowOf(d).getItems());
        shadowOf(d).clickOnItem(item);
    }

    static void confirmSave(Activity a) {
        click(a, R.id.save);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void openShowsBundledPictureAndRendersPreviews() {
        RapidDarkActivity a = open();
        Bitmap src = bmp(a, R.id.imageView);
        Bitmap raw = BitmapFactory.decodeResource(a.getResources(), R.drawable.adultbeautiful);
        int w = src.getWidth(), h = src.getHeight();
        // The picture is scaled to fit: it stays within the screen width and canvasHeight and
        // touches one of the two bounds.
        assertTrue(w <= a.screenWidth && h <= a.canvasHeight && (w == (int) a.screenWidth || h == (int) a.canvasHeight));
        assertTrue(src.sameAs(Bitmap.createScaledBitmap(raw, w, h, true)));

        assertFalse(a.progressDialog.isShowing());
        // The overlay starts out sharing the glass preview's bitmap.
        assertSame(bmp(a, R.id.img33), bmp(a, R.id.overlay_image));
        for (int id : PREVIEWS) {
            Bitmap p = bmp(a, id);
            assertSize(src, p);
            // Glass, box and pixel go through the GPUImage shadow, so they equal the source. Line
            // and simple are computed in Java and differ from it.
            assertEquals(id != R.id.img11 && id != R.id.img22, p.sameAs(src)); // glass/box/pixel: GPUImage
        }
        // The radial (line) blur keeps its centre sharp.
        assertEquals(src.getPixel(w / 2, h / 2), bmp(a, R.id.img22).getPixel(w / 2, h / 2));
    }

    @Test
    public void styleOptionHighlightsShowsBarStoresAndSwapsOverlay() {
        RapidDarkActivity a = open();
        SharedPreferences prefs = a.getSharedPreferences("MY_PREFS_NAME", Context.MODE_PRIVATE);
        for (int i = 0; i < OPTIONS.length; i++) {
            click(a, OPTIONS[i]);
            for (int j = 0; j < OPTIONS.length; j++) {
                // Only the clicked option is selected, only its bar is visible and only its key
                // holds "yes".
                assertEquals(i == j, a.findViewById(OPTIONS[j]).isSelected());
                assertEquals(i == j ? View.VISIBLE : View.GONE, vis(a, BARS[j]));
                assertEquals(i == j ? "yes" : "no", prefs.getString(KEYS[j], ""));
            }
            assertTrue(KEYS[i], bmp(a, R.id.overlay_image).sameAs(bmp(a, PREVIEWS[i])));
            // A newly opened screen restores the selection from the stored preferences.
            assertTrue("restored " + KEYS[i], open().findViewById(OPTIONS[i]).isSelected());
        }
    }

    @Test
    public void focusTabsDrawerTouchesAndBarAlpha() throws Exception {
        RapidDarkActivity a = open();
        View circle = a.findViewById(R.id.drawView), band = a.findViewById(R.id.drawRectView);
        ImageView overlay = a.findViewById(R.id.overlay_image);
        click(a, R.id.tvBlurType);
        assertEquals(View.VISIBLE, vis(a, R.id.lay_blrType));
        // Choosing the circle closes the blur-type panel after the looper runs, and shows the
        // circle drawer instead of the band.
        click(a, R.id.tvCircle);
        idle();
        assertEquals(View.GONE, vis(a, R.id.lay_blrType));
        assertEquals(View.VISIBLE, circle.getVisibility());
        assertEquals(View.GONE, band.getVisibility());

        // Circle: drag the centre handle, then the outer ring out, then the inner ring in.
        float cx = f(circle, "centerX"), cy = f(circle, "centerY");
        // The press lands 20 px from the centre, close enough to grab the centre handle, which
        // then moves to (60, 70).
        drag(circle, cx + 20, cy, 60, 70);
        assertEquals("60.0,70.0", f(circle, "centerX") + "," + f(circle, "centerY"));
        int outer = (int) f(circle, "outerRadius"), inner = (int) f(circle, "innerRadius");
        // Grabbing exactly on the outer ring and moving 30 px outward grows outerRadius by 30.
        drag(circle, 60 + outer, 70, 60 + outer + 30, 70);
        assertEquals(outer + 30, f(circle, "outerRadius"), 0);
        Bitmap mask = bmp(a, R.id.overlay_image); // the photo is cut out around the new centre
        // The overlay is cut out around the new centre: almost fully transparent at (60, 70) and
        // opaque near the far corner.
        assertTrue(alpha(mask.getPixel(60, 70)) < 10);
        assertEquals(255, alpha(mask.getPixel(mask.getWidth() - 2, mask.getHeight() - 2)));
        drag(circle, 60, 70 + inner, 60, 70 + inner - 20);
        assertEquals(inner - 20, f(circle, "innerRadius"), 0);
        ((SeekBar) a.findViewById(R.id.seek_gausian)).setProgress(99);
        // Overlay alpha is the bar's progress plus one in both bars: 99 gives 100 here, and 49
        // gives 50 below.
        assertEquals(100, overlay.getImageAlpha());

        click(a, R.id.tvLinear);
        idle();
        assertEquals(View.GONE, circle.getVisibility());
        assertEquals(View.VISIBLE, band.getVisibility());
        ((SeekBar) a.findViewById(R.id.seek_box)).setProgress(49);
        assertEquals(50, overlay.getImageAlpha());

        // Band (angle 0): drag the upper inner edge in, the lower outer edge out, then rotate.
        float bx = f(band, "centerX"), by = f(band, "centerY");
        int r = (int) f(band, "radius"), out = (int) f(band, "outerRadius");
        // The band's edge follows the finger's distance from the centre line. Pressing at r above
        // the centre and moving 20 px toward it sets radius to r - 20.
        drag(band, bx, by - r, bx, by - r + 20);
        assertEquals(r - 20, f(band, "radius"), 0);
        // A press 1 px past the outer edge still grabs it, and ending at out + 20 sets outerRadius
        // to out + 20 even though the finger moved only 19 px.
        drag(band, bx, by + out + 1, bx, by + out + 20);
        assertEquals(out + 20, f(band, "outerRadius"), 0);
        // A quarter turn round the centre, sent through the screen, where the band sits below the top bar.
        int[] at = new int[2];
        // These events go through the activity in window coordinates, so the band's window offset
        // is added. A positive y offset means raw view coordinates would miss the band.
        band.getLocationInWindow(at);
        assertTrue(at[1] > 0);
        double d = r + 18;
        // The press starts r + 18 px to the right of the centre, past the inner edge. It ends the
        // same distance straight above, which turns the band by 90 degrees.
        drag(a::dispatchTouchEvent, at[0] + bx + d, at[1] + by, at[0] + bx, at[1] + by - d);
        assertEquals(90, f(band, "angle"), 0.5);
    }

    @Test
    public void saveWritesJpegAndOpensFxOrExplainsDenial() {
        RapidDarkActivity a = open();
        File dir = new File(Environment.getExternalStorageDirectory(), "Blur Image Pro");
        confirmSave(a);
        // The first save asks for storage permission with request 102.
        started(a, 102, ASK);
        a.onRequestPermissionsResult(102, new String[]{WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(a.getString(R.string.external_storage_permission), ShadowToast.getTextOfLatestToast());
        // A denial shows the permission toast and writes nothing. list() returning an array shows
        // the folder already exists.
        assertEquals(0, dir.list().length);

        // The folder is removed, so the granted save must create it again.
        assertTrue(dir.delete()); // as on a first start without storage permission
        shadowOf(a.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        a.onRequestPermissionsResult(102, new String[]{WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        File[] saved = dir.listFiles();
        // Exactly one JPEG is written, at the shown picture's size. Its path goes to FxActivity
        // and the success toast follows.
        assertEquals(1, saved.length);
        Bitmap jpeg = BitmapFactory.decodeFile(saved[0].getPath());
        assertSize(bmp(a, R.id.imageView), jpeg);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(FxActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(saved[0].getPath(), next.getStringExtra("imageSaveLocation"));
        assertEquals(a.getString(R.string.save_success_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addPhotoGoesThroughCropAndRerenders() throws Exception {
        MediaStoreStandIn.install();

        RapidDarkActivity a = open();
        pick(a, 0);
        // Without read permission, the gallery choice only requests permission with 105 and starts
        // no picker.
        started(a, 105, ASK);
        assertNull(shadowOf(a).getNextStartedActivityForResult());

        shadowOf(a.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, CAMERA);
        pick(a, 0);
        started(a, 101, Intent.ACTION_OPEN_DOCUMENT);
        File png = new File(a.getCacheDir(), "pick.png");
        try (OutputStream os = new FileOutputStream(png)) {
            Bitmap.createBitmap(40, 30, ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        Uri uri = Uri.fromFile(png);
        // The picked Uri goes on to CropActivity with from set to false.
        a.onActivityResult(101, Activity.RESULT_OK, new Intent().setData(uri));
        assertCrop(a, uri, false);

        pick(a, 1);
        Uri shot = ImagePicker.getInstance().getImageUri();
        // The camera intent's EXTRA_OUTPUT is ImagePicker's Uri, and a camera result of 100
        // forwards that same Uri to crop with from set to true.
        assertEquals(shot, started(a, 100, MediaStore.ACTION_IMAGE_CAPTURE).intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        a.onActivityResult(100, Activity.RESULT_OK, null);
        assertCrop(a, shot, true);

        Bitmap picked = img(100, 50, (x, y) -> x < 50 ? BLACK : rgb(255, y * 5, 0));
        // The crop result is handed over through the static field. It is cleared afterwards so
        // later tests do not see it.
        CropActivity.croppedBitmap = picked;
        a.onActivityResult(106, Activity.RESULT_OK, null);
        idle();
        CropActivity.croppedBitmap = null;
        Bitmap src = bmp(a, R.id.imageView);
        // A 100x50 crop is shown at 2:1, within one pixel.
        assertEquals(2 * src.getHeight(), src.getWidth(), 1);
        assertTrue(src.sameAs(Bitmap.createScaledBitmap(picked, src.getWidth(), src.getHeight(), true)));
        for (int id : PREVIEWS) {
            Bitmap p = bmp(a, id);
            assertSize(src, p);
            assertEquals(id != R.id.img11 && id != R.id.img22, p.sameAs(src));
        }
    }

    @Test
    public void filtersAndResizeRules() {
        Bitmap in = img(41, 41, (x, y) -> Math.abs(x - 20) < 8 && Math.abs(y - 20) < 8 ? WHITE : BLACK);
        Bitmap before = in.copy(in.getConfig(), false);
        // The blur is centred on (20, 20) with strength 0.9. The input is left untouched and the
        // centre pixel stays white.
        Bitmap radial = RadialBlurFilter.applyBlur(in, 20, 20, 0.9f);
        assertTrue(in.sameAs(before));
        assertEquals(WHITE, radial.getPixel(20, 20));
        int far = red(radial.getPixel(0, 0)); // 3 of its 10 samples fall in the white square
        assertTrue(far > 0 && far < 255);

        // On a picture that is black left and white right, the blur blends pixels 19 and 20 across
        // the edge but leaves x = 2 and x = 37 unchanged.
        Bitmap soft = SimpleBlurFilter.applyBlur(img(40, 20, (x, y) -> x < 20 ? BLACK : WHITE), 1f, 3);
        assertTrue(red(soft.getPixel(19, 10)) > 0);
        assertTrue(red(soft.getPixel(20, 10)) < 255);
        assertEquals(BLACK, soft.getPixel(2, 10));
        assertEquals(WHITE, soft.getPixel(37, 10));

        // Each case is {width, height, maxW, maxH, outW, outH}. 200x100 into 100x100 gives 100x50,
        // and 100x200 into 300x100 gives 50x100. 10x20 into 100x100 gives 50x100, so small
        // pictures are scaled up to fit as well.
        int[][] cases = {{200, 100, 100, 100, 100, 50}, {100, 200, 300, 100, 50, 100}, {10, 20, 100, 100, 50, 100}};
        for (int[] c : cases) {
            Bitmap out = DimensionHelper.resizeBitmap(Bitmap.createBitmap(c[0], c[1], ARGB_8888), c[2], c[3]);
            assertEquals(c[4] + "x" + c[5], out.getWidth() + "x" + out.getHeight());
        }
        assertNull(DimensionHelper.resizeBitmap(null, 10, 10));
    }

    @Test
    public void drawerClampRules() throws Exception {
        // A plain Activity is enough as the context. Both drawers are laid out by hand at 400x400
        // so their centre is (200, 200).
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        Bitmap b = Bitmap.createBitmap(400, 400, ARGB_8888);
        DrawerCircleView circle = new DrawerCircleView(a, null);
        circle.layout(0, 0, 400, 400);
        circle.configure(60, b, new ImageView(a), 0, 0);
        // Rings 60 and 90 around (200, 200): neither may come within 30px of the other.
        drag(circle, 260, 200, 275, 200);
        // Moving the inner ring to 75 would bring it within 30 px of the outer ring at 90, so it
        // stays at 60.
        assertEquals(60, f(circle, "innerRadius"), 0);
        drag(circle, 290, 200, 280, 200);
        // Moving the outer ring to 80 would bring it within 30 px of 60, so it stays at 90.
        assertEquals(90, f(circle, "outerRadius"), 0);

        DrawerRectView band = new DrawerRectView(a, null);
        band.layout(0, 0, 400, 400);
        band.configure(60, b, new ImageView(a), 0, 0);
        int out = (int) f(band, "outerRadius");
        drag(band, 200, 140, 200, 195); // inner edge 5px from the centre line
        // The inner edge cannot come closer than 15 px to the centre line; asking for 5 gives 15.
        assertEquals(15, f(band, "radius"), 0);
        drag(band, 200, 200 + out, 200, 210);
        // The outer edge stays 30 px beyond the inner one: a drag to 10 px gives 15 + 30 = 45.
        assertEquals(45, f(band, "outerRadius"), 0);
    }
}
