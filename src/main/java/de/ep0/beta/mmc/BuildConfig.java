package de.ep0.beta.mmc;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
