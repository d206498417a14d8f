/*
 * Draws an adjustable straight blur band over an image and pushes the composited result into an
 * ImageView. configure supplies the inner half-width, the source bitmap and the target ImageView.
 * Each onDraw then rebuilds the composite through drawBlurMask and draws red guide lines on top.
 * onTouchEvent picks a handle on ACTION_DOWN by setting boolean flags: the center, the whole band
 * for rotation, or one of four edge lines. ACTION_MOVE then updates centerX/centerY, angle, radius
 * or outerRadius. ACTION_UP clears the flags and fades the guides by animating paint alpha from
 * 255 to 0 over two seconds.
 */
package com.lorsato.mangabey.blur.image.pro.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BlurMaskFilter;
import android.graphics.BlurMaskFilter.Blur;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * The band is centered on (centerX, centerY) and tilted by angle degrees. Its inner edges lie
 * radius px and its outer edges outerRadius px from its center line. Horizontally it runs from
 * -(diagonal - width) to 2 * diagonal - width, so it still covers the view when rotated. For a 300
 * by 400 view, diagonal is 500 and the band runs from -200 to 700.
 */
public class DrawerRectView extends View {

	
	/**
	 * initPaints must run first because fillPaint is created there and its stroke width is set
	 * below. The center and maxRadius worked out here come from getWidth and getHeight;
	 * onSizeChanged sets them again once the view has been measured.
	 */
	public DrawerRectView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initPaints();
		strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);
        strokePaint.setColor(Color.RED);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.MITER);
        
        dashPaint = new Paint();
        dashPaint.setAntiAlias(true);
        dashPaint.setDither(true);
        dashPaint.setColor(Color.RED);
        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setStrokeJoin(Paint.Join.MITER);
        // Dashes are 5 px on and 5 px off, with a phase of 1.
        dashPaint.setPathEffect(new DashPathEffect(new float[]{5,5}, 1));
       
        float strokeWidth = DensityUtil.dpToPx(context, 3);
        
        strokePaint.setStrokeWidth(strokeWidth);
        fillPaint.setStrokeWidth(strokeWidth);
        dashPaint.setStrokeWidth(strokeWidth); 
        dashPaint.setAlpha(255);
		centerX = getWidth()/2;
		centerY = getHeight()/2;
		
		
			int viewCenterWidth = getWidth()/2;
			int viewCenterHeight = getHeight()/2;
			
			// maxRadius is the larger half-dimension less 10 dp. For a 600 by 800 view where 10 dp
			// is 20 px, 400 wins and maxRadius is 380.
			if(viewCenterWidth > viewCenterHeight)
			maxRadius = viewCenterWidth - DensityUtil.dpToPx(context, 10);
			else  maxRadius =  viewCenterHeight - DensityUtil.dpToPx(context, 10);
		 
	}
	
	 private void initPaints() {
	        path = new Path();
	        
	        fillPaint = new Paint();
	        fillPaint.setAntiAlias(true);
	        fillPaint.setDither(true);
	        fillPaint.setColor(Color.RED);
	        fillPaint.setStyle(Paint.Style.FILL);
	        fillPaint.setStrokeJoin(Paint.Join.MITER);
	        
	 }
	/**
	 * ACTION_DOWN sets at most one of these four edge-drag flags, because each branch that sets
	 * one clears the other three; ACTION_UP clears all of them.
	 */
	boolean bigBottomDragging=false,bigUpDragging=false,smallBottomDragging=false,smallUpDragging=false;
	double startAngle=0;
	public Paint strokePaint,fillPaint,dashPaint;
	float touchX=0,touchY=0;
	Path path;
	boolean  showCenterDot=true;
	/**
	 * Band tilt in degrees, positive counter-clockwise, because y is flipped in atan2 and canvases
	 * rotate by -angle; rotation keeps it within -180 to 180.
	 */
	double angle=0;
	boolean rotating=false;
	/**
	 * Difference between the band angle and the finger's angle at touch-down, so a rotation
	 * carries on from the current tilt instead of snapping to the finger.
	 */
	double angleOffset=0;
	boolean firstDraw=true;
	boolean movingCenter=false;
	boolean rotateEnded=false;
    Context context;
    Bitmap sourceBitmap;
    Bitmap offscreenBitmap;
    float centerX=0,centerY=0;
	int radius;
	int outerRadius;
	boolean rotateCancelled=false;
	float blurRadius;
	public ValueAnimator fadeAnimator;
	/**
	 * Used only when outerRadius equals radius, in which case the blur radius becomes blurBase /
	 * 10.
	 */
	float blurBase;
	ImageView imageView;
	boolean showRotateRect=false;
	double diagonal;
	/**
	 * Upper limit for outerRadius while an outer edge is being dragged.
	 */
	int maxRadius;
	double touchStartAngle=0;
	/**
	 * Builds the blurred-band composite into a new ARGB_8888 bitmap the size of sourceBitmap and
	 * hands it to imageView. It returns sourceBitmap, not the composite. sourceBitmap and
	 * imageView must be set through configure before the first onDraw, because onDraw calls this
	 * on every pass.
	 */
	private Bitmap drawBlurMask(int degrees) {
		Bitmap offscreenBitmap ;
		
			// The blur spreads over the gap between the edges: with radius 100 and outerRadius 140
			// it is 40. A zero gap falls back to blurBase / 10, which keeps the mask filter from
			// getting a zero radius.
			if(outerRadius-radius !=0)
			blurRadius=(outerRadius-radius);
			else   blurRadius=blurBase/10;
			
	    Paint blurMaskPaint = new Paint();
	
	    blurMaskPaint.setStyle(Style.FILL);
	    blurMaskPaint.setMaskFilter(new BlurMaskFilter(blurRadius,Blur.NORMAL));
	    blurMaskPaint.setAntiAlias(true);
	    // A new bitmap is allocated on each call, sized to the source image rather than to the
	    // view.
	    offscreenBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Config.ARGB_8888);
	    
	    Canvas drawCanvas = new Canvas(offscreenBitmap);
	    
	    Path path = new Path();
	   
	   
	    drawCanvas.save();
	    // Rotating the canvas by -degrees about the band center tilts the mask the same way onDraw
	    // tilts the guide lines.
	    if(degrees!=0)
	    drawCanvas.rotate(-degrees, centerX, centerY);
	    // The filled rectangle covers the band out to its outer edges, ±outerRadius around
	    // centerY.
	    path.addRect(-((int)diagonal-getWidth()), centerY-outerRadius , ((int)diagonal)+(((int)diagonal)-getWidth()), centerY+outerRadius, Path.Direction.CW);
	    
	    
	    drawCanvas.drawPath(path, blurMaskPaint);
	   
	    drawCanvas.restore();
	    // SRC_OUT keeps the source only where the blurred band left the bitmap transparent. The
	    // image is cut away inside the band and fades in across its soft edges.
	    blurMaskPaint.setXfermode(new PorterDuffXfermode(Mode.SRC_OUT));
	    // The mask filter is cleared so that drawing the source bitmap is not blurred as well.
	    blurMaskPaint.setMaskFilter(null);
	    drawCanvas.drawBitmap(sourceBitmap, 0, 0, blurMaskPaint);
	    imageView.setImageBitmap(offscreenBitmap);
	    return sourceBitmap;
	}

	 /**
	  * Runs alpha 255→0 over 2000 ms; ACTION_DOWN cancels it and restores full alpha, so touching
	  * again brings the guides back.
	  */
	 private void startFadeAnimation() {
			fadeAnimator = ValueAnimator.ofInt(255,0);
			fadeAnimator.setDuration(2000);
			fadeAnimator.addUpdateListener(new AlphaUpdateListener());
			fadeAnimator.start();
			fadeAnimator.addListener(new EmptyAnimatorListener());
			
	 }
	 /**
	  * Receives the fade animator's lifecycle callbacks and does nothing in any of them.
	  */
	 class EmptyAnimatorListener implements Animator.AnimatorListener {

         @Override
         public void onAnimationStart(Animator animator) {


         }

         @Override
         public void onAnimationEnd(Animator animator) {

         }

         @Override
         public void onAnimationCancel(Animator animator) {

         }

         @Override
         public void onAnimationRepeat(Animator animator) {

         }
     }
	 
	 protected void onDraw(Canvas canvas) {	
		 
		 // Both branches rebuild the mask and call invalidate, which schedules another draw; the
		 // first pass also clears firstDraw.
		 if(movingCenter || !firstDraw){
			
			 drawBlurMask((int)angle);
				invalidate();
		 }else {
			
			 drawBlurMask((int)angle);
			 invalidate();
			 firstDraw=false;
		 }	
		 // While rotating, the inner edges are drawn solid; drawBlurMask is called again after the
		 // canvas is restored.
		 if(showRotateRect){
			canvas.save();
			canvas.rotate(-((int)angle), centerX, centerY);
			canvas.drawRect(new Rect(-(((int)diagonal-getWidth())), (int)(centerY-radius),((int)diagonal)+(((int)diagonal)-getWidth()), (int)(centerY+radius)), strokePaint);
		    canvas.restore();
		    drawBlurMask((int)angle);
		 }
		 
		if( smallUpDragging || smallBottomDragging ) {
			canvas.save();
			canvas.rotate(-((int)angle), centerX, centerY);
			canvas.drawRect(new Rect(-(((int)diagonal-getWidth())), (int)(centerY-radius),((int)diagonal)+(((int)diagonal)-getWidth()), (int)(centerY+radius)), strokePaint);
		    canvas.restore();
		    drawBlurMask((int)angle);
		}
		if( bigUpDragging || bigBottomDragging ) {
			
			canvas.save();
			canvas.rotate(-((int)angle), centerX, centerY);
			
			canvas.drawRect(new Rect(-(((int)diagonal-getWidth())), (int)(centerY-radius),((int)diagonal)+(((int)diagonal)-getWidth()), (int)(centerY+radius)), strokePaint);
		    canvas.restore();
		    drawBlurMask((int)angle);
		}
		// The dot has a 10 dp radius; inner edges are solid and outer edges dashed. Fading lowers
		// only paint alpha, so the guides disappear while the composite in imageView stays.
		if(showCenterDot) {
			canvas.drawCircle(centerX, centerY, DensityUtil.dpToPx(context, 10), fillPaint);
			
			 
			    canvas.save();
			    canvas.rotate(-((int)angle), centerX, centerY);
			    canvas.drawRect(new Rect(-(((int)diagonal-getWidth())), (int)(centerY-radius),((int)diagonal)+(((int)diagonal)-getWidth()), (int)(centerY+radius)), strokePaint);
				canvas.drawRect(new Rect(-(((int)diagonal-getWidth())), (int)(centerY-outerRadius) ,((int)diagonal)+(((int)diagonal)-getWidth()), (int)(centerY+outerRadius)), dashPaint);
			    canvas.restore();
			
		}
	}
	 /**
	  * Tests a 20 dp tall strip centered on one inner edge: "CheckSmallUpRact" selects the upper
	  * edge and any other string the lower one.
	  */
	 private boolean hitTestSmallRect(float x, float y, String select)
		{
			
			// band around the inner edge, in unrotated view space
			Path hitPath = new Path();
			
			if(select.equals("CheckSmallUpRact"))
				hitPath.addRect(-(((int)diagonal-getWidth())), centerY-radius-DensityUtil.dpToPx(context, 10),  ((int)diagonal)+(((int)diagonal)-getWidth()), centerY-radius+DensityUtil.dpToPx(context, 10), Path.Direction.CW);
			else    
				hitPath.addRect(-(((int)diagonal-getWidth())), centerY+radius-DensityUtil.dpToPx(context, 10), ((int)diagonal)+(((int)diagonal)-getWidth()), centerY+radius+DensityUtil.dpToPx(context, 10), Path.Direction.CW);
			
			

			Matrix rotation = new Matrix();
			// Uses the same -angle about the center as the canvas rotation, so hit areas follow
			// the drawn lines.
			rotation.postRotate(-((int)angle),centerX,centerY);// use angle
			hitPath.transform(rotation);
			
			RectF pathBounds = new RectF();
			hitPath.computeBounds(pathBounds, true);

			// Region with clip.
			Region hitRegion = new Region();
			// Region.setPath needs a clip; clipping to the path's own bounds keeps the whole
			// rotated shape. The touch point is truncated to ints before the test.
			hitRegion.setPath(hitPath, new Region((int)pathBounds.left, (int)pathBounds.top, (int)pathBounds.right, (int)pathBounds.bottom));

			if(hitRegion.contains((int)x,(int)y)){
			  return true;
			}
			return false;
		}
	 /**
	  * "CheckBigRact" tests the whole band between the outer edges, "CheckBigUpRact" a 20 dp strip
	  * on the upper outer edge, and any other string the lower outer strip.
	  */
	 private boolean hitTestBigRect(float x, float y , String select)
		{
			// band around the outer edge (or the whole area), in unrotated view space
			Path hitPath = new Path();
			if(select.equals("CheckBigRact"))
					hitPath.addRect(-(((int)diagonal-getWidth())), centerY-outerRadius , ((int)diagonal)+(((int)diagonal)-getWidth()), centerY+outerRadius, Path.Direction.CW);
			else if(select.equals("CheckBigUpRact"))
					hitPath.addRect(-(((int)diagonal-getWidth())), centerY-outerRadius-DensityUtil.dpToPx(context, 10), ((int)diagonal)+(((int)diagonal)-getWidth()), centerY-outerRadius+DensityUtil.dpToPx(context, 10), Path.Direction.CW);
			else
					hitPath.addRect(-(((int)diagonal-getWidth())), centerY+outerRadius-DensityUtil.dpToPx(context, 10), ((int)diagonal)+(((int)diagonal)-getWidth()), centerY+outerRadius+DensityUtil.dpToPx(context, 10), Path.Direction.CW);
			

			Matrix rotation = new Matrix();
			rotation.postRotate(-(int)angle,centerX,centerY);// use angle
			hitPath.transform(rotation);
			
			RectF pathBounds = new RectF();
			hitPath.computeBounds(pathBounds, true);

			// Region with clip.
			Region hitRegion = new Region();
			hitRegion.setPath(hitPath, new Region((int)pathBounds.left, (int)pathBounds.top, (int)pathBounds.right, (int)pathBounds.bottom));
			if(hitRegion.contains((int)x,(int)y)){
			  return true;
			}
			return false;
		}
	 /**
	  * Puts the band center back in the middle of the view and recomputes diagonal; a 300 by 400
	  * view gives 500.
	  */
	 protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		offscreenBitmap = Bitmap.createBitmap(w, h, Config.ARGB_8888);
		
		centerX = getWidth()/2;
		centerY = getHeight()/2;
		diagonal = Math.sqrt(Math.pow(getWidth(), 2) + Math.pow(getHeight(), 2));
			int viewCenterWidth = getWidth()/2;
			int viewCenterHeight = getHeight()/2;
			
			if(viewCenterWidth > viewCenterHeight)
			maxRadius = viewCenterWidth - DensityUtil.dpToPx(context, 10);
			else  maxRadius =  viewCenterHeight - DensityUtil.dpToPx(context, 10);
		}
		/**
		 * Returns true for every event so the view keeps receiving the whole gesture.
		 */
		public boolean onTouchEvent(MotionEvent event) {
			touchX=event.getX();
			touchY=event.getY();
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				
				if(fadeAnimator != null) fadeAnimator.cancel();
				
				strokePaint.setAlpha(255);
				fillPaint.setAlpha(255);
				dashPaint.setAlpha(255);
				
				float dx = touchX -centerX;
				float dy = touchY - centerY;
				double r = Math.sqrt(dx * dx + dy * dy);
				
				// A touch whose distance from the center is within 10 dp either side of 25 px
				// grabs the center handle.
				if(r > 25- DensityUtil.dpToPx(context, 10) && r < 25+DensityUtil.dpToPx(context, 10)){
					
					// True when the band is within 25 degrees of horizontal, including beyond
					// ±155. Then only centerY jumps to the finger, for example at angle 10;
					// otherwise only centerX does.
					if((angle<=-155 || angle>=-25) && (angle <=25 || angle>=155)){
						centerY = touchY;
					}else {
						centerX = touchX;
					}
					movingCenter = true;
					smallUpDragging =false;
					smallBottomDragging =false;
					bigUpDragging =false;
					bigBottomDragging =false;
				} else if(hitTestBigRect(touchX, touchY, "CheckBigRact") ){//Center Rect
					movingCenter = false;
					rotating = true;
					showRotateRect = true;
					smallUpDragging =false;
					invalidate();
				}
				// These tests run even after the branches above, in the order upper inner, lower
				// inner, upper outer, lower outer. The last strip that matches decides which flag
				// stays set.
				if( hitTestSmallRect(touchX,touchY,"CheckSmallUpRact") ){// small upper Rect
					
						movingCenter = false;
						rotating = false;
						showRotateRect = false;
						smallUpDragging =true;
						smallBottomDragging =false;
						bigUpDragging =false;
						bigBottomDragging =false;
						invalidate();
					
				}
				if( hitTestSmallRect(touchX,touchY,"CheckSmallBottomRact") ){//small bottom Rect
					
						movingCenter = false;
						rotating = false;
						showRotateRect = false;
						smallUpDragging =false;
						smallBottomDragging =true;
						bigUpDragging =false;
						bigBottomDragging =false;
						invalidate();
					
				}
				if( hitTestBigRect(touchX,touchY,"CheckBigUpRact") ){//big upper Rect
					
						movingCenter = false;
						rotating = false;
						showRotateRect = false;
						smallUpDragging =false;
						smallBottomDragging =false;
						bigUpDragging =true;
						bigBottomDragging =false;
						invalidate();
					
				}
				if( hitTestBigRect(touchX,touchY,"CheckBigBottomRact") ){// big bottom Rect
					
						movingCenter = false;
						rotating = false;
						showRotateRect = false;
						smallUpDragging =false;
						smallBottomDragging =false;
						bigUpDragging =false;
						bigBottomDragging =true;
						invalidate();
				}
				startAngle=angle;
				// Finger angle in degrees, with y flipped. With angle 30 and a touch at 90,
				// angleOffset is -60, so moving to 100 gives angle 40.
				touchStartAngle = Math.atan2(centerY - touchY, touchX - centerX) * 180 / Math.PI;
				angleOffset = startAngle - touchStartAngle;
				
			
				break;
			case MotionEvent.ACTION_UP:
				
					if(movingCenter){
						movingCenter =false;
						// The center is only dropped at the finger inside a margin box: 25 px from
						// the top, 20 px from the bottom and right, and 5 px from the left.
						if(touchY>25 && touchY<getHeight()-20 && touchX>5 && touchX<getWidth()-20){
							movingCenter = false;
							centerX = touchX;
							centerY = touchY;
						}
					}
					if(rotating){
						
						showRotateRect = false;
						rotating =false;
						rotateEnded=false;
						rotateCancelled=false;
			    		
					}
					if(smallUpDragging ){
						
						smallUpDragging =false;
			    		
			    	
					}
					if(smallBottomDragging ){
						
						smallBottomDragging =false;
			    		
			    		
					}
					if(bigUpDragging ){
						
						bigUpDragging =false;
			    		
			    	
					}
					if(bigBottomDragging ){
						
						bigBottomDragging =false;
			    		
			    		
					}
					// The fade starts on every ACTION_UP, whichever handle was held.
					startFadeAnimation();
				
				break;
			case MotionEvent.ACTION_MOVE:
				strokePaint.setAlpha(255);
				fillPaint.setAlpha(255);
				dashPaint.setAlpha(255);
				
				// Uses the same margin box as ACTION_UP; the mask is rebuilt at once so the image
				// follows the drag.
				if(movingCenter && touchY>25 && touchY<getHeight()-20 && touchX>5 && touchX<getWidth()-20){
						centerX = touchX;
						centerY = touchY;
						drawBlurMask((int)angle);
						invalidate();
				}
				if(rotating){
					
					double deltaX = touchX - centerX;
					double deltaY = centerY - touchY;
					angle = Math.atan2(deltaY, deltaX) * 180 / Math.PI;
					
					
				 Log.e("angle is",angle+" ,"+angleOffset);
					 
					 // The sum is brought back into -180 to 180 for the horizontal test on ACTION_DOWN.
					 angle = Math.IEEEremainder(angle + angleOffset, 360);
				
					showRotateRect = true;
					
					invalidate();
				
			}
					
				if( smallUpDragging ) {
					
					
					float dx1 = touchX - centerX;
					float dy1 = touchY - centerY;
					double valueRot = angle/(180/Math.PI);
					
				     double rotationAngle = (Math.atan2(dy1,dx1));
				     rotationAngle =  -(valueRot + rotationAngle);
				     // realR is the finger's distance above the band's center line in the rotated
				     // frame. At angle 0, a finger 50 px straight above the center gives atan2 =
				     // -π/2, so sin(π/2)·50 = 50.
				     int realR = (int)(Math.sin(rotationAngle)*Math.sqrt(dx1 * dx1 + dy1 * dy1));
					// Values from 15 up to outerRadius - 30 are taken. Larger values leave radius
					// unchanged, and smaller ones clamp it to 15.
					if(realR >= 15  &&  realR < outerRadius-30){
						radius = realR;
						Log.e("radious nowA",""+radius);
				      invalidate();
					}else if(realR>=15){
						//Do nothing
						Log.e("radious nowC",""+radius);
					}else {
						Log.e("radious nowB",""+radius);
						radius =15;
						invalidate();
					}

					

				}
				if(smallBottomDragging) {
					
					
					float dx1 = touchX - centerX;
					float dy1 = touchY - centerY;
	
					double valueRot = angle/(180/Math.PI);
					
				     double rotationAngle = (Math.atan2(dy1,dx1));
				     // Mirrors the upper-edge projection for the lower side. At angle 0, a finger
				     // 50 px below gives sin(π/2)·50 = 50.
				     rotationAngle =  rotationAngle + valueRot;
				     int realR = (int)(Math.sin(rotationAngle)*Math.sqrt(dx1 * dx1 + dy1 * dy1))	;	

					if(realR >= 15  &&  realR < outerRadius-30){
						radius = realR;
						Log.e("radious nowA",""+radius);
				      invalidate();
					}else if(realR>=15){
						//Do nothing
						Log.e("radious nowC",""+radius);
					}else {
						Log.e("radious nowB",""+radius);
						radius =15;
						invalidate();
					}

					

				}
				if(bigUpDragging) {
					
					
					float dx1 = touchX - centerX;
					float dy1 = touchY - centerY;
	
					double valueRot = angle/(180/Math.PI);
					
				     double rotationAngle = (Math.atan2(dy1,dx1));
				     rotationAngle =  -(valueRot + rotationAngle);
				     int realR = (int)(Math.sin(rotationAngle)*Math.sqrt(dx1 * dx1 + dy1 * dy1))	;	

					// The outer edge must stay at least 30 px beyond the inner one, so smaller
					// values clamp outerRadius to radius + 30. Values above maxRadius are ignored.
					if(realR < radius +30 || realR>maxRadius ){
						if(realR < radius +30){
						outerRadius=radius+30;
						invalidate();
						}
					}else {
						outerRadius = realR;
						invalidate();
					}

					

				}
				if(bigBottomDragging) {
					
					
					float dx1 = touchX - centerX;
					float dy1 = touchY - centerY;
	
					double valueRot = angle/(180/Math.PI);
					
				     double rotationAngle = (Math.atan2(dy1,dx1));
				     rotationAngle =  rotationAngle + valueRot;
				     int realR = (int)(Math.sin(rotationAngle)*Math.sqrt(dx1 * dx1 + dy1 * dy1))	;	

					 // Values below radius + 30 clamp to radius + 30 before being assigned. Values
					 // above maxRadius leave it unchanged, as with the upper handle.
					 if(realR < radius +30 || realR>maxRadius ){
						 if(realR < radius +30){
							 
							 realR=radius+30;
							 
						 }else realR=outerRadius;
					 }
					 outerRadius = realR;
					 invalidate();
					}

			
		
			break;
			
		}
			return true;
	}
		
		
/**
 * Replaces the image that the next drawBlurMask call composites.
 */
public void setSourceBitmap(Bitmap bitmap){
		sourceBitmap=bitmap;
	   	invalidate();
	   	
	}

public void configure( int radius,Bitmap sourceBitmap,ImageView imageView ,float blurradius, float blurRadiusbase ) {

	this.radius=radius;
	// The outer edge starts 20 dp outside the inner edge. The blurradius stored below is
	// recomputed by drawBlurMask on each call.
	this.outerRadius=radius+DensityUtil.dpToPx(context, 20);
	this.sourceBitmap=sourceBitmap;
	this.imageView=imageView;
	this.blurRadius=blurradius;
	this.blurBase=blurRadiusbase;
	
	
	invalidate();
	
	
}
		
/**
 * On each frame, copies the animated alpha to all three paints and requests a redraw.
 */
class AlphaUpdateListener implements ValueAnimator.AnimatorUpdateListener {

   
	@Override
    public void onAnimationUpdate(ValueAnimator animator) {
        strokePaint.setAlpha((Integer) animator.getAnimatedValue());
		fillPaint.setAlpha((Integer) animator.getAnimatedValue());
		dashPaint.setAlpha((Integer) animator.getAnimatedValue());

        // force invalidate
		invalidate();
    }
}	

}
