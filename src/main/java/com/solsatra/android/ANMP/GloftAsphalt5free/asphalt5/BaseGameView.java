/*
 * Builds a view on whatever activity Asphalt5.instance holds, so that activity must exist before
 * one is constructed.
 */
package com.solsatra.android.ANMP.GloftAsphalt5free.asphalt5;

import android.view.View;

/**
 * The game's view base: a view of the running game activity.
 */
public class BaseGameView extends View {
    public BaseGameView() {
        super(Asphalt5.instance);
    }
}
