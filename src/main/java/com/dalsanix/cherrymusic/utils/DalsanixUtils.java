/*
 * Declares three native string functions whose code lives in the chrrsutils library, which is
 * loaded once when the class initializes.
 */
package com.dalsanix.cherrymusic.utils;

public class DalsanixUtils {
    static {
        System.loadLibrary("chrrsutils");
    }

    public native static String MD5Enc(String str);

    public native static String Signature(String str);

    public native static String REC(String str);
}
