// Stand-in: the zoom/drag/fling attacher of touch.gesture that ScaleAndDragDetector's callbacks
// drive. The decompiled tree has the detector but not the attacher; this one is written from what
// the PhotoView stand-in (com.github.chrisbanes.photoview.PhotoView) and its caller
// BackupItemDetailFragment2 need: pinch zoom, drag, fling, double-tap zoom and photo / outside taps.
package touch.gesture;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.OverScroller;

import com.github.chrisbanes.photoview.OnOutsidePhotoTapListener;
import com.github.chrisbanes.photoview.OnPhotoTapListener;

/**
 * Makes an {@link ImageView} zoomable. The view is switched to {@link ImageView.ScaleType#MATRIX};
 * the matrix shown is a base matrix (the drawable fitted by the wanted scale type) followed by the
 * user's zoom and pan.
 */
public class ImageZoomAttacher implements View.OnTouchListener, View.OnLayoutChangeListener {

    private static final float MIN_SCALE = 1.0f;
    private static final float MID_SCALE = 1.75f;
    private static final float MAX_SCALE = 3.0f;
    private static final long ZOOM_DURATION = 200L;

    // Which horizontal edges of the image are inside the view.
    private static final int EDGE_NONE = 0;
    private static final int EDGE_LEFT = 1;
    private static final int EDGE_RIGHT = 2;
    private static final int EDGE_BOTH = 3;

    private final ImageView imageView;
    private final ScaleAndDragDetector scaleDragDetector;
    private final GestureDetector tapDetector;
    private final Interpolator interpolator = new AccelerateDecelerateInterpolator();

    private final Matrix baseMatrix = new Matrix();
    private final Matrix suppMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final RectF displayRect = new RectF();
    private final float[] matrixValues = new float[9];

    private ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;
    private int horizontalEdge = EDGE_BOTH;
    private FlingRunnable currentFling;

    private OnPhotoTapListener photoTapListener;
    private OnOutsidePhotoTapListener outsidePhotoTapListener;

    private final GestureListener gestureListener = new GestureListener() {

        @Override
        public void onDrag(float dx, float dy) {
            // The pinch moves the image around its focus; a finger's own movement is not added.
            if (scaleDragDetector.isScaling()) {
                return;
            }
            suppMatrix.postTranslate(dx, dy);
            checkAndDisplayMatrix();

            // At a horizontal edge, a drag further out is left to the parent (e.g. a ViewPager).
            ViewParent parent = imageView.getParent();
            if (parent != null) {
                boolean atEdge = horizontalEdge == EDGE_BOTH
                        || (horizontalEdge == EDGE_LEFT && dx >= 1f)
                        || (horizontalEdge == EDGE_RIGHT && dx <= -1f);
                parent.requestDisallowInterceptTouchEvent(!atEdge);
            }
        }

        @Override
        public void onFling(float startX, float startY, float velocityX, float velocityY) {
            cancelFling();
            currentFling = new FlingRunnable(imageView.getContext());
            if (currentFling.start(velocityX, velocityY)) {
                imageView.postOnAnimation(currentFling);
            }
        }

        @Override
        public void onScale(float scaleFactor, float focusX, float focusY) {
            float scale = getScale();
            float target = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * scaleFactor));
            if (target != scale) {
                suppMatrix.postScale(target / scale, target / scale,
                        focusX - imageView.getPaddingLeft(), focusY - imageView.getPaddingTop());
                checkAndDisplayMatrix();
            }
        }
    };

    public ImageZoomAttacher(ImageView imageView) {
        this.imageView = imageView;
        imageView.setOnTouchListener(this);
        imageView.addOnLayoutChangeListener(this);
        imageView.setScaleType(ImageView.ScaleType.MATRIX);

        Context context = imageView.getContext();
        scaleDragDetector = new ScaleAndDragDetector(context, gestureListener);
        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return dispatchTap(e.getX(), e.getY());
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Steps through the zoom levels: min -> mid -> max -> min.
                float scale = getScale();
                float target;
                if (scale < MID_SCALE - 0.01f) {
                    target = MID_SCALE;
                } else if (scale < MAX_SCALE - 0.01f) {
                    target = MAX_SCALE;
                } else {
                    target = MIN_SCALE;
                }
                animateScale(target, e.getX() - imageView.getPaddingLeft(), e.getY() - imageView.getPaddingTop());
                return true;
            }
        });
        update();
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        photoTapListener = listener;
    }

    public void setOnOutsidePhotoTapListener(OnOutsidePhotoTapListener listener) {
        outsidePhotoTapListener = listener;
    }

    public ImageView.ScaleType getScaleType() {
        return scaleType;
    }

    /**
     * Sets how the unzoomed image is fitted into the view. MATRIX is the attacher's own and is
     * ignored here.
     */
    public void setScaleType(ImageView.ScaleType scaleType) {
        if (scaleType == null || scaleType == ImageView.ScaleType.MATRIX || scaleType == this.scaleType) {
            return;
        }
        this.scaleType = scaleType;
        update();
    }

    /**
     * Refits the drawable and drops any zoom. Call after the drawable changed.
     */
    public void update() {
        cancelFling();
        updateBaseMatrix();
        suppMatrix.reset();
        checkAndDisplayMatrix();
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
            update();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        if (imageView.getDrawable() == null) {
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Keep the parent from taking the gesture until a drag reaches an edge.
            ViewParent parent = v.getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
            cancelFling();
        }
        boolean handled = scaleDragDetector.onTouchEvent(ev);
        if (tapDetector.onTouchEvent(ev)) {
            handled = true;
        }
        return handled;
    }

    /**
     * Current zoom relative to the fitted image; 1 is unzoomed.
     */
    public float getScale() {
        suppMatrix.getValues(matrixValues);
        return matrixValues[Matrix.MSCALE_X];
    }

    /**
     * The drawable's bounds after the current matrix, in the view's content coordinates, or null
     * without a drawable of known size.
     */
    public RectF getDisplayRect() {
        return computeDisplayRect(getDrawMatrix());
    }

    private boolean dispatchTap(float x, float y) {
        float cx = x - imageView.getPaddingLeft();
        float cy = y - imageView.getPaddingTop();
        RectF rect = getDisplayRect();
        if (rect != null && rect.contains(cx, cy)) {
            if (photoTapListener != null) {
                photoTapListener.onPhotoTap(imageView, (cx - rect.left) / rect.width(), (cy - rect.top) / rect.height());
                return true;
            }
        } else if (outsidePhotoTapListener != null) {
            outsidePhotoTapListener.onOutsidePhotoTap(imageView);
            return true;
        }
        return false;
    }

    private void animateScale(float target, float focusX, float focusY) {
        imageView.post(new AnimatedZoomRunnable(getScale(), target, focusX, focusY));
    }

    private void cancelFling() {
        if (currentFling != null) {
            currentFling.cancel();
            currentFling = null;
        }
    }

    private int getImageViewWidth() {
        return imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
    }

    private int getImageViewHeight() {
        return imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
    }

    private Matrix getDrawMatrix() {
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        return drawMatrix;
    }

    private RectF computeDisplayRect(Matrix matrix) {
        Drawable d = imageView.getDrawable();
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return null;
        }
        displayRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        matrix.mapRect(displayRect);
        return displayRect;
    }

    private void checkAndDisplayMatrix() {
        if (checkMatrixBounds()) {
            imageView.setImageMatrix(getDrawMatrix());
        }
    }

    /**
     * Moves the image back so it covers the view where it is larger than the view, and places it
     * by the scale type where it is smaller.
     *
     * @return false when there is nothing to show
     */
    private boolean checkMatrixBounds() {
        RectF rect = computeDisplayRect(getDrawMatrix());
        if (rect == null) {
            return false;
        }
        final float height = rect.height(), width = rect.width();
        final int viewHeight = getImageViewHeight(), viewWidth = getImageViewWidth();
        float deltaX = 0, deltaY = 0;

        if (height <= viewHeight) {
            switch (scaleType) {
                case FIT_START:
                    deltaY = -rect.top;
                    break;
                case FIT_END:
                    deltaY = viewHeight - height - rect.top;
                    break;
                default:
                    deltaY = (viewHeight - height) / 2 - rect.top;
                    break;
            }
        } else if (rect.top > 0) {
            deltaY = -rect.top;
        } else if (rect.bottom < viewHeight) {
            deltaY = viewHeight - rect.bottom;
        }

        if (width <= viewWidth) {
            switch (scaleType) {
                case FIT_START:
                    deltaX = -rect.left;
                    break;
                case FIT_END:
                    deltaX = viewWidth - width - rect.left;
                    break;
                default:
                    deltaX = (viewWidth - width) / 2 - rect.left;
                    break;
            }
            horizontalEdge = EDGE_BOTH;
        } else if (rect.left >= 0) {
            deltaX = -rect.left;
            horizontalEdge = EDGE_LEFT;
        } else if (rect.right <= viewWidth) {
            deltaX = viewWidth - rect.right;
            horizontalEdge = EDGE_RIGHT;
        } else {
            horizontalEdge = EDGE_NONE;
        }

        suppMatrix.postTranslate(deltaX, deltaY);
        return true;
    }

    private void updateBaseMatrix() {
        baseMatrix.reset();
        Drawable d = imageView.getDrawable();
        final float viewWidth = getImageViewWidth(), viewHeight = getImageViewHeight();
        if (d == null || viewWidth <= 0 || viewHeight <= 0) {
            return;
        }
        final int drawableWidth = d.getIntrinsicWidth(), drawableHeight = d.getIntrinsicHeight();
        if (drawableWidth <= 0 || drawableHeight <= 0) {
            return;
        }
        final float widthScale = viewWidth / drawableWidth, heightScale = viewHeight / drawableHeight;
        float scale;
        switch (scaleType) {
            case CENTER:
                baseMatrix.postTranslate((viewWidth - drawableWidth) / 2f, (viewHeight - drawableHeight) / 2f);
                break;
            case CENTER_CROP:
                scale = Math.max(widthScale, heightScale);
                baseMatrix.postScale(scale, scale);
                baseMatrix.postTranslate((viewWidth - drawableWidth * scale) / 2f, (viewHeight - drawableHeight * scale) / 2f);
                break;
            case CENTER_INSIDE:
                scale = Math.min(1.0f, Math.min(widthScale, heightScale));
                baseMatrix.postScale(scale, scale);
                baseMatrix.postTranslate((viewWidth - drawableWidth * scale) / 2f, (viewHeight - drawableHeight * scale) / 2f);
                break;
            default:
                RectF src = new RectF(0, 0, drawableWidth, drawableHeight);
                RectF dst = new RectF(0, 0, viewWidth, viewHeight);
                baseMatrix.setRectToRect(src, dst, toScaleToFit(scaleType));
                break;
        }
    }

    private static Matrix.ScaleToFit toScaleToFit(ImageView.ScaleType scaleType) {
        switch (scaleType) {
            case FIT_START:
                return Matrix.ScaleToFit.START;
            case FIT_END:
                return Matrix.ScaleToFit.END;
            case FIT_XY:
                return Matrix.ScaleToFit.FILL;
            default:
                return Matrix.ScaleToFit.CENTER;
        }
    }

    /**
     * Animates the zoom to a target scale around a fixed point.
     */
    private class AnimatedZoomRunnable implements Runnable {

        private final float zoomStart, zoomEnd, focusX, focusY;
        private final long startTime = SystemClock.uptimeMillis();

        AnimatedZoomRunnable(float zoomStart, float zoomEnd, float focusX, float focusY) {
            this.zoomStart = zoomStart;
            this.zoomEnd = zoomEnd;
            this.focusX = focusX;
            this.focusY = focusY;
        }

        @Override
        public void run() {
            float t = Math.min(1f, (SystemClock.uptimeMillis() - startTime) / (float) ZOOM_DURATION);
            float scale = zoomStart + (zoomEnd - zoomStart) * interpolator.getInterpolation(t);
            float factor = scale / getScale();
            suppMatrix.postScale(factor, factor, focusX, focusY);
            checkAndDisplayMatrix();
            if (t < 1f) {
                imageView.postOnAnimation(this);
            }
        }
    }

    /**
     * Scrolls the image after a fling. Positions are scroll offsets: how far the image's left/top
     * edge lies before the view's.
     */
    private class FlingRunnable implements Runnable {

        private final OverScroller scroller;
        private int currentX, currentY;

        FlingRunnable(Context context) {
            scroller = new OverScroller(context);
        }

        /**
         * @return false when the image cannot move
         */
        boolean start(float velocityX, float velocityY) {
            RectF rect = getDisplayRect();
            if (rect == null) {
                return false;
            }
            final int viewWidth = getImageViewWidth(), viewHeight = getImageViewHeight();
            final int startX = Math.round(-rect.left), startY = Math.round(-rect.top);
            final int minX, maxX, minY, maxY;
            if (viewWidth < rect.width()) {
                minX = 0;
                maxX = Math.round(rect.width() - viewWidth);
            } else {
                minX = maxX = startX;
            }
            if (viewHeight < rect.height()) {
                minY = 0;
                maxY = Math.round(rect.height() - viewHeight);
            } else {
                minY = maxY = startY;
            }
            if (minX == maxX && minY == maxY) {
                return false;
            }
            currentX = startX;
            currentY = startY;
            scroller.fling(startX, startY, Math.round(velocityX), Math.round(velocityY), minX, maxX, minY, maxY, 0, 0);
            return true;
        }

        void cancel() {
            scroller.forceFinished(true);
        }

        @Override
        public void run() {
            if (scroller.isFinished()) {
                return;
            }
            if (scroller.computeScrollOffset()) {
                final int newX = scroller.getCurrX(), newY = scroller.getCurrY();
                // A larger offset means the image moves left / up.
                suppMatrix.postTranslate(currentX - newX, currentY - newY);
                checkAndDisplayMatrix();
                currentX = newX;
                currentY = newY;
                imageView.postOnAnimation(this);
            }
        }
    }
}
