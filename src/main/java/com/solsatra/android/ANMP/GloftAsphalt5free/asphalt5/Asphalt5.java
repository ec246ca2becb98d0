/*
 * Hosts the game: it loads the native engine library, records itself in the static instance and
 * shows a TouchView that reports touches through the native methods.
 */
package com.solsatra.android.ANMP.GloftAsphalt5free.asphalt5;

import android.app.Activity;
import android.os.Bundle;

/**
 * The game activity. Its view is a TouchView, which hands each touch to the game engine's native
 * entry points below.
 */
public class Asphalt5 extends Activity {
    /**
     * Set while the game lives.
     */
    public static Asphalt5 instance;

    static {
        // Loaded once when the class initialises, before any native method can be called.
        System.loadLibrary("asphalt5");
    }

    public static native void nativeTouchPressed(int x, int y, int pointer);

    public static native void nativeTouchMoved(int x, int y, int pointer);

    public static native void nativeTouchReleased(int x, int y, int pointer);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the view is made, so instance already names this activity while the view is
        // built.
        instance = this;
        setContentView(new TouchView());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
    }
}
