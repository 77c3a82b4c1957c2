/*
 * Records one run of the survey: when it started, the practitioner's name, three mode flags, and
 * the answers given. The flags are kept as booleans but returned as 1 or 0, matching how they are
 * stored in the columns. The start time is parsed and formatted with the same UTC pattern as
 * Answer. toJson writes everything only once a start time is set, and toString pretty-prints that
 * or returns "{}".
 */
package com.melvelia.splash.model;

import android.provider.BaseColumns;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Survey implements Serializable, BaseColumns {
    private Date startedAt;
    private String practitionerName;
    private boolean practitionerMode;
    private boolean assessOther; // Assess other mode
    private boolean interestedInResearch;
    /**
     * getAnswers returns this same list. addAnswer does not set the answer's survey link, so
     * callers set it with Answer.setSurvey.
     */
    private ArrayList<Answer> answers = new ArrayList<>();
    private Splash project;
    private SimpleDateFormat dateFormat;

    public static final String[] columns = {
        "time_started",
        "practitioner_name",
        "practitioner_mode",
        "assess_other",
        "interested_in_research",
        "splash" // foreign key
    };

    public Survey() {
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
        this.dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public String getStartedAt() {
        return (this.startedAt != null) ? this.dateFormat.format(this.startedAt) : null;
    }

    public void addAnswer(Answer answer) {
        this.answers.add(answer);
    }

    public void setProject(Splash splash) {
        this.project = splash;
    }

    public void setStartedAt(String startedAt) {
        // A null argument keeps the earlier start time, while unparseable text clears it to null.
        if (startedAt != null) {

            try {
                this.startedAt = this.dateFormat.parse(startedAt);
            } catch (ParseException pe) {
                this.startedAt = null;
            }
        }
    }

    public void setStartedAt(Date startedAt) {
        this.startedAt = startedAt;
    }

    public void setPractitionerMode(boolean practitionerMode) {
        this.practitionerMode = practitionerMode;
    }

    public String getPractitionerName() {
        return this.practitionerName;
    }

    public void setPractitionerName(String practitionerName) {
        this.practitionerName = practitionerName;
    }

    public void setAssessOther(boolean assessOther) {
        this.assessOther = assessOther;
    }

    /**
     * The flag is returned as 1 or 0, as are the other two flag getters below.
     */
    public Integer getPractitionerMode() {
        return (this.practitionerMode) ? 1 : 0;
    }

    public void setInterestedInResearch(boolean interestedInResearch) {
        this.interestedInResearch = interestedInResearch;
    }

    public Integer getAssessOther() {
        return (this.assessOther) ? 1 : 0;
    }

    public Integer getInterestedInResearch() {
        return (this.interestedInResearch) ? 1 : 0;
    }

    public ArrayList<Answer> getAnswers() {
        return this.answers;
    }

    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();

            // Without a start time, whether never set or failed to parse, every field is skipped
            // and the object stays empty.
            if (this.getStartedAt() != null) {
                json.put("timeStarted", this.getStartedAt());
                json.put("practitionerName", this.practitionerName);
                json.put("practitionerMode", this.getPractitionerMode());
                json.put("assessOther", this.getAssessOther());
                json.put("interestedInResearch", this.getInterestedInResearch());

                for (Answer answer : answers) {
                    // A single answer is stored as an object and two or more as an array. With no
                    // answers the key is absent.
                    json.accumulate("answers", answer.toJson());
                }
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
