package com.gartevia.liveleakviewer;

/**
 * Defines build configuration values that are available in the apk.
 * 
 */
public final class BuildConfig {
    /** Whether the application is a debug build. */
    public static final boolean DEBUG = true;
}
