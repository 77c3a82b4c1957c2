/*
 * Holds a learner's age, country, gender, language and name, with the name kept as separately
 * indexed NamePart pieces. setNames splits text into parts numbered from 0. joinNames and
 * maskedNames sort the parts by index and rejoin them with single spaces, and maskedNames also
 * hides inner letters. toJson writes the profile fields and the parts, and toString pretty-prints
 * that or returns "{}".
 */
package com.melvelia.splash.model;

import android.provider.BaseColumns;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public class Learner implements Serializable, BaseColumns {
    private Integer age;
    private String country;
    private Integer gender;
    private String language;
    /**
     * getNames returns this same list, so callers and the sorting in joinNames and maskedNames all
     * work on one shared list.
     */
    private ArrayList<NamePart> names = new ArrayList<>();
    private Splash project;

    public static final String[] columns = {
        "age",
        "country",
        "gender",
        "language",
        "splash" // foreign key
    };

    public Integer getAge() {
        return age;
    }

    public void addName(NamePart namePart) {
        names.add(namePart);
    }

    public void setProject(Splash splash) {
        this.project = splash;
    }

    public void setAge(Integer age) {
        this.age = age;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCountry() {
        return this.country;
    }

    public void setGender(Integer gender) {
        this.gender = gender;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public Integer getGender() {
        return this.gender;
    }

    /**
     * Splitting uses a single space, so "Ann  Lee" with two spaces gives parts "Ann", "", "Lee"
     * with indexes 0, 1, 2. A null argument throws NullPointerException from split after the old
     * names are already cleared.
     */
    public void setNames(String namesText) {
        clearNames();
        String[] nameArray = namesText.split(" ");
        int i = 0;
        for (String namePartValue : nameArray) {
            NamePart namePart = new NamePart();
            namePart.setIndex(i++);
            namePart.setValue(namePartValue);
            namePart.setLearner(this);
            this.addName(namePart);
        }
    }

    public String getLanguage() {
        return this.language;
    }

    public ArrayList<NamePart> getNames() {
        return this.names;
    }

    public void clearNames() {
        this.names.clear();
    }

    public String joinNames() {
        String output = "";
        ArrayList<NamePart> nameParts = getNames();
        // The list is sorted in place, so its order stays changed for every holder of it.
        Collections.sort(nameParts);
        String delim = "";
        for (NamePart namePart : nameParts) {
            output += delim + namePart.getValue();
            delim = " ";
        }
        return output;
    }

    public String maskedNames() {
        /* Return names with every letter except the first and last of each name part replaced by an underscore */
        String output = "";
        ArrayList<NamePart> nameParts = getNames();
        Collections.sort(nameParts);
        String delim = "";
        for (NamePart namePart : nameParts) {
            String namePartValue;

            // Only parts longer than two characters are masked: "Maria" becomes "M___a" and "Ann"
            // becomes "A_n", while "Jo" stays "Jo". An empty part from a double space passes
            // through unchanged.
            if (namePart.getValue().length() > 2) {
                namePartValue = namePart.getValue();
                char first[] = new char[1];
                char last[] = new char[1];
                namePartValue.getChars(0, 1, first, 0);
                namePartValue.getChars(namePartValue.length() - 1, namePartValue.length(), last, 0);
                // A new char array is filled with '\0', so replacing "\0" yields exactly length
                // minus two underscores.
                namePartValue = first[0] + new String(new char[namePartValue.length() - 2]).replace("\0", "_") + last[0];
            } else {
                namePartValue = namePart.getValue();
            }

            output += delim + namePartValue;
            delim = " ";
        }
        return output;
    }

    public JSONObject toJson() {

        try {
            JSONObject json = new JSONObject();
            json.put("age", this.age);
            json.put("country", this.country);
            json.put("gender", this.gender);
            json.put("language", this.language);
            // accumulate stores a single part as a plain object under "names" and turns two or
            // more into an array. With no parts the key is absent. Parts are written in current
            // list order, not sorted.
            for (NamePart namePart : names) {
                json.accumulate("names", namePart.toJson());
            }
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
