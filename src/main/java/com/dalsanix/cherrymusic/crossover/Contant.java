/*
 * Holds three public static defaults that are not final, so any code can reassign them at runtime.
 */
package com.dalsanix.cherrymusic.crossover;

public class Contant {

    public static int DEFAULT_DURATION_LIMIT = 8;
    public static int DEFAULT_BITRATE = 2000000;
    public static String WATER_MARK_PATH = "assets://video_logo.png";
}
