/*
 * Passes each touch event on this view to the native Asphalt5 touch calls. The first finger down
 * and each later one become presses, a move reports every pointer, and a finger lifting or the
 * final up become releases. Returning true keeps the view receiving the rest of each gesture.
 */
package com.solsatra.android.ANMP.GloftAsphalt5free.asphalt5;

import android.view.MotionEvent;

public class TouchView extends BaseGameView {
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        int actionCode = action & MotionEvent.ACTION_MASK;
        int pointerCount = event.getPointerCount();
        int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // Down, move and up are compared with the whole action value, while pointer events use the
        // masked code and the index taken from the action. Presses pass the pointer index; moves
        // and releases pass the pointer id.
        if (action == MotionEvent.ACTION_DOWN) {
            Asphalt5.nativeTouchPressed((int) event.getX(0), (int) event.getY(0), 0);
        }
        if (actionCode == MotionEvent.ACTION_POINTER_DOWN) {
            Asphalt5.nativeTouchPressed((int) event.getX(pointerIndex), (int) event.getY(pointerIndex), pointerIndex);
        }
        if (action == MotionEvent.ACTION_MOVE) {
            for (int i = 0; i < pointerCount; i++) {
                int id = event.getPointerId(i);
                Asphalt5.nativeTouchMoved((int) event.getX(i), (int) event.getY(i), id);
            }
        }
        if (actionCode == MotionEvent.ACTION_POINTER_UP) {
            Asphalt5.nativeTouchReleased((int) event.getX(pointerIndex), (int) event.getY(pointerIndex), event.getPointerId(pointerIndex));
        }
        if (action == MotionEvent.ACTION_UP) {
            for (int i = 0; i < pointerCount; i++) {
                int id = event.getPointerId(i);
                Asphalt5.nativeTouchReleased((int) event.getX(i), (int) event.getY(i), id);
            }
        }
        return true;
    }
}
