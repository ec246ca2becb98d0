/** Real pixels for every test and the start: all share one Robolectric sandbox. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package com.solsatra.android.ANMP.GloftAsphalt5free.asphalt5;

import org.robolectric.annotation.GraphicsMode;
