package com.bellevan.microhfc;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
