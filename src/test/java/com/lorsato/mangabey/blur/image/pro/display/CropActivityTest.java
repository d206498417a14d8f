/*
 * Drives the crop screen with native graphics and checks the bitmap it leaves in the static
 * CropActivity.croppedBitmap. Each case writes a PNG, or bytes that are not a picture, into the
 * app's external files folder and opens CropActivity on that file's Uri. It then presses ratio
 * buttons and Done, or Back, and checks the result code, that the activity is finishing, and the
 * shape of the crop. Every check opens a fresh activity, so no crop state carries over between
 * presses.
 */
package com.lorsato.mangabey.blur.image.pro.display;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.KeyEvent;

import com.jordan.iraq.blur.image.pro.R;
import com.lorsato.mangabey.blur.image.pro.widget.CropImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropActivityTest {

    /**
     * With w > 0 this writes a blank ARGB PNG of w by h. With w of zero or less it writes plain
     * text under a .png name, so decoding fails and the non-image path runs.
     */
    private static Uri write(String name, int w, int h) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            if (w > 0) Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            else out.write("not a picture".getBytes());
        }
        return Uri.fromFile(f);
    }

    private static CropActivity open(Uri uri) {
        // The Uri goes under "key_uri" and "from" is false, the same extras the blur screens send
        // after a gallery pick. setup() runs the activity through resume, so its layout exists.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), CropActivity.class)
                .putExtra("key_uri", uri).putExtra("from", false);
        return Robolectric.buildActivity(CropActivity.class, i).setup().get();
    }

    private static Bitmap cropWith(Uri uri, int... buttons) {
        CropActivity crop = open(uri);
        CropImageView view = crop.findViewById(R.id.cropimage);
        // The crop view must already have a size, or the ratio buttons would have no picture area
        // to size their window against.
        assertTrue(view.getWidth() > 0 && view.getHeight() > 0);
        // Buttons are pressed in the given order, so a later button can undo an earlier one, as
        // custom does after 9:16.
        for (int b : buttons) crop.findViewById(b).performClick();
        RectF rect = view.getActualCropRect();
        // A zero-sized window here would mean the chosen ratio fit no crop inside the picture.
        assertTrue(rect.width() > 0 && rect.height() > 0);
        crop.findViewById(R.id.done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        assertTrue(crop.isFinishing());
        return CropActivity.croppedBitmap;
    }

    /**
     * Passes when width * ry and height * rx differ by at most rx + ry, which allows one pixel of
     * rounding in each side. For example, a 301x200 crop checked at 3:2 gives |602 - 600| = 2,
     * which is within 5.
     */
    private static void assertRatio(String what, Bitmap b, int rx, int ry) {
        assertNotNull(what, b);
        assertTrue(what + ": " + b.getWidth() + "x" + b.getHeight(),
                Math.abs(b.getWidth() * ry - b.getHeight() * rx) <= rx + ry);
    }

    @Test
    public void eachRatioButtonThenDoneGivesCropOfThatRatio() throws Exception {
        Uri uri = write("photo.png", 600, 400);
        int[] buttons = {R.id.square, R.id.ratio1, R.id.ratio2, R.id.ratio3, R.id.ratio4, R.id.ratio5,
                R.id.ratio6, R.id.ratio7, R.id.ratio8, R.id.ratio9, R.id.ratio10, R.id.ratio11,
                R.id.ratio12, R.id.ratio13, R.id.ratio14, R.id.ratio15};
        // Pairs with buttons by index: square is 1:1, and ratio1 to ratio15 run from 1:2 to 16:9.
        int[][] ratios = {{1, 1}, {1, 2}, {2, 1}, {2, 3}, {3, 2}, {3, 4}, {3, 5}, {4, 3}, {4, 5}, {4, 7},
                {5, 3}, {5, 4}, {5, 6}, {5, 7}, {9, 16}, {16, 9}};
        for (int i = 0; i < buttons.length; i++) {
            assertRatio(ratios[i][0] + ":" + ratios[i][1], cropWith(uri, buttons[i]), ratios[i][0], ratios[i][1]);
        }
    }

    @Test
    public void pictureIsBoundedByScreenAndCustomFreesRatio() throws Exception {
        // A 1200x800 file is larger than the screen, so opening it must scale it down.
        Uri uri = write("wide.png", 1200, 800);
        CropActivity crop = open(uri);
        DisplayMetrics dm = crop.getResources().getDisplayMetrics();
        // Opening alone already stores the loaded, scaled picture in croppedBitmap; nothing has
        // been pressed yet.
        Bitmap loaded = CropActivity.croppedBitmap;
        assertEquals(dm.widthPixels, loaded.getWidth());
        // The loaded picture spans the full screen width, stays 102 px short of the screen height,
        // and keeps the file's 3:2 shape.
        assertTrue(loaded.getHeight() <= dm.heightPixels - 102);
        assertRatio("loaded", loaded, 3, 2);

        // 9:16 then custom: the window goes back to the free one over the picture, not 9:16
        Bitmap free = cropWith(uri, R.id.ratio14, R.id.cutom);
        assertRatio("custom", free, 3, 2);
        // The free window is a crop inside the picture, so it is narrower than the whole loaded
        // bitmap.
        assertTrue(free.getWidth() < loaded.getWidth());
    }

    @Test
    public void nonImageDoneAndBackBothCancel() throws Exception {
        // For a file that does not decode, Done shows the picUpImg toast, leaves croppedBitmap
        // null and cancels.
        CropActivity crop = open(write("notes.png", 0, 0));
        crop.findViewById(R.id.done).performClick();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.picUpImg),
                ShadowToast.getTextOfLatestToast());
        assertNull(CropActivity.croppedBitmap);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());
        assertTrue(crop.isFinishing());

        Uri uri = write("photo.png", 300, 300);
        crop = open(uri);
        // The on-screen Back button cancels a valid picture too, without producing a crop.
        crop.findViewById(R.id.back).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());
        assertTrue(crop.isFinishing());

        crop = open(uri);
        // The hardware Back key is reported as not handled, yet the activity still cancels and
        // finishes.
        assertFalse(crop.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());
        assertTrue(crop.isFinishing());
    }
}
