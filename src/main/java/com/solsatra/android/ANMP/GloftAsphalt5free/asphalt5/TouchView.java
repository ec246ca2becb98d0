package com.solsatra.android.ANMP.GloftAsphalt5free.asphalt5;

import android.view.MotionEvent;

/**
 * Forwards each touch to the native side as a press, move or release, with a pointer number.
 */
public class TouchView extends BaseGameView {
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        // The low byte is the action code and bits 8 to 15 the pointer index, so 0x0105 is a
        // second pointer going down.
        int actionCode = action & 255;
        int pointerCount = event.getPointerCount();
        int pointerPressedId = (65280 & action) >> 8;
        if (action == 0) {
            Asphalt5.nativeTouchPressed((int) event.getX(0), (int) event.getY(0), 0);
        }
        if (actionCode == 5) {
            Asphalt5.nativeTouchPressed((int) event.getX(pointerPressedId), (int) event.getY(pointerPressedId), pointerPressedId);
        }
        if (action == 2) {
            for (int i = 0; i < pointerCount; i++) {
                int id = event.getPointerId(i);
                Asphalt5.nativeTouchMoved((int) event.getX(i), (int) event.getY(i), id);
            }
        }
        if (actionCode == 6) {
            Asphalt5.nativeTouchReleased((int) event.getX(pointerPressedId), (int) event.getY(pointerPressedId), event.getPointerId(pointerPressedId));
        }
        // On the final up, every pointer still in the event is reported released.
        if (action == 1) {
            for (int i2 = 0; i2 < pointerCount; i2++) {
                int id2 = event.getPointerId(i2);
                Asphalt5.nativeTouchReleased((int) event.getX(i2), (int) event.getY(i2), id2);
            }
        }
        // Always consumes the event, so the view keeps receiving the rest of the gesture.
        return true;
    }
}
