/*
 * Plain holder for one saved game: the mode string, the owning profile name, map size and
 * background, the player's color, the opponent's color and level, and the map as a string. Its
 * constructor takes values in the same order as the save table's columns, which
 * DatabaseDAO.getSave reads by position 0 to 7.
 */
package com.belbevik.the_attack.core;

/**
 * Class for saving game
 *
 */

public class Save {
    /**
     * Values for type; together with the profile they form the save table's key, so each profile
     * holds at most one save per type.
     */
    public static final String SOLO = "solo";
    public static final String MULTI = "multi";
    public static final String WIFI = "wifi";
    public static final String BT = "bt";

    private String type;
    private String profile;
    private int mapSize;
    private int mapBackground;
    private int color;
    private int iaColor;
    private int iaLevel;
    private String map;

    public Save(String type, String profile, int mapSize, int mapBackground,
                int color, int iaColor, int iaLevel, String map) {
        this.type = type;
        this.profile = profile;
        this.mapSize = mapSize;
        this.mapBackground = mapBackground;
        this.color = color;
        this.iaColor = iaColor;
        this.iaLevel = iaLevel;
        this.map = map;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getProfile() {
        return profile;
    }


    public void setProfile(String profile) {
        this.profile = profile;
    }


    public int getMapSize() {
        return mapSize;
    }

    public void setMapSize(int mapSize) {
        this.mapSize = mapSize;
    }

    public int getMapBackground() {
        return mapBackground;
    }

    public void setMapBackground(int mapBackground) {
        this.mapBackground = mapBackground;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getIaColor() {
        return iaColor;
    }

    public void setIaColor(int iaColor) {
        this.iaColor = iaColor;
    }

    public int getIaLevel() {
        return iaLevel;
    }

    public void setIaLevel(int iaLevel) {
        this.iaLevel = iaLevel;
    }

    public String getMap() {
        return map;
    }

    public void setMap(String map) {
        this.map = map;
    }
}
