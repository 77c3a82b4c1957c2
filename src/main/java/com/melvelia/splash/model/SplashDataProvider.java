/*
 * Exposes the app's SQLite tables through a single content provider and routes each request by its
 * URI path. A static UriMatcher turns a content URI into an integer code. insert, delete, update,
 * query and getType each switch on that code to pick a table, and the item form of a path, ending
 * in a numeric id, narrows the work to that row. query also serves two read-only joined views,
 * whose clashing column names are handled by the prefixed, aliased projections built at class
 * load. Writes notify observers of the URI they touched, applyBatch wraps a list of operations in
 * one transaction, and all database access goes through the helper created in onCreate.
 */
package com.melvelia.splash.model;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Class implementing content provider for accessing Splash related data.</p>
 */
public class SplashDataProvider extends ContentProvider {

    // Data URIs for raw data access
    public static final Uri LEARNER_URI =
            Uri.parse("content://com.melvelia.splash.model.SplashDataProvider/learner");
    /**
     * Each collection URI here also has an item form made by appending a numeric row id, e.g.
     * LEARNER_NAME_URI plus 7 gives .../learner_name/7, which the matcher maps to the matching _ID
     * code; the path segment after the authority is also the table name used in SQL.
     */
    public static final Uri LEARNER_NAME_URI =
            Uri.parse("content://com.melvelia.splash.model.SplashDataProvider/learner_name");
    public static final Uri LOCATION_URI =
            Uri.parse("content://com.melvelia.splash.model.SplashDataProvider/location");
    public static final Uri PERSONA_URI =
            Uri.parse("content://com.melvelia.splash.model.SplashDataProvider/persona");
    public static final Uri PROJECT_URI =
            Uri.parse("content://com.melvelia.splash.model.SplashDataProvider/project");
    public static final Uri SCORE_URI =
            Uri.parse("content://com.melvelia.splash.model.SplashDataProvider/score");
    public static final Uri SPLASH_CONTENT_URI =
            Uri.parse("content://com.melvelia.splash.model.SplashDataProvider/splash");
    public static final Uri SPLASH_URI_CONTENT_URI =
            Uri.parse("content://com.melvelia.splash.model.SplashDataProvider/splash_uri");
    public static final Uri PROJECT_SPLASH_URI =
            Uri.parse("content://com.melvelia.splash.model.SplashDataProvider/project_splash");
    public static final Uri SPEED_READING_URI =
            Uri.parse("content://com.melvelia.splash.model.SplashDataProvider/speed_reading");
    public static final Uri SPEED_READING_ANSWER_URI =
            Uri.parse("content://com.melvelia.splash.model.SplashDataProvider/speed_reading_answer");

    // Joined URIs for easier access to data
    public static final Uri JOINED_SPLASH_URI =
            Uri.parse("content://com.melvelia.splash.model.SplashDataProvider/joined_splash");
    /**
     * The joined URIs are read-only: only query and getType recognise their codes, so insert,
     * update and delete throw IllegalArgumentException for them. This one has no id form, so
     * appending a row id to it matches nothing.
     */
    public static final Uri JOINED_PROJECT_SPLASH_PROJECT_URI =
            Uri.parse("content://com.melvelia.splash.model.SplashDataProvider/joined_project_splash_project");

    // Projections for columns
    public static String[] SPLASH_PROJECTION = buildProjection("splash",
            Splash.COLUMNS);
    /**
     * Java runs these static initialisers in textual order, so the per-table projections must stay
     * above the concatProjections calls that read them; moved below, they would still be null and
     * concatProjections would fail on projection.length.
     */
    public static String[] LEARNER_PROJECTION = buildProjection("learner", Learner.columns);
    public static String[] LEARNER_NAME_PROJECTION = buildProjection("learner_name",
            NamePart.columns);
    public static String[] PERSONA_PROJECTION = buildProjection("persona", Scorecard.columns);
    public static String[] SCORE_PROJECTION = buildProjection("score", Score.columns);
    public static String[] SPLASH_URI_PROJECTION = buildProjection("splash_uri", SplashUri.COLUMNS);
    public static String[] SPEED_READING_PROJECTION = buildProjection("speed_reading",
            Survey.columns);
    public static String[] SPEED_READING_ANSWER_PROJECTION =
            buildProjection("speed_reading_answer", Answer.columns);
    /**
     * Order in this list is the column order of the joined cursor, and it lines up with the tables
     * in the joined_splash FROM clause built in query.
     */
    public static String[] JOINED_SPLASH_PROJECTION = concatProjections(SPLASH_PROJECTION,
            LEARNER_PROJECTION, LEARNER_NAME_PROJECTION, PERSONA_PROJECTION, SCORE_PROJECTION,
            SPLASH_URI_PROJECTION, SPEED_READING_PROJECTION, SPEED_READING_ANSWER_PROJECTION);
    public static String[] PROJECT_PROJECTION = buildProjection("project", Session.columns);
    public static String[] LOCATION_PROJECTION = buildProjection("location", Location.columns);
    public static String[] PROJECT_SPLASH_PROJECTION = buildProjection("project_splash",
            Contract.columns);
    /**
     * Pairs with the joined_project_splash_project query, which joins exactly these three tables;
     * every column keeps its table prefix in the alias, so the three tables' _id columns stay
     * distinct.
     */
    public static String[] JOINED_PROJECT_SPLASH_PROJECTION =
            concatProjections(PROJECT_SPLASH_PROJECTION,
            PROJECT_PROJECTION, LOCATION_PROJECTION);

    // Codes for raw data access
    private static final int URI_CODE_LEARNER = 1;
    /**
     * The numeric values only need to be distinct keys for URI_MATCHER and the switch statements
     * below; they are private and never stored, so renumbering is harmless as long as no two codes
     * share a value.
     */
    private static final int URI_CODE_LEARNER_ID = 2;
    private static final int URI_CODE_LEARNER_NAME = 3;
    private static final int URI_CODE_LEARNER_NAME_ID = 4;
    private static final int URI_CODE_LOCATION = 5;
    private static final int URI_CODE_LOCATION_ID = 6;
    private static final int URI_CODE_PERSONA = 7;
    private static final int URI_CODE_PERSONA_ID = 8;
    private static final int URI_CODE_PROJECT = 9;
    private static final int URI_CODE_PROJECT_ID = 10;
    private static final int URI_CODE_SCORE = 11;
    private static final int URI_CODE_SCORE_ID = 12;
    private static final int URI_CODE_SPLASH = 13;
    private static final int URI_CODE_SPLASH_ID = 14;
    private static final int URI_CODE_SPLASH_URI = 15;
    private static final int URI_CODE_SPLASH_URI_ID = 16;
    private static final int URI_CODE_PROJECT_SPLASH = 19;
    private static final int URI_CODE_PROJECT_SPLASH_ID = 20;
    private static final int URI_CODE_SPEED_READING = 22;
    private static final int URI_CODE_SPEED_READING_ID = 23;
    private static final int URI_CODE_SPEED_READING_ANSWER = 24;
    private static final int URI_CODE_SPEED_READING_ANSWER_ID = 25;

    // Codes for joined data access
    private static final int URI_CODE_JOINED_SPLASH = 17;
    private static final int URI_CODE_JOINED_SPLASH_ID = 18;
    private static final int URI_CODE_JOINED_PROJECT_SPLASH_PROJECT = 21;

    /**
     * Built once in the static block and only read afterwards; match returns NO_MATCH for any URI
     * not registered there, which falls to the default branch of every switch and raises
     * IllegalArgumentException.
     */
    private static final UriMatcher URI_MATCHER;

    /**
     * Set in onCreate and used by every operation; each call asks it for a readable or writable
     * database rather than holding the database open in a field.
     */
    private SplashDbHelper databaseHelper;

    static {
        // NO_MATCH is the code for the root node, so a URI that stops before any registered path
        // also reports no match.
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

        // Raw data access
        URI_MATCHER.addURI(SplashDataProvider.class.getName(),
                "learner", URI_CODE_LEARNER);
        // The authority is the class's fully qualified name, which equals the authority written
        // into the public URI constants above; renaming or moving the class changes this side
        // only, so the two would stop matching.
        URI_MATCHER.addURI(SplashDataProvider.class.getName(),
                "learner/#", URI_CODE_LEARNER_ID);
        URI_MATCHER.addURI(SplashDataProvider.class.getName(),
                "learner_name", URI_CODE_LEARNER_NAME);
        URI_MATCHER.addURI(SplashDataProvider.class.getName(),
                "learner_name/#", URI_CODE_LEARNER_NAME_ID);
        URI_MATCHER.addURI(SplashDataProvider.class.getName(),
                "location", URI_CODE_LOCATION);
        URI_MATCHER.addURI(SplashDataProvider.class.getName(),
                "location/#", URI_CODE_LOCATION_ID);
        URI_MATCHER.addURI(SplashDataProvider.class.getName(),
                "persona", URI_CODE_PERSONA);
        URI_MATCHER.addURI(SplashDataProvider.class.getName(),
                "persona/#", URI_CODE_PERSONA_ID);
        URI_MATCHER.addURI(SplashDataProvider.class.getName(),
                "project", URI_CODE_PROJECT);
        URI_MATCHER.addURI(SplashDataProvider.class.getName(),
                "project/#", URI_CODE_PROJECT_ID);
        URI_MATCHER.addURI(SplashDataProvider.class.getName(),
                "score", URI_CODE_SCORE);
        URI_MATCHER.addURI(SplashDataProvider.class.getName(),
                "score/#", URI_CODE_SCORE_ID);
        URI_MATCHER.addURI(SplashDataProvider.class.getName(),
                "splash", URI_CODE_SPLASH);
        URI_MATCHER.addURI(SplashDataProvider.class.getName(),
                "splash/#", URI_CODE_SPLASH_ID);
        URI_MATCHER.addURI(SplashDataProvider.class.getName(),
                "splash_uri", URI_CODE_SPLASH_URI);
        URI_MATCHER.addURI(SplashDataProvider.class.getName(),
                "splash_uri/#", URI_CODE_SPLASH_URI_ID);
        URI_MATCHER.addURI(SplashDataProvider.class.getName(),
                "speed_reading", URI_CODE_SPEED_READING);
        URI_MATCHER.addURI(SplashDataProvider.class.getName(),
                "speed_reading/#", URI_CODE_SPEED_READING_ID);
        URI_MATCHER.addURI(SplashDataProvider.class.getName(),
                "speed_reading_answer", URI_CODE_SPEED_READING_ANSWER);
        URI_MATCHER.addURI(SplashDataProvider.class.getName(),
                "speed_reading_answer/#", URI_CODE_SPEED_READING_ANSWER_ID);


        URI_MATCHER.addURI(SplashDataProvider.class.getName(),
                "project_splash", URI_CODE_PROJECT_SPLASH);
        URI_MATCHER.addURI(SplashDataProvider.class.getName(),
                "project_splash/#", URI_CODE_PROJECT_SPLASH_ID);

        // Joined data access
        URI_MATCHER.addURI(SplashDataProvider.class.getName(),
                "joined_splash", URI_CODE_JOINED_SPLASH);
        // The "#" wildcard matches only a segment of digits, so a joined_splash id like abc is
        // rejected here before query ever concatenates the segment into SQL.
        URI_MATCHER.addURI(SplashDataProvider.class.getName(),
                "joined_splash/#", URI_CODE_JOINED_SPLASH_ID);
        URI_MATCHER.addURI(SplashDataProvider.class.getName(),
                "joined_project_splash_project", URI_CODE_JOINED_PROJECT_SPLASH_PROJECT);
    }

    /**
     * Builds up a projection string array which prefixes query columns with
     * the table name and a suffix so it may be distinguished from other tables.
     * @param tableName name of table to add as a prefix to each column
     * @param columnNames simple names of columns as they appear in the table
     * @return array of column names
     */
    public static String[] buildProjection(String tableName, String[] columnNames) {
        // Each column becomes a qualified select expression with an alias joining table and column
        // by an underscore, e.g. table splash and column _id give "splash._id AS splash__id", so
        // equal column names from different tables stay distinct in a join.
        final List<String> projection = new ArrayList<>();

        for (String column : columnNames) {
            projection.add(tableName + "." + column + " AS " + tableName + "_" + column);
        }

        // An empty columnNames array gives an empty projection rather than null.
        return projection.toArray(new String[projection.size()]);
    }

    /**
     * Concatenates multiple projections together.
     * @param projections projections to merge together to form a single projection
     * @return concatenated projection
     */
    public static String[] concatProjections(String[] ...projections) {
        // The first pass sums the lengths so the result can be allocated once; e.g. inputs of
        // length 3 and 2 give a 5-slot array.
        int projectionSize = 0;
        for (String[] projection : projections) {
            projectionSize += projection.length;
        }

        final String[] result = new String[projectionSize];
        int projectionIndex = 0;
        // Each input is copied right after the previous one, so with lengths 3 and 2 the second
        // starts at index 3; calling with no arguments yields an empty array.
        for (String[] projection : projections) {
            System.arraycopy(projection, 0, result, projectionIndex, projection.length);
            projectionIndex += projection.length;
        }

        return result;
    }

    /**
     * Runs every operation on one writable database inside a single transaction, so either all of
     * them are committed or, if one throws, none are. The per-operation insert, update and delete
     * calls reach the same helper, whose cached database joins this transaction.
     */
    @Override
    public ContentProviderResult[] applyBatch(
            ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();

        db.beginTransaction();
        try {
            final int operationCount = operations.size();
            final ContentProviderResult[] results = new ContentProviderResult[operationCount];
            for (int i = 0; i < operationCount; i++) {
                // Passing the shared results array and the index lets an operation use
                // back-references to results of earlier operations in the batch, such as the id of
                // a row inserted just before.
                results[i] = operations.get(i).apply(this, results, i);
            }
            // Marks the transaction for commit only after every operation succeeded; an exception
            // skips this line, so endTransaction in the finally block rolls everything back before
            // the exception propagates.
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Maps the URI to a table, deletes the matching rows and returns how many were removed.
     * Collection URIs pass the caller's selection straight through, and a null selection deletes
     * every row of that table. Item URIs ignore the caller's selection and delete by id alone.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table;

        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        int rowsDeleted;

        switch (URI_MATCHER.match(uri)) {
            case URI_CODE_LEARNER:
                table = "learner";
                rowsDeleted = db.delete(table, selection, selectionArgs);
                break;
            case URI_CODE_LEARNER_ID:
                table = "learner";
                // The id is bound as an argument instead of being concatenated, and "#" in the
                // matcher already guarantees it is all digits; a missing row simply yields 0.
                rowsDeleted = db.delete(table, "_id = ?", new String[] {
                    uri.getLastPathSegment()
                });
                break;
            case URI_CODE_LEARNER_NAME:
                table = "learner_name";
                rowsDeleted = db.delete(table, selection, selectionArgs);
                break;
            case URI_CODE_LEARNER_NAME_ID:
                table = "learner_name";
                rowsDeleted = db.delete(table, "_id = ?", new String[] {
                    uri.getLastPathSegment()
                });
                break;
            case URI_CODE_LOCATION:
                table = "location";
                rowsDeleted = db.delete(table, selection, selectionArgs);
                break;
            case URI_CODE_LOCATION_ID:
                table = "location";
                rowsDeleted = db.delete(table, "_id = ?", new String[] {
                    uri.getLastPathSegment()
                });
                break;
            case URI_CODE_PERSONA:
                table = "persona";
                rowsDeleted = db.delete(table, selection, selectionArgs);
                break;
            case URI_CODE_PERSONA_ID:
                table = "persona";
                rowsDeleted = db.delete(table, "_id = ?", new String[] {
                    uri.getLastPathSegment()
                });
                break;
            case URI_CODE_PROJECT:
                table = "project";
                rowsDeleted = db.delete(table, selection, selectionArgs);
                break;
            case URI_CODE_PROJECT_ID:
                table = "project";
                rowsDeleted = db.delete(table, "_id = ?", new String[] {
                        uri.getLastPathSegment()
                });
                break;
            case URI_CODE_SCORE:
                table = "score";
                rowsDeleted = db.delete(table, selection, selectionArgs);
                break;
            case URI_CODE_SCORE_ID:
                table = "score";
                rowsDeleted = db.delete(table, "_id = ?", new String[] {
                        uri.getLastPathSegment()
                });
                break;
            case URI_CODE_SPLASH:
                table = "splash";
                rowsDeleted = db.delete(table, selection, selectionArgs);
                break;
            case URI_CODE_SPLASH_ID:
                table = "splash";
                rowsDeleted = db.delete(table, "_id = ?", new String[] {
                        uri.getLastPathSegment()
                });
                break;
            case URI_CODE_SPLASH_URI:
                table = "splash_uri";
                rowsDeleted = db.delete(table, selection, selectionArgs);
                break;
            case URI_CODE_SPLASH_URI_ID:
                table = "splash_uri";
                rowsDeleted = db.delete(table, "_id = ?", new String[] {
                        uri.getLastPathSegment()
                });
                break;
            case URI_CODE_SPEED_READING:
                table = "speed_reading";
                rowsDeleted = db.delete(table, selection, selectionArgs);
                break;
            case URI_CODE_SPEED_READING_ID:
                table = "speed_reading";
                rowsDeleted = db.delete(table, "_id = ?", new String[] {
                        uri.getLastPathSegment()
                });
                break;
            case URI_CODE_SPEED_READING_ANSWER:
                table = "speed_reading_answer";
                rowsDeleted = db.delete(table, selection, selectionArgs);
                break;
            case URI_CODE_SPEED_READING_ANSWER_ID:
                table = "speed_reading_answer";
                rowsDeleted = db.delete(table, "_id = ?", new String[] {
                        uri.getLastPathSegment()
                });
                break;
            case URI_CODE_PROJECT_SPLASH:
                table = "project_splash";
                rowsDeleted = db.delete(table, selection, selectionArgs);
                break;
            case URI_CODE_PROJECT_SPLASH_ID:
                table = "project_splash";
                rowsDeleted = db.delete(table, "_id = ?", new String[] {
                    uri.getLastPathSegment()
                });
                break;
            default:
                // Joined URIs land here too, since only query can read them.
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        // Observers of the exact URI are notified, including cursors from query registered on it
        // or on a parent path; getContext can be null outside a running provider, hence the check.
        if (getContext() != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return rowsDeleted;
    }

    /**
     * Returns a MIME type whose "vnd.android.cursor.dir" prefix marks a URI naming a set of rows
     * and whose "vnd.android.cursor.item" prefix marks a single row; the part after the slash
     * repeats the table or joined view name.
     */
    @Override
    public String getType(Uri uri) {
        switch (URI_MATCHER.match(uri)) {
            case URI_CODE_LEARNER:
                return "vnd.android.cursor.dir/learner";
            case URI_CODE_LEARNER_ID:
                return "vnd.android.cursor.item/learner";
            case URI_CODE_LEARNER_NAME:
                return "vnd.android.cursor.dir/learner_name";
            case URI_CODE_LEARNER_NAME_ID:
                return "vnd.android.cursor.item/learner_name";
            case URI_CODE_LOCATION:
                return "vnd.android.cursor.dir/location";
            case URI_CODE_LOCATION_ID:
                return "vnd.android.cursor.item/location";
            case URI_CODE_PERSONA:
                return "vnd.android.cursor.dir/persona";
            case URI_CODE_PERSONA_ID:
                return "vnd.android.cursor.item/persona";
            case URI_CODE_PROJECT:
                return "vnd.android.cursor.dir/project";
            case URI_CODE_PROJECT_ID:
                return "vnd.android.cursor.item/project";
            case URI_CODE_SCORE:
                return "vnd.android.cursor.dir/score";
            case URI_CODE_SCORE_ID:
                return "vnd.android.cursor.item/score";
            case URI_CODE_SPLASH:
                return "vnd.android.cursor.dir/splash";
            case URI_CODE_SPLASH_ID:
                return "vnd.android.cursor.item/splash";
            case URI_CODE_SPLASH_URI:
                return "vnd.android.cursor.dir/splash_uri";
            case URI_CODE_SPLASH_URI_ID:
                return "vnd.android.cursor.item/splash_uri";
            case URI_CODE_SPEED_READING:
                return "vnd.android.cursor.dir/speed_reading";
            case URI_CODE_SPEED_READING_ID:
                return "vnd.android.cursor.item/speed_reading";
            case URI_CODE_SPEED_READING_ANSWER:
                return "vnd.android.cursor.dir/speed_reading_answer";
            case URI_CODE_SPEED_READING_ANSWER_ID:
                return "vnd.android.cursor.item/speed_reading_answer";
            case URI_CODE_PROJECT_SPLASH:
                return "vnd.android.cursor.dir/project_splash";
            case URI_CODE_PROJECT_SPLASH_ID:
                return "vnd.android.cursor.item/project_splash";
            case URI_CODE_JOINED_SPLASH:
                return "vnd.android.cursor.dir/joined_splash";
            case URI_CODE_JOINED_SPLASH_ID:
                return "vnd.android.cursor.item/joined_splash";
            // This joined view has only a collection type, since the matcher registers no id form
            // for it.
            case URI_CODE_JOINED_PROJECT_SPLASH_PROJECT:
                return "vnd.android.cursor.dir/joined_project_splash_project";
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    /**
     * Inserts one row into the table named by a collection URI and returns that URI with the new
     * row id appended. Item and joined URIs are rejected, because a new row's id is assigned by
     * the database.
     */
    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        String table;

        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        switch (URI_MATCHER.match(uri)) {
            case URI_CODE_LEARNER:
                table = "learner";
                break;
            case URI_CODE_LEARNER_NAME:
                table = "learner_name";
                break;
            case URI_CODE_LOCATION:
                table = "location";
                break;
            case URI_CODE_PERSONA:
                table = "persona";
                break;
            case URI_CODE_PROJECT:
                table = "project";
                break;
            case URI_CODE_SCORE:
                table = "score";
                break;
            case URI_CODE_SPLASH:
                table = "splash";
                break;
            case URI_CODE_SPLASH_URI:
                table = "splash_uri";
                break;
            case URI_CODE_SPEED_READING:
                table = "speed_reading";
                break;
            case URI_CODE_SPEED_READING_ANSWER:
                table = "speed_reading_answer";
                break;
            case URI_CODE_PROJECT_SPLASH:
                table = "project_splash";
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        // insertOrThrow raises an exception on a failed insert instead of returning -1, so the id
        // appended below always names a row that was written.
        final long id = db.insertOrThrow(table, null, contentValues);
        // For example, inserting through SCORE_URI and getting id 12 returns .../score/12, which
        // the matcher resolves to URI_CODE_SCORE_ID for later reads and writes of that row.
        final Uri result = ContentUris.withAppendedId(uri, id);

        // Notifies on the new item URI rather than the collection; cursors whose notification URI
        // is the collection watch its descendants too, so they still see the insert.
        if (getContext() != null) {
            getContext().getContentResolver().notifyChange(result, null);
        }
        return result;
    }

    /**
     * Only constructs the helper; SQLiteOpenHelper opens or creates the database lazily on the
     * first get*Database call, so this stays cheap. Returning true reports that the provider
     * loaded.
     */
    @Override
    public boolean onCreate() {
        databaseHelper = new SplashDbHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // A new builder per call keeps the table and where clause of one request from leaking into
        // the next.
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        int uriMatch = URI_MATCHER.match(uri);

        switch (uriMatch) {
            case URI_CODE_LEARNER:
                queryBuilder.setTables("learner");
                break;
            case URI_CODE_LEARNER_ID:
                queryBuilder.setTables("learner");
                // Concatenating the segment is bounded by the matcher, whose "#" pattern admits
                // only digits. SQLiteQueryBuilder joins this appended clause with the caller's
                // selection using AND, so callers can filter further within the chosen row.
                queryBuilder.appendWhere("_id = " + uri.getLastPathSegment());
                break;
            case URI_CODE_LEARNER_NAME:
                queryBuilder.setTables("learner_name");
                break;
            case URI_CODE_LEARNER_NAME_ID:
                queryBuilder.setTables("learner_name");
                queryBuilder.appendWhere("_id = " + uri.getLastPathSegment());
                break;
            case URI_CODE_LOCATION:
                queryBuilder.setTables("location");
                break;
            case URI_CODE_LOCATION_ID:
                queryBuilder.setTables("location");
                queryBuilder.appendWhere("_id = " + uri.getLastPathSegment());
                break;
            case URI_CODE_PERSONA:
                queryBuilder.setTables("persona");
                break;
            case URI_CODE_PERSONA_ID:
                queryBuilder.setTables("persona");
                queryBuilder.appendWhere("_id = " + uri.getLastPathSegment());
                break;
            case URI_CODE_PROJECT:
                queryBuilder.setTables("project");
                break;
            case URI_CODE_PROJECT_ID:
                queryBuilder.setTables("project");
                queryBuilder.appendWhere("_id = " + uri.getLastPathSegment());
                break;
            case URI_CODE_SCORE:
                queryBuilder.setTables("score");
                break;
            case URI_CODE_SCORE_ID:
                queryBuilder.setTables("score");
                queryBuilder.appendWhere("_id = " + uri.getLastPathSegment());
                break;
            case URI_CODE_SPLASH:
                queryBuilder.setTables("splash");
                break;
            case URI_CODE_SPLASH_ID:
                queryBuilder.setTables("splash");
                queryBuilder.appendWhere("_id = " + uri.getLastPathSegment());
                break;
            case URI_CODE_SPLASH_URI:
                queryBuilder.setTables("splash_uri");
                break;
            case URI_CODE_SPEED_READING:
                queryBuilder.setTables("speed_reading");
                break;
            case URI_CODE_SPEED_READING_ID:
                queryBuilder.setTables("speed_reading");
                queryBuilder.appendWhere("_id = " + uri.getLastPathSegment());
                break;
            case URI_CODE_SPEED_READING_ANSWER:
                queryBuilder.setTables("speed_reading_answer");
                break;
            case URI_CODE_SPEED_READING_ANSWER_ID:
                queryBuilder.setTables("speed_reading_answer");
                queryBuilder.appendWhere("_id = " + uri.getLastPathSegment());
                break;
            case URI_CODE_SPLASH_URI_ID:
                queryBuilder.setTables("splash_uri");
                queryBuilder.appendWhere("_id = " + uri.getLastPathSegment());
                break;
            case URI_CODE_PROJECT_SPLASH:
                queryBuilder.setTables("project_splash");
                break;
            case URI_CODE_PROJECT_SPLASH_ID:
                queryBuilder.setTables("project_splash");
                queryBuilder.appendWhere("_id = " + uri.getLastPathSegment());
                break;
            case URI_CODE_JOINED_PROJECT_SPLASH_PROJECT:
                // The inner join drops project_splash rows whose project has no match, while the
                // left join keeps projects that have no location, filling the location columns
                // with null.
                queryBuilder.setTables("project_splash INNER JOIN project"
                        + " ON project_splash.project = project._id"
                        + " LEFT OUTER JOIN location ON project._id = location.project");
                break;
            case URI_CODE_JOINED_SPLASH:
            case URI_CODE_JOINED_SPLASH_ID:
                // Every join is a left outer join from splash, so a splash with no related rows
                // still appears once with nulls, while related rows multiply: a splash with 2
                // learner rows and 3 persona rows, none with further children, yields 2 x 3 = 6
                // rows. Callers should pass JOINED_SPLASH_PROJECTION, because columns such as _id
                // exist in several of these tables and an unqualified name would be ambiguous.
                queryBuilder.setTables("splash LEFT OUTER JOIN learner"
                        + " ON splash._id = learner.splash"
                        + " LEFT OUTER JOIN learner_name ON learner._id = learner_name.learner"
                        + " LEFT OUTER JOIN persona ON splash._id = persona.splash"
                        + " LEFT OUTER JOIN score ON persona._id = score.persona"
                        + " LEFT OUTER JOIN splash_uri ON splash._id = splash_uri.splash"
                        + " LEFT OUTER JOIN speed_reading ON splash._id = speed_reading.splash"
                        + " LEFT OUTER JOIN speed_reading_answer"
                        + " ON speed_reading._id = speed_reading_answer.speed_reading");

                // Both joined codes share the FROM clause and differ only in this filter; the id
                // is qualified with splash because every joined table has its own _id.
                if (uriMatch == URI_CODE_JOINED_SPLASH_ID) {
                    queryBuilder.appendWhere("splash._id = "
                        + uri.getLastPathSegment());
                }
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        // No group-by or having clause is used, so each joined combination comes back as its own
        // row and the caller's sortOrder is applied directly.
        final Cursor result = queryBuilder.query(db, projection, selection, selectionArgs, null,
                null, sortOrder);
        if (getContext() != null) {
            // The cursor watches the requested URI, so a notifyChange from delete, update or
            // insert on that URI or a child of it marks the cursor's data as changed. Cursors over
            // the joined URIs watch only those paths, which no method of this provider notifies.
            result.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return result;
    }

    /**
     * Mirrors delete: collection URIs apply the caller's selection, while item URIs update the
     * single row whose _id is the last path segment and ignore the caller's selection. Returns the
     * number of rows changed, 0 when nothing matched.
     */
    @Override
    public int update(Uri uri, ContentValues values,
            String selection, String[] selectionArgs) {
        String table;

        SQLiteDatabase db = databaseHelper.getWritableDatabase();

        // Every case assigns a count or throws, so the initial 0 is never returned on its own.
        int rowsUpdated = 0;
        switch (URI_MATCHER.match(uri)) {
            case URI_CODE_LEARNER:
                table = "learner";
                rowsUpdated = db.update(table, values, selection, selectionArgs);
                break;
            case URI_CODE_LEARNER_ID:
                table = "learner";
                // The id is bound as an argument, just as in delete, and the matcher has already
                // limited it to digits.
                rowsUpdated = db.update(table, values, "_id = ?",
                        new String[] { uri.getLastPathSegment() });
                break;
            case URI_CODE_LEARNER_NAME:
                table = "learner_name";
                rowsUpdated = db.update(table, values, selection, selectionArgs);
                break;
            case URI_CODE_LEARNER_NAME_ID:
                table = "learner_name";
                rowsUpdated = db.update(table, values, "_id = ?",
                        new String[] { uri.getLastPathSegment() });
                break;
            case URI_CODE_LOCATION:
                table = "location";
                rowsUpdated = db.update(table, values, selection, selectionArgs);
                break;
            case URI_CODE_LOCATION_ID:
                table = "location";
                rowsUpdated = db.update(table, values, "_id = ?",
                        new String[] { uri.getLastPathSegment() });
                break;
            case URI_CODE_PERSONA:
                table = "persona";
                rowsUpdated = db.update(table, values, selection, selectionArgs);
                break;
            case URI_CODE_PERSONA_ID:
                table = "persona";
                rowsUpdated = db.update(table, values, "_id = ?",
                        new String[] { uri.getLastPathSegment() });
                break;
            case URI_CODE_PROJECT:
                table = "project";
                rowsUpdated = db.update(table, values, selection, selectionArgs);
                break;
            case URI_CODE_PROJECT_ID:
                table = "project";
                rowsUpdated = db.update(table, values, "_id = ?",
                        new String[] { uri.getLastPathSegment() });
                break;
            case URI_CODE_SCORE:
                table = "score";
                rowsUpdated = db.update(table, values, selection, selectionArgs);
                break;
            case URI_CODE_SCORE_ID:
                table = "score";
                rowsUpdated = db.update(table, values, "_id = ?",
                        new String[] { uri.getLastPathSegment() });
                break;
            case URI_CODE_SPLASH:
                table = "splash";
                rowsUpdated = db.update(table, values, selection, selectionArgs);
                break;
            case URI_CODE_SPLASH_ID:
                table = "splash";
                rowsUpdated = db.update(table, values, "_id = ?",
                        new String[] { uri.getLastPathSegment() });
                break;
            case URI_CODE_SPLASH_URI:
                table = "splash_uri";
                rowsUpdated = db.update(table, values, selection, selectionArgs);
                break;
            case URI_CODE_SPLASH_URI_ID:
                table = "splash_uri";
                rowsUpdated = db.update(table, values, "_id = ?",
                    new String[] { uri.getLastPathSegment() });
                break;
            case URI_CODE_SPEED_READING:
                table = "speed_reading";
                rowsUpdated = db.update(table, values, selection, selectionArgs);
                break;
            case URI_CODE_SPEED_READING_ID:
                table = "speed_reading";
                rowsUpdated = db.update(table, values, "_id = ?",
                    new String[] { uri.getLastPathSegment() });
                break;
            case URI_CODE_SPEED_READING_ANSWER:
                table = "speed_reading_answer";
                rowsUpdated = db.update(table, values, selection, selectionArgs);
                break;
            case URI_CODE_SPEED_READING_ANSWER_ID:
                table = "speed_reading_answer";
                rowsUpdated = db.update(table, values, "_id = ?",
                    new String[] { uri.getLastPathSegment() });
                break;
            case URI_CODE_PROJECT_SPLASH:
                table = "project_splash";
                rowsUpdated = db.update(table, values, selection, selectionArgs);
                break;
            case URI_CODE_PROJECT_SPLASH_ID:
                table = "project_splash";
                rowsUpdated = db.update(table, values, "_id = ?",
                    new String[] { uri.getLastPathSegment() });
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);

        }

        // Notifies observers of the URI that was updated, whether it named a collection or a
        // single row.
        getContext().getContentResolver().notifyChange(uri, null);

        return rowsUpdated;
    }
}
