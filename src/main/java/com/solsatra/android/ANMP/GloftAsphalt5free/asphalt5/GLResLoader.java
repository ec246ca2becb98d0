/*
 * Looks up a string resource by id through the given context.
 */
package com.solsatra.android.ANMP.GloftAsphalt5free.asphalt5;

import android.content.Context;

/**
 * Gives the installer's strings; GameInstaller.resolveStringId picks the language's copy.
 */
public class GLResLoader {
    public static String getString(int id, Context context) {
        return context.getString(id);
    }
}
