/*
 * GetPromoteText reads the JVM system property on every call, so a change to it shows up at the
 * next call.
 */
package com.solsatra.android.ANMP.GloftAsphalt5free.asphalt5.installer.utils;

/**
 * Stand-in for the ad service's client, which is not rebuilt: the promo text is the setting
 * "promo" (a system property), and "" when none is set.
 */
public class Tracker {
    public static String GetPromoteText() {
        return System.getProperty("promo", "");
    }
}
