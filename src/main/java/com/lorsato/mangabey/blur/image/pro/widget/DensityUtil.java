package com.lorsato.mangabey.blur.image.pro.widget;

import android.content.Context;

public class DensityUtil {

    /** dp to whole pixels for the context's screen density, rounded. */
    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
