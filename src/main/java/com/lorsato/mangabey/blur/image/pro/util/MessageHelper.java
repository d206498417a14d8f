/*
 * Shows the given text as a long toast on the activity.
 */
package com.lorsato.mangabey.blur.image.pro.util;

import android.app.Activity;
import android.widget.Toast;

public class MessageHelper {

    public static void showMessage(Activity activity, String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }
}
