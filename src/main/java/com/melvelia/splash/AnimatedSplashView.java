package com.melvelia.splash;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;

import java.util.ArrayList;

/**
 * Adds a transform to SplashView: a zoom about a centre point, offsets that move the splash
 * centre, a rotation and a post-rotation about the splash centre, a pan in the splash's own
 * frame, and an overlay that dims the splash. The create*Animator methods animate these as
 * properties through the public setters; the animators do not redraw by themselves, so callers
 * add updateListener to one animator of each group.
 */
public class AnimatedSplashView extends SplashView {

    // The view size, set by refreshLayout whenever the size changes.
    protected float splashWidth;
    protected float splashHeight;

    // The radius of the largest circle about a corner that fits the view. With no padding this is
    // the radius the splash has on screen at a zoom of 2.
    protected float splashRadius;

    // Rotation of the splash about its centre, in degrees clockwise.
    protected float rotateDegrees;

    // Redraws the view on each animation frame.
    protected ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            invalidateSafely();
        }
    };

    // 1 draws the splash as SplashView does.
    private float splashZoom = 1f;

    // The point the zoom is applied about.
    private float centerPointX;
    private float centerPointY;

    private float offsetX;
    private float offsetY;

    // Rotation added to rotateDegrees, for example while a drag turns the splash.
    private float postRotateDegrees;

    // A pan in the splash's own frame, so it turns with the splash and grows with the zoom.
    private float postPanX;
    private float postPanY;

    // The last animateScale animator, which isScaling reports on.
    private ObjectAnimator scaleAnimator;

    public AnimatedSplashView(Context context) {
        super(context);
    }

    public AnimatedSplashView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatedSplashView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AnimatedSplashView(Context context, Integer borderWidth, Integer borderColor,
                              Integer fillColor, SplashCalculator calculator) {
        super(context, borderWidth, borderColor, fillColor, calculator);
    }

    /*
      This action takes the new view size into the layout fields.
    */
    public void refreshLayout() {
        this.splashWidth = getWidth();
        this.splashHeight = getHeight();
        this.splashRadius = Math.min(this.splashWidth, this.splashHeight);
    }

    /*
      This action returns the radius of the splash as SplashView draws it, unzoomed: half the
      canvas less the padding, the radius of the plain circle.
    */
    public float getRadius() {
        return (getCanvasSizePx() / 2) - this.padding;
    }

    /*
      This action sets the point the zoom is applied about. A zoom that follows the touch keeps
      the point under the finger where it would be unzoomed.
    */
    public void setCenterPoint(float x, float y) {
        this.centerPointX = x;
        this.centerPointY = y;
    }

    public float getSplashZoom() {
        return this.splashZoom;
    }

    public void setSplashZoom(float splashZoom) {
        this.splashZoom = splashZoom;
    }

    public void setSplashOffsetX(float offsetX) {
        this.offsetX = offsetX;
    }

    public void setSplashOffsetY(float offsetY) {
        this.offsetY = offsetY;
    }

    public void setSplashPostPanX(float postPanX) {
        this.postPanX = postPanX;
    }

    public void setSplashPostPanY(float postPanY) {
        this.postPanY = postPanY;
    }

    public void setSplashRotateDegrees(float rotateDegrees) {
        this.rotateDegrees = rotateDegrees;
    }

    public void setSplashPostRotateDegrees(float postRotateDegrees) {
        this.postRotateDegrees = postRotateDegrees;
    }

    /*
      This action sets how far the overlay dims the splash: 0 leaves it as drawn, 127 dims it by
      half and 255 covers it.
    */
    public void setSplashAlpha(int alpha) {
        this.showOverlay = true;
        this.overlayPaint.setAlpha(alpha);
    }

    private ObjectAnimator prepare(ObjectAnimator animator, long duration, TimeInterpolator interpolator) {
        animator.setDuration(duration);
        if (interpolator != null) {
            animator.setInterpolator(interpolator);
        }
        return animator;
    }

    protected ObjectAnimator createScaleAnimator(float scale, long duration, TimeInterpolator interpolator) {
        return prepare(ObjectAnimator.ofFloat(this, "splashZoom", this.splashZoom, scale), duration, interpolator);
    }

    protected ObjectAnimator createOffsetXAnimator(float offset, long duration, TimeInterpolator interpolator) {
        return prepare(ObjectAnimator.ofFloat(this, "splashOffsetX", this.offsetX, offset), duration, interpolator);
    }

    protected ObjectAnimator createOffsetYAnimator(float offset, long duration, TimeInterpolator interpolator) {
        return prepare(ObjectAnimator.ofFloat(this, "splashOffsetY", this.offsetY, offset), duration, interpolator);
    }

    protected ObjectAnimator createPanXAnimator(float pan, long duration, TimeInterpolator interpolator) {
        return prepare(ObjectAnimator.ofFloat(this, "splashPostPanX", this.postPanX, pan), duration, interpolator);
    }

    protected ObjectAnimator createPanYAnimator(float pan, long duration, TimeInterpolator interpolator) {
        return prepare(ObjectAnimator.ofFloat(this, "splashPostPanY", this.postPanY, pan), duration, interpolator);
    }

    protected ObjectAnimator createRotateAnimator(float degrees, long duration, TimeInterpolator interpolator) {
        return prepare(ObjectAnimator.ofFloat(this, "splashRotateDegrees", this.rotateDegrees, degrees), duration, interpolator);
    }

    protected ObjectAnimator createPostRotateAnimator(float degrees, long duration, TimeInterpolator interpolator) {
        return prepare(ObjectAnimator.ofFloat(this, "splashPostRotateDegrees", this.postRotateDegrees, degrees), duration, interpolator);
    }

    protected ObjectAnimator createSplashAlphaAnimator(int alpha, long duration, TimeInterpolator interpolator) {
        return prepare(ObjectAnimator.ofInt(this, "splashAlpha", this.overlayPaint.getAlpha(), alpha), duration, interpolator);
    }

    /**
     * Fades every splash paint out and back to the given fraction of the alpha it had, so with 1
     * the splash dips out of sight and returns as it was; a second splash drawn at 128 returns to
     * 128. The set redraws the view itself.
     */
    protected AnimatorSet createPaintAlphaAnimatorSet(float alpha, long duration, TimeInterpolator interpolator) {
        ArrayList<Animator> fades = new ArrayList<>();
        for (Paint paint : new Paint[]{fillPaint, borderPaint, splashFillPaint, splashFill2Paint, mandalaPaint, bitmapPaint}) {
            int start = paint.getAlpha();
            fades.add(prepare(ObjectAnimator.ofInt(paint, "alpha", start, 0, (int) (start * alpha)), duration, interpolator));
        }
        ((ObjectAnimator) fades.get(0)).addUpdateListener(updateListener);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(fades);
        return set;
    }

    /*
      This action creates an animator that morphs the background from its current colour to the
      given one.
    */
    protected ValueAnimator createMorphAnimator(int colour, long duration) {
        int start = Color.TRANSPARENT;
        if (getBackground() instanceof ColorDrawable) {
            start = ((ColorDrawable) getBackground()).getColor();
        }
        ObjectAnimator morph = ObjectAnimator.ofInt(this, "backgroundColor", start, colour);
        morph.setEvaluator(new ArgbEvaluator());
        morph.setDuration(duration);
        return morph;
    }

    /*
      This action zooms to the given scale about the given point. A zoom still running is stopped
      where it is, so the new one starts from there.
    */
    public void animateScale(float scale, float x, float y, long duration, TimeInterpolator interpolator) {
        if (this.scaleAnimator != null) {
            this.scaleAnimator.cancel();
        }
        setCenterPoint(x, y);
        this.scaleAnimator = createScaleAnimator(scale, duration, interpolator);
        this.scaleAnimator.addUpdateListener(updateListener);
        this.scaleAnimator.start();
    }

    public boolean isScaling() {
        return this.scaleAnimator != null && this.scaleAnimator.isRunning();
    }

    public void animateRotation(float degrees, long duration, TimeInterpolator interpolator) {
        ObjectAnimator rotate = createRotateAnimator(degrees, duration, interpolator);
        rotate.addUpdateListener(updateListener);
        rotate.start();
    }

    /*
      This action takes zoom, offsets, pans and rotations back to rest over half a second, so the
      whole splash shows centred and upright.
    */
    public void showAllAspects() {
        ObjectAnimator zoom = createScaleAnimator(1f, 500, null);
        zoom.addUpdateListener(updateListener);
        AnimatorSet all = new AnimatorSet();
        all.playTogether(zoom,
                createOffsetXAnimator(0, 500, null), createOffsetYAnimator(0, 500, null),
                createPanXAnimator(0, 500, null), createPanYAnimator(0, 500, null),
                createRotateAnimator(0, 500, null), createPostRotateAnimator(0, 500, null));
        all.start();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        refreshLayout();
    }

    /*
      This is the drawing routine for this view. SplashView restores the canvas to its first save
      before the tooltip and overlay, so those stay in view coordinates.
    */
    @Override
    protected void onDraw(Canvas canvas) {
        int count = canvas.save();
        // The splash centre moves by twice the offsets at the current zoom. With a zoom of 2 and
        // offsets of -width/8 and height/8 it lands on the bottom-left corner.
        canvas.translate(2 * this.splashZoom * this.offsetX, 2 * this.splashZoom * this.offsetY);
        canvas.scale(this.splashZoom, this.splashZoom, this.centerPointX, this.centerPointY);
        canvas.rotate(this.rotateDegrees + this.postRotateDegrees, this.centerX, this.centerY);
        canvas.translate(this.postPanX, this.postPanY);
        super.onDraw(canvas);
        canvas.restoreToCount(count);
    }
}
