/*
 * Permission name strings: the app's own C2D_MESSAGE permission and the platform's
 * MEDIA_CONTENT_CONTROL.
 */
package com.lanvaria.air152951;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.lanvaria.air152951.permission.C2D_MESSAGE";
        public static final String MEDIA_CONTENT_CONTROL="android.permission.MEDIA_CONTENT_CONTROL";
    }
}
