package com.melvelia.splash;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;

import com.melvelia.splash.model.Lookup;
import com.melvelia.splash.model.Splash;

import java.util.HashMap;

/**
 * Adds eight pulsing touch markers around the circle, and maps touch positions to trait sectors
 * using the calculator's trait data.
 */
public class TouchableSplashView extends AnimatedSplashView {

    protected boolean drawTouchPoints;

    /**
     * Animated between 0 and 1. At 0 the markers have zero radius. This initialiser runs after
     * initPaints, which does not touch this field.
     */
    protected float touchRadiusFactor = 0;

    protected Paint touchPaint;

    private boolean animating = false;

    private ValueAnimator touchAnimator;

    /**
     * An inner class, so it reads the outer view's calculator, splashes and splashType.
     */
    protected class TouchPoint {
        public float centerX;
        public float centerY;
        public float touchX;
        public float touchY;
        public float radius;
        public float deltaX;
        public float deltaY;
        public float distance;
        public int distancePercent;
        public double angleRadians;
        public double angleDegrees;
        public int sectorIndex;
        public HashMap<String, Object> sector;
        public int action;
        public MotionEvent event;

        public TouchPoint(MotionEvent event,
                          float centerX,
                          float centerY,
                          float touchX,
                          float touchY,
                          float radius,
                          Integer sectorIndex) {
            this.event = event;
            this.centerX = centerX;
            this.centerY = centerY;
            this.touchX = touchX;
            this.touchY = touchY;
            this.radius = radius;
            this.deltaX = this.touchX - this.centerX;
            this.deltaY = this.touchY - this.centerY;
            // Distance is capped at the radius, so distancePercent never exceeds 100. For example,
            // a delta of (60, 80) gives a distance of 100, which is 50 on a radius of 200.
            this.distance = (float) Math.sqrt((this.deltaX * this.deltaX) + (this.deltaY * this.deltaY));
            if (this.distance > radius) this.distance = radius;
            this.distancePercent = Math.round(this.distance / radius * 100);
            // Screen y grows downward, so after the +90° shift 0° is straight up and angles grow
            // clockwise: right is 90, down 180, left 270. The upper-left quadrant comes out
            // negative and is wrapped by adding 360.
            this.angleRadians = Math.atan2(this.deltaY, this.deltaX) + (Math.PI / 2); // we need to translate into physics 0.
            this.angleDegrees = Math.toDegrees(this.angleRadians);
            if (this.angleDegrees < 0.0) this.angleDegrees += 360.0;

            // This method calculates which sector contains the selected point, giving us the
            // opportunity to pass the sectorIndex into the constructor. This is necessary to
            // support multi-touch operations.
            if (sectorIndex == null) {
                // Find the trait associated with this angle.
                int index = 0;
                // Each trait owns a 45° window around its "degrees" value, which must be a Double
                // in a HashMap. The comparisons are strict, so an angle exactly on a boundary
                // matches no trait and falls back to index 0.
                int count = calculator.getTraitData().size();
                for (index = 0; index < count; index++) {
                    double degrees = (double) calculator.getTraitData().get(index).get("degrees");
                    if (this.angleDegrees > (degrees - 22.5) && this.angleDegrees < (degrees + 22.5))
                        break;
                }

                // Handle case where we went past the last trait.
                if (index == count) index = 0;

                this.sectorIndex = index;
            } else {
                this.sectorIndex = sectorIndex;
            }
            this.sector = calculator.getTraitData().get(this.sectorIndex);

            // The action without its pointer index.
            this.action = MotionEventCompat.getActionMasked(this.event);
        }


        /*
            This method determines if a touch point is too far away
            from a splash edge for us to detect it. When this
            happens, we should not process the selection.
        */
        protected boolean isWithinRange() {
            // A touch is in range if it is no further than 100 px beyond any splash's reach in
            // that sector. For example, a radius of 300 and an aspect of 50% give a limit of 250.
            // A sector missing from the scores counts as 0, which leaves a limit of 100.
            boolean result = false;
            for (Splash splash : splashes) {
                SparseArray<SparseIntArray> scores = Splash.getScoresByType(splash, splashType);
                SparseIntArray aspectScores = scores.get(Lookup.ScoreType.ASPECT.ordinal());
                int aspectPercent = aspectScores.get(this.sectorIndex);
                if (this.distance <= 100 + (this.radius * (aspectPercent / 100.0))) {
                    result = true;
                    break;
                }
            }
            return result;
        }

    }

    public TouchableSplashView(Context context) {
        super(context);
    }

    public TouchableSplashView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchableSplashView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TouchableSplashView(Context context,
                               Integer borderWidth,
                               Integer borderColor,
                               Integer fillColor,
                               SplashCalculator calculator) {
        super(context, borderWidth, borderColor, fillColor, calculator);
    }

    /*
        This method finds the sector index that is the closest to the given Touch
        event.

        @param event The touch event to process.
        @param useRange If true, require the sector to be in range.
    */
    public Integer findTouchedSplash(MotionEvent event, boolean useRange) {
        float touchX = event.getX();
        float touchY = event.getY();
        // The radius matches the plain circle's radius in onDraw: half the canvas minus the
        // padding.
        TouchPoint point = new TouchPoint(event, this.centerX, this.centerY, touchX, touchY, this.getCanvasSizePx()/2 - this.padding, null);

        // With useRange this stays null for a touch that no splash reaches. Without it the nearest
        // sector is always returned.
        Integer result = null;
        if (useRange) {
            if(point.isWithinRange()) result = point.sectorIndex;
        }

        if(!useRange) result = point.sectorIndex;
        return result;
    }

    /*
        This action processes touch events for the given splash.
     */
    public boolean onTouchSplash(MotionEvent event, int actionIndex) {
        // Always reports the event as not handled.
        return false;
    }

    /*
        This action stops the touch point animation.

        @param immediate If true, cancel the animation; otherwise end it.
     */
    public void stopTouchAnimation(boolean immediate) {
        // Only a started animator is stopped, and animating is reset only in that case.
        if (this.touchAnimator != null && this.touchAnimator.isStarted()) {
            if (immediate)
                this.touchAnimator.cancel();
            else
                this.touchAnimator.end();
            this.animating = false;
        }
    }

    /*
      This action initialises the paints.
      */
    @Override
    public void initPaints() {
        // This runs inside the SplashView constructor, before this class's field initialisers.
        // touchPaint has no initialiser, so the paint set here survives.
        super.initPaints();

        // Initialise the paints.
        touchPaint = new Paint();
        this.touchPaint.setAntiAlias(true);
        this.touchPaint.setStyle(Paint.Style.FILL);
        this.touchPaint.setColor(getResources().getColor(R.color.moretranslucentwhite));
    }

    /*
      This is the drawing routine for this view.
  */
    @Override
    protected void onDraw(Canvas canvas) {
        // Go ahead and draw the SplashView.
        super.onDraw(canvas);

        if(this.drawTouchPoints){
            // Eight dots 45° apart, starting directly below the center, sit midway through the
            // padding band. Their radius grows up to a quarter of the padding. For an 800 px
            // canvas with 80 px padding that is a ring radius of 360 and a dot radius of up to 20.
            float ptRadius = this.padding/2;
            float ptCenter = (this.canvasSizePx/2) - ptRadius;
            float ptCurrentRadius = (ptRadius/2) * this.touchRadiusFactor;
            float cy;
            float cx;
            for(int i=0; i < 8; i++){
                double radians = i * (Math.PI / 4);
                cx = ptCenter * (float)Math.sin(radians);
                cy = ptCenter * (float)Math.cos(radians);
                canvas.drawCircle(this.centerX + cx, this.centerY + cy, ptCurrentRadius, touchPaint);
            }
        }
    }

    /*
        This method creates and starts the animation for the touch points.
     */
    public void startTouchAnimation() {
        // The guard stops a second start while one is running. The animator is built once and
        // reused, pulsing 0→1→0 at 1.5 s per leg after a 1.5 s delay on each start.
        if (this.drawTouchPoints && !animating) {
            animating = true;
            if (touchAnimator == null) {
                touchAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
                touchAnimator.setInterpolator(new DecelerateInterpolator());
                touchAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        touchRadiusFactor = (Float) animator.getAnimatedValue();
                        invalidateSafely();
                    }
                });
                touchAnimator.setRepeatCount(ValueAnimator.INFINITE);
                touchAnimator.setRepeatMode(ValueAnimator.REVERSE);
                touchAnimator.setDuration(1500);
                touchAnimator.setStartDelay(1500);
            }
            touchAnimator.start();
        }
    }

    /*
      This action sets the drawTouchPoints flag. When set to false, no touch points are drawn.
    */
    public void setDrawTouchPoints(boolean drawTouchPoints) {
        // This neither starts nor stops the animation and does not invalidate.
        this.drawTouchPoints = drawTouchPoints;
    }


}
