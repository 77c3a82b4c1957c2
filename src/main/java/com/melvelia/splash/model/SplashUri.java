/*
 * Turns a list of splash records into a shareable payload. First comes a slash-delimited
 * plain-text string of versioned scores, learner details and project sessions. That string is
 * encrypted with a product's shared AES key and split into the iv and obscured parts, which toUrl
 * later joins into a link. build drives the flow, calling buildUnobscured and then SplashUriParser
 * for encryption and Base64 conversion. The fields mirror the splash_uri table columns and feed
 * the JSON view used by toString.
 */
package com.melvelia.splash.model;

import android.content.Context;
import android.provider.BaseColumns;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.melvelia.splash.ProductParser;
import com.melvelia.splash.SplashUriParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashUri implements BaseColumns, Serializable {

    /**
     * Names the splash_uri columns other than _id, in table order. splash is listed here although
     * toJson leaves it out.
     */
    public static final String[] COLUMNS = {"iv", "obscured", "product", "signature", "unobscured", "verified", "version", "splash"};
    private String iv;
    private String obscured;
    private String product;
    private String signature;
    private Splash splash;
    private boolean verified;
    private Integer version;
    private String unobscured;


    /**
     * Returns null when productName matches no product, or when the encrypted text does not split
     * on '/' into exactly two parts, iv and obscured. Both parts are converted to standard Base64
     * and trimmed before storing. The result starts unsigned, unverified and at version 1, with no
     * splash set.
     */
    public static SplashUri build(ArrayList<Splash> splashes, Context context, String productName) {
        HashMap<String, String> product = ProductParser.findProduct(context, productName);
        if (product == null) {
            return null;
        }
        String unobscured = buildUnobscured(splashes);
        String obscured = SplashUriParser.encryptAes(unobscured, product.get("shared_aes_key"));
        String[] split = obscured.split("/");
        if (split.length != 2) {
            return null;
        }
        SplashUri splashUri = new SplashUri();
        splashUri.setIv(SplashUriParser.toStandardBase64(split[0]).trim());
        splashUri.setObscured(SplashUriParser.toStandardBase64(split[1]).trim());
        splashUri.setProduct(productName);
        splashUri.setUnobscured(unobscured);
        splashUri.setSignature(null);
        splashUri.setVerified(false);
        splashUri.setVersion(1);
        return splashUri;
    }

    /**
     * Builds the plain payload starting with '/v/1'. Each splash adds '/l', then each persona's
     * key and twelve three-digit scores, then its learner fields. A second loop appends all
     * project sections after every splash's learner section. Example: a persona whose first two
     * aspect scores are 5 and 12 begins its digit block with '005012'.
     */
    public static String buildUnobscured(ArrayList<Splash> splashes) {
        int version = 1;
        String unobscured = "/v/";
        unobscured += version;


        for (Splash splash : splashes) {

            unobscured += "/l";
            ArrayList<Scorecard> scorecards = splash.getPersonas();
            if (scorecards != null) {
                for (Scorecard scorecard : scorecards) {
                    unobscured += "/" + scorecard.getKey();
                    // Enum valueOf throws IllegalArgumentException when the upper-cased key names
                    // no Lookup.Code constant. Persona keys must therefore match those constants,
                    // ignoring case.
                    SparseArray<SparseIntArray> scores = Splash.getScoresByType(splash, Lookup.Code.valueOf(scorecard.getKey().toUpperCase(Locale.ROOT)));
                    SparseIntArray aspect = scores.get(Lookup.ScoreType.ASPECT.ordinal());
                    SparseIntArray colour = scores.get(Lookup.ScoreType.COLOUR.ordinal());
                    unobscured += "/";
                    // Writes eight aspect values, then four colour values, each zero-padded to
                    // three digits. SparseIntArray.get returns 0 for a missing index, which is
                    // written as 000. A value above 999 takes more than three digits and shifts
                    // every later group.
                    for (int i = 0; i < 8; i++) {
                        unobscured += String.format(Locale.ROOT, "%03d", aspect.get(i));
                    }

                    for (int i = 0; i < 4; i++) {
                        unobscured += String.format(Locale.ROOT, "%03d", colour.get(i));
                    }
                }
            }

            Learner learner = splash.getLearner();
            if (learner != null) {
                // Name parts are written in list order, each with its own '/n/' marker. The
                // optional fields after them are skipped when null rather than written empty.
                for (NamePart namePart : learner.getNames()) {
                    unobscured += "/n/" + namePart.getValue();
                }
                Integer gender = learner.getGender();
                if (gender != null) {
                    unobscured += "/g/" + gender;
                }
                Integer age = learner.getAge();
                if (age != null) {
                    unobscured += "/age/" + age;
                }
                String language = learner.getLanguage();
                if (language != null) {
                    unobscured += "/lc/" + language;
                }
                String country = learner.getCountry();
                if (country != null) {
                    unobscured += "/cc/" + country;
                }
            }
        }

        for (Splash splash : splashes) {
            ArrayList<Session> sessions = splash.getProjects();
            if (sessions != null) {
                for (Session session : sessions) {
                    Integer project = session.getProjectId();
                    if (project != null) {
                        unobscured += "/p/" + project;
                    }
                    Integer practitioner = session.getPractitionerId();
                    if (practitioner != null) {
                        unobscured += "/practitioner/" + practitioner;
                    }
                    String date = session.getDate();
                    if (date != null) {
                        unobscured += "/date/" + date;
                    }
                    Location location = session.getLocation();
                    // A location is written only when it has a name, and coordinates only when
                    // both are present. They use Double's default text form, e.g.
                    // '/lat/51.5/lon/-0.1'.
                    if (location != null) {
                        String name = location.getName();
                        if (name != null) {
                            unobscured += "/location/" + name;
                            Double lat = location.getLatitude();
                            Double lon = location.getLongitude();
                            if (lat != null && lon != null) {
                                unobscured += "/lat/" + lat + "/lon/" + lon;
                            }
                        }
                    }
                }
            }
        }
        return unobscured;
    }

    /**
     * Joins the base link with the iv segment, the obscured segment and an optional signature
     * segment, then ends with a slash. Each value is converted to URL-safe Base64 here, because
     * build stored the standard form.
     */
    public String toUrl() {
        StringBuilder url = new StringBuilder("https://app.example/");
        url.append(SplashUriParser.toUrlSafeBase64(getIv())).append("/");
        url.append(SplashUriParser.toUrlSafeBase64(getObscured()));
        // the signature segment is only added when one is present
        if (signature != null && !signature.equals("")) {
            url.append("/").append(SplashUriParser.toUrlSafeBase64(getSignature()));
        }
        url.append("/");
        return url.toString();
    }

    public void setSplash(Splash splash) {
        this.splash = splash;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public void setIv(String iv) {
        this.iv = iv;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public String getIv() {
        return iv;
    }

    public void setObscured(String obscured) {
        this.obscured = obscured;
    }

    public String getObscured() {
        return obscured;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public String getProduct() {
        return product;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getSignature() {
        return signature;
    }

    /**
     * True when a signature is present, as for the signature segment in toUrl.
     */
    public boolean isSigned() {
        return signature != null && !signature.equals("");
    }

    public void setUnobscured(String unobscured) {
        this.unobscured = unobscured;
    }

    public String getUnobscured() {
        return unobscured;
    }

    public boolean isVerified() {
        return verified;
    }

    /**
     * Maps the flag to 1 or 0 for the INTEGER verified column and for the JSON view.
     */
    public Integer getVerifiedFlag() {
        return verified ? 1 : 0;
    }

    public Integer getVersion() {
        return version;
    }

    /**
     * JSONObject.put with a null value removes the key, so an unsigned record simply omits
     * signature, along with any other null field. Returns null if put throws.
     */
    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("iv", iv);
            json.put("obscured", obscured);
            json.put("product", product);
            json.put("signature", signature);
            json.put("unobscured", unobscured);
            json.put("verified", getVerifiedFlag());
            json.put("version", version);

            return json;
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        // Pretty-prints with four-space indentation. Falls back to '{}' when toJson returns null
        // or the indented conversion throws.
        JSONObject json = toJson();
        if (json != null) {
            try {
                return json.toString(4);
            } catch (JSONException e) {
                return "{}";
            }
        } else {
            return "{}";
        }
    }


}
