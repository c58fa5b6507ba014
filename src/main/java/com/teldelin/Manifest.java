/*
 * Holds the app-specific JPush message permission name as a constant.
 */
package com.teldelin;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.teldelin.permission.JPUSH_MESSAGE";
    }
}
