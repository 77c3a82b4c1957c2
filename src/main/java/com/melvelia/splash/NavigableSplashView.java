/*
 * Shows one aspect of a splash at a time, lets the user move between aspects by touch, and can
 * draw a guided onboarding on top. handleTouch passes each touch to dispatchTouch unless an aspect
 * animation is running, and dispatchTouch turns a drag into either a rotation or an outward pan.
 * Past a threshold either gesture switches aspect; on release before that, it springs back. Every
 * switch ends in animateToAspect, which animates scale, offsets, rotation and optionally colour
 * together, and when it finishes, startOnboarding may advance its stage. buildPaths runs on each
 * layout refresh and builds the guide paths that onDraw adds.
 */
package com.melvelia.splash;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.BounceInterpolator;

import java.util.HashMap;

public class NavigableSplashView extends EditableSplashView {


    /**
     * Called once the fade started by fadeOutThen reaches its end; a cancelled fade never calls
     * it.
     */
    interface FadeOutCallback {
        void onFadedOut();
    }
    
    private Path arcPath;
    private Path checkPath;
    private Paint paint;
    private float strokeWidth;
    /**
     * rotateDownAngle and panDownX hold the angle and distance at ACTION_DOWN, and null means no
     * drag is tracked; rotateAngle and panX become non-null once a rotation or pan has moved, and
     * each one shuts out the other gesture in dispatchTouch.
     */
    private Float rotateDownAngle;
    private Float rotateAngle;
    private Float panDownX;
    private Float panX;
    /**
     * Index of the aspect shown, used for every calculator lookup; it is set before the animation
     * to an aspect starts, so during that animation it already names the target.
     */
    private int visibleAspect;
    /**
     * True from the start of animateToAspect until its set ends; handleTouch refuses touches
     * meanwhile.
     */
    private boolean aspectAnimating;
    private NavigableSplashView.OnboardingCallback onboardingCallback;
    

    /**
     * Told the new stage each time startOnboarding changes it, in the order 2, 1, 3 and back to 0.
     */
    interface OnboardingCallback {
        public void onStageChanged(int onboardStage);
    }

    private boolean requiresOnboard;
    /**
     * Stages run 0 (no guides), 2 (arc with head at its right end, waiting for a move to the
     * previous aspect), 1 (arc with head at its left end, waiting for a move to the next aspect),
     * 3 (check arrow, waiting for the opposite aspect), then 0 again.
     */
    private int onboardStage = 0;
    /**
     * Aspect recorded at the last startOnboarding call, compared with visibleAspect to tell which
     * way the user just moved.
     */
    private int previousVisibleAspect;
    /**
     * When set, touches are read with y pinned to the bottom edge and aspects are zoomed harder so
     * they sit in the diagonal corner.
     */
    private boolean forceDiagonalAspectOnEdge;

    private boolean animateBackgroundColour;

    public NavigableSplashView(Context context) {
        super(context);
    }

    public NavigableSplashView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NavigableSplashView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }

    public NavigableSplashView(Context context, Integer borderWidth, Integer borderColor, Integer fillColor, SplashCalculator calculator) {
        super(context, borderWidth, borderColor, fillColor, calculator);
    }

    /**
     * The view starts not editable, so handleTouch sends touches to dispatchTouch; the circle and
     * border are hidden and colour morphing is on by default.
     */
    @Override
    protected void initialise(Context context, Integer borderWidth, Integer borderColor, Integer fillColor,
                        SplashCalculator calculator) {
        super.initialise(context, borderWidth, borderColor, fillColor, calculator);
        setEditable(false);
        setDrawCircle(false);
        setBorderColour(Color.TRANSPARENT);
        setAnimateBackgroundColour(true);
    }

    /**
     * restoreToCount(1) drops every save still on the canvas, so the guides are drawn in plain
     * view coordinates, free of any splash transform left there. Stages 1 and 2 draw the arc
     * twice, the copy turned 45 degrees about the bottom-left corner (0, splashHeight); stage 3
     * draws only the check arrow.
     */
    protected void drawOnboarding(Canvas canvas) {
        canvas.restoreToCount(1);
        if(onboardStage == 2 || onboardStage == 1) {
            canvas.drawPath(arcPath, paint);
            canvas.save();
            canvas.rotate(45, 0, splashHeight);
            canvas.drawPath(arcPath, paint);
            canvas.restore();
        }
        if(onboardStage == 3) {
            canvas.drawPath(checkPath, paint);
        }
    }

    /**
     * Fades through createPaintAlphaAnimatorSet over 500 ms and calls the callback only from
     * onAnimationEnd.
     */
    protected void fadeOutThen(final FadeOutCallback callback) {
        AnimatorSet fade = createPaintAlphaAnimatorSet(1f, 500, new AccelerateDecelerateInterpolator());
        fade.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                callback.onFadedOut();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        fade.start();
    }

    /**
     * Returns false while an aspect animation runs, so no gesture starts mid-transition. Normally
     * x and y are the raw event coordinates and the distance scale is the canvas size; with
     * forceDiagonalAspectOnEdge, y is fixed at the view height and the scale becomes the smaller
     * splash side, so only the finger's horizontal position varies.
     */
    public boolean handleTouch(MotionEvent e) {
        if(!aspectAnimating) {
            float diagDist = getCanvasSize();
            float x = e.getX();
            float y = e.getY();
            if(forceDiagonalAspectOnEdge) {
                diagDist = Math.min(splashWidth, splashHeight);
                y = getHeight();
            }
           TouchPoint tP = new TouchPoint(e, 0, getHeight(),
                   x, y, diagDist, visibleAspect);
           if(editable)
                return handleEditableTouch(tP);
           else
                return dispatchTouch(tP);
        } else {
            return false;
        }
    }

    /**
     * Once the change from the down angle reaches a quarter of 90 degrees (22.5), both angles are
     * cleared and a negative change moves to the next aspect, a positive one to the previous; down
     * at 40 and now at 15 gives -25, so moveToNextAspect runs. A smaller change is shown as a
     * temporary post-rotation. Returns false after a switch, true while still tracking.
     */
    private boolean rotateByTouch(TouchPoint tP) {
        rotateAngle = (float) tP.angleDegrees;

        float angleDiff = rotateAngle - rotateDownAngle;
        if ((Math.abs(angleDiff / 90) >= 0.25f)) {
            rotateDownAngle = null;
            rotateAngle = null;
            if(angleDiff < 0) {
                moveToNextAspect();
            } else {
                moveToPreviousAspect();
            }
            return false;
        } else {
            setSplashPostRotateDegrees(angleDiff);
            invalidateSafely();
        }
        return true;
    }

    /**
     * Only outward drags (distance above the down value) move the splash, though panX is recorded
     * either way and so blocks rotation. The drag is split along gamma, built from the aspect's
     * degrees and 360 divided as integers by the trait count: degrees 0 with 6 traits gives 105,
     * so a 10 px drag yields x about -2.6 and y about 9.7, applied halved with y negated. It
     * switches to the opposite aspect past a third of the larger of width/4 and height/4, about 99
     * px for an 800 by 1200 view.
     */
    private boolean panByTouch(TouchPoint tP) {
        panX = tP.distance;
        float panDiff = panX - panDownX;
        if(panDiff > 0) {
            double gamma = 0 - (float) ((Double) calculator.getTraitData().get(visibleAspect).get("degrees")).doubleValue() +
                    (360 / calculator.getTraitKeys().length) + 45;
            float xComponent = (float) Math.cos(Math.toRadians(gamma)) * panDiff;
            float yComponent = (float) Math.sin(Math.toRadians(gamma)) * panDiff;
            float ratioDiff = Math.abs(panDiff / Math.max(getWidth() / 4, getHeight() / 4));
            if(ratioDiff > 0.33f) {
                panDownX = null;
                panX = null;
                skipToAspect();
                return false;
            } else {
                setSplashPostPanX(xComponent / 2);
                setSplashPostPanY(0 - (yComponent / 2));
                invalidateSafely();
            }
        }
        return true;
    }

    /**
     * Fresh paths, so buildPaths never appends to the previous geometry.
     */
    private void resetPaths() {
        arcPath = new Path();
        checkPath = new Path();
    }

    /**
     * Springs the post-rotation back to 0 over 500 ms and clears the rotation state at once, so
     * the next drag starts clean while the spring still plays.
     */
    private void snapBackRotation() {
        ObjectAnimator postRotate = createPostRotateAnimator(0, 500, new BounceInterpolator());
        postRotate.addUpdateListener(updateListener);
        postRotate.start();
        rotateDownAngle = null;
        rotateAngle = null;
    }

    /**
     * Same for the pan on both axes; only the x animator carries updateListener, which is enough
     * because both run in step.
     */
    private void snapBackPan() {
        ObjectAnimator postTransformX = createPanXAnimator(0, 500, new BounceInterpolator());
        ObjectAnimator postTransformY = createPanYAnimator(0, 500, new BounceInterpolator());
        AnimatorSet pan = new AnimatorSet();
        pan.playTogether(postTransformX, postTransformY);
        postTransformX.addUpdateListener(updateListener);
        pan.start();
        panDownX = null;
        panX = null;
    }

    /**
     * Records the aspect even if the view has no size yet. Once sized, it centres the splash,
     * bounces the scale to 0.5 over one second, and only then transitions to the aspect;
     * onSizeChanged calls this, so each resize replays the entry.
     */
    public void animateAspectMorph(final int aspect) {
        visibleAspect = aspect;

        if(this.splashWidth != 0f && this.splashHeight != 0f) {
            float animCenterX = this.splashWidth / 2f;
            float animCenterY = this.splashHeight / 2f;
            this.setCenterPoint(animCenterX, animCenterY);
            ObjectAnimator fullScale = createScaleAnimator(0.5f, 1000, new BounceInterpolator());
            fullScale.addUpdateListener(updateListener);
            fullScale.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }
                @Override
                public void onAnimationEnd(Animator animator) {
                    transitionToAspect(aspect, new AnticipateOvershootInterpolator());
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) { }
            });
            fullScale.start();
        }
    }

    /**
     * One-second animateToAspect, with scale and offsets always on AnticipateOvershoot and the
     * given interpolator only for rotation.
     */
    public void transitionToAspect(int aspect, TimeInterpolator interpolator) {
        animateToAspect(aspect, interpolator, 1000);
    }

    /**
     * Sets aspectAnimating, then plays all transforms together over duration: the splash zooms
     * toward the aspect, turns it into place, and drops any pan or post-rotation left by a drag.
     */
    public void animateToAspect(final int aspect, TimeInterpolator interpolator, long duration) {
        aspectAnimating = true;

        HashMap<String, Object> traitDetails = calculator.getTraitData().get(aspect);
        double degrees = (Double) traitDetails.get("degrees");
        int sides = calculator.getTraitKeys().length;



        // when forced onto the edge, scale so the aspect sits in the diagonal corner
        float scaleFactor = 4f;
        // The factor works out to 4 divided by the cosine of 360/sides: with 6 sides, cos 60 is
        // 0.5, so the factor is 8 and the scale target 4 instead of the default 2.
        if(forceDiagonalAspectOnEdge) {
            float diagonalPointX = splashWidth / 2f + (splashRadius / 2f) * (float) Math.cos(Math.toRadians(360 / sides));
            scaleFactor =  splashRadius / (diagonalPointX - (splashWidth / 2)) * 2f;
        }
        // Scale and both offsets share the factor, so a larger zoom gives proportionally smaller
        // offsets; the default 4 yields offsets of -splashWidth/8 and splashHeight/8.
        ObjectAnimator scale = createScaleAnimator(0.5f * scaleFactor, duration, new AnticipateOvershootInterpolator());
        ObjectAnimator offsetX = createOffsetXAnimator(0 - (splashWidth / 2f) / scaleFactor, duration, new AnticipateOvershootInterpolator());
        ObjectAnimator offsetY = createOffsetYAnimator((splashHeight / 2f) / scaleFactor, duration, new AnticipateOvershootInterpolator());

        ObjectAnimator postTransformX = createPanXAnimator(0, duration, new AnticipateOvershootInterpolator());
        ObjectAnimator postTransformY = createPanYAnimator(0, duration, new AnticipateOvershootInterpolator());

        // Rotation that brings the aspect's degrees to 360/sides; degrees 120 with 6 sides gives
        // -60.
        float deltaDegrees = 0 - (float) degrees + (360 / sides);

        // When current and target angles lie on opposite sides of zero, the current angle first
        // moves by a full turn, which leaves the drawing unchanged; 300 with target -60 becomes
        // -60, so no spin plays.
        if(deltaDegrees < 0 && rotateDegrees > 0) {
            setSplashRotateDegrees(rotateDegrees - 360);
        } else if(deltaDegrees > 0 && rotateDegrees < 0) {
            setSplashRotateDegrees(rotateDegrees + 360);
        }

        ObjectAnimator rotate = createRotateAnimator(deltaDegrees, duration, interpolator);
        ObjectAnimator postRotate = createPostRotateAnimator(0, duration, interpolator);
        // The colour morph is always built but joins the set only when animateBackgroundColour is
        // set.
        final ValueAnimator morph = createMorphAnimator(getCategoryColour(aspect), duration);

        AnimatorSet transform = new AnimatorSet();

        if(animateBackgroundColour) {
            transform.playTogether(scale, offsetX, offsetY, postTransformX, postTransformY, rotate, postRotate, morph);
        } else {
            transform.playTogether(scale, offsetX, offsetY, postTransformX, postTransformY, rotate, postRotate);
        }


        // Only rotate carries updateListener; all members run together over one duration, so its
        // per-frame calls cover the whole set.
        rotate.addUpdateListener(updateListener);

        // Clearing aspectAnimating on end reopens touch input; onboarding continues only when
        // requested, after the view has settled.
        transform.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                aspectAnimating = false;
                if(requiresOnboard) {
                    startOnboarding(aspect);
                }

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        transform.start();
    }

    /**
     * Steps forward one index as the calculator defines it, with a bouncing rotation.
     */
    public void advanceAspect(long duration) {
        visibleAspect = calculator.nextIndex(visibleAspect);
        animateToAspect(visibleAspect, new BounceInterpolator(), duration);
    }

    /**
     * Animates the guide paint's alpha from its current value; the paint is not a view, so callers
     * attach updateListener to get redraws.
     */
    protected ObjectAnimator createAlphaAnimator(int newAlpha, long duration, TimeInterpolator interpolator) {
        ObjectAnimator transparency = ObjectAnimator.ofInt(this.paint, "alpha", new int[]{paint.getAlpha(), newAlpha});
        transparency.setDuration(duration);
        if(interpolator != null) {
            transparency.setInterpolator(interpolator);
        }

        return transparency;
    }
    /**
     * Each call advances at most one stage, and only when the latest move matches the step that
     * stage waits for. Stages after 2 change inside fade-out end callbacks, so the stage value
     * lags by the fade's 500 ms.
     */
    public void startOnboarding(int aspect) {
        requiresOnboard = true;
        // First call: go straight to stage 2, dim the splash to alpha 127 while the guide paint
        // fades to full.
        if(onboardStage == 0) {
            onboardStage = 2;
            buildPaths();
            ObjectAnimator fadeLineIn = createSplashAlphaAnimator(127, 1000, new AccelerateDecelerateInterpolator());
            ObjectAnimator fadeCheckIn = createAlphaAnimator(255, 1000, new AccelerateDecelerateInterpolator());
            fadeCheckIn.addUpdateListener(updateListener);
            AnimatorSet fadeIn = new AnimatorSet();
            fadeIn.playTogether(fadeLineIn, fadeCheckIn);
            fadeIn.start();
            if(onboardingCallback != null) {
                onboardingCallback.onStageChanged(onboardStage);
            }
        } else if(onboardStage == 2) {
            // Stage 2 waits for a move back one index, which a positive rotation drag produces
            // through moveToPreviousAspect.
            if(calculator.previousIndex(previousVisibleAspect) == visibleAspect) {
                ObjectAnimator fadeOutCheck = createAlphaAnimator(0, 500, new AccelerateInterpolator());
                fadeOutCheck.addUpdateListener(updateListener);
                fadeOutCheck.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        onboardStage = 1;
                        buildPaths();
                        ObjectAnimator fadeLineIn = createAlphaAnimator(255, 1000, new AccelerateDecelerateInterpolator());
                        fadeLineIn.addUpdateListener(updateListener);
                        fadeLineIn.start();
                        if(onboardingCallback != null) {
                            onboardingCallback.onStageChanged(onboardStage);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });
                fadeOutCheck.start();
            }
        } else if(onboardStage == 1) {
            // Stage 1 waits for a move forward one index, which a negative rotation drag produces.
            if(calculator.nextIndex(previousVisibleAspect) == visibleAspect) {
                ObjectAnimator fadeOutCheck = createAlphaAnimator(0, 500, new AccelerateInterpolator());
                fadeOutCheck.addUpdateListener(updateListener);
                fadeOutCheck.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        onboardStage = 3;
                        buildPaths();
                        ObjectAnimator fadeLineIn = createAlphaAnimator(255, 1000, new AccelerateDecelerateInterpolator());
                        fadeLineIn.addUpdateListener(updateListener);
                        fadeLineIn.start();
                        if(onboardingCallback != null) {
                            onboardingCallback.onStageChanged(onboardStage);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });
                fadeOutCheck.start();
            }
        } else {
            // Stage 3 waits for the opposite aspect, reached by a long outward pan; both alpha
            // animators go to 0 together, then onboarding ends and onDraw stops drawing guides.
            if(calculator.oppositeIndex(previousVisibleAspect) == visibleAspect) {
                ObjectAnimator transform = createSplashAlphaAnimator(0, 500, new AccelerateDecelerateInterpolator());
                ObjectAnimator fadeOutColour = createAlphaAnimator(0, 500, new AccelerateDecelerateInterpolator());
                fadeOutColour.addUpdateListener(updateListener);
                AnimatorSet fadeOutCheck = new AnimatorSet();
                fadeOutCheck.playTogether(transform, fadeOutColour);
                fadeOutColour.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        requiresOnboard = false;
                        onboardStage = 0;
                        buildPaths();
                        if(onboardingCallback != null) {
                            onboardingCallback.onStageChanged(onboardStage);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });
                fadeOutCheck.start();
            }
        }
        // Updated on every call, even when no stage changed, so the next comparison uses the
        // latest aspect.
        previousVisibleAspect = visibleAspect;
    }
    
    /**
     * ACTION_DOWN stores both start values so either gesture can develop. On a move, rotation wins
     * while no pan has started and the down angle lies within 0 to 33 or 57 to 90 degrees, or the
     * outward distance is under 1 px; otherwise a pan runs if no rotation is underway. A move that
     * picks neither, and a release, fall through to the snap-back below; other actions return
     * false.
     */
    public boolean dispatchTouch(TouchPoint tP) {
        switch(tP.action) {
            case MotionEvent.ACTION_DOWN:
                rotateDownAngle = (float) tP.angleDegrees;
                panDownX = tP.distance;
                return true;
            case MotionEvent.ACTION_MOVE:
                float panDiff = 0;
                if(panDownX != null) {
                    panDiff = tP.distance - panDownX;
                }
                if( rotateDownAngle != null && panX == null &&
                        ((rotateDownAngle > 0f && rotateDownAngle < 33) ||
                                (rotateDownAngle < 90 && rotateDownAngle > 57) ||
                                panDiff < 1)) {
                    return rotateByTouch(tP);
                } else if( panDownX != null && rotateAngle == null) {
                    return panByTouch(tP);
                }
                break;
            case MotionEvent.ACTION_UP:
                break;
            default:
                return false;

        }
        // Springs back whichever gesture was left unfinished; a gesture that switched aspect has
        // already cleared its values.
        if(rotateAngle != null) {
            snapBackRotation();
        } else if (panX != null) {
            snapBackPan();
        }
        return true;
    }

    public int getVisibleAspect() {
        return visibleAspect;
    }

    @Override
    public void initPaints() {
        super.initPaints();
        // The guide paint starts at alpha 0, so guides stay invisible until startOnboarding fades
        // them in; the 2.5 dp width is kept in strokeWidth because buildPaths sizes arrowheads
        // from it.
        this.paint = new Paint();
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setAntiAlias(true);
        this.strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.5f, this.displayMetrics);
        this.paint.setStrokeWidth(this.strokeWidth);
        this.paint.setColor(getResources().getColor(R.color.splash_primary_color));
        paint.setAlpha(0);
    }

    /**
     * Guides depend on splashRadius and splashHeight, so they are rebuilt after each layout.
     */
    @Override
    public void refreshLayout() {
        super.refreshLayout();
        buildPaths();
    }

    /**
     * The arc lies on a circle of radius splashRadius whose centre sits splashRadius/10 left of
     * and below the bottom-left corner.
     */
    public void buildPaths() {
        resetPaths();
        RectF arc = new RectF();
        float arcSide = splashRadius * 2;
        float baseArcPad = (splashRadius / 10);
        float topLeftX = 0 - (arcSide / 2) - baseArcPad;
        float topLeftY = splashHeight - (arcSide / 2) + baseArcPad;
        arc.set(topLeftX, topLeftY, topLeftX + arcSide, topLeftY + arcSide);
        arcPath.addArc(arc, 284.0625f, 19.6875f);

        RectF arcBounds = new RectF();
        arcPath.computeBounds(arcBounds, true);
        float chevLen = splashRadius / 20;

        // Stage 2 puts a two-stroke head at the right-bottom corner of the arc's bounds, and stage
        // 1 at its left-top corner, so the head sits at opposite ends in the two stages.
        if(onboardStage == 2) {
            float x = arcBounds.right - strokeWidth / 4;
            float y = arcBounds.bottom;
            arcPath.moveTo(x + (strokeWidth / 4), y);
            arcPath.lineTo(x - chevLen, y + strokeWidth);
            arcPath.moveTo(x, y + (strokeWidth / 4));
            arcPath.lineTo(x, y - chevLen);
        }
        if(onboardStage == 1) {

            float x = arcBounds.left + (strokeWidth / 4);
            float y = arcBounds.top;
            arcPath.moveTo(x - (strokeWidth / 4), y);
            arcPath.lineTo(x + chevLen, y - strokeWidth * 2);
            arcPath.moveTo(x, y - (strokeWidth / 4));
            arcPath.lineTo(x + strokeWidth * 2, y + chevLen - strokeWidth);
        }

        // The check arrow runs along the 45-degree diagonal from the bottom-left corner. It starts
        // at distance splashRadius and ends at 2/7 of the radius plus strength percent (capped at
        // 66) of the other 5/7. With radius 350 and strength 80, end is 100 + 0.66 × 250 = 265, so
        // the line runs from about (247, h-247) to (187, h-187), pushed out by checkMid (about 18)
        // to about (205, h-205). Without a calculator, checkPath stays empty.
        if (calculator != null) {
            int strength = calculator.getStrengths().get(visibleAspect);
            if (strength > 66) strength = 66;

            double end = (splashRadius / 7) * 2 + ((strength / 100d) *
                    ((splashRadius / 7) * 5));
            float checkEndY = splashHeight - (float) (Math.sin(Math.PI / 4) * end);
            float checkEndX = (float) (end * Math.sin(Math.PI / 4));

            float checkStartY = splashHeight - (float) (splashRadius * Math.sin(Math.PI / 4));
            float checkStartX = (float) (splashRadius * Math.sin(Math.PI / 4));

            float checkMid = splashRadius * ((float) Math.sqrt(2) - 1) / 8;

            checkPath.moveTo(checkStartX, checkStartY);
            checkPath.lineTo(checkEndX + checkMid, checkEndY - checkMid);

            // The line's bounds have their top-right corner at its start point, so the two head
            // strokes, one down and one left, land at the outer end.
            RectF checkBounds = new RectF();
            checkPath.computeBounds(checkBounds, true);

            checkPath.moveTo(checkBounds.right, checkBounds.top);
            checkPath.lineTo(checkBounds.right, checkBounds.top + chevLen);
            checkPath.moveTo(checkBounds.right + (strokeWidth / 2), checkBounds.top);
            checkPath.lineTo(checkBounds.right - chevLen, checkBounds.top);
        }
    }

    @Override
    public float getCanvasSize() {
        return getCanvasSizePx();
    }

    public void moveToNextAspect() {
        advanceAspect(1000);
    }

    /**
     * Steps back one index, using the fixed one-second transition with a bouncing rotation.
     */
    public void moveToPreviousAspect() {
        visibleAspect = calculator.previousIndex(visibleAspect);
        transitionToAspect(visibleAspect, new BounceInterpolator());
    }

    /**
     * visibleAspect changes to the opposite index at once. The pan is reeled in over 250 ms, then
     * the fade runs, and the one-second transition starts only after the fade ends.
     */
    public void skipToAspect() {
        final int aspect = calculator.oppositeIndex(visibleAspect);
        visibleAspect = aspect;
        ObjectAnimator postTransformX = createPanXAnimator(0, 250, new AccelerateInterpolator());
        ObjectAnimator postTransformY = createPanYAnimator(0, 250, new AccelerateInterpolator());

        AnimatorSet pan = new AnimatorSet();
        pan.playTogether(postTransformX, postTransformY);
        postTransformX.addUpdateListener(updateListener);
        AnimatorSet fade = createPaintAlphaAnimatorSet(1f, 500, new AccelerateDecelerateInterpolator());
        fade.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                transitionToAspect(aspect, new AnticipateOvershootInterpolator());
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        AnimatorSet skip = new AnimatorSet();
        skip.playSequentially(pan, fade);
        skip.start();
    }

    public boolean isAnimating() {
        return aspectAnimating;
    }

    /**
     * Guides are drawn after the splash, so they sit on top, and only while requiresOnboard is
     * set.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(requiresOnboard) {
            drawOnboarding(canvas);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        animateAspectMorph(visibleAspect);
    }

    /**
     * Read when the next animateToAspect builds its set.
     */
    public void setAnimateBackgroundColour(boolean animateBackgroundColour) {
        this.animateBackgroundColour = animateBackgroundColour;
    }

    /**
     * Read by later touches and aspect animations; a running animation keeps its scale.
     */
    public void setForceDiagonalAspectOnEdge(boolean forceDiagonalAspectOnEdge) {
        this.forceDiagonalAspectOnEdge = forceDiagonalAspectOnEdge;
    }

    public void setOnboardingCallback(OnboardingCallback onboardingCallback) {
        this.onboardingCallback = onboardingCallback;
    }

    /**
     * Set this before an aspect animation ends to have onboarding start; setting false hides the
     * guides at once but leaves the stage unchanged.
     */
    public void setRequiresOnboard(boolean requiresOnboard) {
        this.requiresOnboard = requiresOnboard;
    }
}
