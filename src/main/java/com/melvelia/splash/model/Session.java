/*
 * Records a session: its id, a date, practitioner and project ids, the projects it covers, and its
 * location. The date is stored as a Date but read and written as text in the same fixed UTC
 * pattern used by Answer and Survey. updateLocation points the location back at this session.
 * toJson writes the date, the ids and the nested location JSON, and toString pretty-prints that or
 * returns "{}".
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

public class Session implements Serializable, BaseColumns {
    private Integer sessionId;
    private Date date;
    private Integer practitionerId;
    private Integer projectId;
    private ArrayList<Splash> projects;
    private Location location;

    private SimpleDateFormat dateFormat;

    public static final String[] columns = {
        "date",
        "practitioner_id", // foreign key
        "project_id" // foreign key
    };

    public Session() {
        this.initFormat();
    }

    /**
     * Creates both the project list and the formatter. addProject and the string-based date
     * methods depend on these, and only the constructor calls this.
     */
    private void initFormat() {
        this.projects = new ArrayList<>();
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
        this.dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public Integer getSessionId() {
        return this.sessionId;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void addProject(Splash project) {
        this.projects.add(project);
    }

    public void setSessionId(Integer sessionId) {
        this.sessionId = sessionId;
    }

    public void setDate(String date) {
        // A null argument leaves the old date in place, while unparseable text clears it.
        if (date != null) {
            try {
                this.date = this.dateFormat.parse(date);
            } catch (ParseException pe) {
                this.date = null;
            }
        }
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getDate() {
        // Returns text rather than a Date, in the form "1970-01-01 00:00:00.000+0000".
        return (this.date != null) ? this.dateFormat.format(this.date) : null;
    }

    public void setPractitionerId(Integer practitionerId) {
        this.practitionerId = practitionerId;
    }

    public Integer getPractitionerId() {
        return this.practitionerId;
    }

    public void setProjectId(Integer projectId) {
        this.projectId = projectId;
    }

    public Integer getProjectId() {
        return this.projectId;
    }

    public Location getLocation() {
        return this.location;
    }

    /**
     * Links the current location, if any, back to this session.
     */
    public void updateLocation() {
        if (this.location != null) {
            this.location.setSession(this);
        }
    }

    public JSONObject toJson() {

        try {
            JSONObject json = new JSONObject();

            // The date key is written only when a date is set. A null id is dropped by put. The
            // session id and the project list are never written.
            if (this.date != null) {
                json.put("date", this.getDate());
            }
            json.put("practitionerID", this.practitionerId);
            json.put("projectID", this.projectId);

            if (this.location != null) {
                json.put("location", this.location.toJson());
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
