/*
 * Custom view that draws a progress bar as two stacked rounded shapes. The color1 shape covers the
 * whole bar; the color2 shape is clipped so it shows only from the left edge up to the current
 * fraction. An animator started in the constructor repeats an accelerating 4-second sweep from 0
 * to 100 with no end. While it runs, each frame's fraction replaces the progress field; once it is
 * stopped, the value from setProgress or the XML attribute is drawn. Redraws are limited to about
 * 30 per second and are skipped while the view is detached.
 */
package jp.co.weltalin.android.ybackup.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import app.core.StyleableIds;

public class BackupItemProgressView extends View {

    private ValueAnimator animator;
    private float progress;
    private int color1;
    private int color2;
    private float barHeight;
    private float cornerRadius;
    private RectF bounds;
    private Paint leftPaint;
    private Paint rightPaint;
    private float density;
    private RectF leftRect;
    private Path leftPath;
    private RectF rightRect;
    private Path rightPath;
    private float ratio;
    private long lastInvalidateTime;
    private boolean animationEnded;
    private boolean detached;

    /**
     * 1000 / 30 is integer division giving 33 ms, so a redraw happens at most about every 33 ms.
     * The redraw itself reads the animator's fraction in onDraw.
     */
    private final ValueAnimator.AnimatorUpdateListener updateListener = new  ValueAnimator.AnimatorUpdateListener() {
        public void onAnimationUpdate(ValueAnimator animator) {
            long passedTime = SystemClock.uptimeMillis() - lastInvalidateTime;
            if (passedTime >= (long) (1000 / 30) && (!detached)) {
                lastInvalidateTime = SystemClock.uptimeMillis();
                invalidate();
            }

        }
    };

    private final Animator.AnimatorListener endListener = new Animator.AnimatorListener() {
        public void onAnimationStart(Animator animator) {
        }

        public void onAnimationEnd(Animator animator) {
            animationEnded = true;
        }

        public void onAnimationCancel(Animator animator) {
        }

        public void onAnimationRepeat(Animator animator) {
        }
    };

    public BackupItemProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.animationEnded = false;
        this.readAttributes(context, attrs);
        this.initPaintsAndAnimator();
    }

    private void updateBounds() {
        this.bounds = new RectF(0.0F, 0.0F, (float)this.getMeasuredWidth(), (float)this.getMeasuredHeight());
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, StyleableIds.BackupItemProgressView, 0, 0);

        try {
            // Indices refer to positions in StyleableIds.BackupItemProgressView. The color default
            // -16777216 is opaque black, and the dimension defaults are in pixels.
            this.color1 = attributes.getColor(0, -16777216);
            this.color2 = attributes.getColor(2, -16777216);
            this.barHeight = attributes.getDimension(1, 96.0F);
            this.cornerRadius = attributes.getDimension(4, 36.0F);
            this.progress = (float)attributes.getInt(3, 0);
        } finally {
            attributes.recycle();
        }

    }


    private void initPaintsAndAnimator() {
        this.density = this.getResources().getDisplayMetrics().density;
        // Flag 1 is Paint.ANTI_ALIAS_FLAG. With FILL_AND_STROKE and a stroke as wide as barHeight,
        // the painted shape extends half a bar height beyond the path outline.
        this.leftPaint = new Paint(1);
        this.leftPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.leftPaint.setStrokeWidth(this.barHeight);
        this.leftPaint.setColor(this.color1);
        this.rightPaint = new Paint(1);
        this.rightPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.rightPaint.setStrokeWidth(this.barHeight);
        this.rightPaint.setColor(this.color2);
        // A repeat count of -1 is ValueAnimator.INFINITE, so the sweep repeats until stopAnimation
        // calls end().
        this.animator = ValueAnimator.ofFloat(0.0F, 100.0F);
        this.animator.setDuration(4000L);
        this.animator.setRepeatCount(-1);
        this.animator.setInterpolator(new AccelerateInterpolator());
        this.animator.addUpdateListener(this.updateListener);
        this.animator.addListener(this.endListener);
        this.animator.start();
    }

    private void buildPaths() {
        this.leftPath = new Path();
        // Both rectangles are identical, inset by cornerRadius on the left, top and right.
        this.leftRect = new RectF(this.cornerRadius, this.cornerRadius, this.bounds.width() - this.cornerRadius, this.barHeight);
        this.leftPath.addRoundRect(this.leftRect, this.cornerRadius, this.cornerRadius, Path.Direction.CW);
        this.rightPath = new Path();
        this.rightRect = new RectF(this.cornerRadius, this.cornerRadius, this.bounds.width() - this.cornerRadius, this.barHeight);
        this.rightPath.addRoundRect(this.rightRect, this.cornerRadius, this.cornerRadius, Path.Direction.CW);
        // ratio pushes the clip edge past the bar's end at full progress. For example, width 720
        // and radius 36 give ratio 0.05, so at fraction 1 the edge lands at 756, beyond the view.
        this.ratio = this.cornerRadius / this.bounds.width();
    }

    public float getProgress() {
        return this.progress;
    }

    public void setProgress(float progress) {
        if (this.progress != progress) {
            this.progress = progress;
            this.invalidate();
        }
    }

    /**
     * Left empty, so any background supplied through this method is ignored.
     */
    public void setBackground(Drawable background) {

    }

    public void startAnimation() {
        // Guards against restarting an animator that is already started.
        if (!this.animator.isStarted()) {
            this.animator.start();
        }

    }

    public void stopAnimation() {
        if (this.animator.isStarted()) {
            // end() jumps to the final value and fires onAnimationEnd.
            this.animator.end();
        }

    }

    protected void onAttachedToWindow() {
        // The constructor already attached the listeners, so they are re-added only after a detach
        // has removed them, which avoids duplicate listeners.
        if (this.detached) {
            this.animator.addUpdateListener(this.updateListener);
            this.animator.addListener(this.endListener);
        }
        this.detached = false;
        super.onAttachedToWindow();
    }

    protected void onDetachedFromWindow() {
        this.detached = true;
        // Removing the listeners stops invalidation of a detached view, but the animator itself is
        // not stopped here.
        this.animator.removeAllListeners();
        this.animator.removeAllUpdateListeners();
        super.onDetachedFromWindow();
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // bounds is null on the first draw and after any size change, so the paths are rebuilt
        // from the measured size.
        if (this.bounds == null) {
            this.updateBounds();
            this.buildPaths();
        }

        RectF clipRect;
        if (this.animator.isRunning()) {
            // While the animator runs, values from setProgress are overwritten on every draw.
            this.progress = 100.0F * this.animator.getAnimatedFraction();
            clipRect = new RectF(this.bounds.width() * (1.0F + this.ratio) * this.animator.getAnimatedFraction(), 0.0F, this.bounds.width(), this.barHeight * 1.5F);
        } else {
            // Example: progress 50, width 720, ratio 0.05 put the clip edge at 720 × 1.05 × 0.5 =
            // 378.
            clipRect = new RectF(this.bounds.width() * (1.0F + this.ratio) * this.progress / 100.0F, 0.0F, this.bounds.width(), this.barHeight * 1.5F);
        }

        canvas.drawPath(this.leftPath, this.leftPaint);
        // DIFFERENCE removes the clip rectangle, which runs from the edge to the right end and is
        // 1.5 bar heights tall, so color2 shows only to the left of the edge.
        canvas.clipRect(clipRect, Region.Op.DIFFERENCE);
        canvas.drawPath(this.rightPath, this.rightPaint);
    }

    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        super.onSizeChanged(width, height, oldw, oldh);
        // Clearing bounds defers rebuilding the paths to the next onDraw.
        this.bounds = null;
    }
}
