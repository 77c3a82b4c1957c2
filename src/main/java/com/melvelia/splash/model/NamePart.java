/*
 * One piece of a learner's name, with its position in the full name. compareTo orders pieces by
 * index so that Learner can sort them before joining. toJson writes the index and value, and
 * toString pretty-prints that or returns "{}".
 */
package com.melvelia.splash.model;

import android.provider.BaseColumns;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class NamePart implements Serializable, BaseColumns, Comparable {
    private String value;
    private Integer index;
    private Learner learner;

    /**
     * order_index is the column holding the index field.
     */
    public static final String[] columns = {
        "order_index",
        "value",
        "learner" // foreign key
    };

    public Integer getIndex() {
        return this.index;
    }

    public void setLearner(Learner learner) {
        this.learner = learner;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    public JSONObject toJson() {

        try {
            JSONObject json = new JSONObject();
            json.put("index", this.index);
            json.put("value", this.value);

            return json;

        } catch (JSONException je) {
            return null;
        }
    }

    @Override
    public int compareTo(Object o) {

        if (this.index > ((NamePart) o).index) {
            return 1;
        } else {
            return -1;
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
