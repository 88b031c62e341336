/*
 * Draws a square circular progress widget: a ring with a percentage label, a central cloud icon
 * and, depending on the current ProgressState, rotating loading dots, a checkmark, a bouncing
 * icon, completion sparkles or an error icon. Public calls such as startFirstLoading, showLoading,
 * pause, resume, showError and setProgress change the state field and start ValueAnimators. onDraw
 * reads the state and each animator's current value to decide what to paint. All animators share
 * one update listener, which calls invalidate at most about 30 times a second and not while
 * detached. End listeners set the flags finishing, completeDone and tickDone, and move
 * FIRST_LOADING on to LOADING. On detach the listeners are stripped and saved; on a later attach
 * they are put back.
 */
package jp.co.weltalin.android.ybackup.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.CycleInterpolator;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;

import jp.co.weltalin.android.ybackup.R;
import app.core.StyleableIds;

public class BackupProgressView extends View {

    /**
     * Eight directions 45 degrees apart, where 0.71 approximates the sine of 45 degrees;
     * drawLoadingDots places one dot along each, 20 dp from the dot ring's center.
     */
    private static final float[][] CIRCLE_DIRECTIONS = {{0.0f, 1.0f},
            {0.71f, 0.71f},
            {1.0f, 0.0f},
            {0.71f, -0.71f},
            {0.0f, -1.0f},
            {-0.71f, -0.71f},
            {-1.0f, 0.0f},
            {-0.71f, 0.71f}};

    private int centerX;
    private int centerY;
    private int radius;
    private Paint trackPaint;
    private Paint progressPaint;
    private Paint textPaint;
    private String percentSuffix;
    private String nanText;
    private Paint tickPaint;
    private Paint dotPaint;
    private RectF bounds;
    private int tickColor;
    private int trackColor;
    private int progressColor;
    private float strokeWidth;
    private int textColor;
    private float textSize;
    private int progress;
    private float sweepAngle;
    private ValueAnimator bounceAnimator;
    private ValueAnimator loadingAnimator;
    private ValueAnimator tickAnimator;
    /**
     * Decremented on every loading repeat to rotate the dot ring one slot. Starting at
     * Integer.MAX_VALUE keeps dotOffset - i positive for a very long run, so the modulo in
     * drawLoadingDots gives a valid index; MAX_VALUE % 8 is 7.
     */
    private int dotOffset = Integer.MAX_VALUE;
    private float density;
    private ValueAnimator completeAnimator;
    private ValueAnimator startAnimator;
    private ValueAnimator finishAnimator;
    private ProgressState state = ProgressState.NOT_STARTED;
    private boolean finishing;
    private boolean completeDone = false;
    private ValueAnimator errorAnimator;
    private boolean detached;
    private final ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            // 1000 / 30 is integer division, so redraws are spaced at least 33 ms apart. Frames
            // arriving sooner are skipped, and so are frames while the view is detached.
            if (SystemClock.uptimeMillis() - lastInvalidateTime >= 1000 / 30 && !detached) {
                lastInvalidateTime = SystemClock.uptimeMillis();
                invalidate();
            }
        }
    };
    private long lastInvalidateTime;
    private Path tickPath;
    private PathMeasure tickMeasure;
    private float tickWidth;
    private float iconStyle;
    private boolean tickDone = false;
    private boolean tickAnimated;
    private ArrayList<Animator.AnimatorListener> startListeners;
    private ArrayList<Animator.AnimatorListener> finishListeners;
    private ArrayList<Animator.AnimatorListener> completeListeners;
    private ArrayList<Animator.AnimatorListener> loadingListeners;
    private ArrayList<Animator.AnimatorListener> tickListeners;

    /**
     * Returns a new list, so the saved listeners survive the removeAllListeners calls in
     * onDetachedFromWindow; an animator with no listeners yields an empty list.
     */
    private static ArrayList<Animator.AnimatorListener> copyListeners(Animator animator) {
        ArrayList<Animator.AnimatorListener> listeners = animator.getListeners();
        return listeners == null
                ? new ArrayList<Animator.AnimatorListener>()
                : new ArrayList<Animator.AnimatorListener>(listeners);
    }

    /**
     * The saved lists stay null until the first detach, so a null list adds nothing.
     */
    private static void addListeners(Animator animator,
                                     ArrayList<Animator.AnimatorListener> listeners) {
        if (listeners == null) {
            return;
        }
        for (Animator.AnimatorListener listener : listeners) {
            animator.addListener(listener);
        }
    }

    /**
     * Constructor performs object creation logic and reads xml attributes.
     *
     * @param context The context
     * @param attrs   The attribute set
     */
    public BackupProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attributes must be read before initPaints, because the paints and animators take their
        // colors, stroke widths and text size from the fields filled here.
        readAttributes(context, attrs);
        initPaints();
    }

    private boolean isBouncing() {
        return bounceAnimator.isRunning();
    }

    private boolean isCompleting() {
        // Stays true after the completion animation has ended, through completeDone, so the
        // sparkles remain drawn in their final form.
        return completeAnimator.isStarted() || completeDone;
    }

    private boolean isFull() {
        return progress == 100;
    }

    /**
     * The empty body ignores any background drawable passed to this method.
     */
    @Override
    public void setBackground(Drawable background) {
    }

    /**
     * Calculates the center, radius and arc bounds from the measured size.
     */
    private void updateBounds() {
        centerX = getMeasuredWidth() / 2;
        centerY = getMeasuredHeight() / 2;
        // onMeasure makes the view square, so centerX, centerY and radius normally match; drawRing
        // relies on this by using radius as the circle's center. Example: width 300 gives 150 for
        // all three.
        radius = Math.min(centerX, centerY);
        // Strokes are centered on their path, so insetting by half the stroke keeps the ring
        // inside the view. A stroke of 20 gives an inset of 10 and bounds from 10 to 290 for a
        // 300-pixel view.
        int inset = (int) (strokeWidth / 2f);
        bounds = new RectF(
                inset,
                inset,
                radius * 2 - inset,
                radius * 2 - inset);
    }

    /**
     * Draws the scaled icon bouncing up from the ground.
     *
     * @param canvas canvas to draw on
     */
    private void drawBounce(Canvas canvas) {
        // The value runs from scale(7) up to scale(22) and back within each one-second cycle,
        // because CycleInterpolator(0.5) traces half a sine wave. Subtracting it from the y
        // position lifts the icon and lets it fall again.
        float animatedValue = (float) bounceAnimator.getAnimatedValue();

        canvas.save();
        // centerX is used for y too, which works because the view is square.
        canvas.translate(centerX * 1.05f, centerX - animatedValue);
        VectorIcons.drawRotatedIcon(canvas, density * 0.55f, iconStyle);
        canvas.restore();
    }

    /**
     * Draws the checkmark at completion.
     *
     * @param canvas canvas to draw on
     */
    private void drawTick(Canvas canvas) {
        float translateX = centerX - scale(10);
        float translateY = centerY - scale(38);

        // The full check is drawn once its animation has finished, or at once when the
        // tickAnimated attribute is set. Otherwise only the first part of the path is drawn, in
        // proportion to the animator's fraction; a fraction of 0.5 draws half of the total stroke
        // length.
        if (tickDone || tickAnimated) {
            canvas.save();
            canvas.translate(translateX, translateY);
            canvas.drawPath(tickPath, tickPaint);
            canvas.restore();
            return;
        }
        canvas.save();

        Path segment = new Path();
        tickMeasure.getSegment(
                0, tickMeasure.getLength() * tickAnimator.getAnimatedFraction(),
                segment,
                true);

        canvas.translate(translateX, translateY);
        canvas.drawPath(segment, tickPaint);
        canvas.restore();

    }

    /**
     * Draw the center status icon.
     *
     * @param canvas canvas on which to do the drawing
     */
    private void drawCenterIcon(Canvas canvas) {
        canvas.save();
        // The icon scales with view width. A 500-pixel view gives s = 1 and a translation to (140,
        // 145).
        final float s = centerX / 250f;
        canvas.translate(centerX - 110 * s, centerY - 105 * s);
        VectorIcons.drawCloud(canvas, s);
        canvas.restore();
    }

    /**
     * Draws the error icon in the center.
     *
     * @param canvas canvas to draw on
     */
    private void drawErrorIcon(Canvas canvas) {
        float animVal = errorAnimator.getAnimatedFraction();
        canvas.save();
        canvas.translate(centerX * 1.15f, centerY * .55f);
        // The drawn size starts at scale(0.5) and grows by up to a third as the error animator's
        // fraction rises.
        VectorIcons.drawRecordIcon(canvas, scale(0.5f) + animVal / 3);
        canvas.restore();
    }

    /**
     * Draws the sparkles shown while completing.
     *
     * @param canvas canvas to draw on
     */
    private void drawWaves(Canvas canvas) {
        // The value goes linearly from 0 to 100 over 2000 ms and runs twice. Four sparkles appear
        // in turn as it passes 25, 50 and 75. Below 90 each sparkle's phase is a scaled, wrapped
        // offset of the value; from 90 up every sparkle is drawn at phase 1.
        float animatedValue = (float) completeAnimator.getAnimatedValue();

        // The first sparkle is hidden between 40 and 80. At a value of 85 its phase is (85 - 20) *
        // 3 % 100 / 100 = 0.95.
        if (animatedValue <= 40 || animatedValue >= 80) {
            canvas.save();
            canvas.translate(centerX * 1.25f, centerY * .55f);
            float s = density * 0.2f;
            if (animatedValue < 90) {
                VectorIcons.drawSparkle(canvas, (animatedValue - 20) * 3 % 100 / 100, s);
            } else {
                VectorIcons.drawSparkle(canvas, 1, s);
            }
            canvas.restore();
        }

        if (animatedValue > 25) {
            canvas.save();
            canvas.translate(centerX * 0.45f, centerY * 0.65f);
            float s = density * 0.5f;
            if (animatedValue < 90) {
                // Example: at a value of 60 the phase is (60 - 40) * 1.5 = 30, which gives 0.3.
                VectorIcons.drawSparkle(canvas, (animatedValue - 40) * 1.5f % 100 / 100, s);
            } else {
                VectorIcons.drawSparkle(canvas, 1, s);
            }
            canvas.restore();
        }

        if (animatedValue > 50) {
            canvas.save();
            canvas.translate(centerX * 0.70f, centerY * 0.90f);
            float s = density * 0.3f;
            if (animatedValue < 90) {
                // Example: at a value of 70 the phase is (70 - 60) * 3.5 = 35, which gives 0.35.
                VectorIcons.drawSparkle(canvas, (animatedValue - 60) * 3.5f % 100 / 100, s);
            } else {
                VectorIcons.drawSparkle(canvas, 1, s);
            }
            canvas.restore();
        }

        if (animatedValue > 75) {
            canvas.save();
            canvas.translate(centerX * 1.35f, centerY * 1.05f);
            float s = density * 0.4f;
            if (animatedValue < 90) {
                // Example: at a value of 85 the phase is (85 - 80) * 2 = 10, which gives 0.1.
                VectorIcons.drawSparkle(canvas, (animatedValue - 80) * 2f % 100 / 100, s);
            } else {
                VectorIcons.drawSparkle(canvas, 1, s);
            }
            canvas.restore();
        }

    }

    /**
     * Draws the rotating ring of loading dots.
     *
     * @param canvas canvas to draw on
     */
    private void drawLoadingDots(Canvas canvas) {
        canvas.save();
        canvas.translate(centerX, centerY * .9f);
        for (int i = 0; i < CIRCLE_DIRECTIONS.length; i++) {
            // Each dot's slot moves back by one whenever dotOffset drops. With dotOffset at
            // MAX_VALUE, dot 0 sits at slot 7 and dot 1 at slot 6; after one repeat, dot 0 moves
            // to slot 6.
            int loc = (dotOffset - i) % CIRCLE_DIRECTIONS.length;
            // Alpha rises with the index, from 60 for dot 0 to 200 for dot 7, so the dots fade
            // along the ring.
            dotPaint.setAlpha((i + 3) * 20 % 255);
            float[] direction = CIRCLE_DIRECTIONS[loc];
            // The integer division i * 2 / 7 adds 0 dp for dots 0 to 3, 1 dp for dots 4 to 6 and 2
            // dp for dot 7. At density 2, dot 7 has a radius of scale(4) + scale(2) = 8.5 + 4.5 =
            // 13.
            canvas.drawCircle(scale(direction[0] * 20),
                    scale(direction[1] * 20),
                    scale(4) + scale(i * 2 / (CIRCLE_DIRECTIONS.length - 1)),
                    dotPaint);
        }
        canvas.restore();
    }

    /**
     * Draw the background track, and the progress ring.
     *
     * @param canvas canvas to draw on
     */
    private void drawRing(Canvas canvas) {
        // Arcs start at -90 degrees, which is 12 o'clock, and sweep clockwise. During first
        // loading the track itself grows around the circle with the start animator's fraction.
        if (state == ProgressState.FIRST_LOADING) {
            canvas.drawArc(bounds, -90, 360 * startAnimator.getAnimatedFraction(), false,
                    trackPaint);
        } else if (finishing) {
            canvas.drawCircle(radius, radius, radius - strokeWidth / 2, trackPaint);
            canvas.drawArc(bounds, -90, sweepAngle * finishAnimator.getAnimatedFraction(), false,
                    progressPaint);
        } else if (state == ProgressState.LOADING) {
            canvas.drawCircle(radius, radius, radius - strokeWidth / 2, trackPaint);
        } else {
            canvas.drawCircle(radius, radius, radius - strokeWidth / 2, trackPaint);
            // Example: progress 25 gives a sweepAngle of 90, an arc from 12 o'clock to 3 o'clock.
            canvas.drawArc(bounds, -90, sweepAngle, false, progressPaint);
        }
    }

    /**
     * Draws the percentage label.
     *
     * @param canvas canvas to draw on
     */
    private void drawLabel(Canvas canvas) {
        // The numeric percentage appears only in these three states; all other states show the
        // nanText string followed by the suffix.
        if (state == ProgressState.RUNNING
            || state == ProgressState.ERROR
            || state == ProgressState.PAUSE) {
            canvas.drawText(progress + percentSuffix, centerX, centerY * 1.4f, textPaint);
        } else {
            canvas.drawText(nanText + percentSuffix, centerX, centerY * 1.4f, textPaint);
        }
    }

    /**
     * Scales a number by the display density and adds .5f to round it.
     *
     * @param number number to scale
     * @return float the scaled number
     */
    private float scale(float number) {
        // Example: at density 2, scale(10) returns 20.5. Any later int cast then rounds to the
        // nearest pixel.
        return number * density + 0.5f;
    }

    private void initPaints() {
        Resources resources = getResources();
        // density must be set before the first call to scale. Both the bounce range and the tick
        // path below depend on it.
        density = resources.getDisplayMetrics().density;
        percentSuffix = resources.getString(R.string.percent);
        nanText = resources.getString(R.string.progress_nan);

        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(strokeWidth);
        trackPaint.setColor(trackColor);
        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setColor(progressColor);
        Typeface font = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTypeface(font);
        textPaint.setTextSize(textSize);
        textPaint.setColor(textColor);
        textPaint.setTextAlign(Paint.Align.CENTER);

        tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tickPaint.setStyle(Paint.Style.STROKE);
        tickPaint.setStrokeWidth(tickWidth);
        tickPaint.setStrokeCap(Paint.Cap.ROUND);
        tickPaint.setStrokeJoin(Paint.Join.ROUND);
        tickPaint.setColor(tickColor);

        // A 3-second start animation, during which drawRing grows the track around the circle.
        startAnimator = ValueAnimator.ofFloat(0, 100);
        startAnimator.setDuration(3000);
        startAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        startAnimator.addUpdateListener(updateListener);
        startAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Moves on to LOADING only if nothing changed the state during the animation. A
                // resume or showError in the meantime keeps its own state.
                if (state == ProgressState.FIRST_LOADING) {
                    showLoading();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        finishAnimator = ValueAnimator.ofFloat(0, 100);
        finishAnimator.setDuration(500);
        finishAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        finishAnimator.addUpdateListener(updateListener);
        finishAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Clearing finishing makes drawRing show the static progress arc again.
                finishing = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        dotPaint = new Paint();
        dotPaint.setAntiAlias(true);
        dotPaint.setColor(progressColor);

        // The icon's lift above its resting point, in scaled pixels, bouncing with no end until
        // cancelled.
        bounceAnimator = ValueAnimator.ofFloat(scale(7), scale(22));
        bounceAnimator.setDuration(1000);
        bounceAnimator.setInterpolator(new CycleInterpolator(0.5f));
        bounceAnimator.setRepeatCount(ValueAnimator.INFINITE);
        bounceAnimator.addUpdateListener(updateListener);

        loadingAnimator = ValueAnimator.ofFloat(0, 100);
        // Only the repeats matter here: every 100 ms one repeat fires and moves the dot ring one
        // slot.
        loadingAnimator.setDuration(100);
        loadingAnimator.setInterpolator(new LinearInterpolator());
        loadingAnimator.setRepeatCount(ValueAnimator.INFINITE);
        loadingAnimator.addUpdateListener(updateListener);
        loadingAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                dotOffset--;
            }
        });

        completeAnimator = ValueAnimator.ofFloat(0, 100);
        completeAnimator.setDuration(2000);
        completeAnimator.setInterpolator(new LinearInterpolator());
        // One repeat means two 2000 ms passes, about 4 seconds in total, before completeDone is
        // set.
        completeAnimator.setRepeatCount(1);
        completeAnimator.addUpdateListener(updateListener);
        completeAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Keeps the sparkles drawn after the animation ends, in their final phase;
                // setProgress below 100 clears this flag.
                completeDone = true;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        tickAnimator = ValueAnimator.ofFloat(0, 100);
        tickAnimator.setDuration(600);
        tickAnimator.setInterpolator(new LinearInterpolator());
        tickAnimator.addUpdateListener(updateListener);
        tickAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Lets drawTick paint the full check without consulting the animator again.
                tickDone = true;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        tickMeasure = new PathMeasure();
        tickPath = new Path();
        // A checkmark in dp: a short stroke down to (20, 40), then a long stroke up to (65, 0).
        // drawTick offsets it from the center.
        tickPath.moveTo(0, scale(18));
        tickPath.lineTo(scale(20), scale(40));
        tickPath.lineTo(scale(65), 0);
        // forceClosed is false, so the measured length covers only the two strokes, with no
        // closing segment.
        tickMeasure.setPath(tickPath, false);

        // This animator has no end listener, so onDetachedFromWindow only removes its update
        // listener.
        errorAnimator = ValueAnimator.ofFloat(0, 100);
        errorAnimator.setDuration(600);
        errorAnimator.setInterpolator(new CycleInterpolator(0.5f));
        errorAnimator.setRepeatCount(1);
        errorAnimator.addUpdateListener(updateListener);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                StyleableIds.BACKUP_PROGRESS_VIEW,
                0, 0);
        try {
            // The numbers are indexes into StyleableIds.BACKUP_PROGRESS_VIEW. Each second argument
            // is the default used when the attribute is absent.
            textColor = a.getColor(8, 0xff000000);
            textSize = a.getDimension(9, 48);
            trackColor = a.getColor(4, 0xff000000);
            progressColor = a.getColor(5, 0xffffffff);
            strokeWidth = a.getDimension(6, 48);
            progress = a.getInt(7, 0);
            // The starting arc follows the initial progress; for example, 40 gives 144 degrees.
            sweepAngle = 360f * (float) progress / 100f;
            tickColor = a.getColor(1, 0xffffffff);
            tickWidth = a.getDimension(2, 48);
            iconStyle = a.getInt(0, 0);
            // The integer attribute maps to a ProgressState through its value; an unknown number
            // becomes NOT_STARTED.
            state = ProgressState.fromValue(a.getInt(10, 0));
            tickAnimated = a.getBoolean(3, false);

        } finally {
            // Recycling in finally returns the TypedArray even if reading an attribute throws.
            a.recycle();
        }
    }

    public void startBounce() {
        // At 100 percent the checkmark is shown instead, so no bounce is started.
        if (progress == 100) {
            return;
        }

        if (!bounceAnimator.isStarted()) {
            bounceAnimator.start();
        }
    }

    public void startFirstLoading() {
        // The state changes only when the animator is not already running, so repeated calls do
        // not restart the ring animation.
        if (!startAnimator.isStarted()) {
            startAnimator.start();
            state = ProgressState.FIRST_LOADING;
        }
    }

    public void cancelBounce() {
        if (bounceAnimator.isStarted()) {
            // end() stops the infinitely repeating animator at once.
            bounceAnimator.end();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        // initPaints already registered these listeners, so they are re-added only after a real
        // detach. Adding them again otherwise would register each one twice.
        if (detached) {
            startAnimator.addUpdateListener(updateListener);
            finishAnimator.addUpdateListener(updateListener);
            completeAnimator.addUpdateListener(updateListener);
            loadingAnimator.addUpdateListener(updateListener);
            errorAnimator.addUpdateListener(updateListener);
            bounceAnimator.addUpdateListener(updateListener);
            tickAnimator.addUpdateListener(updateListener);
            addListeners(startAnimator, startListeners);
            addListeners(finishAnimator, finishListeners);
            addListeners(completeAnimator, completeListeners);
            addListeners(loadingAnimator, loadingListeners);
            addListeners(tickAnimator, tickListeners);
        }
        detached = false;
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        detached = true;
        // The copies must be taken before removeAllListeners below, or the state-changing end
        // listeners would be lost for the next attach.
        startListeners = copyListeners(startAnimator);
        finishListeners = copyListeners(finishAnimator);
        completeListeners = copyListeners(completeAnimator);
        loadingListeners = copyListeners(loadingAnimator);
        tickListeners = copyListeners(tickAnimator);
        startAnimator.removeUpdateListener(updateListener);
        startAnimator.removeAllListeners();
        finishAnimator.removeUpdateListener(updateListener);
        finishAnimator.removeAllListeners();
        completeAnimator.removeUpdateListener(updateListener);
        completeAnimator.removeAllListeners();
        loadingAnimator.removeUpdateListener(updateListener);
        loadingAnimator.removeAllListeners();
        errorAnimator.removeUpdateListener(updateListener);
        bounceAnimator.removeUpdateListener(updateListener);
        tickAnimator.removeUpdateListener(updateListener);
        tickAnimator.removeAllListeners();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Bounds are computed lazily from the measured size. onSizeChanged clears them so they are
        // rebuilt on the next draw.
        if (bounds == null) {
            updateBounds();
        }

        // In NOT_STARTED nothing is painted.
        if (state == ProgressState.NOT_STARTED) {
            return;
        }

        drawLabel(canvas);

        drawRing(canvas);

        drawCenterIcon(canvas);

        if (state == ProgressState.LOADING) {

            drawLoadingDots(canvas);

        } else if (state == ProgressState.RUNNING) {

            // At 100 percent the checkmark, and the sparkles below, are drawn on top of the ring.
            if (isFull()) {
                drawTick(canvas);
            }

            if (isBouncing()) {
                drawBounce(canvas);
            }

            if (isCompleting()) {
                drawWaves(canvas);
            }

        } else if (state == ProgressState.ERROR) {

            drawErrorIcon(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        //enforce a square, using the width.
        int w = MeasureSpec.getSize(widthMeasureSpec);
        // Height is forced to equal width, whatever height the parent offered.
        setMeasuredDimension(w, w);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Marks the bounds stale; onDraw recomputes them for the new size.
        bounds = null;
    }

    public void showError() {
        // Calling again while already in ERROR does not restart the error animation.
        if (state == ProgressState.ERROR) {
            return;
        }

        state = ProgressState.ERROR;
        if (!errorAnimator.isStarted()) {
            errorAnimator.start();
        }
    }

    public void setProgress(float newProgress) {
        // The fraction is dropped, so 99.7 counts as 99 and only an exact whole 100 triggers
        // completion.
        int newProgressInt = (int) newProgress;
        // A change inside the same whole number, such as 42.2 to 42.8, returns here and leaves
        // sweepAngle unchanged.
        if (progress == newProgressInt) {
            return;
        }
        progress = newProgressInt;

        if (progress == 100) {
            sweepAngle = 360f;
            // The done flags stop the tick and sparkles from replaying while progress stays at
            // 100.
            if (!tickAnimator.isStarted() && !tickDone) {
                tickAnimator.start();
            }
            if (!completeAnimator.isStarted() && !completeDone) {
                completeAnimator.start();
            }
            if (bounceAnimator.isRunning()) {
                bounceAnimator.cancel();
            }
        } else {
            // The unrounded value sets the arc, so 42.5 sweeps 153 degrees while the label shows
            // 42.
            sweepAngle = 360f * newProgress / 100f;
            // Dropping below 100 re-arms both completion animations for the next time progress
            // reaches 100.
            completeDone = false;
            tickDone = false;
        }

        invalidate();
    }

    public void setTextTypeface(Typeface plainWeightTypeface) {
        textPaint.setTypeface(plainWeightTypeface);
    }

    public void showLoading() {
        if (state == ProgressState.LOADING) {
            return;
        }

        state = ProgressState.LOADING;
        // Starting the loading animator makes its repeats rotate the dots.
        loadingAnimator.start();
    }

    public void pause() {
        if (state == ProgressState.PAUSE) {
            return;
        }
        state = ProgressState.PAUSE;
        // Stops the bounce and the dot rotation; invalidate redraws so the label shows the paused
        // percentage.
        cancelBounce();
        loadingAnimator.end();
        invalidate();
    }

    public void resume() {
        if (state == ProgressState.RUNNING) {
            return;
        }

        // The finishing arc animation plays only when coming from one of these states, and not
        // while the first-loading animation is still running. Coming from NOT_STARTED shows the
        // static arc straight away.
        if ((state == ProgressState.PAUSE
             || state == ProgressState.FIRST_LOADING
             || state == ProgressState.LOADING
             || state == ProgressState.ERROR)
            && !startAnimator.isStarted()) {
            finishing = true;
            finishAnimator.start();
        }

        // If progress is already 100 and the completion animators are idle, the checkmark and
        // sparkles are marked done so they appear in final form without replaying.
        if (progress == 100) {
            if (!completeAnimator.isStarted()) {
                completeDone = true;
            }
            if (!tickAnimator.isStarted()) {
                tickDone = true;
            }
        }

        // Setting RUNNING before the start animator ends also stops its end listener from
        // switching to LOADING.
        state = ProgressState.RUNNING;
        startBounce();
        if (loadingAnimator.isStarted()) {
            loadingAnimator.end();
        }
    }

    /**
     * The int values match the integer read from the state attribute in readAttributes.
     */
    public enum ProgressState {
        NOT_STARTED(0),
        FIRST_LOADING(1),
        LOADING(2),
        PAUSE(3),
        RUNNING(4),
        ERROR(5);
        final int value;

        ProgressState(int value) {
            this.value = value;
        }

        /**
         * A linear scan over all constants; any unmatched value falls back to NOT_STARTED.
         */
        public static ProgressState fromValue(int value) {
            for (ProgressState status : values()) {
                if (value == status.value) {
                    return status;
                }
            }
            return NOT_STARTED;
        }
    }
}
