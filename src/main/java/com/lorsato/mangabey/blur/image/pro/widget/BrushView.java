package com.lorsato.mangabey.blur.image.pro.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The brush preview: a circle of the brush radius in the middle of the view, filled for the width
 * bar and outlined for the blurriness bar.
 */
public class BrushView extends View {
    public boolean filled = true;
    public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float radius;

    public BrushView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.RED);
        paint.setStrokeWidth(DensityUtil.dpToPx(context, 2));
    }

    public void setShapeRadiusRatio(float radius) {
        this.radius = radius;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setStyle(filled ? Paint.Style.FILL : Paint.Style.STROKE);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
    }
}
