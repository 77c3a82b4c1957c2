/*
 * Creates and migrates the app's SQLite store at schema version 3. A splash row is the parent of
 * its uri record, learner, personas, speed-reading session and project links. Learner names,
 * persona scores, project locations and speed-reading answers sit one level further down. onCreate
 * builds the full current schema in one pass, while onUpgrade replays only the steps an older
 * on-device schema lacks. Deletes flow downward through AFTER DELETE triggers that remove child
 * rows one parent row at a time.
 */
package com.melvelia.splash.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SplashDbHelper extends SQLiteOpenHelper {

    public SplashDbHelper(Context context) {
        // Version 3 must match the last fromVersion step in onUpgrade. Raising it without adding a
        // matching step leaves upgraded databases without whatever onCreate adds. The null
        // argument selects the default cursor factory.
        super(context, "com.melvelia.splash.model.db", null, 3);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Parent tables are created before the tables whose foreign keys name them. Every child
        // table keeps its parent's _id in a column named after the parent table.
        db.execSQL("CREATE TABLE splash (_id INTEGER PRIMARY KEY,date_created TEXT )");
        db.execSQL("CREATE TABLE splash_uri (_id INTEGER PRIMARY KEY,iv TEXT,obscured TEXT,product TEXT,signature TEXT,unobscured TEXT,verified INTEGER,version INTEGER,splash INTEGER, FOREIGN KEY(splash) REFERENCES splash(_id) ON  DELETE  CASCADE )");
        db.execSQL("CREATE TABLE learner (_id INTEGER PRIMARY KEY,age INTEGER,country TEXT,gender INTEGER,language TEXT,splash INTEGER, FOREIGN KEY(splash) REFERENCES splash(_id) ON  DELETE  CASCADE )");
        db.execSQL("CREATE TABLE learner_name (_id INTEGER PRIMARY KEY,order_index INTEGER,value TEXT,learner INTEGER, FOREIGN KEY(learner) REFERENCES learner(_id) ON  DELETE  CASCADE )");
        db.execSQL("CREATE TABLE persona (_id INTEGER PRIMARY KEY,key TEXT,splash INTEGER, FOREIGN KEY(splash) REFERENCES splash(_id) ON  DELETE  CASCADE )");
        db.execSQL("CREATE TABLE score (_id INTEGER PRIMARY KEY,key INTEGER,key_type INTEGER,value INTEGER,persona INTEGER, FOREIGN KEY(persona) REFERENCES persona(_id) ON  DELETE  CASCADE )");
        db.execSQL("CREATE TABLE project (_id INTEGER PRIMARY KEY,date TEXT,practitioner_id INTEGER,project_id INTEGER )");
        db.execSQL("CREATE TABLE location (_id INTEGER PRIMARY KEY,latitude REAL,longitude REAL,name TEXT,project INTEGER, FOREIGN KEY(project) REFERENCES project(_id) ON  DELETE  CASCADE )");
        // This join table links projects and splashes many to many. Deleting either side removes
        // the link through the delete_project or delete_v2_splash trigger.
        db.execSQL("CREATE TABLE project_splash (_id INTEGER PRIMARY KEY,project INTEGER,splash INTEGER, FOREIGN KEY(project) REFERENCES project(_id) ON  DELETE  CASCADE, FOREIGN KEY(splash) REFERENCES splash(_id) ON  DELETE  CASCADE )");
        db.execSQL("CREATE TABLE speed_reading (_id INTEGER PRIMARY KEY,time_started TEXT,practitioner_name TEXT,practitioner_mode INTEGER,assess_other INTEGER,interested_in_research INTEGER,splash INTEGER, FOREIGN KEY(splash) REFERENCES splash(_id) ON  DELETE  CASCADE )");
        db.execSQL("CREATE TABLE speed_reading_answer (_id INTEGER PRIMARY KEY,question INTEGER,answer INTEGER,automatic INTEGER,time_answered TEXT,speed_reading INTEGER, FOREIGN KEY(speed_reading) REFERENCES speed_reading(_id) ON  DELETE  CASCADE )");
        // The unique indexes allow at most one splash_uri, learner and speed_reading row per
        // splash, and one location per project. The plain indexes serve the child lookups that the
        // delete triggers perform.
        db.execSQL("CREATE UNIQUE INDEX splash_uri_splash ON splash_uri(splash)");
        db.execSQL("CREATE UNIQUE INDEX learner_splash ON learner(splash)");
        db.execSQL("CREATE INDEX learner_name_learner ON learner_name(learner)");
        db.execSQL("CREATE INDEX persona_splash ON persona(splash)");
        db.execSQL("CREATE INDEX score_persona ON score(persona)");
        db.execSQL("CREATE UNIQUE INDEX location_project ON location(project)");
        db.execSQL("CREATE INDEX project_splash_project ON project_splash(project)");
        db.execSQL("CREATE INDEX project_splash_splash ON project_splash(splash)");
        db.execSQL("CREATE UNIQUE INDEX speed_reading_splash ON speed_reading(splash)");
        db.execSQL("CREATE INDEX speed_reading_answer_speed_reading ON speed_reading_answer(speed_reading)");
        // The triggers repeat the ON DELETE CASCADE clauses as explicit deletes, so children go
        // even on connections where SQLite foreign-key enforcement is off, which is its default.
        // Deletes chain: removing a splash removes its learner, which then fires delete_learner
        // for the names.
        db.execSQL("CREATE TRIGGER delete_learner AFTER  DELETE  ON learner FOR EACH ROW  BEGIN  DELETE  FROM learner_name WHERE learner =  OLD._id; END ");
        db.execSQL("CREATE TRIGGER delete_persona AFTER  DELETE  ON persona FOR EACH ROW  BEGIN  DELETE  FROM score WHERE persona =  OLD._id; END ");
        db.execSQL("CREATE TRIGGER delete_project AFTER  DELETE  ON project FOR EACH ROW  BEGIN  DELETE  FROM location WHERE project =  OLD._id; DELETE  FROM project_splash WHERE project =  OLD._id; END ");
        // delete_v2_splash never touches project rows. A project outlives its splashes, and only
        // its project_splash links are removed.
        db.execSQL("CREATE TRIGGER delete_v2_splash AFTER  DELETE  ON splash FOR EACH ROW  BEGIN  DELETE  FROM learner WHERE splash =  OLD._id; DELETE  FROM persona WHERE splash =  OLD._id; DELETE  FROM splash_uri WHERE splash =  OLD._id; DELETE  FROM speed_reading WHERE splash =  OLD._id; DELETE  FROM project_splash WHERE splash =  OLD._id; END ");
        db.execSQL("CREATE TRIGGER delete_speed_reading AFTER  DELETE  ON speed_reading FOR EACH ROW  BEGIN  DELETE  FROM speed_reading_answer WHERE speed_reading =  OLD._id; END ");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int fromVersion, int toVersion) {
        // Steps run in ascending order and add up: from version 1 both blocks run, and from
        // version 2 only the second. The first block must come first because the
        // delete_speed_reading trigger needs the speed_reading table to exist.
        if (fromVersion < 2) {
            db.execSQL("CREATE TABLE speed_reading (_id INTEGER PRIMARY KEY,time_started TEXT,practitioner_name TEXT,practitioner_mode INTEGER,assess_other INTEGER,interested_in_research INTEGER,splash INTEGER, FOREIGN KEY(splash) REFERENCES splash(_id) ON  DELETE  CASCADE )");
            db.execSQL("CREATE UNIQUE INDEX speed_reading_splash ON speed_reading(splash)");
            // Swaps the earlier splash delete trigger for delete_v2_splash, which also clears the
            // new speed_reading rows. IF EXISTS keeps the drop from failing when that trigger is
            // absent.
            db.execSQL("DROP TRIGGER IF EXISTS delete_splash;");
            db.execSQL("CREATE TRIGGER delete_v2_splash AFTER  DELETE  ON splash FOR EACH ROW  BEGIN  DELETE  FROM learner WHERE splash =  OLD._id; DELETE  FROM persona WHERE splash =  OLD._id; DELETE  FROM splash_uri WHERE splash =  OLD._id; DELETE  FROM speed_reading WHERE splash =  OLD._id; DELETE  FROM project_splash WHERE splash =  OLD._id; END ");
        }

        if (fromVersion < 3) {
            db.execSQL("CREATE TABLE speed_reading_answer (_id INTEGER PRIMARY KEY,question INTEGER,answer INTEGER,automatic INTEGER,time_answered TEXT,speed_reading INTEGER, FOREIGN KEY(speed_reading) REFERENCES speed_reading(_id) ON  DELETE  CASCADE )");
            db.execSQL("CREATE INDEX speed_reading_answer_speed_reading ON speed_reading_answer(speed_reading)");
            db.execSQL("CREATE TRIGGER delete_speed_reading AFTER  DELETE  ON speed_reading FOR EACH ROW  BEGIN  DELETE  FROM speed_reading_answer WHERE speed_reading =  OLD._id; END ");
        }
    }
}
