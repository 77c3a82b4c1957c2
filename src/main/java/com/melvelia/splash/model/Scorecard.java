/*
 * Holds a flat list of Score entries and builds two cached views of it: values grouped by score
 * type, and each score turned into an L, M or H level. generateScores fills the list with 24
 * quality scores, then 8 aspect averages, then 4 colour scores computed from those aspects.
 * rebuildScores reverses the grouping, rewriting the list from the grouped view, so edits made
 * there or through setScoresByType reach the list. Only generateScores clears the caches, so
 * scores added later with addScore don't appear in a view that was already built.
 */
package com.melvelia.splash.model;

import android.provider.BaseColumns;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class Scorecard implements Serializable, BaseColumns {
    private ArrayList<Score> scores;
    /**
     * Both caches are transient, so after deserialization they are null and are rebuilt on their
     * next read.
     */
    private transient SparseArray<SparseIntArray> scoresByType;
    private transient SparseArray<SparseArray<String>> levelsByType;

    private String key;
    /**
     * Used only by generateScores when no override is given.
     */
    private Random random;
    private Splash project;

    public static final String[] columns = {
        "key",
        "splash" // foreign key
    };

    public Scorecard() {
        this.scores = new ArrayList<>();
        this.random = new Random();
    }

    public String getKey() {
        return this.key;
    }

    public void generateScores(int scoreOverride) {
        /* If scoreOverride >= 0 then set all quality scores to scoreOverride value, otherwise use random scores */

        scores.clear();

        // Drops the cached grouping and levels so that getScoresByType and getLevelsByType
        // regroup the new scores.
        if (scoresByType != null) {
            scoresByType = null;
        }
        levelsByType = null;

        // Quick and dirty way of indicating max and min scores for each score type
        SparseArray<HashMap<String, Integer>> groups = new SparseArray<>(3);
        HashMap<String, Integer> group;

        group = new HashMap<>();
        group.put("minKey", Lookup.Trait.ADAPTABLE.ordinal());
        group.put("maxKey", Lookup.Trait.EMPATHETIC.ordinal());
        groups.put(Lookup.ScoreType.QUALITY.ordinal(), group);

        group = new HashMap<>();
        group.put("minKey", Lookup.Style.INSPIRATION_DRIVEN.ordinal());
        group.put("maxKey", Lookup.Style.PEOPLE_FOCUSSED.ordinal());
        groups.put(Lookup.ScoreType.ASPECT.ordinal(), group);

        group = new HashMap<>();
        group.put("minKey", Lookup.Colour.YELLOW.ordinal());
        group.put("maxKey", Lookup.Colour.GREEN.ordinal());
        groups.put(Lookup.ScoreType.COLOUR.ordinal(), group);

        // Sums of three quality values, one slot per style ordinal.
        int[] aspectScores = {0, 0, 0, 0, 0, 0, 0, 0};
        int[][] colourGroups = {
            Lookup.firstGroup,
            Lookup.secondGroup,
            Lookup.thirdGroup,
            Lookup.fourthGroup};

        // Holds aspect averages keyed by style ordinal, which the colour step reads back.
        SparseIntArray colourScores = new SparseIntArray();
        // Starts at -1 so that key 0, where 0 % 3 == 0, moves it to slot 0.
        int j = -1;

        // Counting down makes qualities come first, then aspects that need their sums, then
        // colours that need the aspect averages.
        for (int i = Lookup.ScoreType.QUALITY.ordinal(); i >= Lookup.ScoreType.COLOUR.ordinal(); i--) {

            group = groups.get(i);
            int min = group.get("minKey");
            int max = group.get("maxKey");

            for (int key = min; key <= max; key++) {
                Score score = new Score();
                // Calculate quality, aspect and colour scores
                if (i == Lookup.ScoreType.QUALITY.ordinal()) {
                    int value;
                    if (scoreOverride < 0) {
                        // nextInt(100) gives 0 to 99, so the value is 1 to 100.
                        value = this.random.nextInt(100) + 1;
                    } else {
                        value = scoreOverride;
                    }
                    score.setValue(value);

                    // Sum up quality scores for all traits, grouped together by aspect
                    if (key % 3 == 0) {
                        j++;
                    }
                    aspectScores[j] += value;

                } else if (i == Lookup.ScoreType.ASPECT.ordinal()) {

                    // Integer division truncates: a sum of 250 gives 83.
                    int value = aspectScores[key] / 3; // Divide the sum of quality scores by 3 to get the average 
                    colourScores.put(key, value);
                    score.setValue(value);

                } else if (i == Lookup.ScoreType.COLOUR.ordinal()) {

                    // The colour key picks the matching group, so key 0 (YELLOW) uses the first
                    // group.
                    int[] grouping = colourGroups[key];

                    int[] aspectFactors = {
                        colourScores.get(grouping[0]),
                        colourScores.get(grouping[1]),
                        colourScores.get(grouping[2])
                    };
                    // This is the distance from the point where all three aspects are 100, taking
                    // each gap as 1 - a/100. Dividing by the square root of 3 scales it so that
                    // all aspects at 0 give 1, and so a score of 0.
                    double scoreTempA = Math.pow(
                        Math.pow(1 - ((aspectFactors[0] / 100.0)), 2) +
                        Math.pow(1 - ((aspectFactors[1] / 100.0)), 2) +
                        Math.pow(1 - ((aspectFactors[2] / 100.0)), 2),
                        (1 / 2.0)
                    );
                    double scoreTempB = scoreTempA / Math.pow(3, 1 / 2.0);
                    // All three aspects at 100 give a distance of 0 and a score of 100. All at 0
                    // give sqrt(3)/sqrt(3) = 1 and a score of 0.
                    double scoreFinal = (1.0 - scoreTempB) * 100;
                    // Fractions round up, so 49.2 becomes 50.
                    int value = (int) Math.ceil(scoreFinal);
                    score.setValue(value);
                }
                score.setKeyType(i);
                score.setKey(key);
                score.setScorecard(this);
                this.addScore(score);
            }
        }
    }

    /**
     * Replaces the grouped cache. Call rebuildScores afterwards for the flat list to match. The
     * levels cache is not reset here.
     */
    public void setScoresByType(SparseArray<SparseIntArray> scoresByType) {
        this.scoresByType = scoresByType;
    }

    public void addScore(Score score) {
        this.scores.add(score);
    }

    public void setProject(Splash splash) {
        this.project = splash;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public ArrayList<Score> getScores() {
        return this.scores;
    }

    /**
     * Writes only the key and the number of scores, not the scores themselves.
     */
    public JSONObject toJson() {

        try {
            JSONObject json = new JSONObject();
            json.put("key", this.key);

            if (this.scores != null) {
                json.put("scores (count)", this.scores.size());
            }

            return json;

        } catch (JSONException je) {
            return null;
        }
    }

    /**
     * Each of the three types gets an array, empty if it has no scores. A repeated key within one
     * type keeps the last value. The cached arrays are returned as they are, so changes to them
     * act on the cache.
     */
    public SparseArray<SparseIntArray> getScoresByType() {
        /* Returns a list of objects, where each object is a SparseIntArray containing a set of scores of the given type */

        if (scoresByType == null) {

            scoresByType = new SparseArray<>();

            SparseIntArray colourScores = new SparseIntArray();
            SparseIntArray aspectScores = new SparseIntArray();
            SparseIntArray qualityScores = new SparseIntArray();

            // Split up the array of scores into separate arrays of each type of scores

            int typeOfScore;

            for (Score score : getScores()) {

                typeOfScore = score.getKeyType();

                if (typeOfScore == Lookup.ScoreType.COLOUR.ordinal()) {
                    colourScores.put(score.getKey(), score.getValue());
                } else if (typeOfScore == Lookup.ScoreType.ASPECT.ordinal()) {
                    aspectScores.put(score.getKey(), score.getValue());
                } else if (typeOfScore == Lookup.ScoreType.QUALITY.ordinal()) {
                    qualityScores.put(score.getKey(), score.getValue());
                }
            }

            scoresByType.put(Lookup.ScoreType.COLOUR.ordinal(), colourScores);
            scoresByType.put(Lookup.ScoreType.ASPECT.ordinal(), aspectScores);
            scoresByType.put(Lookup.ScoreType.QUALITY.ordinal(), qualityScores);
        }

        return scoresByType;
    }

    public SparseArray<SparseArray<String>> getLevelsByType() {
        /* Convert scores into levels and cache the output 
           - if not already calculated */

        if (levelsByType == null) {

            levelsByType = new SparseArray<>();

            SparseArray<String> colourLevels = new SparseArray<>();
            SparseArray<String> aspectLevels = new SparseArray<>();
            SparseArray<String> qualityLevels = new SparseArray<>();

            // Split up the array of scores into separate arrays of each type of scores

            int typeOfLevel;

            for (Score score : getScores()) {

                typeOfLevel = score.getKeyType();

                // Thresholds are 0 to 33 for L, 34 to 66 for M and 67 to 100 for H, so 33 gives L
                // and 67 gives H. Values outside 0 to 100, such as 120, stay at the default M.
                String levelOfScore = "M";

                Integer value = score.getValue();

                if (value >= 0 && value <= 100) {
                    if (value <= 33) {
                        levelOfScore = "L";
                    } else if (value <= 66) {
                        levelOfScore = "M";
                    } else {
                        levelOfScore = "H";
                    }
                }

                if (typeOfLevel == Lookup.ScoreType.COLOUR.ordinal()) {
                    colourLevels.put(score.getKey(), levelOfScore);
                } else if (typeOfLevel == Lookup.ScoreType.ASPECT.ordinal()) {
                    aspectLevels.put(score.getKey(), levelOfScore);
                } else if (typeOfLevel == Lookup.ScoreType.QUALITY.ordinal()) {
                    qualityLevels.put(score.getKey(), levelOfScore);
                }
            }

            levelsByType.put(Lookup.ScoreType.COLOUR.ordinal(), colourLevels);
            levelsByType.put(Lookup.ScoreType.ASPECT.ordinal(), aspectLevels);
            levelsByType.put(Lookup.ScoreType.QUALITY.ordinal(), qualityLevels);
        }

        return levelsByType;
    }

    /**
     * Does nothing when no grouped view exists. SparseArray iterates in ascending key order, so
     * the rebuilt list runs colour, aspect, then quality, each by ascending key. That is the
     * reverse of the type order generateScores uses. The levels cache is not reset here.
     */
    public void rebuildScores() {
        /* Inverse of getScoresByType */

        if (scoresByType != null) {

            scores.clear();

            for (int i = 0; i < scoresByType.size(); i++) {

                int scoreType = scoresByType.keyAt(i);
                SparseIntArray groupedScores = scoresByType.valueAt(i);

                for (int j = 0; j < groupedScores.size(); j++) {

                    int key = groupedScores.keyAt(j);
                    int value = groupedScores.valueAt(j);
                    Score score = new Score();
                    score.setKey(key);
                    score.setValue(value);
                    score.setKeyType(scoreType);
                    score.setScorecard(this);
                    scores.add(score);
                }
            }
        }
    }

    @Override
    public String toString() {

        JSONObject jsonObject = toJson();

        if (jsonObject != null) {

            String jsonAsString;

            try {
                jsonAsString = jsonObject.toString(4);
            } catch (JSONException je) {
                return "{}";
            }

            return jsonAsString;
        } else {
            return "{}";
        }
    }
}
