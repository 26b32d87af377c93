package de.calribex.waketube;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
