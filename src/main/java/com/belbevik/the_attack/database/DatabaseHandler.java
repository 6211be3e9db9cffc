/*
 * Creates and upgrades an SQLite schema of three tables: profiles keyed by name, saves keyed by
 * the pair of type and profile, and a settings table with an auto-increment id. SQLiteOpenHelper
 * calls onCreate when the database file does not exist yet and onUpgrade when the version passed
 * to the constructor is higher than the stored one. DatabaseDAO supplies the name and version and
 * reads columns by position, so the column order in these statements must match its cursor
 * indexes.
 */
package com.belbevik.the_attack.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Database schema: one profile to many saves, one save to one profile
 *
 */
public class DatabaseHandler extends SQLiteOpenHelper {
    public static final String SETTINGS_TABLE_NAME = "Settings";
    public static final String SETTINGS_ID = "id";
    public static final String SETTINGS_AUTO_SIGN_IN = "autosign";

    public static final String SAVE_TABLE_NAME = "Save";
    public static final String SAVE_TYPE = "type";
    public static final String SAVE_PROFILE = "profile";
    public static final String SAVE_MAP_SIZE = "size";
    public static final String SAVE_MAP_BACKGROUND = "background";
    public static final String SAVE_COLOR = "color";
    public static final String SAVE_IA_COLOR = "iacolor";
    public static final String SAVE_IA_LEVEL = "ialevel";
    public static final String SAVE_MAP = "map";

    public static final String PROFILE_TABLE_NAME = "Profile";
    public static final String PROFILE_NAME = "name";
    public static final String PROFILE_EXP = "exp";
    public static final String PROFILE_PLAYED = "played";
    public static final String PROFILE_WIN = "win";
    public static final String PROFILE_LOSS = "loss";

    /**
     * DatabaseDAO reads and updates only the row with id 1, which is the id the first row inserted
     * into this table receives.
     */
    public static final String SETTINGS_TABLE_CREATE = "CREATE TABLE "
            + SETTINGS_TABLE_NAME + " (" + SETTINGS_ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT ," + SETTINGS_AUTO_SIGN_IN
            + " INTEGER ); ";

    /**
     * The composite key allows one save per type for each profile; SQLite rejects a second insert
     * with the same pair.
     */
    public static final String SAVE_TABLE_CREATE = "CREATE TABLE "
            + SAVE_TABLE_NAME + " (" + SAVE_TYPE + " TEXT, " + SAVE_PROFILE
            + " TEXT, " + SAVE_MAP_SIZE + " INTEGER, " + SAVE_MAP_BACKGROUND
            + " INTEGER, " + SAVE_COLOR + " INTEGER, " + SAVE_IA_COLOR
            + " INTEGER, " + SAVE_IA_LEVEL + " INTEGER, " + SAVE_MAP
            + " TEXT, " + "PRIMARY KEY" + "(" + SAVE_TYPE + "," + SAVE_PROFILE
            + "));";

    public static final String PROFILE_TABLE_CREATE = "CREATE TABLE "
            + PROFILE_TABLE_NAME + " (" + PROFILE_NAME + " TEXT PRIMARY KEY, "
            + PROFILE_EXP + " INTEGER, " + PROFILE_PLAYED + " INTEGER, "
            + PROFILE_WIN + " INTEGER, " + PROFILE_LOSS + " INTEGER);";

    public static final String SAVE_TABLE_DROP = "DROP TABLE IF EXISTS "
            + SAVE_TABLE_NAME + ";";
    public static final String PROFILE_TABLE_DROP = "DROP TABLE IF EXISTS "
            + PROFILE_TABLE_NAME + ";";
    public static final String SETTINGS_TABLE_DROP = "DROP TABLE IF EXISTS "
            + SETTINGS_TABLE_NAME + ";";

    public DatabaseHandler(Context context, String name, SQLiteDatabase.CursorFactory factory,
                           int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(PROFILE_TABLE_CREATE);
        db.execSQL(SAVE_TABLE_CREATE);
        db.execSQL(SETTINGS_TABLE_CREATE);
    }

    /**
     * Drops and recreates all three tables whatever the old version is, so every profile, save and
     * setting is lost on an upgrade. No foreign keys link the tables, so the drop order does not
     * matter.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(PROFILE_TABLE_DROP);
        db.execSQL(SAVE_TABLE_DROP);
        db.execSQL(SETTINGS_TABLE_DROP);
        onCreate(db);
    }

}
