package com.dorrito.mobile;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
