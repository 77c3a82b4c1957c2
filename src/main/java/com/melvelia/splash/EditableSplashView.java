/*
 * Lets the user set a splash's aspect scores by touching its sectors, and can animate those
 * scores, a morph, across all splashes. A morph starts from onDraw once setAspectMorphCount has
 * given a count: animateAspectMorph builds, for each splash with aspect scores, a set of per-trait
 * ValueAnimators played together, and plays those sets in turn. Each animator frame and each touch
 * edit goes through setAspectValue, which writes one aspect of the current type, may recompute the
 * colour scores, then rebuilds paths and redraws. The touch handlers share selectedAspectKey as
 * the sector being edited, and aspectAnimators tracks live animators so stopAspectMorph can end or
 * cancel them.
 */
package com.melvelia.splash;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;

import com.melvelia.splash.model.Lookup;
import com.melvelia.splash.model.Splash;

import java.util.ArrayList;
import java.util.Random;

public class EditableSplashView extends TouchableSplashView {

    /**
     * Filled by createAspectAnimator and emptied as each animator ends or is cancelled; it is
     * created in initialise, so no animator may be made before then.
     */
    private ArrayList<ValueAnimator> aspectAnimators;
    /**
     * Null means no morph; -1 makes each animator repeat forever, reversing each cycle; any other
     * value is the repeat count given to every animator.
     */
    private Integer aspectMorphCount;
    /**
     * Keeps onDraw from starting a second morph. It is set true when a morph is built and again by
     * each animator's end and cancel listeners; only setAspectMorphCount and stopAspectMorph clear
     * it.
     */
    private boolean aspectMorphing;
    /**
     * Sector index being edited, or null when none is; handleTouchDown and handleTouchUp ignore
     * move and up events while it is null.
     */
    private Integer selectedAspectKey;

    protected boolean editable;
    protected boolean scoreEasing;
    protected boolean editWithTooltip;
    /**
     * One AnimatorSet per splash that has aspect scores, rebuilt on each morph.
     */
    protected ArrayList<Animator> sequenceAnimators;
    private AnimatorSet sequentialAnimators;

    public EditableSplashView(Context context) {
        super(context);
    }

    public EditableSplashView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditableSplashView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public EditableSplashView(Context context, Integer borderWidth, Integer borderColor, Integer fillColor, SplashCalculator calculator) {
        super(context, borderWidth, borderColor, fillColor, calculator);
    }

    /**
     * Exponential ease in and out of time over max, mapped onto start..start+cng. With start 0,
     * cng 100 and max 100: time 25 scales to 0.5 and gives 50·2^-5 ≈ 1.56; time 50 scales to 1,
     * takes the last branch and gives exactly 50; time 75 gives about 98.4. The end points are
     * returned exactly because the power terms would leave small offsets at 0 and max.
     */
    protected static float easeInOutExpo(float time, float start, float cng, float max) {
        if (time == 0) {
            return start;
        } else if (time == max) {
            return start + cng;
        } else if ((time /= max / 2) < 1) {
            return cng / 2 * (float) Math.pow(2, 10 * (time - 1)) + start;
        } else {
            return cng / 2 * (-(float) Math.pow(2, -10 * --time) + 2) + start;
        }
    }

    /**
     * Chooses where each trait starts. With count -1 the morph is endless: a 1500 ms base, looping
     * keyframes, and each trait starting at its current value. Otherwise, when the type differs
     * from the previous one, traits move from their previous-type values to the current ones; else
     * each trait is set to 0 and grows to its value. Both of these use a 250 ms base. Each trait's
     * duration is random between twice and four times the base: 500 to 1000 ms, or 3000 to 6000 ms
     * when endless.
     */
    private void animateAspectMorph(int count) {
        Lookup.Code code  = splashType;
        Lookup.Code previousCode = this.previousType;

        long duration = 250L;
        boolean reverse = false;
        boolean fromZero = true;
        boolean fromPreviousCode = false;

        if (count == -1) {
            duration = 1500L;
            reverse = true;
            fromZero = false;
        }else if (previousCode != null && !previousCode.equals(splashType)) {
            fromZero = false;
            fromPreviousCode = true;
        }

        sequenceAnimators = new ArrayList<>();

        for (Splash splash : splashes) {
            // Splashes are skipped while no calculator is set, as its trait keys choose which
            // aspects animate.
            if (calculator != null) {
                ArrayList<Animator> simultaneous = new ArrayList<>();
                SparseIntArray values = ((Splash.getScoresByType(splash, code).clone()).get(Lookup.ScoreType.ASPECT.ordinal()));
                int value;
                if (values != null) {
                    aspectMorphing = true;
                    Random randomGenerator = new Random();
                    long minTime = duration * 2;
                    long maxTime = duration * 4;
                    long time;
                    for (int k : calculator.getTraitKeys()) {
                        time = minTime + (long) ((maxTime - minTime) * randomGenerator.nextDouble());

                        if (!fromZero) {
                            // In the endless case start and end are the same value, so the
                            // movement comes only from the loop keyframes in createAnimator.
                            value = fromPreviousCode ? (((Splash.getScoresByType(splash, previousCode).clone()).get(Lookup.ScoreType.ASPECT.ordinal())).get(k)) : (values.get(k));
                        } else {
                            value = 0;
                        }

                        simultaneous.add(createAspectAnimator(splash, value, values.get(k), reverse, false, k, count, time, false));

                        // Zeroing happens here, while the sets are built, so splashes still
                        // waiting their turn in the sequence already show as empty.
                        if (fromZero) {
                            setAspectValue(splash, k, value, true, false);
                        }
                    }
                    AnimatorSet simultaneousAnimators = new AnimatorSet();
                    simultaneousAnimators.playTogether(simultaneous);
                    sequenceAnimators.add(simultaneousAnimators);
                }
            }
        }

        sequentialAnimators = new AnimatorSet();
        // Splashes animate one after another; the traits of one splash animate together. An
        // endless morph never ends a splash's turn, so there all splashes animate together.
        if (count == -1) {
            sequentialAnimators.playTogether(sequenceAnimators);
        } else {
            sequentialAnimators.playSequentially(sequenceAnimators);
        }
        sequentialAnimators.start();
    }

    /**
     * Infinite mode replaces the straight run with five keyframes through both extremes and the
     * midpoint: for start 20 and end 80 the midpoint is 30 + 20 = 50, giving 20, 100, 50, 0, 80,
     * or 20, 0, 50, 100, 80 when alt is set. Integer division rounds the midpoint down, so 20 to
     * 81 also gives 50.
     */
    protected ValueAnimator createAnimator(int start, int end, boolean infinite, boolean alt, long duration, TimeInterpolator interpolator) {
        ValueAnimator animator;
        if (infinite) {
            int middle = (end - start) / 2 + start;
            int[] values = alt ? new int[]{start, 0, middle, 100, end} : new int[]{start, 100, middle, 0, end};
            animator = ValueAnimator.ofInt(values);
        } else
            animator = ValueAnimator.ofInt(start, end);
        animator.setDuration(duration);
        if (interpolator != null)
            animator.setInterpolator(interpolator);
        return animator;
    }

    /**
     * count goes straight to setRepeatCount, so -1 repeats without end, and REVERSE plays every
     * second cycle backwards. Each frame writes the animated value through setAspectValue, and the
     * animator stays listed in aspectAnimators until it ends or is cancelled.
     */
    public ValueAnimator createAspectAnimator(final Splash splash, int start, int end, boolean loop, boolean altloop, final int key, int count, long duration, final boolean generateColour) {
        ValueAnimator animator = createAnimator(start, end, loop, altloop, duration, new AccelerateDecelerateInterpolator());
        animator.setRepeatCount(count);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        aspectAnimators.add(animator);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) animation.getAnimatedValue();
                setAspectValue(splash, key, value, true, generateColour);
            }
        });

        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                aspectMorphing = true;
                // Removal lets getAspectMorphAnimationCount fall to 0 and lets onDraw see an empty
                // list.
                aspectAnimators.remove(animator);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                aspectMorphing = true;
                aspectAnimators.remove(animator);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        return animator;
    }

    @Override
    protected void initialise(Context context, Integer borderWidth, Integer borderColor, Integer fillColor, SplashCalculator calculator) {
        // Defaults are editing on, a tooltip while dragging, no easing and no morph;
        // aspectAnimators is created only after the superclass has initialised.
        super.initialise(context, borderWidth, borderColor, fillColor, calculator);
        aspectAnimators = new ArrayList<>();
        this.setEditable(true);
        this.setEditWithTooltip(true);
        this.setScoreEasing(false);
        this.setAspectMorphCount(null);
    }

    public void setAspectValue(Splash splash, int key, int newValue, boolean correct, boolean generateColour) {
        // Values are read and written under the current splashType, whichever type a morph started
        // from.
        SparseArray<SparseIntArray> values = Splash.getScoresByType(splash, splashType);
        SparseIntArray scores = values.get(Lookup.ScoreType.COLOUR.ordinal());
        SparseIntArray aspects = values.get(Lookup.ScoreType.ASPECT.ordinal());
        aspects.put(key, newValue);

        if (generateColour) {
            // each colour score comes from the distance of its three aspects to 100
            int[] group1 = {aspects.get(Lookup.firstGroup[0]), aspects.get(Lookup.firstGroup[1]), aspects.get(Lookup.firstGroup[2])};
            int[] group2 = {aspects.get(Lookup.secondGroup[0]), aspects.get(Lookup.secondGroup[1]), aspects.get(Lookup.secondGroup[2])};
            int[] group3 = {aspects.get(Lookup.thirdGroup[0]), aspects.get(Lookup.thirdGroup[1]), aspects.get(Lookup.thirdGroup[2])};
            int[] group4 = {aspects.get(Lookup.fourthGroup[0]), aspects.get(Lookup.fourthGroup[1]), aspects.get(Lookup.fourthGroup[2])};

            // Worked cases: aspects 100, 100, 100 sit at distance 0 and give 100; 50, 50, 50 give
            // a distance of √0.75 ≈ 0.866, which over √3 is 0.5, so 50; 0, 0, 0 give √3 over √3,
            // so 0.
            scores.put(0, (int) Math.ceil(100*(1 - Math.pow(Math.pow(1 - ((double) group1[0]/100), 2) + Math.pow(1 - ((double) group1[1]/100), 2) + Math.pow(1 - ((double) group1[2]/100), 2), 0.5)/Math.pow(3, 0.5))));
            scores.put(1, (int) Math.ceil(100*(1 - Math.pow(Math.pow(1 - ((double) group2[0]/100), 2) + Math.pow(1 - ((double) group2[1]/100), 2) + Math.pow(1 - ((double) group2[2]/100), 2), 0.5)/Math.pow(3, 0.5))));
            scores.put(2, (int) Math.ceil(100*(1 - Math.pow(Math.pow(1 - ((double) group3[0]/100), 2) + Math.pow(1 - ((double) group3[1]/100), 2) + Math.pow(1 - ((double) group3[2]/100), 2), 0.5)/Math.pow(3, 0.5))));
            scores.put(3, (int) Math.ceil(100*(1 - Math.pow(Math.pow(1 - ((double) group4[0]/100), 2) + Math.pow(1 - ((double) group4[1]/100), 2) + Math.pow(1 - ((double) group4[2]/100), 2), 0.5)/Math.pow(3, 0.5))));
        }

        // Paths are rebuilt before the redraw so the new aspect is what gets drawn.
        rebuildSplashPaths();
        invalidateSafely();
    }

    /**
     * neutral true cancels, leaving each aspect where it stopped; false ends, moving every
     * animator to its final value first. Either way the count is cleared so onDraw will not start
     * a new morph.
     */
    public void stopAspectMorph(boolean neutral) {
        // The set goes first, so splashes still waiting their turn are not started later.
        if (sequentialAnimators != null) {
            if (neutral) {
                sequentialAnimators.cancel();
            } else {
                sequentialAnimators.end();
            }
        }
        ArrayList<ValueAnimator> animators = new ArrayList<>(aspectAnimators); // iterate over a copy, ending an animator removes it from aspectAnimators
        for (ValueAnimator animator : animators) {
            if (neutral) {
                animator.cancel();
            } else {
                animator.end();
            }
        }

        // A cancelled animator that never started reports no end, so none is left listed.
        aspectAnimators.clear();
        setAspectMorphCount(null);
        aspectMorphing = false;
    }

    @Override
    public boolean onTouchSplash(MotionEvent event, int actionIndex) {

        if (editable) {

            // The point is measured against the view's centre and radius, giving the sector and
            // distance percent the handlers use.
            TouchableSplashView.TouchPoint point = new TouchableSplashView.TouchPoint(event, centerX, centerY, event.getX(), event.getY(), getRadius(), null);

            // ACTION_DOWN routes to handleTouchDown and ACTION_UP to handleTouchUp; each then
            // switches on the point's own action, and any other index is not consumed.
            if (actionIndex == MotionEvent.ACTION_DOWN)
                return handleTouchDown(point);
            else if (actionIndex == MotionEvent.ACTION_UP)
                return handleTouchUp(point);
            else
                return false;
        } else {
            // Returning false while not editable leaves the event to the caller.
            return false;
        }
    }

    protected boolean handleTouchDown(TouchableSplashView.TouchPoint point) {
        // For any action but ACTION_DOWN, a point in the sector paired as opposite to the selected
        // one is pinned to 1.
        if (point.action != MotionEvent.ACTION_DOWN && selectedAspectKey != null) {
            if (point.sectorIndex != selectedAspectKey) {
                //check for opposite styles
                if (point.sectorIndex == Lookup.Style.DISCIPLINE_DRIVEN.ordinal() && selectedAspectKey == Lookup.Style.INSPIRATION_DRIVEN.ordinal() ||
                        (point.sectorIndex == Lookup.Style.DOWN_TO_EARTH.ordinal() && selectedAspectKey == Lookup.Style.BIG_PICTURE_THINKING.ordinal()) ||
                        (point.sectorIndex == Lookup.Style.INTROVERTED.ordinal() && selectedAspectKey == Lookup.Style.EXTRAVERTED.ordinal()) ||
                        (point.sectorIndex == Lookup.Style.PEOPLE_FOCUSSED.ordinal() && selectedAspectKey == Lookup.Style.OUTCOME_FOCUSSED.ordinal()) ||

                        (point.sectorIndex == Lookup.Style.INSPIRATION_DRIVEN.ordinal() && selectedAspectKey == Lookup.Style.DISCIPLINE_DRIVEN.ordinal()) ||
                        (point.sectorIndex == Lookup.Style.BIG_PICTURE_THINKING.ordinal() && selectedAspectKey == Lookup.Style.DOWN_TO_EARTH.ordinal()) ||
                        (point.sectorIndex == Lookup.Style.EXTRAVERTED.ordinal() && selectedAspectKey == Lookup.Style.INTROVERTED.ordinal()) ||
                        (point.sectorIndex == Lookup.Style.OUTCOME_FOCUSSED.ordinal() && selectedAspectKey == Lookup.Style.PEOPLE_FOCUSSED.ordinal())) {
                    point.distancePercent = 1;
                }
            }
        }
        //make sure percent is at least 1
        point.distancePercent = point.distancePercent < 1 ? 1 : point.distancePercent;
        switch (point.action) {
            case MotionEvent.ACTION_DOWN:
                // A press outside the range is not consumed, so it can reach other handlers.
                if (point.isWithinRange()) {
                    selectedAspectKey = point.sectorIndex;
                    // ACTION_DOWN inside range selects that sector and starts a 1000 ms scale to 2
                    // about the touch point.
                    animateScale(2f, point.event.getX(), point.event.getY(), 1000, new OvershootInterpolator());
                } else {
                    return false;
                }
                break;
            case MotionEvent.ACTION_UP:    //intentional fall-through statement
            case MotionEvent.ACTION_MOVE:
                if (selectedAspectKey != null) {
                    int percent = point.distancePercent;
                    // With easing on, values change fastest near the middle: 25 becomes 1, 50
                    // stays 50 and 75 becomes 98.
                    percent = editable && scoreEasing ? (int) easeInOutExpo(percent, 0, 100, 100) : percent;
                    if (point.action == MotionEvent.ACTION_UP) {
                        if (editWithTooltip) {
                            setDrawTooltip(false);
                        }
                        // Release scales back to 1 over 500 ms, undoing the press zoom.
                        animateScale(1f, point.event.getX(), point.event.getY(), 500, new AccelerateInterpolator());
                    } else {
                        // While dragging, the zoom centre follows the finger.
                        setCenterPoint(point.event.getX(), point.event.getY());
                        if (editWithTooltip) {
                            PointF anchorPoint = getCategoryPoint(point.event.getX(), point.event.getY(), selectedAspectKey);
                            int fillColor = getCategoryColour(selectedAspectKey);
                            int borderColor = getResources().getColor(R.color.white);
                            int textColor = getResources().getColor(R.color.white);
                            setTooltip(anchorPoint.x, anchorPoint.y, Integer.toString(percent), textColor, fillColor, borderColor, 1);
                            setDrawTooltip(editWithTooltip);
                        }
                        invalidateSafely();
                    }
                    // Colour scores are regenerated only for ACTION_UP; ACTION_MOVE updates the
                    // aspect alone. Only the first splash is edited.
                    setAspectValue(splashes.get(0), selectedAspectKey, percent, true, point.action == MotionEvent.ACTION_UP);
                } else {
                    return false;
                }
                break;
            case MotionEvent.ACTION_CANCEL:   //intentional fall-through statement
            case MotionEvent.ACTION_OUTSIDE:
                if (selectedAspectKey != null) {
                    // Cancelling drops the selection without writing a value.
                    selectedAspectKey = null;
                    if (editWithTooltip) {
                        setDrawTooltip(false);
                    }
                } else {
                    return false;
                }
                break;
            default:
                // Other actions fall back to the normal view touch handling.
                return super.onTouchEvent(point.event);
        }
        return true;
    }

    /**
     * Same action handling as handleTouchDown, but without the scale animations, the
     * opposite-sector pin or the minimum of 1, so a value of 0 can be written here.
     */
    protected boolean handleTouchUp(TouchableSplashView.TouchPoint point) {

        switch (point.action) {
            case MotionEvent.ACTION_DOWN:
                if (point.isWithinRange()) {
                    selectedAspectKey = point.sectorIndex;
                } else {
                    return false;
                }
                break;
            case MotionEvent.ACTION_UP: //intentional fall-through
            case MotionEvent.ACTION_MOVE:
                if (selectedAspectKey != null) {
                    int percent = point.distancePercent;
                    percent = editable && scoreEasing ? (int) easeInOutExpo(percent, 0, 100, 100) : percent;
                    // Unlike handleTouchDown, the view is redrawn here only while a tooltip is
                    // shown, though setAspectValue redraws in every case.
                    if (editWithTooltip) {
                        if (point.action == MotionEvent.ACTION_UP) {
                            setDrawTooltip(false);
                        } else {
                            PointF anchorPoint = getCategoryPoint(point.event.getX(), point.event.getY(), selectedAspectKey);
                            int fillColor = getCategoryColour(selectedAspectKey);
                            int borderColor = getResources().getColor(R.color.white);
                            int textColor = getResources().getColor(R.color.white);
                            setTooltip(anchorPoint.x, anchorPoint.y, Integer.toString(percent), textColor, fillColor, borderColor, 1);
                            setDrawTooltip(editWithTooltip);
                            invalidateSafely();
                        }
                    }
                    setAspectValue(splashes.get(0), selectedAspectKey, percent, true, point.action == MotionEvent.ACTION_UP);
                } else {
                    return false;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                if (selectedAspectKey != null) {
                    selectedAspectKey = null;
                    if (editWithTooltip) {
                        setDrawTooltip(false);
                    }
                } else {
                    return false;
                }
                break;

            default:
                return super.onTouchEvent(point.event);
        }
        return true;
    }

    /**
     * Edits the point's sector directly, without the zoom of onTouchSplash: a press or drag sets
     * the aspect to the point's distance percent (with the tooltip when enabled), and the release
     * also recomputes the colour scores and ends the edit. Any other action ends the edit.
     */
    protected boolean handleEditableTouch(TouchableSplashView.TouchPoint point) {
        // Any action other than press, move or release resets the edit and is not consumed.
        int action = point.action;
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_UP) {
            resetEditState();
            return false;
        }
        // The sector is taken from every event without a range check, so a drag across sectors
        // edits each one it crosses.
        selectedAspectKey = point.sectorIndex;
        // Easing here does not depend on editable, unlike the other touch handlers.
        int percent = scoreEasing ? (int) easeInOutExpo(point.distancePercent, 0, 100, 100) : point.distancePercent;
        if (editWithTooltip) {
            // The tooltip anchors to the point's own coordinates rather than the raw event's.
            PointF anchorPoint = getCategoryPoint(point.touchX, point.touchY, selectedAspectKey);
            int color = getResources().getColor(R.color.white);
            setTooltip(anchorPoint.x, anchorPoint.y, Integer.toString(percent), color, getCategoryColour(selectedAspectKey), color, 1);
            // The text is updated on release too, but the tooltip is hidden then.
            setDrawTooltip(action != MotionEvent.ACTION_UP);
        }
        setAspectValue(splashes.get(0), selectedAspectKey, percent, true, action == MotionEvent.ACTION_UP);
        if (action == MotionEvent.ACTION_UP) {
            // Clearing after the release means the next press starts a fresh edit.
            selectedAspectKey = null;
        }
        return true;
    }

    /**
     * Ends any edit in progress: no aspect stays selected and the tooltip is hidden.
     */
    public void resetEditState() {
        selectedAspectKey = null;
        setDrawTooltip(false);
        // Redraws so the hidden tooltip leaves the screen at once.
        invalidateSafely();
    }

    public void finishAspectMorph() {
        // Ends rather than cancels, so every aspect lands on its target value.
        stopAspectMorph(false);
    }

    public int getAspectMorphAnimationCount() {
        // aspectAnimators is null only before initialise has run.
        if (aspectAnimators != null) {
            return aspectAnimators.size();
        } else {
            return 0;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A morph begins with the next draw after a count is set. Because finished animators leave
        // aspectMorphing true, a completed morph is not replayed until setAspectMorphCount is
        // called again.
        if (aspectMorphCount != null && !aspectMorphing && aspectAnimators.size() == 0) {
            animateAspectMorph(aspectMorphCount);
        }
    }

    public void setAspectMorphCount(Integer aspectMorphCount) {
        // Clearing aspectMorphing lets the next draw start the new morph; animators already
        // running are not stopped, and onDraw waits until none remain.
        this.aspectMorphCount = aspectMorphCount;
        aspectMorphing = false;
    }

    public void setEditWithTooltip(boolean editWithTooltip) {
        this.editWithTooltip = editWithTooltip;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setScoreEasing(boolean scoreEasing) {
        this.scoreEasing = scoreEasing;
    }

    public void setSelectedAspectKey(Integer selectedAspectKey) {
        // Lets a caller preselect a sector, so move and up events edit it without a prior press.
        this.selectedAspectKey = selectedAspectKey;
    }
}
