/*
 * Turns raw MotionEvents into pinch-scale, drag and fling callbacks on a GestureListener.
 * onTouchEvent passes each event first to a ScaleGestureDetector, whose onScale forwards finite
 * scale factors with their focus point. The event then goes to handleTouchEvent, which follows a
 * single active pointer. A drag starts once the pointer has moved touchSlop from its last focus,
 * and a VelocityTracker kept from down to up decides at lift whether a fling is reported.
 * activePointerIndex is recomputed at the end of every event, so each event's coordinates are read
 * through the index left by the previous one.
 */
package touch.gesture;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

class ScaleAndDragDetector {

    private static final int INVALID_POINTER_ID = -1;

    private final ScaleGestureDetector scaleDetector;
    private VelocityTracker velocityTracker;
    private boolean isDragging;

    private float lastFocusX;
    private float lastFocusY;

    /**
     * Both thresholds come from ViewConfiguration, scaled for the screen. minFlingVelocity is
     * compared with speeds in pixels per second.
     */
    private final float minFlingVelocity;

    private final float touchSlop;

    private GestureListener listener;

    private int activePointerId = INVALID_POINTER_ID;
    private int activePointerIndex = 0;

    ScaleAndDragDetector(Context context, GestureListener listener) {
        //touchSlopは、viewを移動させるジェスチャーとして有効の範囲で検知する
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        touchSlop = configuration.getScaledTouchSlop();
        this.listener = listener;

        //ピンチズーム用のScaleGestureDetector
        final ScaleGestureDetector.OnScaleGestureListener mScaleListener = new ScaleGestureDetector.OnScaleGestureListener() {

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scaleFactor = detector.getScaleFactor();

                // A NaN or infinite factor is dropped without calling the listener, so the
                // consumer never scales by an unusable value.
                if (Float.isNaN(scaleFactor) || Float.isInfinite(scaleFactor))
                    return false;

                ScaleAndDragDetector.this.listener.onScale(scaleFactor, detector.getFocusX(), detector.getFocusY());
                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) { }
        };

        scaleDetector = new ScaleGestureDetector(context, mScaleListener);
    }

    /**
     * If the stored index does not fit this event, getX throws and the first pointer's coordinate
     * is used instead. The Y getter below does the same.
     */
    private float getActivePointerX(MotionEvent ev) {
        try {
            return ev.getX(activePointerIndex);
        } catch (Exception e) {
            return ev.getX();
        }
    }

    private float getActivePointerY(MotionEvent ev) {
        try {
            return ev.getY(activePointerIndex);
        } catch (Exception e) {
            return ev.getY();
        }
    }

    public boolean isDragging() {
        return isDragging;
    }

    public boolean isScaling() {
        return scaleDetector.isInProgress();
    }

    private boolean handleTouchEvent(MotionEvent ev) {
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {

            //ACTION_DOWN 画面にタッチしたとき
            case MotionEvent.ACTION_DOWN: {
                activePointerId = ev.getPointerId(0);
                this.velocityTracker = VelocityTracker.obtain();
                if (null != this.velocityTracker) {
                    this.velocityTracker.addMovement(ev);
                }

                this.lastFocusX = getActivePointerX(ev);
                this.lastFocusY = getActivePointerY(ev);
                this.isDragging = false;
                break;
            }

            //ACTION_MOVE タッチして移動
            case MotionEvent.ACTION_MOVE: {
                //タッチ位置のX座標を取得
                final float x = getActivePointerX(ev);
                //タッチ位置のY座標を取得
                final float y = getActivePointerY(ev);

                //前回の位置に比べてX方向・Y方向にどれくらい進んだか
                final float dx = x - lastFocusX, dy = y - lastFocusY;

                // Until dragging starts, lastFocus stays at the down position, so small moves add
                // up. With touchSlop 8, a move to (3,4) gives distance 5 and no drag; a later move
                // to (6,8) gives 10 and starts one.
                if (!isDragging) {
                    isDragging = Math.sqrt(dx * dx + dy * dy) >= touchSlop;
                }

                if (isDragging) {
                    //dx,dyは前回のonDragから今回までの移動値なので足される
                    listener.onDrag(dx, dy);
                    // Moving the focus only while dragging makes the next delta relative to the
                    // last reported position.
                    lastFocusX = x;
                    lastFocusY = y;

                    if (null != this.velocityTracker) {
                        this.velocityTracker.addMovement(ev);
                    }
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                activePointerId = INVALID_POINTER_ID;

                if (isDragging) {
                    if (null != this.velocityTracker) {
                        this.lastFocusX = getActivePointerX(ev);
                        this.lastFocusY = getActivePointerY(ev);

                        // Compute velocity
                        this.velocityTracker.addMovement(ev);
                        // A unit of 1000 gives velocity in pixels per second. A fling fires when
                        // either axis reaches minFlingVelocity, and it gets the lift position with
                        // the velocity negated.
                        this.velocityTracker.computeCurrentVelocity(1000);
                        final float vX = this.velocityTracker.getXVelocity(), vY = this.velocityTracker.getYVelocity();

                        //慣性スクロール的なもの
                        if (Math.max(Math.abs(vX), Math.abs(vY)) >= minFlingVelocity) {
                            listener.onFling(lastFocusX, lastFocusY, -vX, -vY);
                        }
                    }
                }
                // The tracker is recycled on every up, whether or not a drag happened, and on
                // cancel, so each down obtains a fresh one.
                if (null != this.velocityTracker) {
                    this.velocityTracker.recycle();
                    this.velocityTracker = null;
                }
                break;
            }

            case MotionEvent.ACTION_CANCEL:
                activePointerId = INVALID_POINTER_ID;
                if (null != this.velocityTracker) {
                    this.velocityTracker.recycle();
                    this.velocityTracker = null;
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                final int pointerIndex = MotionEventUtils.getPointerIndex(ev.getAction());
                final int pointerId = ev.getPointerId(pointerIndex);
                if (pointerId == activePointerId) {
                    // When the active pointer lifts, the other of the first two pointers takes
                    // over: lifting index 0 hands over to index 1, and any other index hands over
                    // to index 0. The focus jumps to that pointer so the next move does not report
                    // the gap as a drag.
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    activePointerId = ev.getPointerId(newPointerIndex);
                    lastFocusX = ev.getX(newPointerIndex);
                    lastFocusY = ev.getY(newPointerIndex);
                }
                break;
        }

        // After up or cancel the id is invalid, so the lookup uses pointer id 0. An index that
        // does not fit the next event is handled by the getters' fallback.
        activePointerIndex = ev.findPointerIndex(activePointerId != INVALID_POINTER_ID ? activePointerId : 0);
        return true;
    }

    public boolean onTouchEvent(MotionEvent event) {
        try {
            //タッチイベントをscaleDetectorとhandleTouchEventに渡す
            scaleDetector.onTouchEvent(event);
            // Any IllegalArgumentException from either detector is swallowed, and the event is
            // still reported as handled.
            return handleTouchEvent(event);
        } catch (IllegalArgumentException e) {
            return true;
        }
    }
}
