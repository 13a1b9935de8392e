package com.melberen.helpout.jewels;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
