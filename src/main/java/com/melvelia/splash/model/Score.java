/*
 * One score entry: a key, which is a position within its score type; a key type, which is a
 * Lookup.ScoreType ordinal; and a value. Scorecard creates these, groups them and links them back
 * to itself. toJson writes the three numbers, and toString pretty-prints them or returns "{}".
 */
package com.melvelia.splash.model;

import android.provider.BaseColumns;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Score implements Serializable, BaseColumns {
    private Integer key; // The position in the array which this score relates to
    /**
     * Per Scorecard, this holds 0 for colour, 1 for aspect or 2 for quality.
     */
    private Integer keyType;
    private Integer value;
    /**
     * The back-link to the Scorecard is not written to JSON.
     */
    private Scorecard scorecard;

    /**
     * The foreign key column is named persona, while the object links to a Scorecard.
     */
    public static final String[] columns = {
        "key",
        "key_type", // represents the type of score, e.g. 'quality', 'aspect' or 'colour'
        "value",
        "persona" // foreign key
    };

    public Integer getKey() {
        return this.key;
    }

    public void setScorecard(Scorecard scorecard) {
        this.scorecard = scorecard;
    }

    public void setKey(Integer key) {
        this.key = key;
    }

    public Integer getKeyType() {
        return this.keyType;
    }

    public void setKeyType(Integer keyType) {
        this.keyType = keyType;
    }

    public Integer getValue() {
        return this.value;
    }

    public void setValue(Integer value) {
        this.value = value;
    }

    public JSONObject toJson() {

        try {
            JSONObject json = new JSONObject();
            // Null fields are left out, because put with a null value removes the key.
            json.put("key", this.key);
            json.put("keyType", this.keyType);
            json.put("value", this.value);

            return json;

        } catch (JSONException je) {
            return null;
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
