package com.dorrito.mobile;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    public static final class permission {
        /**
         * Permission name for C2D messages, built from the app's package name.
         */
        public static final String C2D_MESSAGE="com.dorrito.mobile.permission.C2D_MESSAGE";
    }
}
