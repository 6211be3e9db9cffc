package com.belbevik.the_attack.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belbevik.the_attack.Profile;
import com.belbevik.the_attack.core.Save;

import java.util.ArrayList;

/**
 * Class for accessing to database wrapping the DatabaseHandler class
 *
 */

public class DatabaseDAO {
    private SQLiteDatabase mDb = null;
    private DatabaseHandler mHandler = null;
    /**
     * Raising this number runs DatabaseHandler.onUpgrade, which drops and recreates every table,
     * erasing profiles, saves and settings.
     */
    private static final int VERSION = 3;
    private static final String NAME = "database.db";
    /**
     * Constructs the database handler with specified context
     *
     * @param context
     *            The context
     */
    public DatabaseDAO(Context context) {
        mHandler = new DatabaseHandler(context, NAME, null, VERSION);
    }

    /**
     * Instantiate Database object for performing database operations.
     *
     * @return The Database instance
     * @see SQLiteDatabase
     */
    public SQLiteDatabase open() {
        // Must run before any other method here; until then mDb is null and every query throws
        // NullPointerException.
        mDb = mHandler.getWritableDatabase();
        return mDb;
    }

    /**
     * Closes database
     */
    public void close() {
        mDb.close();
    }

    /**
     * Gets database
     *
     * @return The database
     */
    public SQLiteDatabase getDb() {
        return mDb;
    }

    /**
     * Adds new profile
     *
     * @param name
     *            The profile name
     * @see DatabaseHandler#PROFILE_TABLE_NAME
     */
    public void addProfile(String name) {
        ContentValues value = new ContentValues();
        value.put(DatabaseHandler.PROFILE_NAME, name);
        value.put(DatabaseHandler.PROFILE_EXP, 0);
        value.put(DatabaseHandler.PROFILE_PLAYED, 0);
        value.put(DatabaseHandler.PROFILE_WIN, 0);
        value.put(DatabaseHandler.PROFILE_LOSS, 0);
        // name is the primary key. On a duplicate name insert() returns -1 rather than throwing,
        // and the existing profile is left unchanged.
        mDb.insert(DatabaseHandler.PROFILE_TABLE_NAME, null, value);

    }

    /**
     * Gets profile
     *
     * @param name
     *            The profile name
     * @return The profile
     * @see DatabaseHandler#PROFILE_TABLE_NAME
     */
    public Profile getProfile(String name) {
        // select * relies on the column order of PROFILE_TABLE_CREATE: name, exp, played, win,
        // loss. Since name is the key, at most one row matches; null is returned when none does.
        Cursor c = mDb.rawQuery("select * from "
                + DatabaseHandler.PROFILE_TABLE_NAME + " where "
                + DatabaseHandler.PROFILE_NAME + " = ?", new String[]{name});

        Profile p = null;

        while (c.moveToNext()) {
            p = new Profile(c.getString(0), c.getInt(1), c.getInt(2),
                    c.getInt(3), c.getInt(4));
        }
        c.close();
        return p;

    }

    /**
     * Deletes profile
     *
     * @param name
     *            The profile name
     * @see DatabaseHandler#PROFILE_TABLE_NAME
     */
    public void deleteProfile(String name) {
        // Saves owned by this profile are not removed.
        mDb.delete(DatabaseHandler.PROFILE_TABLE_NAME,
                DatabaseHandler.PROFILE_NAME + " = ?", new String[]{name});

    }

    /**
     * Gets profiles list
     *
     * @return The profiles list
     * @see DatabaseHandler#PROFILE_TABLE_NAME
     */
    public ArrayList<Profile> getProfilesList() {
        ArrayList<Profile> result = new ArrayList<Profile>();
        Cursor c = mDb.rawQuery("select * from "
                + DatabaseHandler.PROFILE_TABLE_NAME, new String[]{});

        while (c.moveToNext()) {

            Profile p = new Profile(c.getString(0), c.getInt(1), c.getInt(2),
                    c.getInt(3), c.getInt(4));

            result.add(p);
        }
        c.close();

        return result;

    }

    /**
     * Updates profile in database
     *
     * @param player
     *            The profile
     * @see DatabaseHandler#PROFILE_TABLE_NAME
     */
    public void updateProfile(Profile player) {

        ContentValues value = new ContentValues();
        value.put(DatabaseHandler.PROFILE_EXP, player.getExp());
        value.put(DatabaseHandler.PROFILE_PLAYED, player.getGamePlayedNumber());
        value.put(DatabaseHandler.PROFILE_WIN, player.getGameWinNumber());
        value.put(DatabaseHandler.PROFILE_LOSS, player.getGameLostNumber());

        // Rows are matched by name, so the name itself cannot change here; an unknown name updates
        // nothing.
        mDb.update(DatabaseHandler.PROFILE_TABLE_NAME, value,
                DatabaseHandler.PROFILE_NAME + " = ?",
                new String[]{player.getName()});

    }

    /**
     * Adds new save
     *
     * @param type
     *            The save type (solo/multi?wifi/multi-bt)
     * @param profile
     *            The profile owning the save
     * @param size
     *            The map size
     * @param background
     *            The map background
     * @param color
     *            The user color
     * @param iacolor
     *            The IA color
     * @param ialevel
     *            The IA level
     * @param map
     *            The string of map pawns
     * @see DatabaseHandler#SAVE_TABLE_NAME
     */
    public void addSave(String type, String profile, int size, int background,
                        int color, int iacolor, int ialevel, String map) {

        ContentValues value = new ContentValues();

        value.put(DatabaseHandler.SAVE_TYPE, type);
        value.put(DatabaseHandler.SAVE_PROFILE, profile);
        value.put(DatabaseHandler.SAVE_MAP_SIZE, size);
        value.put(DatabaseHandler.SAVE_MAP_BACKGROUND, background);
        value.put(DatabaseHandler.SAVE_COLOR, color);
        value.put(DatabaseHandler.SAVE_IA_COLOR, iacolor);
        value.put(DatabaseHandler.SAVE_IA_LEVEL, ialevel);
        value.put(DatabaseHandler.SAVE_MAP, map);

        // (type, profile) is the primary key. If a save already exists for that pair, insert()
        // returns -1 and the old save stays, so deleteSave must run first to replace it.
        mDb.insert(DatabaseHandler.SAVE_TABLE_NAME, null, value);

    }

    /**
     * Deletes save
     *
     * @param type
     *            The save type (solo/multi?wifi/multi-bt)
     * @param profile
     *            The profile owning the save
     */
    public void deleteSave(String type, String profile) {
        mDb.delete(DatabaseHandler.SAVE_TABLE_NAME, DatabaseHandler.SAVE_TYPE
                + " = ? AND " + DatabaseHandler.SAVE_PROFILE + " =? ",
                new String[]{type, profile});
    }

    /**
     * Gets save
     *
     * @param type
     *            The save type (solo/multi?wifi/multi-bt)
     * @param profile
     *            The profile owning the save
     * @return The save
     * @see DatabaseHandler#SAVE_TABLE_NAME
     */
    public Save getSave(String type, String profile) {
        // Columns 0 to 7 are read by index in SAVE_TABLE_CREATE order, which is also the Save
        // constructor's order. Returns null when no save exists for the pair.
        Cursor c = mDb.rawQuery("select * from "
                + DatabaseHandler.SAVE_TABLE_NAME + " where "
                + DatabaseHandler.SAVE_TYPE + " = ? AND "
                + DatabaseHandler.SAVE_PROFILE + " =? ", new String[]{type,
                profile});

        Save s = null;

        while (c.moveToNext()) {
            System.out.println(c.getString(0));
            s = new Save(c.getString(0), c.getString(1), c.getInt(2),
                    c.getInt(3), c.getInt(4), c.getInt(5), c.getInt(6),
                    c.getString(7));
        }
        c.close();
        return s;

    }

    /**
     * Method for tell if profile is autosignIn. If not, creates new entry (Used
     * at first lunch!) (Stored in special table)
     *
     * @return True if profile autosignIn
     * @see DatabaseHandler#SETTINGS_TABLE_NAME
     */
    public boolean isAutoSignIn() {
        // Defaults to 1 (on) when no settings row exists yet.
        int auto = 1;

        Cursor c = mDb.rawQuery("select " + DatabaseHandler.SETTINGS_AUTO_SIGN_IN + " from "
                + DatabaseHandler.SETTINGS_TABLE_NAME + " where "
                + DatabaseHandler.SETTINGS_ID + " = ? ", new String[]{"1"});

        if (c.getCount() > 0) {
            System.out.println("Settings exist");
            while (c.moveToNext()) {
                System.out.println(c.getInt(0));
                auto = c.getInt(0);
            }

        } else {
            System.out.println("Settings no exist");
            // This is the only insert into Settings in this class, so on a fresh table the row
            // gets id 1, the id every lookup and update here uses.
            ContentValues value = new ContentValues();
            value.put(DatabaseHandler.SETTINGS_AUTO_SIGN_IN, auto);
            mDb.insert(DatabaseHandler.SETTINGS_TABLE_NAME, null, value);

        }
        c.close();
        return auto == 1;

    }

    /**
     * Updates autosignIn profile in special table
     *
     * @param auto
     *            Autosignin
     * @see DatabaseHandler#SETTINGS_TABLE_NAME
     */
    public void updateAutoSignIn(int auto) {
        System.out.println(auto);
        ContentValues value = new ContentValues();
        value.put(DatabaseHandler.SETTINGS_AUTO_SIGN_IN, auto);
        // Only row 1 is updated; if isAutoSignIn() has not yet created it, nothing is stored. Only
        // the value 1 reads back as true.
        mDb.update(DatabaseHandler.SETTINGS_TABLE_NAME, value,
                DatabaseHandler.SETTINGS_ID + " = ?", new String[]{"1"});
    }

}
