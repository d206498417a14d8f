/*
 * Paints one picture over another and lets the user zoom and pan. In mode 0 a touch is mapped
 * through the inverse image matrix into bitmap pixels and drawn into currentBitmap with a shader
 * of baseBitmap, so painted spots take baseBitmap's pixels. The image matrix is computeFit's fit,
 * scaled by zoomFactor about the centre and moved by the pan. SpotDarkActivity's static fields
 * supply the reset picture, the preview view and the snapshot folder.
 */
package com.lorsato.mangabey.blur.image.pro.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.lorsato.mangabey.blur.image.pro.display.SpotDarkActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shows currentBitmap and, in mode 0, paints baseBitmap into it with a round brush. Mode 1 pinch
 * zooms and drags the picture without painting.
 */
public class TouchImageView extends ImageView {

    /**
     * Must be the same size as currentBitmap for the shader to line up; replacing it rebuilds the
     * brush on the next touch.
     */
    public Bitmap baseBitmap;
    /**
     * Must be mutable, since strokes draw into it through a Canvas; reset makes it a mutable copy.
     */
    public Bitmap currentBitmap;
    public boolean colorEnabled = true;
    /**
     * 0 paints, 1 zooms and pans; any other value ignores touches.
     */
    public int mode;
    public float zoomFactor = 1.0f;
    /**
     * In view pixels at the fit scale; bitmapRadius converts it.
     */
    public float brushRadius = 150;
    public float blurRadius = 25;
    /**
     * Snapshot number: reset writes 0, each finished stroke adds one and writes that file.
     */
    public int logIndex;
    public Magnifier magnifier;

    private final Matrix fitMatrix = new Matrix();
    private float fitScale;
    private float panX, panY;
    private Paint brushPaint;
    /**
     * The baseBitmap the current shader was built from, compared by identity.
     */
    private Bitmap shaderBitmap;
    // Last painted point in bitmap coordinates, NaN until the first touch.
    private float lastBitmapX = Float.NaN, lastBitmapY = Float.NaN;
    /**
     * True from the first painted point to up or cancel; it decides the line join and the
     * snapshot.
     */
    private boolean stroking;
    private float lastTouchX, lastTouchY;
    private float startDistance, startZoom = 1.0f;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // ImageView uses setImageMatrix only with the MATRIX scale type.
        setScaleType(ScaleType.MATRIX);
        magnifier = new Magnifier();
        // baseBitmap is still null here, so the brush has no shader until handlePaint rebuilds it.
        prepareDrawing();
    }

    /** Builds the brush so that it copies baseBitmap pixel for pixel. */
    public void prepareDrawing() {
        brushPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        brushPaint.setStrokeCap(Paint.Cap.ROUND);
        shaderBitmap = baseBitmap;
        if (baseBitmap != null) {
            // CLAMP repeats edge pixels for points painted past baseBitmap's edges.
            brushPaint.setShader(new BitmapShader(baseBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        }
    }

    public void refreshSource() {
        if (currentBitmap != null) {
            setImageBitmap(currentBitmap);
            magnifier.setBitmap(currentBitmap);
        }
        invalidate();
    }

    /** Starts over from the blurred picture and writes snapshot 0. */
    public void reset() {
        if (SpotDarkActivity.processedBitmap == null) {
            return;
        }
        // A mutable copy, so painting leaves the shared processedBitmap unchanged.
        currentBitmap = SpotDarkActivity.processedBitmap.copy(Bitmap.Config.ARGB_8888, true);
        setImageBitmap(currentBitmap);
        magnifier.setBitmap(currentBitmap);
        // NaN stops the next stroke joining from an old point and centres the preview.
        lastBitmapX = lastBitmapY = Float.NaN;
        stroking = false;
        logIndex = 0;
        writeLog();
    }

    /** Applies zoomFactor around the view centre on top of the fit scale. */
    public void updateScale() {
        computeFit();
        applyMatrix();
    }

    /** Fits the whole picture into the view, centred, without changing zoomFactor. */
    public void fitImage() {
        computeFit();
        panX = panY = 0;
        setImageMatrix(new Matrix(fitMatrix));
    }

    public void refreshPreview() {
        ImageView preview = SpotDarkActivity.previewView;
        if (preview == null) {
            return;
        }
        // The brush diameter is passed as half, so the square's side is up to twice the diameter:
        // radius 300 gives up to 1200 pixels.
        Bitmap part = magnifier.crop(lastBitmapX, lastBitmapY, (int) Math.ceil(bitmapRadius() * 2));
        if (part != null) {
            preview.setImageBitmap(part);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Before layout the view has no size and computeFit leaves fitScale 0, so the fit is
        // redone here.
        updateScale();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mode == 1) {
            handleZoom(event);
        } else if (mode == 0) {
            handlePaint(event);
        }
        return true;
    }

    private void handlePaint(MotionEvent event) {
        int action = event.getActionMasked();
        // A snapshot is written only when the gesture painted something.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (stroking) {
                stroking = false;
                logIndex++;
                writeLog();
            }
            return;
        }
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE) {
            return;
        }
        if (currentBitmap == null || baseBitmap == null) {
            return;
        }
        if (brushPaint == null || shaderBitmap != baseBitmap) {
            prepareDrawing();
        }
        // The image is drawn inside the padding, so padding is taken off before mapping.
        float[] point = {event.getX() - getPaddingLeft(), event.getY() - getPaddingTop()};
        Matrix inverse = new Matrix();
        if (getImageMatrix().invert(inverse)) {
            inverse.mapPoints(point);
        }
        float radius = bitmapRadius();
        Canvas canvas = new Canvas(currentBitmap);
        // Joins successive move points so fast strokes leave no gaps.
        if (action == MotionEvent.ACTION_MOVE && stroking) {
            brushPaint.setStyle(Paint.Style.STROKE);
            brushPaint.setStrokeWidth(radius * 2);
            canvas.drawLine(lastBitmapX, lastBitmapY, point[0], point[1], brushPaint);
        }
        brushPaint.setStyle(Paint.Style.FILL);
        // The circle is also drawn on down, so a tap leaves a dot.
        canvas.drawCircle(point[0], point[1], radius, brushPaint);
        stroking = true;
        lastBitmapX = point[0];
        lastBitmapY = point[1];
        invalidate();
        refreshPreview();
    }

    private void handleZoom(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_POINTER_DOWN && event.getPointerCount() >= 2) {
            startDistance = spacing(event);
            startZoom = zoomFactor;
        } else if (action == MotionEvent.ACTION_POINTER_UP) {
            // Panning continues from the finger that stays down.
            int remaining = event.getActionIndex() == 0 ? 1 : 0;
            lastTouchX = event.getX(remaining);
            lastTouchY = event.getY(remaining);
            startDistance = 0;
        } else if (action == MotionEvent.ACTION_MOVE && event.getPointerCount() >= 2) {
            if (startDistance > 0) {
                // Zoom scales with finger spacing, clamped to 1..8: start zoom 2 and spacing 200
                // to 300 gives 3.
                zoomFactor = Math.max(1.0f, Math.min(8.0f, startZoom * spacing(event) / startDistance));
                applyMatrix();
            }
        } else if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            // Down only records the point, so the first move's delta starts at the press.
            if (action == MotionEvent.ACTION_MOVE) {
                panX += event.getX() - lastTouchX;
                // Pan is added after the zoom, in view pixels, so a drag moves the picture as far
                // as the finger.
                panY += event.getY() - lastTouchY;
                applyMatrix();
            }
            lastTouchX = event.getX();
            lastTouchY = event.getY();
        }
    }

    private static float spacing(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    private void computeFit() {
        fitMatrix.reset();
        fitScale = 0;
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // With no bitmap or no layout, the fit stays identity and fitScale 0.
        if (currentBitmap == null || width <= 0 || height <= 0) {
            return;
        }
        int bw = currentBitmap.getWidth();
        int bh = currentBitmap.getHeight();
        if (bw <= 0 || bh <= 0) {
            return;
        }
        // View 1080x1440 and bitmap 2160x2160 give min(0.5, 0.667) = 0.5, drawn 1080x1080 and
        // moved down (1440 - 1080) / 2 = 180.
        fitScale = Math.min(width / (float) bw, height / (float) bh);
        fitMatrix.setScale(fitScale, fitScale);
        fitMatrix.postTranslate((width - bw * fitScale) / 2f, (height - bh * fitScale) / 2f);
    }

    private void applyMatrix() {
        Matrix matrix = new Matrix(fitMatrix);
        float cx = (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        matrix.postScale(zoomFactor, zoomFactor, cx, cy);
        matrix.postTranslate(panX, panY);
        setImageMatrix(matrix);
    }

    // Brush radius in bitmap pixels.
    private float bitmapRadius() {
        // zoomFactor is not divided out, so a brush covers the same bitmap area at any zoom:
        // brushRadius 150 at fitScale 0.5 is 300 pixels; fitScale 0 falls back to 1.
        return brushRadius / (fitScale > 0 ? fitScale : 1);
    }

    private void writeLog() {
        File dir = SpotDarkActivity.canvasDir;
        if (dir == null || currentBitmap == null) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(new File(dir, "canvasLog" + logIndex + ".jpg"))) {
            currentBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Keeps the picture the preview is cut from. */
    public static class Magnifier {
        /**
         * Set to currentBitmap by reset and refreshSource with no copy, so crops show fresh paint.
         */
        private Bitmap bitmap;

        public void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        // Square of up to 2 * half pixels around (cx, cy), or around the centre for NaN.
        private Bitmap crop(float cx, float cy, int half) {
            if (bitmap == null || bitmap.isRecycled()) {
                return null;
            }
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            if (Float.isNaN(cx) || Float.isNaN(cy)) {
                cx = w / 2f;
                cy = h / 2f;
            }
            // A 1000x800 picture with half 600 gives min(1200, 800) = 800.
            int size = Math.max(1, Math.min(2 * half, Math.min(w, h)));
            int left = Math.max(0, Math.min(w - size, Math.round(cx) - size / 2));
            int top = Math.max(0, Math.min(h - size, Math.round(cy) - size / 2));
            return Bitmap.createBitmap(bitmap, left, top, size, size);
        }
    }
}
