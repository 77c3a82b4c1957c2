/*
 * Holds one splash (its creation time, learner, persona scorecards, projects, signed URI and
 * speed-reading survey) and moves it between memory, a content provider and JSON. load rebuilds
 * the object graph from two joined queries, folding the repeated rows of each join into single
 * objects keyed by their natural keys. buildOperations and saveAll write the graph as one batch of
 * inserts in which every child names its parent by back reference, then read the new splash ids
 * out of the batch results. The static helpers find a persona by its aspect code and pick the
 * strongest key among its scores, and createDefault builds an unsaved splash with one generated
 * persona.
 */
package com.melvelia.splash.model;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.melvelia.splash.R;
import com.melvelia.splash.model.Lookup.Code;
import com.melvelia.splash.model.Lookup.ScoreType;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import static com.melvelia.splash.model.Lookup.codes;

/**
 * Implementing BaseColumns brings in the standard _ID and _COUNT column name constants used for
 * provider tables.
 */
public class Splash implements BaseColumns, Serializable {
    /**
     * buildOperations writes only date_created to the splash row itself; every other part goes in
     * through its own URI and points back at the splash by back reference.
     */
    public static final String[] COLUMNS = new String[] {
        "date_created"
    };

    /**
     * Stays null until load or saveAll assigns it; setId ignores null, so once set it can only be
     * replaced by another id.
     */
    private Integer                                  id;
    private Date                                     dateCreated;
    private Learner                                  learner;
    private Survey                                   speedReading;
    private ArrayList<Scorecard>                     personas;
    private ArrayList<Session>                       projects;
    private SplashUri                                splashUri;
    /**
     * Only stored and returned through setSeed and getSeed; createDefault takes its seed as a
     * parameter and never sets this field.
     */
    private int                                      seed;
    private int                                      position;
    /**
     * One formatter per instance, pinned to UTC, both parses stored text and formats text for
     * storage and JSON, so a date written by formatDateCreated reads back as the same instant; its
     * offset part always comes out as +0000.
     */
    private SimpleDateFormat                         dateFormat;

    public Splash() {
        initDefaults();
    }

    /**
     * initDefaults must run first because load adds to the persona and project lists; a null id
     * leaves an empty splash with no date.
     */
    public Splash(Context context, Integer id) {
        initDefaults();
        load(context, id);
    }

    /**
     * The lists and formatter are created here rather than at first use because load, the add
     * methods and both date setters assume they already exist.
     */
    private void initDefaults() {
        personas = new ArrayList<>();
        projects = new ArrayList<>();
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public Integer getId() {
        return id;
    }

    public void setSeed(int seed) {
        this.seed = seed;
    }

    /**
     * Each row of the first query carries one combination of the splash's joined children, so the
     * one-per-splash parts (date, learner, URI, speed reading) come from the first row that has
     * them, and list items are added only when their key has not been seen. Nothing is cleared
     * first, so rows merge into whatever the object already holds. A null id skips both queries
     * and leaves the splash unchanged.
     */
    public void load(Context context, Integer splashId) {
        if (splashId != null) {
            setId(splashId);
            // The id is appended to the joined URI's path, so the provider returns only rows
            // belonging to this splash; no selection or sort order is passed.
            Cursor splashCursor = context.getContentResolver().query(
                SplashDataProvider.JOINED_SPLASH_URI.buildUpon().appendEncodedPath(splashId.toString()).build(),
                SplashDataProvider.JOINED_SPLASH_PROJECTION,
                null,
                null,
                null
            );
            if (splashCursor != null) {
                while (splashCursor.moveToNext()) {
                    // A failed parse leaves dateCreated null, so the next row gets another chance
                    // to supply the date.
                    if (dateCreated == null) {
                        setDateCreated(splashCursor.getString(splashCursor.getColumnIndex("splash_date_created")));
                    }
                    // Learner record - should only be one!
                    if (learner == null) {
                        learner = new Learner();
                        learner.setAge(splashCursor.getInt(splashCursor.getColumnIndex("learner_age")));
                        learner.setCountry(splashCursor.getString(splashCursor.getColumnIndex("learner_country")));
                        learner.setGender(splashCursor.getInt(splashCursor.getColumnIndex("learner_gender")));
                        learner.setLanguage(splashCursor.getString(splashCursor.getColumnIndex("learner_language")));
                        // The learner, like every child built here, gets a link back to its parent
                        // so it can be navigated in both directions.
                        learner.setProject(this);
                    }
                    // Learner name records
                    if (learner != null) {
                        // Name parts are told apart by order index alone: the first row carrying a
                        // given index supplies the value, and the same index repeated on later
                        // join rows is ignored.
                        Integer orderIndex = splashCursor.getInt(splashCursor.getColumnIndex("learner_name_order_index"));
                        boolean name_found = false;
                        for (NamePart namePart : learner.getNames()) {
                            if (namePart.getIndex().equals(orderIndex)) {
                                name_found = true;
                                break;
                            }
                        }
                        if (!name_found) {
                            NamePart namePart = new NamePart();
                            namePart.setIndex(orderIndex);
                            namePart.setValue(splashCursor.getString(splashCursor.getColumnIndex("learner_name_value")));
                            namePart.setLearner(learner);
                            learner.addName(namePart);
                        }
                    }
                    // Persona (Aspect) records
                    String personaKey = splashCursor.getString(splashCursor.getColumnIndex("persona_key"));
                    // Personas are matched on their key string; the first row with a new key
                    // creates the scorecard and appends it, so personas keep the order in which
                    // their keys first appear.
                    Scorecard persona = null;
                    for (Scorecard existingPersona : personas) {
                        if (existingPersona.getKey().equals(personaKey)) {
                            persona = existingPersona;
                            break;
                        }
                    }
                    if (persona == null) {
                        persona = new Scorecard();
                        persona.setKey(personaKey);
                        persona.setProject(this);
                        personas.add(persona);
                    }
                    // Persona Scores records
                    if (persona != null) {
                        // A score is identified by key and key type together, so key 3 under type
                        // 0 and key 3 under type 1 become two separate scores, while a second row
                        // with key 3 and type 0 is skipped.
                        Integer scoreKey = splashCursor.getInt(splashCursor.getColumnIndex("score_key"));
                        Integer scoreKeyType = splashCursor.getInt(splashCursor.getColumnIndex("score_key_type"));
                        boolean score_found = false;
                        for (Score score : persona.getScores()) {
                            if (score.getKey().equals(scoreKey) && score.getKeyType().equals(scoreKeyType)) {
                                score_found = true;
                                break;
                            }
                        }
                        if (!score_found) {
                            Score score = new Score();
                            score.setKey(scoreKey);
                            score.setKeyType(scoreKeyType);
                            score.setValue(splashCursor.getInt(splashCursor.getColumnIndex("score_value")));
                            score.setScorecard(persona);
                            persona.addScore(score);
                        }
                    }
                    // SplashUri record - should only be one!
                    if (splashUri == null) {
                        splashUri = new SplashUri();
                        splashUri.setIv(splashCursor.getString(splashCursor.getColumnIndex("splash_uri_iv")));
                        splashUri.setObscured(splashCursor.getString(splashCursor.getColumnIndex("splash_uri_obscured")));
                        splashUri.setProduct(splashCursor.getString(splashCursor.getColumnIndex("splash_uri_product")));
                        splashUri.setSignature(splashCursor.getString(splashCursor.getColumnIndex("splash_uri_signature")));
                        splashUri.setUnobscured(splashCursor.getString(splashCursor.getColumnIndex("splash_uri_unobscured")));
                        // Flags are stored as integers; only the value 1 reads as true, and any
                        // other value, including 0, reads as false.
                        splashUri.setVerified(splashCursor.getInt(splashCursor.getColumnIndex("splash_uri_verified")) == 1);
                        splashUri.setVersion(splashCursor.getInt(splashCursor.getColumnIndex("splash_uri_version")));
                        splashUri.setSplash(this);
                    }
                    // Speed Reading record - should only be one!
                    if (speedReading == null) {
                        speedReading = new Survey();
                        speedReading.setStartedAt(splashCursor.getString(splashCursor.getColumnIndex("speed_reading_time_started")));
                        speedReading.setPractitionerName(splashCursor.getString(splashCursor.getColumnIndex("speed_reading_practitioner_name")));
                        speedReading.setPractitionerMode(splashCursor.getInt(splashCursor.getColumnIndex("speed_reading_practitioner_mode")) == 1);
                        speedReading.setAssessOther(splashCursor.getInt(splashCursor.getColumnIndex("speed_reading_assess_other")) == 1);
                        speedReading.setInterestedInResearch(splashCursor.getInt(splashCursor.getColumnIndex("speed_reading_interested_in_research")) == 1);
                        speedReading.setProject(this);
                    }
                    // Speed Reading Answers records - must check for uniqueness!
                    if (speedReading != null) {
                        // Answers are unique by question number; the first row for a question
                        // supplies the answer, the automatic flag and the time.
                        Integer question = splashCursor.getInt(splashCursor.getColumnIndex("speed_reading_answer_question"));
                        boolean answer_found = false;
                        for (Answer answer : speedReading.getAnswers()) {
                            if (answer.getQuestion().equals(question)) {
                                answer_found = true;
                                break;
                            }
                        }
                        if (!answer_found) {
                            Answer answer = new Answer();
                            answer.setQuestion(question);
                            answer.setAnswer(splashCursor.getInt(splashCursor.getColumnIndex("speed_reading_answer_answer")));
                            answer.setAutomatic(splashCursor.getInt(splashCursor.getColumnIndex("speed_reading_answer_automatic")) == 1);
                            answer.setTimeAnswered(splashCursor.getString(splashCursor.getColumnIndex("speed_reading_answer_time_answered")));
                            answer.setSurvey(speedReading);
                            speedReading.addAnswer(answer);
                        }
                    }
                }
                splashCursor.close();
            }

            // Projects come from a second query because they link to the splash through the
            // project_splash join table; the selection filters on this splash's id, which setId
            // has already set above.
            String projectSplashSelection = "project_splash.splash = ?";
            // Sorting on project._id makes the projects list come out in ascending project row
            // order, since each project is appended the first time its id appears.
            Cursor projectCursor = context.getContentResolver().query(
                SplashDataProvider.JOINED_PROJECT_SPLASH_PROJECT_URI,
                SplashDataProvider.JOINED_PROJECT_SPLASH_PROJECTION,
                projectSplashSelection,
                new String[]{ getId().toString() },
                "project._id ASC"
            );
            if (projectCursor != null) {
                while (projectCursor.moveToNext()) {
                    // Project records
                    Integer projectId = projectCursor.getInt(projectCursor.getColumnIndex("project_splash_project"));
                    Session project = null;
                    for (Session existingProject: projects) {
                        if (existingProject.getSessionId().equals(projectId)) {
                            project = existingProject;
                            break;
                        }
                    }
                    if (project == null) {
                        project = new Session();
                        project.setSessionId(projectId);
                        project.setDate(projectCursor.getString(projectCursor.getColumnIndex("project_date")));
                        project.setPractitionerId(projectCursor.getInt(projectCursor.getColumnIndex("project_practitioner_id")));
                        project.setProjectId(projectCursor.getInt(projectCursor.getColumnIndex("project_project_id")));
                        project.addProject(this);
                        projects.add(project);
                    }
                    // Location records - only one per Project
                    if (project != null) {
                        // A fresh Location is built from every row and set on the project, so when
                        // one project spans several rows the location from its last row is the one
                        // kept.
                        Location location = new Location();
                        location.setName(projectCursor.getString(projectCursor.getColumnIndex("location_name")));
                        location.setLatitude(projectCursor.getDouble(projectCursor.getColumnIndex("location_latitude")));
                        location.setLongitude(projectCursor.getDouble(projectCursor.getColumnIndex("location_longitude")));
                        location.setSession(project);
                        project.setLocation(location);
                    }
                }
                projectCursor.close();
            }
        }
    }

    /**
     * Builds an unsaved splash stamped with the current time, a blank learner named from the
     * DEFAULT_SPLASH_NAME resource in the current locale, and one persona under the EUO code whose
     * scores are generated from newSeed. No id, URI, speed reading or project is set.
     */
    public static Splash createDefault(Context context, int newSeed) {
        Splash splash = new Splash();
        splash.setDateCreated(new Date());
        Learner learner = new Learner();
        splash.setLearner(learner);
        learner.setProject(splash);
        Scorecard defaultPersona = new Scorecard();
        // The key is the code string at EUO's ordinal in codes, so hasAspect(splash, Code.EUO) is
        // true for every splash made here.
        defaultPersona.setKey(codes[Code.EUO.ordinal()]);
        defaultPersona.generateScores(newSeed);
        defaultPersona.setProject(splash);
        splash.addPersona(defaultPersona);
        int counter = 0;
        // The resource string is split on single spaces and each word becomes a name part numbered
        // from 0; a two-word name gives indexes 0 and 1, and two spaces in a row would give an
        // empty part.
        for (final String name : context.getResources().getString(R.string.DEFAULT_SPLASH_NAME).split(" ")) {
            final NamePart namePart = new NamePart();
            namePart.setValue(name);
            namePart.setIndex(counter++);
            namePart.setLearner(learner);
            learner.addName(namePart);
        }
        // Language takes the whole locale string, such as en_US, while country takes only its
        // country part, such as US.
        learner.setLanguage(Locale.getDefault().toString());
        learner.setCountry(Locale.getDefault().getCountry());
        return splash;
    }

    public void setLearner(Learner learner) {
        this.learner = learner;
    }

    public void addPersona(Scorecard persona) {
        personas.add(persona);
    }

    public void addProject(Session project) {
        projects.add(project);
    }

    public void setSpeedReading(Survey speedReading) {
        this.speedReading = speedReading;
    }

    public void setSplashUri(SplashUri splashUri) {
        this.splashUri = splashUri;
    }

    /**
     * A null argument is ignored, so the id can be replaced but never cleared.
     */
    public void setId(Integer id) {
        if (id != null) {
            this.id = id;
        }
    }

    /**
     * Expects text in the form formatDateCreated produces. A null value leaves the current date
     * unchanged, while text that fails to parse clears it to null.
     */
    public void setDateCreated(String value) {
        if (value != null) {
            try {
                this.dateCreated = dateFormat.parse(value);
            }
            catch (ParseException ex) {
                this.dateCreated = null;
            }
        }
    }

    public void setDateCreated(Date value) {
        this.dateCreated = value;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    /**
     * Returns null when no date is set; buildOperations writes only splashes with a date, so this
     * null never reaches the splash insert.
     */
    public String formatDateCreated() {
        if (this.dateCreated != null) {
            return dateFormat.format(this.dateCreated);
        }
        return null;
    }

    public Learner getLearner() {
        return learner;
    }

    public ArrayList<Scorecard> getPersonas() {
        return personas;
    }

    public ArrayList<Session> getProjects() {
        return projects;
    }

    public SplashUri getSplashUri() {
        return splashUri;
    }

    public Survey getSpeedReading() {
        return speedReading;
    }

    public int getSeed() {
        return seed;
    }

    /**
     * The row position this splash was loaded from in a gallery cursor.
     */
    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

    /**
     * The key SplashView passes to the calculator for this splash's path: a splash has none, so the
     * path is built afresh each time rather than taken from the calculator's cache.
     */
    public Integer getSectorToSplit() {
        return null;
    }

    /**
     * Turns the splashes into one flat list of inserts. Per splash the order is: splash row, URI,
     * speed reading and its answers, learner and its name parts, each persona followed by its
     * scores, then each project followed by its location and its project_splash link. A child
     * always comes after its parent, because a back reference can only point at an earlier
     * position in the list. Old rows are not touched here; saveAll adds the deletes.
     */
    public static ArrayList<ContentProviderOperation> buildOperations(ArrayList<Splash> splashes) {
        ArrayList<ContentProviderOperation> items = new ArrayList<>();
        for (Splash splash : splashes) {
            // A splash without a creation date is skipped together with all of its children, so it
            // adds nothing to the list.
            if (splash.getDateCreated() != null) {
                // Positions are indexes into the whole batch, read just before the add. With a URI
                // and a speed reading of two answers, the first splash is at 0, its URI at 1, the
                // speed reading at 2, the answers at 3 and 4 with back reference 2, and the
                // learner at 5. withValueBackReference makes the provider fill the column with the
                // row id produced by the result at that index.
                int splashIndex = items.size();
                items.add(
                    ContentProviderOperation
                            .newInsert(SplashDataProvider.SPLASH_CONTENT_URI)
                            .withValue("date_created", splash.formatDateCreated())
                            .build()
                );
                SplashUri splashUri = splash.getSplashUri();
                if (splashUri != null) {
                    items.add(
                        ContentProviderOperation
                            .newInsert(SplashDataProvider.SPLASH_URI_CONTENT_URI)
                            .withValue("iv", splashUri.getIv())
                            .withValue("obscured", splashUri.getObscured())
                            .withValue("product", splashUri.getProduct())
                            .withValue("signature", splashUri.getSignature())
                            .withValue("unobscured", splashUri.getUnobscured())
                            .withValue("verified", splashUri.getVerifiedFlag())
                            .withValue("version", splashUri.getVersion())
                            .withValueBackReference("splash", splashIndex)
                            .build()
                    );
                }
                Survey speedReading = splash.getSpeedReading();
                if (speedReading != null) {
                    // Answers refer back to the speed reading insert at speedReadingIndex.
                    int speedReadingIndex = items.size();
                    items.add(
                        ContentProviderOperation
                                .newInsert(SplashDataProvider.SPEED_READING_URI)
                                .withValue("time_started", speedReading.getStartedAt())
                                .withValue("practitioner_name", speedReading.getPractitionerName())
                                .withValue("practitioner_mode", speedReading.getPractitionerMode())
                                .withValue("assess_other", speedReading.getAssessOther())
                                .withValue("interested_in_research", speedReading.getInterestedInResearch())
                                .withValueBackReference("splash", splashIndex)
                                .build()
                    );
                    if (speedReading.getAnswers() != null) {
                        for (Answer answer : speedReading.getAnswers()) {
                            items.add(
                                ContentProviderOperation
                                        .newInsert(SplashDataProvider.SPEED_READING_ANSWER_URI)
                                        .withValue("question", answer.getQuestion())
                                        .withValue("answer", answer.getAnswer())
                                        .withValue("automatic", answer.getAutomatic())
                                        .withValue("time_answered", answer.formatTimeAnswered())
                                        .withValueBackReference("speed_reading", speedReadingIndex)
                                        .build()
                            );
                        }
                    }
                }
                Learner learner = splash.getLearner();
                if (learner != null) {
                    // Name parts refer back to the learner insert at learnerIndex, not to the
                    // splash.
                    int learnerIndex = items.size();
                    items.add(
                        ContentProviderOperation
                                .newInsert(SplashDataProvider.LEARNER_URI)
                                .withValue("age", learner.getAge())
                                .withValue("country", learner.getCountry())
                                .withValue("gender", learner.getGender())
                                .withValue("language", learner.getLanguage())
                                .withValueBackReference("splash", splashIndex)
                                .build()
                    );
                    if (learner.getNames() != null) {
                        for (NamePart name : learner.getNames()) {
                            items.add(
                                ContentProviderOperation
                                        .newInsert(SplashDataProvider.LEARNER_NAME_URI)
                                        .withValue("order_index", name.getIndex())
                                        .withValue("value", name.getValue())
                                        .withValueBackReference("learner", learnerIndex)
                                        .build()
                            );
                        }
                    }
                }
                if (splash.getPersonas() != null) {
                    for (Scorecard persona : splash.getPersonas()) {
                        int personaIndex = items.size();
                        // Scores refer back to the position of their own persona, so personaIndex
                        // is taken again for each persona.
                        items.add(
                            ContentProviderOperation
                                    .newInsert(SplashDataProvider.PERSONA_URI)
                                    .withValue("key", persona.getKey())
                                    .withValueBackReference("splash", splashIndex)
                                    .build()
                        );
                        if (persona.getScores() != null) {
                            for (Score score : persona.getScores()) {
                                items.add(
                                    ContentProviderOperation
                                            .newInsert(SplashDataProvider.SCORE_URI)
                                            .withValue("key", score.getKey())
                                            .withValue("key_type", score.getKeyType())
                                            .withValue("value", score.getValue())
                                            .withValueBackReference("persona", personaIndex)
                                            .build()
                                );
                            }
                        }
                    }
                }
                // Project rows carry no splash column; the link is a separate project_splash
                // insert that refers back to both the project and the splash.
                if (splash.getProjects() != null) {
                    for (Session project : splash.getProjects()) {
                        int projectIndex = items.size();
                        items.add(
                            ContentProviderOperation
                                    .newInsert(SplashDataProvider.PROJECT_URI)
                                    .withValue("date", project.getDate())
                                    .withValue("practitioner_id", project.getPractitionerId())
                                    .withValue("project_id", project.getProjectId())
                                    .build()
                        );
                        Location location = project.getLocation();
                        if (location != null) {
                            items.add(
                                ContentProviderOperation
                                        .newInsert(SplashDataProvider.LOCATION_URI)
                                        .withValue("latitude", location.getLatitude())
                                        .withValue("longitude", location.getLongitude())
                                        .withValue("name", location.getName())
                                        .withValueBackReference("project", projectIndex)
                                        .build()
                            );
                        }
                        // Added after the project and its location so both back reference indexes
                        // point at inserts earlier in the list.
                        items.add(
                            ContentProviderOperation
                                    .newInsert(SplashDataProvider.PROJECT_SPLASH_URI)
                                    .withValueBackReference("project", projectIndex)
                                    .withValueBackReference("splash", splashIndex)
                                    .build()
                        );
                    }
                }
            }
        }
        return items;
    }

    /**
     * Saves a single splash by wrapping it in a one-element list, with the same result and id
     * handling as saveAll.
     */
    public static boolean save(Splash splash, Context context, String secret, boolean build_uri) {
        ArrayList<Splash> splashes = new ArrayList<>();
        splashes.add(splash);
        return saveAll(splashes, context, secret, build_uri);
    }

    /**
     * Writes every splash in one applyBatch call and, on success, gives each splash the id of its
     * newly inserted row. A splash that already had an id is written as new rows and its old
     * splash row is deleted in the same batch, so saving a loaded splash moves it to a new id.
     * Returns false on any exception, leaving ids as they were.
     */
    public static boolean saveAll(ArrayList<Splash> splashes, Context context, String secret, boolean build_uri) {
        try {
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            // Each splash gets its own URI, built from a one-element list and the secret and
            // replacing any it had. This runs before buildOperations so the URI insert carries the
            // new values.
            if (build_uri) {
                for (Splash splash : splashes) {
                    ArrayList<Splash> splashList = new ArrayList<>();
                    splashList.add(splash);
                    SplashUri splashUri = SplashUri.build(splashList, context, secret);
                    splashUri.setSplash(splash);
                    splash.setSplashUri(splashUri);
                }
            }
            operations.addAll(buildOperations(splashes));
            // The deletes are appended after every insert, so the insert results sit at the front
            // of the result array in the order buildOperations produced them, which the id loop
            // below depends on.
            for (Splash splash : splashes) {
                if (splash.getId() != null) {
                    operations.add(
                        ContentProviderOperation
                                .newDelete(SplashDataProvider.SPLASH_CONTENT_URI.buildUpon().appendEncodedPath(splash.getId().toString()).build())
                                .build()
                    );
                }
            }
            // The authority string must match the provider's registered authority or applyBatch
            // throws, which ends here as a false return.
            ContentProviderResult[] result = context.getContentResolver().applyBatch("com.melvelia.splash.model.SplashDataProvider", operations);
            int counter = 0;
            for (Splash splash : splashes) {
                // Each splash takes its new id from the path of its own splash insert's result,
                // skipping the child inserts before it, with "/splash/" stripped, so "/splash/42"
                // gives 42. Any exception thrown here or earlier is caught below, the ids then
                // stay as they were and false is returned.
                while (!result[counter].uri.getPath().startsWith("/splash/")) {
                    counter++;
                }
                splash.setId(Integer.parseInt(result[counter++].uri.getPath().replace("/splash/", "")));
            }
            operations.clear();
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Falls back to "Unknown" when there is no URI or its product is null.
     */
    public String getProductOrUnknown() {
        String product = "Unknown";
        SplashUri splashUri = this.getSplashUri();
        if (splashUri != null) {
            String newProduct = splashUri.getProduct();
            if (newProduct != null) {
                product = newProduct;
            }
        }
        return product;
    }

    /**
     * Scans the personas in order and stops at the first whose key equals the aspect's code
     * string; an empty list gives false.
     */
    public static boolean hasAspect(Splash splash, Code aspect) {
        boolean hasAspect = false;
        for (Scorecard persona : splash.getPersonas()) {
            if (persona.getKey().equals(codes[aspect.ordinal()])) {
                hasAspect = true;
                break;
            }
        }
        return hasAspect;
    }

    /**
     * Ties go to the later entry because of >=, and SparseIntArray keeps keys ascending, so the
     * largest key among equal levels wins. For {1: 3, 2: 5, 4: 5} the result is 4. An empty array
     * gives 0, and so does one where every level is negative, since no level reaches the starting
     * 0.
     */
    public static Integer findMaxKey(final SparseIntArray array) {
        Integer maxKey = 0;
        Integer maxLevel = 0;
        for (int index = 0; index < array.size(); index++) {
            Integer level = array.valueAt(index);
            Integer key = array.keyAt(index);
            if (level >= maxLevel) {
                maxLevel = level;
                maxKey = key;
            }
        }
        return maxKey;
    }

    /**
     * Returns the key holding the highest ASPECT-type score for the given aspect's persona; when
     * the splash has no such persona, getScoresByType returns an empty array and the result is 0.
     */
    public static Integer getDominantKey(final Splash splash, final Code aspect) {
        final SparseArray<SparseIntArray> array = getScoresByType(splash, aspect);
        // Only the scores of the ASPECT score type are compared; with none, the key is 0.
        return findMaxKey(array.get(ScoreType.ASPECT.ordinal(), new SparseIntArray()));
    }

    /**
     * Returns the levels of the first persona keyed by the aspect's code; when none matches, the
     * result is an empty SparseArray, never null.
     */
    public static SparseArray<SparseArray<String>> getLevelsByType(final Splash splash, final Code aspect) {
        SparseArray<SparseArray<String>> maps = new SparseArray<>();

        for (Scorecard persona : splash.getPersonas()) {
            if (persona.getKey().equals(codes[aspect.ordinal()])) {
                maps = persona.getLevelsByType();
                break;
            }
        }
        return maps;
    }

    /**
     * Like getLevelsByType, but returns scores grouped by type; the result is an empty SparseArray
     * when no persona matches.
     */
    public static SparseArray<SparseIntArray> getScoresByType(final Splash splash, final Code aspect) {
        SparseArray<SparseIntArray> array = new SparseArray<>();

        for (final Scorecard persona : splash.getPersonas()) {
            if (persona.getKey().equals(codes[aspect.ordinal()])) {
                array = persona.getScoresByType();
                break;
            }
        }
        return array;
    }

    /**
     * Fields that are null or empty are left out. accumulate stores a single persona or project as
     * a plain object and turns the key into an array from the second entry on, so readers must
     * handle both shapes. Any JSONException makes the method return null.
     */
    public JSONObject toJson() {
        try {
            JSONObject root = new JSONObject();
            if (dateCreated != null) {
                root.put("dateCreated", formatDateCreated());
            }
            if (learner != null) {
                root.put("learner", learner.toJson());
            }
            for (Scorecard persona : personas) {
                root.accumulate("personas", persona.toJson());
            }
            for (Session project : projects) {
                root.accumulate("projects", project.toJson());
            }
            if (splashUri != null) {
                root.put("splashURI", splashUri.toJson());
            }
            if (speedReading != null) {
                root.put("speedReading", speedReading.toJson());
            }
            return root;
        }
        catch (JSONException ex) { }
        return null;
    }

    @Override
    public String toString() {
        JSONObject json = toJson();
        if (json != null) {
            try {
                // Indents nested levels by four spaces; a null or failing JSON object prints as
                // "{}".
                return json.toString(4);
            }
            catch (JSONException ex) {
                return "{}";
            }
        }
        else {
            return "{}";
        }
    }
}
