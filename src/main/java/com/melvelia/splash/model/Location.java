/*
 * Holds a named place as latitude and longitude, plus a back-link to the Session that uses it,
 * which Session.updateLocation sets. toJson writes the name and both coordinates but not the
 * session. toString pretty-prints that JSON, or returns "{}" on failure.
 */
package com.melvelia.splash.model;

import android.provider.BaseColumns;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Location implements Serializable, BaseColumns {
    private Double latitude;
    private Double longitude;
    private String name;
    /**
     * The session link is set through setSession and is not included in the JSON.
     */
    private Session session;

    /**
     * The foreign key column is named project, even though the object links to a Session.
     */
    public static final String[] columns = {
        "latitude", // double precision
        "longitude", // double precision
        "name",
        "project" // foreign key
    };

    public Double getLatitude() {
        return latitude;
    }

    public void setSession(Session session) {
        this.session = session;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public String getName() {
        return name;
    }

    public JSONObject toJson() {

        try {
            JSONObject json = new JSONObject();
            // A null coordinate or name is omitted, because put with a null value removes the key.
            json.put("latitude", this.latitude);
            json.put("longitude", this.longitude);
            json.put("name", this.name);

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
