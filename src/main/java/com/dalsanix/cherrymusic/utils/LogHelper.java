/*
 * Logging hooks: debug mode always reports false and trace does nothing.
 */
package com.dalsanix.cherrymusic.utils;

public final class LogHelper {

    public static boolean ismIsDebugMode() {
            return false;
    }

    public static void trace(String message) {
    }
}
