/*
 * Loads a picture from a content Uri at a bounded size: a bounds-only decode gives its dimensions,
 * a power-of-two sample size cuts memory, the full decode follows, a camera picture is rotated
 * from EXIF, and resizeBitmap fits the result. getNavigationHeight is a plain dp conversion.
 */
package com.lorsato.mangabey.blur.image.pro.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import com.lorsato.mangabey.blur.image.pro.widget.DensityUtil;

import java.io.IOException;
import java.io.InputStream;

public class DimensionHelper {

    /** Scales the bitmap to fit within the bounds, keeping its aspect; null gives null. */
    public static Bitmap resizeBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
        if (bitmap == null) {
            return null;
        }
        // The smaller ratio wins, and it enlarges too: 4000x3000 in 1080x1920 gives min(0.27,
        // 0.56) = 0.27, so 1080x810.
        float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
        // At least one pixel, since createScaledBitmap rejects a zero size.
        int width = Math.max(1, (int) (bitmap.getWidth() * scale));
        int height = Math.max(1, (int) (bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /** The height in pixels that the screen's bars take, given in dp. */
    public static int getNavigationHeight(Context context, int dp) {
        return DensityUtil.dpToPx(context, dp);
    }

    /**
     * Reads the picture behind the Uri, decoded no larger than the bounds need and fitted within
     * them; a camera picture is turned upright from its EXIF orientation. Null when unreadable.
     */
    public static Bitmap loadScaledBitmap(boolean fromCamera, Context context, Uri uri, int maxWidth, int maxHeight) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            decode(context, uri, options);
            // A file that is not a picture leaves the out sizes non-positive, so null follows.
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return null;
            }
            options.inSampleSize = 1;
            // Doubles only while both halved sides stay at or above the bounds: 4000x3000 with
            // 1080x1080 stops at 2, decoding about 2000x1500.
            while (options.outWidth / (options.inSampleSize * 2) >= maxWidth
                    && options.outHeight / (options.inSampleSize * 2) >= maxHeight) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            Bitmap bitmap = decode(context, uri, options);
            if (bitmap != null && fromCamera) {
                // Rotation comes before the fit, so resizeBitmap sees upright width and height.
                bitmap = rotateUpright(bitmap, uri);
            }
            return bitmap == null ? null : resizeBitmap(bitmap, maxWidth, maxHeight);
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static Bitmap decode(Context context, Uri uri, BitmapFactory.Options options) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            // Closed in finally so each of the two decodes releases its stream.
            in.close();
        }
    }

    private static Bitmap rotateUpright(Bitmap bitmap, Uri uri) throws IOException {
        // EXIF is read from the Uri's path as a file path.
        int orientation = new ExifInterface(uri.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);
        // Flipped and transposed orientations fall to 0 and leave the bitmap as is.
        int degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
        if (degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
