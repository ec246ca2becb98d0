/*
 * Passes a message to Android's log at a priority chosen by number.
 */
package com.solsatra.android.ANMP.GloftAsphalt5free.asphalt5;

import android.util.Log;

/**
 * Writes debug messages to Android's log. Levels 0 to 3 are debug, info, warning and error.
 */
public class GLDebug {
    public static void debugMessage(int level, String tag, String text) {
        // Log.DEBUG is 3, so levels 0 to 3 become priorities 3 to 6, DEBUG through ERROR.
        Log.println(Log.DEBUG + level, tag, text);
    }
}
