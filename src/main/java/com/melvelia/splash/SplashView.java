package com.melvelia.splash;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.widget.ImageView;

import com.melvelia.splash.model.Lookup;
import com.melvelia.splash.model.Splash;

import java.util.ArrayList;

/**
 * Draws a circle or mandala, the splash shapes from a SplashCalculator, an optional swatch
 * background clipped to the top splash, a tooltip and an overlay. splashPaths is a cache that
 * parallels splashes by index. It is rebuilt whenever the size, type or padding factor changes.
 */
@SuppressLint("AppCompatCustomView")
public class SplashView extends ImageView {
    // This variable holds the view height.
    protected float viewHeight;

    // This holds the smaller of the view width and height, in pixels.
    protected float canvasSizePx;

    // This holds canvas size (width or height, whichever is smaller).
    protected float canvasSize;

    // This is true if a padding size has been set.
    protected boolean paddingSet;

    // This defines the size of the padding in px relative to the canvas size.
    protected float padding;

    // This percentage defines padding relative to the applicable canvas
    // dimension. A padding of 10% is 0.10.
    protected float canvasPaddingFactor;

    // This holds the x coordinate of the center of the view.
    protected float centerX;

    // This holds the y coordinate of the center of the view.
    protected float centerY;

    // This is a stroke paint for the border.
    protected Paint borderPaint;

    // This is a fill paint for the circle background color.
    protected Paint fillPaint;

    // This is a fill paint for the splash color. The second splash is drawn
    // with splashFill2Paint.
    protected Paint splashFillPaint;

    // See splashFillPaint for details.
    protected Paint splashFill2Paint;

    // This is a stroke paint for the tooltip.
    protected Paint tooltipBorderPaint;

    // This is a fill paint for the tooltip.
    protected Paint tooltipFillPaint;

    // This is a paint for the tooltip text.
    protected Paint tooltipTextPaint;

    // This holds whether we should draw the tooltip or not.
    protected boolean drawTooltip;

    // This holds the x position of the tooltip.
    protected float tooltipX;

    // This holds the y position of the tooltip.
    protected float tooltipY;

    // This holds the text to display for the tooltip.
    protected String tooltipText;

    // This holds whether we should draw the swatch background or not.
    protected boolean showSplashBackground;

    // A paint for the leadership style swatch background.
    protected Paint backgroundPaint;

    // This paint uses SRC_IN to limit the swatch bitmap to the area
    // defined by the splash path.
    protected Paint bitmapPaint;
    /**
     * Measured by setTooltipText at the paint's current text size, and used to center the text
     * horizontally on tooltipX.
     */
    private float tooltipTextWidth;
    // This variable holds the bounds of the splash swatch background.
    protected RectF backgroundRect;

    // This holds whether we should draw the splash mandala or not.
    protected boolean showSplashMandala;

    // A paint for the splash mandala. See bitmapPaint.
    protected Paint mandalaPaint;

    // This variable holds the bounds of the splash mandala.
    protected RectF mandalaRect;

    // This holds whether we should show the overlay or not.
    protected boolean showOverlay;

    // This variable stores the rect we'll be using to apply the overlay to
    // the view.
    protected RectF overlayRect;

    // A paint for the overlay.
    protected Paint overlayPaint;
    /**
     * Ascent plus descent of the tooltip font. onDraw moves the baseline down by a quarter of it.
     */
    private float tooltipTextHeight;

    // This holds the last style displayed.
    protected Lookup.Code previousType;

    // This holds a list of splash data.
    protected ArrayList<Splash> splashes;

    // This holds a list of splash paths.
    protected ArrayList<Path> splashPaths;

    // This holds the leadership style.
    protected Lookup.Code splashType = Lookup.Code.EUO;

    // This is set false if we don't want to draw the circle.
    protected boolean drawCircle;

    // This holds a splash calculator. A calculator processes data and
    // calculates the boundaries for a splash.
    protected SplashCalculator calculator;

    // This variable holds the view width.
    protected float viewWidth;

    // Handle DisplayMetrics only once.
    protected DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

    /**
     * No calculator is passed here, so rebuildSplashPaths builds nothing until setSplashCalculator
     * supplies one. The border is 1 dip grey and the fill is white.
     */
    public SplashView(Context context) {
        super(context);
        this.drawCircle = true;

        // This handles the case where the view is instantiated with only a
        // Context, so no calculator is passed.
        initialise(context, 1, getResources().getColor(R.color.grey),
                getResources().getColor(R.color.white), null);
    }

    public SplashView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.drawCircle = true;
        initialise(context, 1, getResources().getColor(R.color.grey),
                getResources().getColor(R.color.white), null);

    }

    public SplashView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.drawCircle = true;

        initialise(context, 1, getResources().getColor(R.color.grey),
                getResources().getColor(R.color.white), null);
    }

    /**
     * Any of the Integer arguments may be null. A null border width or colour leaves the border
     * paint at its defaults, and a null fill leaves both fill paints unchanged.
     */
    public SplashView(Context context, Integer borderWidth,
                      Integer borderColor, Integer fillColor, SplashCalculator calculator) {
        super(context);
        this.drawCircle = true;

        //this handles the case where the view is instantiated manually
        // via a call to new () in inline code.
        initialise(context, borderWidth, borderColor, fillColor, calculator);

    }

    /**
     * This method determines the right size for one dimension of the view.
     *
     * @param measureSpec A measureSpec packed into an int
     * @return The size of the dimension, honoring constraints from measureSpec
     */
    protected int measureDimension(int measureSpec) {
        // AT_MOST takes the whole offered size rather than wrapping. UNSPECIFIED falls back to
        // canvasSizePx, which is 0 until updateCanvasSize has run.
        int result = 0;

        // Decode the measurement specifications.
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be.
            result = specSize;
        } else if (specMode == MeasureSpec.AT_MOST) {
            // The child can be as large as it wants up to the specified size.
            result = specSize;
        } else {
            result = (int) canvasSizePx;
        }
        return result;
    }

    /*
      This method creates a path for the given splash and returns
      it to the caller.
    */
    private Path buildSplashPath(Splash splash) {
        SparseArray<SparseIntArray> scores = Splash.getScoresByType(splash, this.splashType);
        SparseIntArray colorScores = scores.get(Lookup.ScoreType.COLOUR.ordinal());
        SparseIntArray aspectScores = scores.get(Lookup.ScoreType.ASPECT.ordinal());

        // The calculator is shared by all splashes and its data is replaced here. getPath must
        // therefore follow setData before the next splash is built.
        this.calculator.setData(true, colorScores, aspectScores);

        Integer sectorToSplit = splash.getSectorToSplit();

        // Make sure we have a valid value.
        if (sectorToSplit == null) {
            // A splash without a sector to split reaches the calculator as -1.
            sectorToSplit = -1;
        }

        // Offsets that center the square canvas in a non-square view. For example, a 1000x800 view
        // has canvasSizePx 800, which gives an x offset of 100 and a y offset of 0.
        float centerXAdjustment = (viewWidth - canvasSizePx) / 2;
        float centerYAdjustment = (viewHeight - canvasSizePx) / 2;

        // The rect is shrunk by twice the padding, and the padding is also passed to getPath. For
        // an 800x800 view with padding 40 the rect is (0, 0, 720, 720).
        RectF dimensions = new RectF(
                centerXAdjustment + 0f,
                0f + centerYAdjustment,
                viewWidth - (padding * 2f) + centerXAdjustment,
                viewHeight - (padding * 2f) + centerYAdjustment);

        return calculator.getPath(dimensions, sectorToSplit, padding);
    }

    /*
      This action returns a tooltip point offset towards the given category,
      kept within the view.
    */
    protected PointF getCategoryPoint(float cx, float cy, int category) {
        // Moves the point 200 px towards the category's side. Several categories share the same
        // offset, and an unknown category leaves the point where it was.
        if (category == Lookup.Style.INSPIRATION_DRIVEN.ordinal()) {
            cx += 200;
            cy -= 200;
        } else if (category == Lookup.Style.BIG_PICTURE_THINKING.ordinal()) {
            cx -= 200;
            cy -= 200;
        } else if (category == Lookup.Style.EXTRAVERTED.ordinal()) {
            cy -= 200;
        } else if (category == Lookup.Style.OUTCOME_FOCUSSED.ordinal()) {
            cx += 200;
            cy -= 200;
        } else if (category == Lookup.Style.DISCIPLINE_DRIVEN.ordinal()) {
            cx += 200;
            cy -= 200;
        } else if (category == Lookup.Style.DOWN_TO_EARTH.ordinal()) {
            cx -= 200;
            cy -= 200;
        } else if (category == Lookup.Style.INTROVERTED.ordinal()) {
            cy -= 200;
        } else if (category == Lookup.Style.PEOPLE_FOCUSSED.ordinal()) {
            cx += 200;
            cy -= 200;
        }

        // Keeps a 200 px margin on every edge. For example, on a 1000 px wide view cx 950 becomes
        // 800. On a view narrower than 400 px the second check wins and cx ends at 200.
        if ((cx + 200) > getWidth()) {
            cx = getWidth() - 200;
        }

        if ((cx - 200) < 0) {
            cx = 200;
        }

        if ((cy + 200) > getHeight()) {
            cy = getHeight() - 200;
        }
        if ((cy - 200) < 0) {
            cy = 200;
        }

        return new PointF(cx, cy);
    }

    /*
      This action sets the padding.
    */
    public void setPaddingPx(float padding) {
        // Once set, updateCanvasSize no longer derives padding from canvasPaddingFactor. Nothing
        // is rebuilt or invalidated here, so the value shows at the next updateCanvasSize or
        // rebuild.
        this.paddingSet = true;
        this.padding = padding;
    }

    /*
      This action sets the tooltip.
    */
    public void setTooltip(float x, float y, String text, int textColor, int fillColor, int borderColor, Integer borderWidth) {
        // The text is measured with the text paint's current size. This method neither sets
        // drawTooltip nor invalidates.
        setTooltipPosition(x, y);
        setTooltipText(text);
        setTooltipTextColour(textColor);
        setTooltipFillColour(fillColor);
        setTooltipBorderColour(borderColor);
        setTooltipBorderWidth(borderWidth);
    }

    /*
      This action draws the splash defined by the given index to the given
      canvas. The foreground parameter is a boolean flag indicating if this is
      the bottom layer (false) or the top layer (true). This object takes care
      of bottom layer backgrounds.
    */
    public void drawSplashPath(int index, Canvas canvas, boolean foreground) {

        // An index outside splashPaths draws nothing. In onDraw's background pass the opaque
        // backgroundPaint fill acts as the mask for the SRC_IN bitmap.
        if (splashPaths != null && index >= 0 && splashPaths.size() > index) {
            // Check if we are drawing a background.
            if (!foreground && showSplashBackground && getSplashBackground() != null) {
                // Process the background. Note that we use splash_paths
                // so that we don't get back to back splashes clipped.
                if (splashPaths != null && splashPaths.size() > index) {
                    Path fillPath = splashPaths.get(index);
                    if (backgroundPaint != null) canvas.drawPath(fillPath, backgroundPaint);
                }
            } else {
                // This is either a foreground call or a background call
                // when we are not actually drawing a background, so
                // process the foreground elements.

                // Process the fillPaint.
                if (splashPaths != null && splashPaths.size() > index) {
                    // Index 1 uses splashFill2Paint and every other index uses splashFillPaint.
                    // The fill only happens when fillPaint exists, even though fillPaint itself is
                    // not used for it.
                    Path fillPath = splashPaths.get(index);
                    if (fillPaint != null)
                        canvas.drawPath(fillPath, (index != 1) ? splashFillPaint : splashFill2Paint);
                    if (borderPaint != null) canvas.drawPath(fillPath, borderPaint);
                }
            }
        }
    }

    /*
        This action initialises the class.
    */
    protected void initialise(Context context, Integer borderWidth, Integer borderColor, Integer fillColor, SplashCalculator splashCalculator) {
        // Lists and paints are created before the setters run because every setter skips a null
        // paint.
        this.splashes = new ArrayList<>();
        this.splashPaths = new ArrayList<>();
        // initPaints is overridden by subclasses and runs inside this constructor chain, before
        // subclass field initialisers. Fields it sets in a subclass must not carry initialisers,
        // or those would overwrite them. displayMetrics is already initialised at this point,
        // which setBorderWidth needs.
        this.initPaints();

        if (splashCalculator != null) this.calculator = splashCalculator;

        if (borderWidth != null && borderColor != null) {
            this.setBorderWidth(borderWidth);
            this.setBorderColour(borderColor);
        }

        if (fillColor != null) {
            this.setFillColour(fillColor);
            // One fill colour is applied to both the circle background and the first splash.
            this.setSplashFillColour(fillColor);
        }

        invalidateSafely();
    }

    /*
      This action draws the splashes that have been added to this object to the
      given canvas. The foreground parameter is a boolean flag indicating if this is
      the bottom layer (false) or the top layer (true). This object takes care
      of bottom layer backgrounds.
    */
    public void drawSplashes(Canvas canvas, boolean foreground) {
        // Paths are drawn in list order, so later splashes paint over earlier ones.
        int index = 0;
        for (Path path : this.splashPaths) {
            this.drawSplashPath(index, canvas, foreground);
            index++;
        }
    }

    /*
      This action sets the splash type.
    */
    public void setSplashType(Lookup.Code value, boolean shouldRebuild) {
        // Check if this is a change.
        if (this.splashes != null && this.splashes.size() > 0 && value != this.splashType) {
            // See if any splashes prevent us from setting this new type.
            boolean result = true;
            // The type changes only if every splash supports it. After the first refusal
            // hasAspect is not called again. With no splashes at all the call is ignored and
            // splashType keeps its value.
            for (Splash splash : this.splashes) {
                if (result) {
                    result = Splash.hasAspect(splash, value);
                }
            }

            // If we have no reason to prevent this change, make it.
            if (result) {
                // rebuildSplashPaths sets previousType back to null, so with shouldRebuild true
                // this value does not survive the call.
                this.previousType = this.splashType;
                this.splashType = value;

                // honor rebuild if asked.
                if (shouldRebuild) {
                    this.rebuildSplashPaths();
                }
            }
        }
    }

    /*
      This action adds a splash to the view and invalidates it.
    */
    public void addSplash(Splash splash) {
        // A path is added only once a size is known, which keeps splashPaths aligned with splashes
        // by index. Before that, updateCanvasSize rebuilds every path.
        this.splashes.add(splash);

        // Only build the path once the canvas size has been set; otherwise
        // it is built when the canvas size gets set.
        if (this.canvasSizePx != 0) {
            Path path = buildSplashPath(splash);
            this.splashPaths.add(path);
        }

        invalidateSafely();
    }

    /*
      This action handles any necessary re-calculations when the canvas size is
      updated.
    */
    public void updateCanvasSize(float newWidth, float newHeight) {
        // canvasSizePx and canvasSize always hold the same value after this method.
        this.viewWidth = newWidth;
        this.viewHeight = newHeight;
        this.canvasSizePx = Math.min(viewWidth, viewHeight);

        this.canvasSize = Math.min(newWidth, newHeight);
        // Recalculate the padding each time the canvas size changes unless
        // it was set manually.
        if (!this.paddingSet) {
            // Padding must be set before the rebuild because buildSplashPath uses it. For example,
            // a factor of 0.10 on an 800 px canvas gives 80 px.
            this.padding = this.canvasPaddingFactor * this.canvasSize;
        }

        // These use getWidth()/getHeight(), not the new arguments, and int division. A width of
        // 1001 gives centerX 500.
        this.centerX = this.getWidth() / 2;
        this.centerY = this.getHeight() / 2;

        // We need to recalculate the splashes to account for the new canvas
        // size.
        this.rebuildSplashPaths();

        // Make sure our backgrounds are sized properly.
        if (this.backgroundRect != null)
            this.backgroundRect.set(this.centerX - (this.canvasSize / 2), this.centerY - (this.canvasSize / 2), this.centerX + (this.canvasSize / 2), this.centerY + (this.canvasSize / 2));
        if (this.mandalaRect != null)
            this.mandalaRect.set(this.centerX - (this.canvasSize / 2), this.centerY - (this.canvasSize / 2), this.centerX + (this.canvasSize / 2), this.centerY + (this.canvasSize / 2));

        invalidateSafely();
    }

    /*
      This action returns a category resource color id, given the category
      code. It returns one of the category color resources.
    */
    protected int getCategoryColourRes(int category) {
        // Any category outside Lookup.Style falls back to white.
        int result = R.color.white;
        if (category == Lookup.Style.INSPIRATION_DRIVEN.ordinal())
            result = R.color.inspiration_driven;
        else if (category == Lookup.Style.BIG_PICTURE_THINKING.ordinal())
            result = R.color.big_picture_thinking;
        else if (category == Lookup.Style.EXTRAVERTED.ordinal())
            result = R.color.extraverted;
        else if (category == Lookup.Style.OUTCOME_FOCUSSED.ordinal())
            result = R.color.outcome_focussed;
        else if (category == Lookup.Style.DISCIPLINE_DRIVEN.ordinal())
            result = R.color.discipline_driven;
        else if (category == Lookup.Style.DOWN_TO_EARTH.ordinal())
            result = R.color.down_to_earth;
        else if (category == Lookup.Style.INTROVERTED.ordinal())
            result = R.color.introverted;
        else if (category == Lookup.Style.PEOPLE_FOCUSSED.ordinal())
            result = R.color.people_focussed;

        return result;
    }

    /*
      This action sets the tooltip position.
    */
    public void setTooltipPosition(float x, float y) {
        this.tooltipX = x;
        this.tooltipY = y;
    }

    /*
      This action returns a category color code, given the category code.
    */
    protected int getCategoryColour(int categoryId) {
        return getResources().getColor(this.getCategoryColourRes(categoryId));
    }

    /*
      This action returns the canvas size, which is the largest square that can
      be contained by this View.
    */
    public float getCanvasSize() {
        return this.canvasSize;
    }

    /*
      This action returns the canvas size, in pixels, which is the smaller of the
      two dimensions.
    */
    public float getCanvasSizePx() {
        return this.canvasSizePx;
    }

    /*
        This action returns the splash swatch background.
    */
    protected Bitmap getSplashBackground() {
        // The bitmap is only available when the view's context is MainActivity itself. Anywhere
        // else this returns null and the background is not drawn.
        Context context = getContext();
        if (context instanceof MainActivity) {
            return ((MainActivity) context).getBitmap(R.drawable.splash_background);
        } else {
            return null;
        }
    }

    /*
        This action returns the splash mandala.
    */
    protected Bitmap getSplashMandala() {
        Context context = getContext();
        if (context instanceof MainActivity) {
            return ((MainActivity) context).getBitmap(R.drawable.splash_mandala);
        } else {
            return null;
        }
    }


    public void initPaints() {
        // Initialise the paints.
        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setStyle(Paint.Style.STROKE);

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);

        splashFillPaint = new Paint();
        splashFillPaint.setAntiAlias(true);
        splashFillPaint.setStyle(Paint.Style.FILL);

        splashFill2Paint = new Paint();
        splashFill2Paint.setAntiAlias(true);
        splashFill2Paint.setStyle(Paint.Style.FILL);

        tooltipBorderPaint = new Paint();
        tooltipBorderPaint.setAntiAlias(true);
        tooltipBorderPaint.setStyle(Paint.Style.STROKE);

        tooltipFillPaint = new Paint();
        tooltipFillPaint.setAntiAlias(true);
        tooltipFillPaint.setStyle(Paint.Style.FILL);

        tooltipTextPaint = new Paint();
        tooltipTextPaint.setAntiAlias(true);
        tooltipTextPaint.setStyle(Paint.Style.STROKE);
        // Raw pixels, not scaled by density. It matches the 75 px tooltip circle radius.
        tooltipTextPaint.setTextSize(75f);

        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(false);
        bitmapPaint.setDither(false);
        bitmapPaint.setFilterBitmap(false);
        // SRC_IN keeps the bitmap's pixels only where the layer already holds the splash shape.
        bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        // canvasSizePx is still 0 when this runs from the constructor. Both rects get real bounds
        // in updateCanvasSize and onDraw.
        this.backgroundRect = new RectF(0f, 0f, canvasSizePx, canvasSizePx);
        backgroundPaint = new Paint();
        backgroundPaint.setARGB(255, 255, 255, 255);
        backgroundPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        // Set some image rendering values.
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setDither(false);
        backgroundPaint.setFilterBitmap(false);

        mandalaPaint = new Paint();
        mandalaPaint.setAntiAlias(false);
        mandalaPaint.setDither(false);
        mandalaPaint.setFilterBitmap(false);

        this.mandalaRect = new RectF(0f, 0f, canvasSizePx, canvasSizePx);


        // Initialise the overlay graphics.
        this.overlayPaint = new Paint();
        this.overlayPaint.setStyle(Paint.Style.FILL);
        this.overlayPaint.setAntiAlias(true);
        this.overlayPaint.setColor(Color.BLACK);
        // setColor also sets alpha, so setAlpha must come after it. The overlay is fully
        // transparent until the alpha is raised.
        this.overlayPaint.setAlpha(0);

        // This rect defines the overlay we'll be using to apply the overlay to
        // the view. Its size is set in rebuildSplashPaths.
        overlayRect = new RectF();
    }

    /*
        This action rebuilds the splash paths. It's used in scenarios during
        which we need to recalculate the shapes representing the splashes (for
        example, if the user picks a new leadership style or if the padding
        changes).
    */

    public void rebuildSplashPaths() {

        // Any exception is swallowed. Paths built before a failure remain, so splashPaths can end
        // up shorter than splashes. previousType is cleared on every call.
        try {
            this.previousType = null;
            // Nothing to rebuild if there is no data.
            if (this.calculator != null && this.splashPaths != null && this.splashes != null) {

                // Clear the path cache.
                this.splashPaths.clear();
                this.calculator.clearCache();

                // Now loop through splashes and create the paths that represent them
                // in the views.
                for (Splash splash : this.splashes) {
                    Path path = this.buildSplashPath(splash);
                    this.splashPaths.add(path);
                }
            }

            // Make sure the overlay has updated dimensions.
            this.overlayRect.set(0, 0, getWidth(), getHeight());
        } catch (Exception ignored) {
        }

    }

    /**
     * Half of the smaller view dimension, with no padding taken off.
     */
    public float getCanvasRadiusPx() {
        return getCanvasSizePx() / 2;
    }

    /*
    This is the drawing routine for this view.
  */
    @Override
    protected void onDraw(Canvas canvas) {
        // Draw the mandala.
        if (showSplashMandala && getSplashMandala() != null) {
            // The mandala circle is inset by half the padding and has no border. The plain circle
            // below is inset by the full padding. With an 800 px canvas and 80 px padding these
            // radii are 360 and 320.
            if (this.drawCircle) {
                float radius = (canvasSizePx / 2) - (padding / 2);
                if (fillPaint != null)
                    canvas.drawCircle(centerX, centerY, radius, fillPaint);
            }
            float diff = (canvasSizePx / 2);
            this.mandalaRect.set(this.centerX - diff, this.centerY - diff, this.centerX + diff, this.centerY + diff);
            canvas.drawBitmap(getSplashMandala(), null, mandalaRect, mandalaPaint);
        } else if (this.drawCircle) {
            float radius = (canvasSizePx / 2) - padding;
            if (fillPaint != null) canvas.drawCircle(centerX, centerY, radius, fillPaint);
            if (borderPaint != null) canvas.drawCircle(centerX, centerY, radius, borderPaint);
        }

        // We want to paint a splash background if allowed.
        if (showSplashBackground && getSplashBackground() != null) {
            // Obtain a snapshot of the current canvas. This allows us to restore
            // to a previous state.
            int count = canvas.saveLayer(this.mandalaRect, null, Canvas.ALL_SAVE_FLAG);

            // Draw the path of the top splash in order to limit the display of
            // the background to its boundaries.
            if (splashPaths.size() > 0)
                drawSplashPath(splashPaths.size() - 1, canvas, false);

            // The top splash was just drawn opaque into a layer bounded by mandalaRect. The SRC_IN
            // bitmap drawn next keeps only what lies inside that shape, and restoreToCount
            // composites the layer back.
            float diff = (canvasSizePx / 2);
            this.backgroundRect
                    .set(this.centerX - diff, this.centerY - diff,
                            this.centerX + diff, this.centerY + diff);
            // After the restore, a second splash (index 0) is drawn in the foreground on top of
            // the clipped background. This only happens when there are exactly two splashes.
            canvas.drawBitmap(getSplashBackground(), null, backgroundRect, this.bitmapPaint);

            // Restore the canvas to the last matching canvas.save* call.
            canvas.restoreToCount(count);

            // If we have a second splash, it appears in front of the first, so
            // paint it.
            if (splashes.size() == 2) drawSplashPath(0, canvas, true);
        } else {
            // Background not painted.
            drawSplashes(canvas, true);
        }

        // Draw the tooltip in front of everything else.
        if (drawTooltip) {
            // Pops any saves left on the canvas so the tooltip draws unclipped on the base layer.
            // The text is centered horizontally and its baseline sits a quarter of the text height
            // below tooltipY, for example +22 for a height of 88.
            canvas.restoreToCount(1);
            if (this.tooltipFillPaint != null)
                canvas.drawCircle(tooltipX, tooltipY, 75, tooltipFillPaint);
            if (this.tooltipBorderPaint != null)
                canvas.drawCircle(tooltipX, tooltipY, 75, tooltipBorderPaint);
            if (this.tooltipTextPaint != null)
                canvas.drawText(tooltipText, tooltipX - (tooltipTextWidth / 2), tooltipY + (tooltipTextHeight / 4), tooltipTextPaint);
        }

        // Draw the overlay in front of everything else.
        if (showOverlay) {
            // overlayRect covers the whole view, as set in rebuildSplashPaths. With the default
            // alpha of 0 nothing visible is drawn.
            canvas.restoreToCount(1);
            canvas.drawRect(overlayRect, overlayPaint);
        }
    }

    /*
      This overrides the onMeasure routine in order to make resizing the view
      appropriate.
    */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = measureDimension(widthMeasureSpec);
        int height = measureDimension(heightMeasureSpec);

        // A spec of 0 is UNSPECIFIED with size 0. In that case the view becomes a square of the
        // width capped at the screen height: a width of 1080 on a 1920 px screen gives 1080x1080.
        // COMPLEX_UNIT_PX returns the value unchanged.
        if (heightMeasureSpec == 0) {
            int maxHeight = (int) TypedValue
                    .applyDimension(TypedValue.COMPLEX_UNIT_PX,
                            displayMetrics.heightPixels, displayMetrics);
            if (width >= maxHeight)
                height = maxHeight;
            else
                height = width;
            setMeasuredDimension(height, height);
        } else
            setMeasuredDimension(width, height);
    }

    /*
      This overrides the onSizeChanged routine in order to make resize events
      appropriate.
    */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        try {
            // Repeated events with the same size do not rebuild paths, and any failure during the
            // update is swallowed.
            if (w != this.viewWidth || h != this.viewHeight) {
                this.updateCanvasSize(w, h);
            }
        } catch (Exception ignored) {
        }
    }

    /*
        This action removes splashes and their paths from the view.
    */
    public void clearSplashes() {
        // Nothing is invalidated here, so the old splashes stay on screen until the next draw.
        this.splashes.clear();
        this.splashPaths.clear();
    }

    /*
        This action tells Android to update the view so that our changes will be
        drawn.
    */
    public void invalidateSafely() {
        try {
            invalidate();
        } catch (Exception ignored) {
        }
    }

    /*
        This action sets the border colour.
    */
    public void setBorderColour(int value) {
        if (borderPaint != null) {
            borderPaint.setColor(value);
        }
    }

    /*
        This action sets the border width.
    */
    public void setBorderWidth(float strokeWidthDips) {
        if (borderPaint != null) {
            // Converts dips to pixels. For example, 2 dip at density 3.0 is 6 px.
            float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    strokeWidthDips, displayMetrics);
            borderPaint.setStrokeWidth(px);
        }
    }

    /*
        This action sets the canvasPaddingFactor.
    */
    public void setCanvasPaddingFactor(float v) {
        // This has no effect on padding after setPaddingPx has been called, but it always triggers
        // a full rebuild. Before the first layout both sizes are 0, so the padding becomes 0.
        this.canvasPaddingFactor = v;

        // This models updateCanvasSize, which recalculates the padding if it has not yet been defined.
        updateCanvasSize(this.viewWidth, this.viewHeight);
    }

    /*
        This action sets the draw_circle flag. When set to false, no circle is drawn.
    */
    public void setDrawCircle(boolean drawCircle) {
        this.drawCircle = drawCircle;
    }

    /*
        This action sets the draw_tooltip flag. When set to false, no tooltip is drawn.
    */
    public void setDrawTooltip(boolean drawTooltip) {
        this.drawTooltip = drawTooltip;
    }

    /*
        This action sets the background fill color in the specified property.
    */
    public void setFillColour(int value) {
        if (fillPaint != null) fillPaint.setColor(value);
    }

    /*
        This action sets the show_splash_background flag. Setting this to
        "true" causes splashes to have backgrounds.
    */
    public void setShowSplashBackground(boolean showSplashBackground) {
        this.showSplashBackground = showSplashBackground;
    }

    public void setShowSplashMandala(boolean showSplashMandala) {
        this.showSplashMandala = showSplashMandala;
    }

    /*
        This action sets the splash calculator.
    */
    public void setSplashCalculator(SplashCalculator calculator) {
        this.calculator = calculator;
    }

    /*
        This action sets the splash 2 fill color alpha property.
    */
    public void setSplashFill2Alpha(int value) {
        if (splashFill2Paint != null) splashFill2Paint.setAlpha(value);
    }

    /*
        This action sets the splash 2 fill color in the specified property.
    */
    public void setSplashFill2Colour(int value) {
        if (splashFill2Paint != null) splashFill2Paint.setColor(value);
    }

    /*
        This action sets the splash 1 fill color alpha property.
    */
    public void setSplashFillAlpha(int value) {
        if (splashFillPaint != null) splashFillPaint.setAlpha(value);
    }

    /*
        This action sets the splash fill color in the specified property.
    */
    public void setSplashFillColour(int value) {
        if (splashFillPaint != null) splashFillPaint.setColor(value);
    }

    public void setTooltipBorderColour(int value) {
        if (tooltipBorderPaint != null) tooltipBorderPaint.setColor(value);
    }

    public void setTooltipBorderWidth(Integer strokeWidthDips) {
        if (borderPaint != null) {
            float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    strokeWidthDips, displayMetrics);
            tooltipBorderPaint.setStrokeWidth(px);
        }
    }

    public void setTooltipFillColour(int value) {
        if (tooltipFillPaint != null) tooltipFillPaint.setColor(value);
    }

    public void setTooltipText(String value) {
        this.tooltipText = value;
        // The width is measured at the current text size. Changing the text size afterwards leaves
        // the stored width and height stale. For example, an ascent of -70 and a descent of 18
        // give a height of 88.
        this.tooltipTextWidth = this.tooltipTextPaint.measureText(value);
        this.tooltipTextHeight = Math.abs(this.tooltipTextPaint.ascent()) + Math.abs(this.tooltipTextPaint.descent());
    }

    public void setTooltipTextColour(int value) {
        if (tooltipTextPaint != null) tooltipTextPaint.setColor(value);
    }
}
