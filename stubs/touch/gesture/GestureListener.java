// Stand-in: touch.gesture.GestureListener, the callback ScaleAndDragDetector reports to. It is
// missing from the decompiled tree; its members are the three that ScaleAndDragDetector calls.
package touch.gesture;

/**
 * Receives the gestures that {@link ScaleAndDragDetector} recognises.
 */
interface GestureListener {

    /**
     * A drag step.
     *
     * @param dx x movement since the previous step, in pixels
     * @param dy y movement since the previous step, in pixels
     */
    void onDrag(float dx, float dy);

    /**
     * A fling at the end of a drag.
     *
     * @param startX x of the last pointer position
     * @param startY y of the last pointer position
     * @param velocityX x velocity in pixels per second, sign inverted (positive scrolls the content to the right edge)
     * @param velocityY y velocity in pixels per second, sign inverted
     */
    void onFling(float startX, float startY, float velocityX, float velocityY);

    /**
     * A pinch step.
     *
     * @param scaleFactor scale change since the previous step
     * @param focusX x of the pinch focus
     * @param focusY y of the pinch focus
     */
    void onScale(float scaleFactor, float focusX, float focusY);
}
