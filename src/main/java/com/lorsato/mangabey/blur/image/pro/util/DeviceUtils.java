/*
 * Tells tablets from phones by the screen-size class.
 */
package com.lorsato.mangabey.blur.image.pro.util;

import android.content.Context;
import android.content.res.Configuration;

public class DeviceUtils {

    /** True on large and extra-large screens. */
    public static boolean isTablet(Context context) {
        // Masking keeps only the size bits, so large and extra-large compare at or above the
        // cutoff.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
