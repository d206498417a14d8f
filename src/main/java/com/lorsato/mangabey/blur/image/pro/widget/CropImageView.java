package com.lorsato.mangabey.blur.image.pro.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

/**
 * The cropper's view, with getCroppedImage giving null when there is no picture, as CropActivity
 * expects (the cropper's own throws then).
 */
public class CropImageView extends com.edmodo.cropper.CropImageView {
    private boolean hasImage;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        hasImage = bitmap != null;
        super.setImageBitmap(bitmap);
    }

    @Override
    public Bitmap getCroppedImage() {
        return hasImage ? super.getCroppedImage() : null;
    }
}
