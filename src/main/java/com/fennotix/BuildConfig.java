package com.fennotix;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
