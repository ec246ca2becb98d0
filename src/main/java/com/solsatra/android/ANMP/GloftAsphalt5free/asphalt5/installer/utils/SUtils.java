/*
 * Keeps one Context in a static field for use within its package.
 */
package com.solsatra.android.ANMP.GloftAsphalt5free.asphalt5.installer.utils;

import android.content.Context;

/**
 * Holds the context that the installer hands on.
 */
public class SUtils {
    static Context context;

    public static void setContext(Context context) {
        SUtils.context = context;
    }
}
