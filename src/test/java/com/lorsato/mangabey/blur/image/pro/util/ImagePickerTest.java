/*
 * Exercises ImagePicker and DimensionHelper under Robolectric with native graphics, so bitmaps are
 * really encoded and decoded. Permission checks are observed through the activity shadow's last
 * permission request, and gallery and camera launches through its next started-for-result intent.
 * Image loading is checked by decoding files written into the activity's external files directory.
 * JUnit makes a fresh instance per test method, so each test gets its own activity.
 */
package com.lorsato.mangabey.blur.image.pro.util;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.lorsato.mangabey.blur.image.pro.MediaStoreStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagePickerTest {

    /**
     * setup() creates, starts and resumes the activity; every shadow query below reads from this
     * one activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final ImagePicker picker = ImagePicker.getInstance();

    /**
     * Looks only at the latest request, so it must directly follow the call being checked; the
     * permissions must match exactly and in order.
     */
    private void assertAsked(int code, String... permissions) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(code, request.requestCode);
        assertArrayEquals(permissions, request.requestedPermissions);
    }

    private void grant(String permission) {
        shadowOf(activity.getApplication()).grantPermissions(permission);
    }

    /**
     * Quality 95 only affects JPEG. A null bitmap writes plain text instead, giving a file no
     * image decoder accepts.
     */
    private Uri write(String name, Bitmap bitmap, Bitmap.CompressFormat format) throws Exception {
        File f = new File(activity.getExternalFilesDir(null), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            if (bitmap != null) bitmap.compress(format, 95, out);
            else out.write("plain text".getBytes());
        }
        return Uri.fromFile(f);
    }

    @Test
    public void permissionsAreAskedUnderTheirCodesUntilGranted() {
        // Each denied check returns false and asks under its own code: 102 for storage, 105 for
        // gallery, 104 for camera.
        assertFalse(picker.checkStoragePermission(activity));
        assertAsked(102, WRITE_EXTERNAL_STORAGE);
        assertFalse(picker.checkGalleryPermission(activity));
        assertAsked(105, READ_EXTERNAL_STORAGE);
        assertFalse(picker.checkCameraPermission(activity));
        assertAsked(104, WRITE_EXTERNAL_STORAGE, CAMERA);

        // Even with storage granted, the camera check still asks for both permissions, not just
        // the missing one.
        grant(WRITE_EXTERNAL_STORAGE);
        assertTrue(picker.checkStoragePermission(activity));
        assertFalse(picker.checkCameraPermission(activity));
        assertAsked(104, WRITE_EXTERNAL_STORAGE, CAMERA);

        grant(CAMERA);
        grant(READ_EXTERNAL_STORAGE);
        // Held so that once everything is granted, the test can show neither check asks again: the
        // last request stays the very same object.
        Object last = shadowOf(activity).getLastRequestedPermission();
        assertTrue(picker.checkCameraPermission(activity) && picker.checkGalleryPermission(activity));
        assertSame(last, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void galleryAndCameraStartForTheirCodes() {
        Intent pick = new Intent(Intent.ACTION_PICK).setType("image/*");
        picker.startGallery(activity, pick);
        // The caller's own intent object is kept and launched unchanged under code 101.
        assertSame(pick, picker.getGalleryIntent());
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(101, started.requestCode);
        assertSame(pick, started.intent);

        MediaStoreStandIn.install();
        // Launches ACTION_IMAGE_CAPTURE under code 100, with EXTRA_OUTPUT set to the Uri the
        // picker keeps, a file directly inside the public Pictures directory.
        picker.openCamera(activity);
        started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(100, started.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        Uri file = picker.getImageUri();
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                new File(file.getPath()).getParentFile());
        assertEquals(file, started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
    }

    @Test
    public void loadScaledBitmapFitsBoundsKeepingAspectOrGivesNull() throws Exception {
        // Fitting 2000x1000 into 300x400 uses the smaller of 300/2000 = 0.15 and 400/1000 = 0.4,
        // so 0.15 gives 300x150 and the 2:1 aspect holds.
        Uri big = write("big.png", Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888), Bitmap.CompressFormat.PNG);
        Bitmap b = DimensionHelper.loadScaledBitmap(false, activity, big, 300, 400);
        assertEquals(300, b.getWidth());
        assertEquals(150, b.getHeight());

        // An undecodable file gives null, not an exception.
        assertNull(DimensionHelper.loadScaledBitmap(false, activity, write("notes.png", null, null), 300, 400));
    }

    @Test
    public void cameraPictureIsTurnedUprightFromExif() throws Exception {
        // The left 100 columns are red and the right 100 blue, so the turn's direction shows in
        // the colours.
        Bitmap src = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        src.eraseColor(Color.BLUE);
        for (int x = 0; x < 100; x++) for (int y = 0; y < 100; y++) src.setPixel(x, y, Color.RED);
        Uri jpeg = write("camera.jpg", src, Bitmap.CompressFormat.JPEG);
        ExifInterface exif = new ExifInterface(jpeg.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        // Honouring the tag turns 200x100 into 100x200, and fitting 1000x1000 scales that by 5 to
        // 500x1000, so the bounds also enlarge small images.
        Bitmap upright = DimensionHelper.loadScaledBitmap(true, activity, jpeg, 1000, 1000);
        assertEquals(500, upright.getWidth());
        assertEquals(1000, upright.getHeight());
        // turned clockwise: the red left half is now on top
        assertEquals(Color.RED, nearest(upright.getPixel(250, 250)));
        assertEquals(Color.BLUE, nearest(upright.getPixel(250, 750)));

        // With false the tag is ignored: 200x100 times 5 gives 1000x500.
        Bitmap asIs = DimensionHelper.loadScaledBitmap(false, activity, jpeg, 1000, 1000);
        assertEquals(1000, asIs.getWidth());
        assertEquals(500, asIs.getHeight());
    }

    /**
     * JPEG shifts exact colours, so each sample is snapped to red or blue by its stronger channel.
     */
    private static int nearest(int c) {
        return Color.red(c) > Color.blue(c) ? Color.RED : Color.BLUE;
    }
}
