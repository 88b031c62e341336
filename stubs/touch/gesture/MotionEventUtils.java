// Stand-in: touch.gesture.MotionEventUtils, missing from the decompiled tree. Only the member
// ScaleAndDragDetector calls (getPointerIndex) is here.
package touch.gesture;

import android.view.MotionEvent;

/**
 * Helpers for {@link MotionEvent} values.
 */
final class MotionEventUtils {

    private MotionEventUtils() {
    }

    /**
     * Takes the pointer index out of an action value such as ACTION_POINTER_UP.
     *
     * @param action the value of {@link MotionEvent#getAction()}
     * @return the index of the pointer the action is about
     */
    static int getPointerIndex(int action) {
        return (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    }
}
