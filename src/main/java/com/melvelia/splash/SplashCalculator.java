/*
 * Builds a closed outline around eight style directions spaced 45 degrees apart and turns it into
 * an Android Path. setData supplies strengths keyed by style and weights keyed by colour.
 * calculate places a peak on each style's direction from its strength, gives each even style and
 * its neighbour a shared bend from a colour weight, and sets a valley halfway toward the next
 * direction. When curves are on, it also adds midpoints and control points, using either a table
 * parsed from a raw resource or a fixed sample curve. getPath runs calculate, maps the 14-unit
 * geometry into a view rectangle and caches paths by colour key until clearCache.
 */
package com.melvelia.splash;

import android.content.Context;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.melvelia.splash.model.Lookup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Geometry works in a square inch space centred on the origin. Fields marked transient are rebuilt
 * on demand by ensureInitialized; the key arrays, dataTable and the constants are serialized with
 * the object.
 */
@SuppressWarnings("unchecked")
public class SplashCalculator implements Serializable {
    /**
     * Side of the square working area; radius is half of it, so inch coordinates run from -7 to 7
     * on each axis.
     */
    private float size;
    private transient Rect bounds;
    private float radius;
    private float innerRadius;
    private float outerRadius;
    /**
     * Sorted colour keys; assignBends hands them out in order, starting from the first.
     */
    private Integer[] colorKeys;
    /**
     * Sorted style keys; they fix the order every loop visits styles in, and their first and last
     * entries are where nextIndex and previousIndex wrap.
     */
    private Integer[] traitKeys;
    private boolean useCurves;
    /**
     * Colour weights keyed by colour, and below them style strengths keyed by style;
     * SparseIntArray returns 0 for an absent key, so a missing entry acts as zero.
     */
    private transient SparseIntArray weights;
    private transient SparseIntArray strengths;
    private transient SparseArray<HashMap<String, Object>> colorData;
    private transient SparseArray<HashMap<String, Object>> traitData;
    /**
     * One SplashPoint per style key, replaced on every calculate.
     */
    private transient SparseArray<SplashPoint> points;
    /**
     * Finished paths keyed by colour key; entries outlive setData until clearCache empties them.
     */
    private transient SparseArray<Path> pathCache;
    /**
     * Rows parsed from the raw resource, read by lookupResult through the keys peak, valley and
     * result; stays null if parsing failed.
     */
    private List<HashMap<String, Float>> dataTable;
    /**
     * Set in initConstants: scale feeds findSampleY, scaleFactor feeds computeBend, and offset
     * feeds both computeBend and the valley radius.
     */
    private float scale;
    private float scaleFactor;
    private float offset;

    @SuppressWarnings("unchecked")
    public SplashCalculator(Context context) {
        // Tables and constants must exist first. A parse failure is only logged and leaves
        // dataTable null, so lookupResult then falls back to 1.
        ensureInitialized();
        this.dataTable = null;
        try {
            dataTable = RecordXmlParser.parse(context.getResources().openRawResource(R.raw.t_data3));
        } catch (Exception e) {
            Log.e(SplashCalculator.class.getName(), e.toString());
        }
    }

    /**
     * Builds the colour and trait lookup tables and their sorted keys.
     */
    private void initTables() {
        // Colour entries carry no values; only their keys are used, for ordering in
        // buildColorKeys.
        colorData= new SparseArray<HashMap<String, Object>>();
        colorData.put(Lookup.Colour.YELLOW.ordinal(), new HashMap<String, Object>());
        colorData.put(Lookup.Colour.RED.ordinal(), new HashMap<String, Object>());
        colorData.put(Lookup.Colour.BLUE.ordinal(), new HashMap<String, Object>());
        colorData.put(Lookup.Colour.GREEN.ordinal(), new HashMap<String, Object>());
        traitData = new SparseArray<HashMap<String, Object>>();
        traitData.put(Lookup.Style.INSPIRATION_DRIVEN.ordinal(), new HashMap<String, Object>());
        // The literal indexes in these get calls rely on each style's ordinal equalling the
        // literal used right after its put. Only the radians entries are read elsewhere in this
        // class.
        traitData.get(0).put("degrees", 0.01);
        traitData.get(0).put("radians", 0.000174533);
        traitData.put(Lookup.Style.BIG_PICTURE_THINKING.ordinal(), new HashMap<String, Object>());
        traitData.get(1).put("degrees", 45d);
        traitData.get(1).put("radians", 0.7853981633974483);
        traitData.put(Lookup.Style.EXTRAVERTED.ordinal(), new HashMap<String, Object>());
        traitData.get(2).put("degrees", 90d);
        traitData.get(2).put("radians", 1.5707963267948966);
        traitData.put(Lookup.Style.OUTCOME_FOCUSSED.ordinal(), new HashMap<String, Object>());
        traitData.get(3).put("degrees", 135d);
        traitData.get(3).put("radians", 2.356194490192345);
        traitData.put(Lookup.Style.DISCIPLINE_DRIVEN.ordinal(), new HashMap<String, Object>());
        traitData.get(4).put("degrees", 180d);
        traitData.get(4).put("radians", 3.141767186589793);
        traitData.put(Lookup.Style.DOWN_TO_EARTH.ordinal(), new HashMap<String, Object>());
        traitData.get(5).put("degrees", 225d);
        traitData.get(5).put("radians", 3.9269908169872414);
        traitData.put(Lookup.Style.INTROVERTED.ordinal(), new HashMap<String, Object>());
        traitData.get(6).put("degrees", 270d);
        traitData.get(6).put("radians", 4.71238898038469);
        traitData.put(Lookup.Style.PEOPLE_FOCUSSED.ordinal(), new HashMap<String, Object>());
        traitData.get(7).put("degrees", 315d);
        traitData.get(7).put("radians", 5.497787143782138);
        // Key arrays are built last, from the finished tables.
        buildColorKeys();
        buildTraitKeys();
    }

    /**
     * Copies the colour keys into an ascending array, so assignBends hands out colours in key
     * order.
     */
    private void buildColorKeys() {
        List<Integer> keys = new ArrayList<Integer>();
        for (int i = 0; i < colorData.size(); i++) {
            keys.add(colorData.keyAt(i));
        }
        Collections.sort(keys);
        colorKeys = keys.toArray(new Integer[keys.size()]);
    }

    /**
     * Copies the style keys into an ascending array, which sets the visiting order for every
     * per-style loop.
     */
    private void buildTraitKeys() {
        List<Integer> keys = new ArrayList<Integer>();
        for (int i = 0; i < traitData.size(); i++) {
            keys.add(traitData.keyAt(i));
        }
        Collections.sort(keys);
        traitKeys = keys.toArray(new Integer[keys.size()]);
    }

    /**
     * With size 14, radius is 7, innerRadius 2 and outerRadius 5. A strength of 100 puts a peak at
     * 2 + 5 = 7, the edge of bounds, and a strength of 0 keeps it at 2.
     */
    private void initConstants() {
        size = 14;
        bounds = new Rect(0, 0, (int) size, (int) size);
        radius = size / 2;
        innerRadius = ((radius / 7) * 2);
        outerRadius = ((radius / 7) * 5);
        scale = .2f;
        scaleFactor = 6429.0815f;
        offset = 40f;
    }

    /**
     * Rebuilds only the parts that are null, so it serves both a new object and one whose
     * transient fields were dropped by deserialization. Repeated calls do nothing once everything
     * exists.
     */
    private void ensureInitialized() {
        if (pathCache == null) {
            pathCache = new SparseArray<Path>();
        }
        if (bounds == null) {
            initConstants();
        }
        if (colorData == null) {
            initTables();
        }
    }

    /**
     * Gives every style key a fresh, empty point, so no value from an earlier calculate carries
     * over.
     */
    private void createPoints() {
        points = new SparseArray<SplashPoint>();
        for (Integer key : traitKeys) {
            SplashPoint point = new SplashPoint();
            points.put(key, point);
        }
    }

    /**
     * controlPoint2 uses controlPoint1, and controlPoint4 uses controlPoint3, so this order must be
     * kept.
     */
    private void computeAllPoints(final Integer i) {
        computeControlPoint1(i);
        computeControlPoint2(i);
        computeControlPoint3(i);
        computeControlPoint4(i);
    }

    /**
     * Fits a centred square of side min(width, height) into the view and scales the 14-unit inch
     * space into it; a null point or view gives (0, 0). Example: a 300 x 200 view gives dim 200,
     * xOffset 50 and a scale of about 14.29, so inch (0, 5) maps to x = round(7 * 14.29) + offset
     * + 50 = 150 + offset and y = round(2 * 14.29) + offset = 29 + offset.
     */
    private PointF toPixel(PointF inch, RectF view, float offset) {
        PointF pixel = new PointF(0f, 0f);
        if (inch != null && view != null) {
            float dim = Math.min(view.width(), view.height());
            float xOffset = (view.width() - dim) / 2;
            float yOffset = (view.height() - dim) / 2;
            float xScale = dim / bounds.width();
            float yScale = dim / bounds.height();
            // The offset parameter shadows the field, so the caller's value is used here. Rounding
            // happens before the offsets are added, and the -1 flips y because inch space has y
            // pointing up while the view has it pointing down.
            float x = Math.round((inch.x + radius) * xScale) + offset + xOffset;
            float y = Math.round((inch.y - radius) * yScale * -1) + offset + yOffset;
            pixel = new PointF(x, y);
        }

        return pixel;
    }

    /**
     * Converts the inch points into their pixel fields. Curve points are converted only when
     * useCurves is set; without it they were never computed, are still null and would map to (0,
     * 0).
     */
    private void updatePixelPoints(RectF view, float offset) {
        for (Integer key : traitKeys) {
            final SplashPoint point = points.get(key);
            point.pixelPeak = toPixel(point.peak, view, offset);
            point.pixelValley = toPixel(point.valley, view, offset);
            if (useCurves) {
                point.pixelAvgPeak = toPixel(point.avgPeak, view, offset);
                point.pixelAvgValley = toPixel(point.avgValley, view, offset);
                point.pixelControlPoint1 = toPixel(point.controlPoint1, view, offset);
                point.pixelControlPoint2 = toPixel(point.controlPoint2, view, offset);
                point.pixelControlPoint3 = toPixel(point.controlPoint3, view, offset);
                point.pixelControlPoint4 = toPixel(point.controlPoint4, view, offset);
            }
        }
    }

    /**
     * Bend for an even style and the next one, using the strengths of three consecutive styles
     * plus offset, with the middle one counted twice. Example: strengths of 60 each give 100 + 200
     * + 100 = 400, times sin(pi/8) / 2 is about 76.54. With a weight of 100 that gives (6429.08 /
     * 76.54 - 40) / 100, which is about 0.44.
     */
    private void computeBend(final Integer styleIndex, final Integer colorIndex) {
        final Integer neighbourIndex = nextIndex(styleIndex);
        final Integer nextStyleIndex = nextIndex(neighbourIndex);
        final float bendStrength1 = (float) (strengths.get(styleIndex) + offset);
        final float bendStrength2 = (float) (strengths.get(neighbourIndex) + offset);
        final float bendStrength3 = (float) (strengths.get(nextStyleIndex) + offset);
        final float area = (bendStrength1 + bendStrength2 * 2 + bendStrength3) * (float) Math.sin(Math.PI / 8) / 2;
        float bendRadius = (((scaleFactor * (weights.get(colorIndex) / 100f)) / area) - offset) / 100;
        final float MAX_CONCAVITY = -.3f;
        // A weight of 0 gives (0 - 40) / 100 = -0.4, which this clamp raises to -0.3.
        if (bendRadius < MAX_CONCAVITY) {
            bendRadius = MAX_CONCAVITY;
        }
        // Both the even style and its odd neighbour take the same bend, so every style has
        // bendRadius set before computeValleys reads it.
        points.get(styleIndex).bendRadius = bendRadius;
        points.get(neighbourIndex).bendRadius = bendRadius;

    }

    /**
     * Distance from the centre is innerRadius plus strength as a fraction of outerRadius; strength
     * 60 gives 2 + 0.6 * 5 = 5.
     */
    private void computePeakPoint(final Integer styleIndex) {
        final float strength = strengths.get(styleIndex);
        final HashMap<String, Object> hash = traitData.get(styleIndex);
        final float peakRadius = innerRadius + ((strength) / 100 * outerRadius);
        points.get(styleIndex).peakRadius = peakRadius;
        final double rotation = (Double) hash.get("radians");
        // Putting sin on x and cos on y measures the angle clockwise from the positive y axis, so
        // 0 radians points up and pi/2 points right.
        final float x = (float) Math.sin(rotation) * peakRadius;
        final float y = (float) Math.cos(rotation) * peakRadius;
        points.get(styleIndex).peak = new PointF(x, y);
    }

    /**
     * The valley sits pi/8 past this style's direction, halfway to the next style 45 degrees on.
     */
    private void computeValleyPoint(final Integer styleIndex) {
        final HashMap<String, Object> styleHash = traitData.get(styleIndex);
        final double offsetAngle = Math.PI / 8;

        final Integer nextStyleIndex = nextIndex(styleIndex);
        final float bendRadius = points.get(styleIndex).bendRadius;
        // The smaller of the two neighbouring strengths limits how far out the valley may sit.
        final float desiredValleyRadius = strengths.get(styleIndex) < strengths.get(nextStyleIndex) ? strengths.get(styleIndex) : strengths.get(nextStyleIndex);
        final float defaultValleyRadius = desiredValleyRadius / 100 - .1f;
        // The smaller of the default and bendRadius is scaled to (r * 100 + 40) / 20. Strengths of
        // 60 and 60 give a default of 0.5; with a bend of 0.44 the result is (44 + 40) / 20 = 4.2,
        // and with a bend of -0.3 it is (-30 + 40) / 20 = 0.5.
        points.get(styleIndex).valleyRadius = ((defaultValleyRadius < bendRadius ? defaultValleyRadius : bendRadius) * 100 + offset) / (5 * 4);
        final float x = (float) Math.sin((Double) styleHash.get("radians") + offsetAngle) * points.get(styleIndex).valleyRadius;
        final float y = (float) Math.cos((Double) styleHash.get("radians") + offsetAngle) * points.get(styleIndex).valleyRadius;
        points.get(styleIndex).valley = new PointF(x, y);
    }

    /**
     * Reads the next style's peak, so every peak must already exist; assignBends places them all
     * before computeValleys runs.
     */
    private void computeAverages(final Integer styleIndex) {
        // peak average
        final Integer nextStyleIndex = nextIndex(styleIndex);
        final PointF peak = points.get(styleIndex).peak;
        final PointF nextPeak = points.get(nextStyleIndex).peak;
        final PointF valley = points.get(styleIndex).valley;
        // avgPeak is the midpoint of this peak and this valley, and avgValley is the midpoint of the
        // next style's peak and this valley. avgPeakDistance and avgValleyDistance are half of
        // those spans.
        final float peakAvgX = (points.get(styleIndex).peak.x + valley.x) / 2;
        final float peakAvgY = (points.get(styleIndex).peak.y + valley.y) / 2;
        points.get(styleIndex).avgPeak = new PointF(peakAvgX, peakAvgY);
        // valley average
        final float valleyAvgX = (nextPeak.x + valley.x) / 2;
        final float valleyAvgY = (nextPeak.y + valley.y) / 2;
        points.get(styleIndex).avgValley = new PointF(valleyAvgX, valleyAvgY);
        // distances
        points.get(styleIndex).avgPeakDistance = (float) Math.sqrt((float) Math.pow(peak.x - peakAvgX, 2) + (float) Math.pow(peak.y - peakAvgY, 2));
        points.get(styleIndex).avgValleyDistance = (float) Math.sqrt((float) Math.pow(valley.x - valleyAvgX, 2) + (float) Math.pow(valley.y - valleyAvgY, 2));
    }

    public Integer[] getTraitKeys() {
        return traitKeys;
    }

    /**
     * Offsets the peak along the tangent at its angle, by avgPeakDistance times a ratio from
     * computeControlRadius.
     */
    private void computeControlPoint1(final Integer styleIndex) {
        final HashMap<String, Object> styleHash = traitData.get(styleIndex);
        final PointF peakPoint = points.get(styleIndex).peak;
        final double peakRad = (Double) styleHash.get("radians");
        final float peakDistance = points.get(styleIndex).avgPeakDistance;
        final float offsetRatio = computeControlRadius(false, styleIndex, points, peakDistance);
        // (cos, -sin) of the angle is perpendicular to the radius (sin, cos) and turns clockwise
        // toward the next style.
        final float x = peakPoint.x + peakDistance * offsetRatio * (float) Math.cos(peakRad);
        final float y = peakPoint.y - peakDistance * offsetRatio * (float) Math.sin(peakRad);
        points.get(styleIndex).controlPoint1 = new PointF(x, y);
    }

    /**
     * Valleys closer than 2 to the centre use the table in lookupResult, and wider ones use
     * findSampleY on refDistance. withSet is passed through to pick whose peakRadius the lookup
     * uses.
     */
    private float computeControlRadius(final boolean withSet, final Integer styleIndex, final SparseArray<SplashPoint> points, final float refDistance) {
        float controlRadius;
        if (points.get(styleIndex).valleyRadius < 2) {
            controlRadius = lookupResult(styleIndex, withSet);
        } else {
            controlRadius = findSampleY(refDistance);
        }

        return controlRadius;
    }

    /**
     * Steps one key up and wraps past the last key to the first, which assumes consecutive integer
     * keys; with keys 0 to 7, nextIndex(7) is 0.
     */
    public Integer nextIndex(final Integer styleIndex) {
        Integer index = styleIndex + 1;
        if (index > traitKeys[traitKeys.length - 1]) {
            index = traitKeys[0];
        }
        return index;
    }

    /**
     * Steps one key down and wraps below the first key to the last; with keys 0 to 7,
     * previousIndex(0) is 7.
     */
    public Integer previousIndex(final Integer styleIndex) {
        Integer index = styleIndex - 1;
        if (index < traitKeys[0]) {
            index = traitKeys[traitKeys.length - 1];
        }
        return index;
    }

    /**
     * Walks forward half the key count with wrapping; with keys 0 to 7 that is four steps, so 5
     * goes to 1.
     */
    public Integer oppositeIndex(final Integer styleIndex) {
        Integer index = styleIndex;
        int maxIndex = traitKeys[traitKeys.length - 1];
        for (int i = 0; i < traitKeys.length / 2; i++) {
            index += 1;
            if (index > maxIndex) {
                index = traitKeys[0];
            }
        }
        return index;
    }

    public SparseIntArray getStrengths() {
        return strengths;
    }

    public SparseArray<HashMap<String, Object>> getTraitData() {
        return traitData;
    }

    /**
     * Step curve over a distance. radiusLength is (5 + 2 * 0.2) / 2 = 2.7, so the sample x values
     * are 0, 0.675, 1.35, 2.025, 2.7 and a very large cap, giving y values of 0.7, 0.8, 0.6, 0.5,
     * 0.4 and 0.3.
     */
    private float findSampleY(final float sampleX) {
        final float radiusLength = (outerRadius + (innerRadius * scale)) / 2;
        ArrayList<HashMap<String, Float>> points = new ArrayList<HashMap<String, Float>>();
        points.add(0, new HashMap<String, Float>());
        points.get(0).put("x", 0f);
        points.get(0).put("y", .70f);
        points.add(1, new HashMap<String, Float>());
        points.get(1).put("x", radiusLength * .25f);
        points.get(1).put("y", .80f);
        points.add(2, new HashMap<String, Float>());
        points.get(2).put("x", radiusLength * .50f);
        points.get(2).put("y", .6f);
        points.add(3, new HashMap<String, Float>());
        points.get(3).put("x", radiusLength * .75f);
        points.get(3).put("y", .50f);
        points.add(4, new HashMap<String, Float>());
        points.get(4).put("x", radiusLength);
        points.get(4).put("y", .4f);
        points.add(5, new HashMap<String, Float>());
        points.get(5).put("x", radiusLength * 100000f);
        points.get(5).put("y", .3f);
        List<Float> differences = new ArrayList<Float>();
        differences.add(0, Math.abs(points.get(0).get("x") - sampleX));
        differences.add(1, Math.abs(points.get(1).get("x") - sampleX));
        differences.add(2, Math.abs(points.get(2).get("x") - sampleX));
        differences.add(3, Math.abs(points.get(3).get("x") - sampleX));
        differences.add(4, Math.abs(points.get(4).get("x") - sampleX));
        differences.add(5, Math.abs(points.get(5).get("x") - sampleX));
        // indexOf returns the first of equal minimum distances.
        Integer index = differences.indexOf(Collections.min(differences));
        // Stepping back when the nearest sample lies above sampleX picks the sample with the
        // largest x not above it. Example: 1.3 is nearest to 1.35 at index 2, so index 1 is used
        // and the result is 0.8.
        if (index > 0 && points.get(index).get("x") > sampleX) {
            index = index - 1;
        }
        return points.get(index).get("y");
    }

    /**
     * Looks up a control ratio by a whole peak radius and a snapped valley radius.
     */
    private float lookupResult(final Integer styleIndex, final boolean withSet) {
        Integer nextStyleIndex = nextIndex(styleIndex);
        Float zone = points.get(styleIndex).valleyRadius;
        // withSet picks the next style's peakRadius instead of this one. The value is floored and
        // raised to at least 2 before matching, so 5.0 becomes 5 and 1.7 becomes 2.
        Float peak = (float) Math.floor((withSet ? points.get(nextStyleIndex) : points.get(styleIndex)).peakRadius);
        peak = peak < 2 ? 2 : peak;
        float valley = zone;
        // Example: 1.3 is nearest to 1.5 at index 3, and since 1.5 is above 1.3 it becomes 1, so
        // the row sought has peak 5 and valley 1.
        if (zone < 2) {
            // snap the valley radius to the half step at or below it
            List<Float> differences = new ArrayList<Float>();
            differences.add(0, Math.abs(0 - valley));
            differences.add(1, Math.abs((float) .5 - valley));
            differences.add(2, Math.abs(1 - valley));
            differences.add(3, Math.abs((float) 1.5 - valley));
            differences.add(4, Math.abs(2 - valley));
            Integer index = differences.indexOf(Collections.min(differences));
            switch (index) {
                case 0:
                    valley = 0 > valley ? 0 : 0;
                    break;
                case 1:
                    valley = (float) .5 > valley ? 0 : (float) .5;
                    break;
                case 2:
                    valley = 1 > valley ? (float) .5 : 1;
                    break;
                case 3:
                    valley = (float) 1.5 > valley ? 1 : (float) 1.5;
                    break;
                case 4:
                    valley = 2 > valley ? (float) 1.5 : 2;
                    break;
            }
        } else {
            valley = Math.round(valley);
        }
        // The first row matching both keys exactly wins; with no table or no match the ratio is 1.
        float result = 1;
        if (dataTable != null) {
            for (HashMap<String, Float> entry : dataTable) {
                float entryPeak = entry.get("peak");
                float entryValley = entry.get("valley");
                if (entryPeak == peak && entryValley == valley) {
                    result = entry.get("result");
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Valleys need every bendRadius, and averages need the next style's peak, so this runs only
     * after assignBends has covered all styles.
     */
    private void computeValleys() {
        for (final Integer styleIndex : traitKeys) {
            computeValleyPoint(styleIndex);
            if (useCurves) {
                computeAverages(styleIndex);
            }
        }
    }

    /**
     * Runs only when useCurves is set, after computeValleys has filled in the averages and
     * distances the control points read.
     */
    private void computeColorPoints() {
        for (final Integer styleIndex : traitKeys) {
            computeAllPoints(styleIndex);
        }
    }

    /**
     * Every style gets its peak. Each even style also gets a bend from the next colour, and the
     * odd style after it shares that bend, so with eight styles the keys 0, 2, 4 and 6 take four
     * colours in turn. Incrementing colorIndex assumes the colour keys are consecutive.
     */
    private void assignBends() {
        Integer colorIndex = colorKeys[0];
        for (final Integer styleIndex : traitKeys) {
            computePeakPoint(styleIndex);
            if (styleIndex % 2 == 0) {
                computeBend(styleIndex, colorIndex);
                colorIndex++;
            }
        }
    }

    /**
     * The order is fixed: fresh points, then peaks and bends, then valleys and averages, then
     * control points. If any step throws, for example because setData never supplied strengths and
     * weights, the exception is printed and the partly filled points are returned.
     */
    public SparseArray<SplashPoint> calculate() {
        try {
            ensureInitialized();
            createPoints();
            assignBends();
            computeValleys();
            if (useCurves) {
                computeColorPoints();
            }
        } catch (Exception err) {
            err.printStackTrace();
        }

        return points;
    }

    /**
     * Lines are written as x = b + slope * y, with slopes as dx/dy. The first runs through the
     * valley perpendicular to its radius, and the second through controlPoint1 and avgPeak. Their
     * intersection becomes controlPoint2, so the curve reaches the valley along that tangent.
     */
    private void computeControlPoint2(final Integer styleIndex) {
        final HashMap<String, Object> styleHash = traitData.get(styleIndex);
        final PointF valley = points.get(styleIndex).valley;
        final PointF controlPoint1 = points.get(styleIndex).controlPoint1;
        final PointF avgPeakPoint = points.get(styleIndex).avgPeak;
        final double valleyRad = (Double) styleHash.get("radians") + (Math.PI / 8);
        final float normalSlope = -1f / (float) Math.tan(valleyRad);
        final float controlPoint1Slope = (controlPoint1.x - avgPeakPoint.x) / (controlPoint1.y - avgPeakPoint.y);
        final float b1 = valley.x - (normalSlope * valley.y);
        final float b2 = controlPoint1.x - (controlPoint1Slope * controlPoint1.y);
        // Solving b1 + m1 * y = b2 + m2 * y gives y = -(b1 - b2) / (m1 - m2), and x then follows
        // from the first line.
        final float controlY = -(b1 - b2) / (normalSlope - controlPoint1Slope);
        final float controlX = b1 + normalSlope * controlY;
        points.get(styleIndex).controlPoint2 = new PointF(controlX, controlY);
    }

    /**
     * Like controlPoint1 but from the valley along its tangent, using avgValleyDistance. withSet
     * is true, so a table lookup uses the next style's peak radius.
     */
    private void computeControlPoint3(final Integer styleIndex) {
        final HashMap<String, Object> styleHash = traitData.get(styleIndex);
        final PointF valley = points.get(styleIndex).valley;
        final float valleyDistance = points.get(styleIndex).avgValleyDistance;
        final double valleyRad = (Double) styleHash.get("radians") + (Math.PI / 8);
        final float valleyOffsetRatio = computeControlRadius(true, styleIndex, points, valleyDistance);
        final float x = valley.x + valleyDistance * valleyOffsetRatio * (float) Math.cos(valleyRad);
        final float y = valley.y - valleyDistance * valleyOffsetRatio * (float) Math.sin(valleyRad);
        points.get(styleIndex).controlPoint3 = new PointF(x, y);
    }

    /**
     * Intersects the line through the next peak, perpendicular to that peak's radius, with the
     * line through controlPoint3 and avgValley, so the last curve reaches the next peak along its
     * tangent.
     */
    private void computeControlPoint4(final Integer styleIndex) {
        final Integer nextStyleIndex = nextIndex(styleIndex);
        final HashMap<String, Object> nextStyleHash = traitData.get(nextStyleIndex);
        final PointF controlPoint3 = points.get(styleIndex).controlPoint3;
        final PointF nextPeak = points.get(nextStyleIndex).peak;
        final PointF nextAvgValley = points.get(styleIndex).avgValley;
        final double nextPeakRad = (Double) nextStyleHash.get("radians");
        final float normalSlope = -1f / (float) Math.tan(nextPeakRad);
        final float controlPoint3Slope = (controlPoint3.x - nextAvgValley.x) / (controlPoint3.y - nextAvgValley.y);
        final float b1 = nextPeak.x - (normalSlope * nextPeak.y);
        final float b2 = controlPoint3.x - (controlPoint3Slope * controlPoint3.y);
        final float controlY = -(b1 - b2) / (normalSlope - controlPoint3Slope);
        final float controlX = b1 + normalSlope * controlY;
        points.get(styleIndex).controlPoint4 = new PointF(controlX, controlY);
    }

    /**
     * Needed after setData or a change of view, because getPath returns a cached path without
     * checking either.
     */
    public void clearCache() {
        if (pathCache != null) {
            pathCache.clear();
        }
    }

    /**
     * Stores the references as given, without copying; they are read on the next calculate or
     * uncached getPath, and the cached paths are left as they are.
     */
    public void setData(final boolean useCurves, final SparseIntArray weights, final SparseIntArray strengths) {
        this.useCurves = useCurves;
        this.strengths = strengths;
        this.weights = weights;
    }

    /**
     * colorKey only selects the cache slot; the shape itself always comes from the data last given
     * to setData, mapped into parent with the caller's offset.
     */
    public Path getPath(RectF parent, final Integer colorKey, final float offset) {
        final Path cachedPath = pathCache.get(colorKey);
        if (cachedPath != null) {
            return cachedPath;
        }
        calculate();
        final Path colorPath = new Path();
        updatePixelPoints(parent, offset);
        for (final Integer styleIndex : traitKeys) {
            final Integer nextStyleIndex = nextIndex(styleIndex);
                // The path starts at the peak of style key 0, so this relies on 0 being the first
                // key. Each later segment continues from where the previous one ended.
                if (styleIndex == 0) {
                    colorPath.moveTo(points.get(styleIndex).pixelPeak.x, points.get(styleIndex).pixelPeak.y);
                }
                if (useCurves) {
                    colorPath.quadTo(points.get(styleIndex).pixelControlPoint1.x, points.get(styleIndex).pixelControlPoint1.y, points.get(styleIndex).pixelAvgPeak.x, points.get(styleIndex).pixelAvgPeak.y);
                    colorPath.quadTo(points.get(styleIndex).pixelControlPoint2.x, points.get(styleIndex).pixelControlPoint2.y, points.get(styleIndex).pixelValley.x, points.get(styleIndex).pixelValley.y);
                    colorPath.quadTo(points.get(styleIndex).pixelControlPoint3.x, points.get(styleIndex).pixelControlPoint3.y, points.get(styleIndex).pixelAvgValley.x, points.get(styleIndex).pixelAvgValley.y);
                    // Each style adds four quadratic segments: peak to avgPeak, to valley, to
                    // avgValley, to the next peak. The last style's next peak wraps round to the
                    // first, closing the outline at its start.
                    colorPath.quadTo(points.get(styleIndex).pixelControlPoint4.x, points.get(styleIndex).pixelControlPoint4.y, points.get(nextStyleIndex).pixelPeak.x, points.get(nextStyleIndex).pixelPeak.y);
                } else {
                    colorPath.lineTo(points.get(styleIndex).pixelValley.x, points.get(styleIndex).pixelValley.y);

                    colorPath.lineTo(points.get(nextStyleIndex).pixelPeak.x, points.get(nextStyleIndex).pixelPeak.y);
                }
        }
        // Keys of 0 or below are never cached, so they are rebuilt on every call.
        if (colorKey > 0) {
            pathCache.put(colorKey, colorPath);
        }
        return colorPath;
    }

    /**
     * Geometry for one style in inch units, plus pixel copies filled by updatePixelPoints; each
     * field stays null until the step that sets it has run.
     */
    public class SplashPoint {
        public Float peakRadius;
        public Float bendRadius;
        public Float valleyRadius;
        public Float avgPeakDistance;
        public Float avgValleyDistance;
        public PointF peak;
        public PointF avgPeak;
        public PointF valley;
        public PointF avgValley;
        public PointF controlPoint1;
        public PointF controlPoint2;
        public PointF controlPoint3;
        public PointF controlPoint4;
        public PointF pixelPeak;
        public PointF pixelAvgPeak;
        public PointF pixelValley;
        public PointF pixelAvgValley;
        public PointF pixelControlPoint1;
        public PointF pixelControlPoint2;
        public PointF pixelControlPoint3;
        public PointF pixelControlPoint4;

        /**
         * Writes only the fields that are not null. bendRadius is written under the key
         * valleyPart1, and a JSONException gives null.
         */
        public JSONObject toJson() {
            try {
                JSONObject point = new JSONObject();
                if (peakRadius != null)
                    point.put("peakRadius", peakRadius);
                if (bendRadius != null)
                    point.put("valleyPart1", bendRadius);
                if (valleyRadius != null)
                    point.put("valleyRadius", valleyRadius);
                if (avgPeakDistance != null)
                    point.put("avgPeakDistance", avgPeakDistance);
                if (avgValleyDistance != null)
                    point.put("avgValleyDistance", avgValleyDistance);
                if (peak != null)
                    point.put("peak", peak);
                if (avgPeak != null)
                    point.put("avgPeak", avgPeak);
                if (valley != null)
                    point.put("valley", valley);
                if (avgValley != null)
                    point.put("avgValley", avgValley);
                if (controlPoint1 != null)
                    point.put("controlPoint1", controlPoint1);
                if (controlPoint2 != null)
                    point.put("controlPoint2", controlPoint2);
                if (controlPoint3 != null)
                    point.put("controlPoint3", controlPoint3);
                if (controlPoint4 != null)
                    point.put("controlPoint4", controlPoint4);
                if (pixelPeak != null)
                    point.put("pixelPeak", pixelPeak);
                if (pixelAvgPeak != null)
                    point.put("pixelAvgPeak", pixelAvgPeak);
                if (pixelValley != null)
                    point.put("pixelValley", pixelValley);
                if (pixelAvgValley != null)
                    point.put("pixelAvgValley", pixelAvgValley);
                if (pixelControlPoint1 != null)
                    point.put("pixelControlPoint1", pixelControlPoint1);
                if (pixelControlPoint2 != null)
                    point.put("pixelControlPoint2", pixelControlPoint2);
                if (pixelControlPoint3 != null)
                    point.put("pixelControlPoint3", pixelControlPoint3);
                if (pixelControlPoint4 != null)
                    point.put("pixelControlPoint4", pixelControlPoint4);

                return point;
            } catch (JSONException err) {
                return null;
            }
        }

        /**
         * Indents by four spaces, and falls back to {} when toJson gives null or formatting fails.
         */
        @Override
        public String toString() {
            final JSONObject json = toJson();
            if (json != null) {
                try {
                    return json.toString(4);
                } catch (JSONException err) {
                    return "{}";
                }
            }
            return "{}";
        }
    }
}
