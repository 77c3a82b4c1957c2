/*
 * Holds one survey answer: the question and answer numbers, whether it was given automatically,
 * when it was given, and a link to its Survey. The answer time is stored as a Date but read and
 * written as text in one fixed UTC pattern, so formatting a parsed value gives back the same text.
 * toJson builds the JSON form, and toString prints it with four-space indents, giving "{}" when
 * building or printing fails.
 */
package com.melvelia.splash.model;

import android.provider.BaseColumns;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Answer implements Serializable, BaseColumns {
    private Integer question;
    private Integer answer;
    private Date timeAnswered;
    private boolean automatic;
    private Survey survey;
    /**
     * Each instance has its own formatter. The pattern ends in Z, so a time in UTC is written with
     * a "+0000" offset.
     */
    private SimpleDateFormat dateFormat;

    /**
     * Column names here differ from the JSON keys written by toJson, for example time_answered
     * against timeAnswered.
     */
    public static final String[] columns = {
        "question",
        "answer",
        "automatic", // 1 = automatic answer, 0 = not automatic
        "time_answered",
        "speed_reading"
    };

    public Answer() {
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
        this.dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public Integer getQuestion() {
        return this.question;
    }

    public void setSurvey(Survey survey) {
        this.survey = survey;
    }

    public void setQuestion(Integer question) {
        this.question = question;
    }

    public void setTimeAnswered(String timeAnswered) {
        // A null argument leaves any earlier time as it was.
        if (timeAnswered != null) {

            try {
                this.timeAnswered = this.dateFormat.parse(timeAnswered);
            } catch (ParseException pe) {
                // Text that doesn't match the pattern clears the time rather than keeping the old
                // one.
                this.timeAnswered = null;
            }
        }
    }

    public void setTimeAnswered(Date timeAnswered) {
        this.timeAnswered = timeAnswered;
    }

    public void setAutomatic(boolean automatic) {
        this.automatic = automatic;
    }

    public Integer getAnswer() {
        return this.answer;
    }

    public void setAnswer(Integer answer) {
        this.answer = answer;
    }

    /**
     * The flag is returned as 1 or 0 to match the column's integer convention.
     */
    public Integer getAutomatic() {
        return (this.automatic) ? 1 : 0;
    }

    public String formatTimeAnswered() {
        // For example, the epoch instant formats as "1970-01-01 00:00:00.000+0000".
        return (this.timeAnswered != null) ? this.dateFormat.format(this.timeAnswered) : null;
    }

    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            // put with a null value removes the key, so unset fields are left out of the object.
            json.put("question", this.question);
            json.put("answer", this.answer);
            json.put("automatic", this.getAutomatic());
            json.put("timeAnswered", this.formatTimeAnswered());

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
