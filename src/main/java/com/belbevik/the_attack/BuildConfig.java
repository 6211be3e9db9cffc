package com.belbevik.the_attack;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
