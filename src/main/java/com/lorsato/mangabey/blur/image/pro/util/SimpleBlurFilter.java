package com.lorsato.mangabey.blur.image.pro.util;

import android.graphics.Bitmap;

import com.lorsato.mangabey.blur.image.pro.display.SpotDarkActivity;

/**
 * The "simple" blur: the project's stack blur on the bitmap scaled by scale.
 */
public class SimpleBlurFilter {

    public static Bitmap applyBlur(Bitmap bitmap, float scale, int radius) {
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return SpotDarkActivity.stackBlur(Bitmap.createScaledBitmap(bitmap, width, height, true), radius);
    }
}
