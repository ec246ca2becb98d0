/*
 * Checks that the installer hands over to the game activity once every file exists, and that
 * touches reach the engine with their pointer ids. The touch check reads log lines tagged
 * GameEngine.
 */
package com.solsatra.android.ANMP.GloftAsphalt5free.asphalt5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/** The game activity, its start and its touch view. */
public class Asphalt5Test extends OnDevice {
    @Before
    public void setUp() throws Exception {
        // Writes all 278 files, so the installer has nothing to download.
        this.device.install(278);
    }

    Intent launched() throws Exception {
        this.device.start();
        // The installer finishes after starting the game, and the started intent must name
        // Asphalt5.
        this.device.waitFor(this.device.installer::isFinishing, 10000);
        Intent intent = Device.started();
        assertEquals(Asphalt5.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void theInstallerStartsTheGameAndStartedAgainGoesStraightBackToIt() throws Exception {
        // Built from the intent the installer sent.
        Asphalt5 game = Robolectric.buildActivity(Asphalt5.class, launched()).setup().get();
        assertEquals(game, Asphalt5.instance);
        assertTrue(((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0) instanceof TouchView);
        // On a launch with the game already set up, the installer must start it at once, with no
        // installer view and no splash frame.
        launched();
        assertNull(this.device.installer.installerView);
        assertEquals(0, this.device.installer.splashFrame);
    }

    /**
     * pointers is read in threes: id, x and y for each pointer, in index order.
     */
    static MotionEvent event(int action, int... pointers) {
        int count = pointers.length / 3;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = pointers[3 * i];
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = pointers[3 * i + 1];
            coords[i].y = pointers[3 * i + 2];
        }
        // Times, meta and button state, device, edge flags, source and flags are 0; both
        // precisions are 1.
        return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void touchesReachTheEngineWithTheirPointerNumbers() throws Exception {
        Asphalt5 game = Robolectric.buildActivity(Asphalt5.class).setup().get();
        View view = ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
        // The pointer index goes in the action's upper bits: second marks index 1, and 2 * second
        // marks index 2.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 0, 10, 20));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 0, 11, 21));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | second, 0, 11, 21, 1, 300, 200));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP | second, 0, 11, 21, 1, 300, 200));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | second, 0, 11, 21, 1, 310, 210));
        // Third finger down at index 2, pointer id 2.
        view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | 2 * second, 0, 11, 21, 1, 310, 210, 2, 50, 60));
        // POINTER_UP at index 0 lifts pointer id 0, which is now at 12, 22.
        view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP, 0, 12, 22, 1, 310, 210, 2, 50, 60));
        // With id 0 gone, index 1 now holds id 2, so the lift must be reported as pointer 2 at 50,
        // 60, not pointer 1.
        view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP | second, 1, 310, 210, 2, 50, 60));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 1, 320, 220));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 1, 330, 230));
        // Each expected entry gives the action, x, y and pointer id, in event order.
        assertEquals("pressed 10 20 0, moved 11 21 0, pressed 300 200 1, released 300 200 1, pressed 310 210 1, "
                + "pressed 50 60 2, released 12 22 0, released 50 60 2, moved 320 220 1, released 330 230 1",
                ShadowLog.getLogsForTag("GameEngine").stream().map(item -> item.msg).collect(Collectors.joining(", ")));
    }
}
