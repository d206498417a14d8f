/*
 * Lets the user place and size a soft-edged circle over an image and shows the result in a
 * separate ImageView. The view draws a red center dot, a solid inner ring and a dashed outer ring.
 * A touch either drags the center or resizes one ring. Each draw renders the source bitmap with a
 * blurred circular hole into a new bitmap for the target view, with a blur width equal to the gap
 * between the radii. configure supplies the radii, source and target that drawing relies on, and
 * after each lift the rings fade out over two seconds.
 */
package com.lorsato.mangabey.blur.image.pro.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class DrawerCircleView extends View {

	public Paint fillPaint;
	public Paint innerPaint;
	public Paint dashedPaint;

	Path path;
	/**
	 * Each touch-down sets exactly one of these three modes, and a lift clears all of them.
	 */
	boolean movingCenter = false;
	boolean resizingInner = false;
	boolean resizingOuter = false;
	float centerX = 0;
	float centerY = 0;
	/**
	 * Last touch position; 0 on either axis is read as no touch yet by onTouchEvent and onDraw.
	 */
	float touchX = 0;
	float touchY = 0;
	Bitmap canvasBitmap;

	public DrawerCircleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initPaints();
		innerPaint = new Paint();
		innerPaint.setAntiAlias(true);
		innerPaint.setDither(true);
		innerPaint.setColor(0xFFFF0000);
		innerPaint.setStyle(Paint.Style.STROKE);

		dashedPaint = new Paint();
		dashedPaint.setAntiAlias(true);
		dashedPaint.setDither(true);
		dashedPaint.setColor(0xFFFF0000);
		dashedPaint.setPathEffect(new DashPathEffect(new float[] { 5, 5 }, 1));
		dashedPaint.setStyle(Paint.Style.STROKE);

		float width = DensityUtil.dpToPx(context, 3);
		innerPaint.setStrokeWidth(width);
		dashedPaint.setStrokeWidth(width);
		// Before layout getWidth and getHeight return 0, so these values are provisional;
		// onSizeChanged recomputes them once the size is known.
		centerX = getWidth() / 2;
		centerY = getHeight() / 2;

		int maxX = getWidth() / 2;
		int maxY = getHeight() / 2;

		if (maxX > maxY) {
			maxRadius = maxX - DensityUtil.dpToPx(context, 10);
		} else {
			maxRadius = maxY - DensityUtil.dpToPx(context, 10);
		}

	}

	Bitmap sourceBitmap;
	int maxRadius;
	int innerRadius;
	int outerRadius;
	float blurRadius;
	ImageView targetView;
	public ValueAnimator alphaAnimator;

	float offset;

	private Bitmap updateShadowImage(float x, float y) {
		try {
			if (sourceBitmap != null) {

				// The blur spreads over the gap between the rings, so inner 100 and outer 160 give
				// a 60px soft edge.
				blurRadius = outerRadius - innerRadius;

				Paint blurPaint = new Paint();
				blurPaint.setStyle(Paint.Style.FILL);

				blurPaint.setMaskFilter(new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL));
				blurPaint.setAntiAlias(true);

				Bitmap temp = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);

				Canvas canvas = new Canvas(temp);

				Path path = new Path();

				// Blurred circle that masks the source bitmap
				path.addCircle(x, y, outerRadius, Path.Direction.CW);
				canvas.drawPath(path, blurPaint);

				// SRC_OUT keeps the source only where the blurred circle is absent, so the image
				// shows outside the circle, fades across the blurred edge and is transparent at
				// the center.
				blurPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
				blurPaint.setMaskFilter(null);
				canvas.drawBitmap(sourceBitmap, 0, 0, blurPaint);

				// The new bitmap goes to the target view, while the method returns the unchanged
				// source.
				targetView.setImageBitmap(temp);

			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return sourceBitmap;
	}

	Context context;

	private void initPaints() {
		path = new Path();
		fillPaint = new Paint();
		fillPaint.setAntiAlias(true);
		fillPaint.setDither(true);
		fillPaint.setColor(0xFFFF0000);
		fillPaint.setStyle(Paint.Style.FILL);
	}

	private void startFadeAnimation() {
		alphaAnimator = ValueAnimator.ofInt(255, 0);
		alphaAnimator.setDuration(2000);
		AlphaUpdateListener alphaUpdateListener = new AlphaUpdateListener();
		alphaAnimator.addUpdateListener(alphaUpdateListener);
		alphaAnimator.start();
		alphaAnimator.addListener(new EmptyAnimatorListener());
	}

	@Override
	protected void onDraw(Canvas canvas) {

		float drawCenterX, drawCenterY;
		// While the center is being dragged, the rings follow the raw touch point; the stored
		// center catches up at the next touch event.
		if (movingCenter && !resizingInner && !resizingOuter && touchX != 0 && touchY != 0) {
			canvas.drawCircle(touchX, touchY, DensityUtil.dpToPx(context, 10), fillPaint);
			canvas.drawCircle(touchX, touchY, innerRadius, innerPaint);
			drawCenterX = touchX;
			drawCenterY = touchY;
		} else {
			canvas.drawCircle(centerX, centerY, DensityUtil.dpToPx(context, 10), fillPaint);
			canvas.drawCircle(centerX, centerY, innerRadius, innerPaint);
			drawCenterX = centerX;
			drawCenterY = centerY;
		}
		canvas.drawCircle(drawCenterX, drawCenterY, outerRadius, dashedPaint);
		// The mask is rebuilt on every draw, allocating a full-size bitmap each time, and it uses
		// the stored center rather than the touch point.
		updateShadowImage(centerX, centerY);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		canvasBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

		centerX = getWidth() / 2;
		centerY = getHeight() / 2;

		int maxX = getWidth() / 2;
		int maxY = getHeight() / 2;

		// The outer-ring limit is the larger half-dimension minus 10dp, so a 1080x1920 view where
		// 10dp is 30px gives 960 - 30 = 930.
		if (maxX > maxY) {
			maxRadius = maxX - DensityUtil.dpToPx(context, 10);
		} else {
			maxRadius = maxY - DensityUtil.dpToPx(context, 10);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Stores the previous drag point as the center before reading the new one, so the center
		// lags the finger by one event.
		if (touchX != 0 && touchY != 0 && movingCenter) {
			centerX = touchX;
			centerY = touchY;
		}
		touchX = event.getX();
		touchY = event.getY();
		switch (event.getAction()) {

		case MotionEvent.ACTION_DOWN:
			// A new touch stops any running fade and makes all rings fully opaque again.
			if (alphaAnimator != null)
				alphaAnimator.cancel();
			innerPaint.setAlpha(255);
			dashedPaint.setAlpha(255);
			fillPaint.setAlpha(255);
			float diffX, diffY;

			diffX = touchX - centerX;
			diffY = touchY - centerY;
			// The hit test uses this distance. Within 25px plus or minus 10dp of the center moves
			// it; with 10dp = 30px that is anything under 55px, since the lower bound is negative.
			// Within 10dp of the outer ring but not of the inner ring resizes the outer ring. Any
			// other touch, however far away, resizes the inner ring.
			double distCenterPoint = Math.sqrt((diffX * diffX) + (diffY * diffY));

			// Near the center handle: move; near the outer ring only: resize outer; else resize inner
			if (distCenterPoint > 25 - DensityUtil.dpToPx(context, 10)
					&& distCenterPoint < DensityUtil.dpToPx(context, 10) + 25) {
				centerX = touchX;
				centerY = touchY;
				movingCenter = true;
				resizingInner = false;
				resizingOuter = false;
			} else if (!(distCenterPoint > innerRadius - DensityUtil.dpToPx(context, 10)
					&& distCenterPoint < innerRadius + DensityUtil.dpToPx(context, 10))
					&& distCenterPoint > outerRadius - DensityUtil.dpToPx(context, 10)
					&& distCenterPoint < outerRadius + DensityUtil.dpToPx(context, 10)) {
				movingCenter = false;
				resizingOuter = true;
				resizingInner = false;
			} else {
				movingCenter = false;
				resizingInner = true;
				resizingOuter = false;
			}
			break;

		case MotionEvent.ACTION_MOVE:
			innerPaint.setAlpha(255);
			dashedPaint.setAlpha(255);
			fillPaint.setAlpha(255);
			float diffX1 = touchX - centerX;
			float diffY1 = touchY - centerY;

			double distCenterPoint1 = Math.sqrt((diffX1 * diffX1) + (diffY1 * diffY1));
			// Truncated to whole pixels because the radii are ints.
			int dist = (int) distCenterPoint1;

			if (resizingInner) {
				// Keeps the inner ring at least 30px inside the outer one; breaking here also
				// skips the redraw.
				if (outerRadius - 30 <= dist)
					break;
				innerRadius = dist;
			} else if (movingCenter && !resizingOuter) {
				// moving the center changes no radius
			} else {
				// A distance below maxRadius and above inner+30 moves the outer ring, one in the
				// 30px just under the outer ring is ignored, and a smaller one moves the inner
				// ring. With inner 100 and outer 130: 200 sets outer to 200, 120 is ignored, 50
				// sets inner to 50.
				if (maxRadius > dist && dist > innerRadius + 30)
					outerRadius = dist;
				else if (outerRadius - 30 <= dist)
					break;
				else
					innerRadius = dist;
			}
			updateShadowImage(centerX, centerY);
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			if (movingCenter)
				movingCenter = false;
			if (resizingInner)
				resizingInner = false;
			if (resizingOuter)
				resizingOuter = false;

			// Lifting starts the two-second fade of all three paints from full alpha to zero.
			startFadeAnimation();
			break;
		}
		return true;
	}

	class AlphaUpdateListener implements ValueAnimator.AnimatorUpdateListener {
		@Override
		public void onAnimationUpdate(ValueAnimator animation) {
			// Every animation frame applies the same alpha to all three paints and then redraws.
			innerPaint.setAlpha((Integer) animation.getAnimatedValue());
			dashedPaint.setAlpha((Integer) animation.getAnimatedValue());
			fillPaint.setAlpha((Integer) animation.getAnimatedValue());

			invalidate();
		}
	}

	/**
	 * Listener with empty bodies that reacts to no animation event.
	 */
	class EmptyAnimatorListener implements Animator.AnimatorListener {

		public EmptyAnimatorListener() {
			super();
		}

		@Override
		public void onAnimationCancel(Animator animation) {

		}

		@Override
		public void onAnimationEnd(Animator animation) {

		}

		@Override
		public void onAnimationRepeat(Animator animation) {

		}

		@Override
		public void onAnimationStart(Animator animation) {

		}
	}

	public void setSourceBitmap(Bitmap sourceBitmap) {
		this.sourceBitmap = sourceBitmap;
		// Redrawing runs onDraw, which rebuilds the target image from the new source.
		invalidate();
	}

	public void configure(int innerRadius, Bitmap bitmap, ImageView targetView, float width, float offset) {
		this.innerRadius = innerRadius;
		// The outer ring starts 30px out, which is the minimum gap the drag logic keeps between
		// the rings.
		this.outerRadius = innerRadius + 30;
		this.sourceBitmap = bitmap;
		this.targetView = targetView;
		this.offset = offset;
		this.invalidate();

	}
}
