/*
 * Fills fixed vector shapes onto a caller's Canvas, using hard-coded path coordinates in a local
 * unit space that the caller sizes through a scale factor. Each routine wraps its drawing in
 * canvas.save() and canvas.restore(), so the transforms it adds do not leak into the caller's
 * later drawing. Any transforms the caller set beforehand still apply, so each shape is placed
 * relative to the canvas origin as it stands. Every call builds its own Path and Paint and keeps
 * nothing afterwards, so the routines share no state and can be called in any order.
 */
package jp.co.weltalin.android.ybackup.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import java.util.Stack;

final class VectorIcons {

    /**
     * Fills one opaque shape whose outline spans ±38.76 horizontally and ±43.35 vertically around
     * the origin, so it turns about its own centre. Its wide part reaches x ±38.76 near y 0, and a
     * narrower part from x -17.49 to 17.27 runs down to y 43.35. Since each canvas call composes
     * onto the earlier ones, a path point is scaled first, then rotated by -degrees, then moved to
     * (39.35, 43.23).
     */
    public static void drawRotatedIcon(Canvas canvas, float scale, float degrees){
        // Make a new stack to track linear matrix transformations
        Stack<Matrix> stack = new Stack<Matrix>();
        stack.push(new Matrix());

        // drawIGroup
        int drawIGroupFillColor = Color.argb(255, 242, 102, 68);
        // save() has to come before the three transforms so that the restore() at the end removes
        // all of them.
        canvas.save();

        // Translate (39.35, 43.23)
        canvas.translate(39.35f, 43.23f);
        stack.peek().postTranslate(39.35f, 43.23f);

        // Rotate
        canvas.rotate(-degrees);
        stack.peek().postRotate(-degrees);

        // Scale
        canvas.scale(scale, scale);
        stack.peek().postScale(scale, scale);

        // drawIBounds
        RectF drawIBounds = new RectF(-38.76f, -43.35f, 38.76f, 43.35f);

        // drawIPath
        Path drawIPath = new Path();
        drawIPath.moveTo(17.27f, 2.25f);
        drawIPath.lineTo(36.36f, 2.25f);
        drawIPath.lineTo(36.36f, 2.25f);
        drawIPath.cubicTo(37.69f, 2.25f, 38.76f, 1.18f, 38.76f, -0.15f);
        drawIPath.cubicTo(38.76f, -0.72f, 38.55f, -1.28f, 38.18f, -1.72f);
        drawIPath.lineTo(3.89f, -41.52f);
        drawIPath.lineTo(3.89f, -41.53f);
        drawIPath.cubicTo(1.97f, -43.74f, -1.38f, -43.97f, -3.59f, -42.05f);
        drawIPath.cubicTo(-3.78f, -41.89f, -3.95f, -41.71f, -4.11f, -41.53f);
        drawIPath.lineTo(-38.14f, -2.03f);
        drawIPath.lineTo(-38.13f, -2.04f);
        drawIPath.cubicTo(-39.07f, -0.96f, -38.95f, 0.68f, -37.87f, 1.62f);
        drawIPath.cubicTo(-37.4f, 2.03f, -36.8f, 2.25f, -36.17f, 2.25f);
        drawIPath.lineTo(-17.49f, 2.25f);
        drawIPath.lineTo(-17.49f, 40.18f);
        drawIPath.lineTo(-17.5f, 40.17f);
        drawIPath.cubicTo(-17.5f, 41.92f, -16.07f, 43.35f, -14.31f, 43.35f);
        drawIPath.lineTo(14.75f, 43.35f);
        drawIPath.lineTo(14.75f, 43.35f);
        drawIPath.cubicTo(16.14f, 43.35f, 17.27f, 42.22f, 17.27f, 40.84f);
        drawIPath.lineTo(17.27f, 2.25f);
        drawIPath.close();
        Paint drawIPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The fill type is set before drawPath, because the path is filled with whatever fill type
        // it holds at draw time.
        drawIPath.setFillType(Path.FillType.EVEN_ODD);
        drawIPaint.setStyle(Paint.Style.FILL);
        drawIPaint.setColor(drawIGroupFillColor);
        canvas.drawPath(drawIPath, drawIPaint);

        // Reset transformation matrix to previous state
        canvas.restore();
    }

    /**
     * Fills a white outline inside a 210 by 136 box whose top-left corner is the canvas origin, so
     * the drawn size is that box times scale; scale 0.5 gives 105 by 68. No translate or rotate is
     * applied, so its placement comes only from the caller's canvas.
     */
    public static void drawCloud(Canvas canvas, float scale){
        // Make a new stack to track linear matrix transformations
        Stack<Matrix> stack = new Stack<Matrix>();
        stack.push(new Matrix());

        // drawCloudGroup
        int drawCloudGroupFillColor = Color.argb(255, 255, 255, 255);
        canvas.save();

        // Scale
        canvas.scale(scale, scale);
        stack.peek().postScale(scale, scale);

        // drawCloudBounds
        RectF drawCloudBounds = new RectF(0f, 0f, 210f, 136f);

        // drawCloudPath
        Path drawCloudPath = new Path();
        // The contour starts near the right side at y 74.67, curves over the top to the left,
        // rounds the lower-left corner, runs along y 136 to the lower-right corner and closes back
        // at its start.
        drawCloudPath.moveTo(180.58f, 74.67f);
        drawCloudPath.lineTo(180.14f, 74.67f);
        drawCloudPath.lineTo(180.08f, 74.85f);
        drawCloudPath.cubicTo(189.32f, 44.82f, 173.76f, 12.56f, 145.31f, 2.8f);
        drawCloudPath.cubicTo(122, -5.19f, 96.51f, 4.34f, 83.16f, 26.04f);
        drawCloudPath.lineTo(82.76f, 26.23f);
        drawCloudPath.cubicTo(62.75f, 17.26f, 39.64f, 27.12f, 31.15f, 48.25f);
        drawCloudPath.cubicTo(27.71f, 56.79f, 27.08f, 66.29f, 29.36f, 75.25f);
        drawCloudPath.lineTo(29.44f, 74.67f);
        drawCloudPath.cubicTo(13.18f, 74.67f, 0f, 88.59f, 0f, 105.76f);
        drawCloudPath.lineTo(0f, 105.77f);
        drawCloudPath.lineTo(0f, 105.79f);
        drawCloudPath.cubicTo(0f, 122.96f, 13.18f, 136f, 29.45f, 136f);
        drawCloudPath.lineTo(180.58f, 136f);
        drawCloudPath.lineTo(180.56f, 136f);
        drawCloudPath.cubicTo(196.83f, 136f, 210.01f, 122.96f, 210f, 105.79f);
        drawCloudPath.lineTo(210f, 105.77f);
        drawCloudPath.lineTo(210f, 105.76f);
        drawCloudPath.cubicTo(210.01f, 88.58f, 196.83f, 74.67f, 180.56f, 74.67f);
        drawCloudPath.lineTo(180.58f, 74.67f);
        drawCloudPath.close();
        Paint drawCloudPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        drawCloudPath.setFillType(Path.FillType.EVEN_ODD);
        drawCloudPaint.setStyle(Paint.Style.FILL);
        drawCloudPaint.setColor(drawCloudGroupFillColor);
        canvas.drawPath(drawCloudPath, drawCloudPaint);

        // Reset transformation matrix to previous state
        canvas.restore();
    }

    /**
     * Fills an opaque circle spanning 0 to 66.99 on both axes, centred near (33.49, 33.49), then
     * paints two white shapes over it. The order matters: the white shapes come after the circle,
     * so they stay visible on top of it. At scale 0.5 the whole icon covers about 33.5 by 33.5
     * units.
     */
    public static void drawRecordIcon(Canvas canvas, float scale){
        // Make a new stack to track linear matrix transformations
        Stack<Matrix> stack = new Stack<Matrix>();
        stack.push(new Matrix());

        // drawRecordIconGroup
        int drawRecordIconGroupFillColor = Color.argb(255, 242, 60, 68);
        int drawRecordIconGroup0FillColor = Color.argb(255, 255, 255, 255);
        canvas.save();

        // Scale
        canvas.scale(scale, scale);
        stack.peek().postScale(scale, scale);

        // drawRecordIconBounds
        RectF drawRecordIconBounds = new RectF(-0f, 0f, 66.99f, 66.99f);

        // drawRecordIconPath
        Path drawRecordIconPath = new Path();
        drawRecordIconPath.moveTo(66.99f, 33.5f);
        drawRecordIconPath.lineTo(66.99f, 33.49f);
        drawRecordIconPath.cubicTo(66.99f, 51.99f, 51.99f, 66.99f, 33.49f, 66.99f);
        drawRecordIconPath.cubicTo(15f, 66.99f, -0f, 51.99f, -0f, 33.49f);
        drawRecordIconPath.cubicTo(-0f, 15f, 15f, 0f, 33.49f, 0f);
        drawRecordIconPath.lineTo(33.49f, 0f);
        drawRecordIconPath.cubicTo(51.99f, 0f, 66.99f, 15f, 66.99f, 33.49f);
        drawRecordIconPath.lineTo(66.99f, 33.5f);
        drawRecordIconPath.close();
        Paint drawRecordIconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        drawRecordIconPaint.setStyle(Paint.Style.FILL);
        drawRecordIconPaint.setColor(drawRecordIconGroupFillColor);
        canvas.drawPath(drawRecordIconPath, drawRecordIconPaint);

        // recordIconRect
        RectF recordIconRect = new RectF(29.33f, 13.4f, 39.38f, 38.55f);

        // recordIconPath (rect with rounded corners)
        Path recordIconPath = new Path();
        // A white rectangle 10.05 wide, from y 13.4 to 38.55, with corners rounded by 5 units on
        // both axes.
        recordIconPath.addRoundRect(recordIconRect, 5f, 5f, Path.Direction.CW);
        Paint recordIconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        recordIconPaint.setStyle(Paint.Style.FILL);
        recordIconPaint.setColor(drawRecordIconGroup0FillColor);
        canvas.drawPath(recordIconPath, recordIconPaint);

        // recordIconDot
        RectF recordIconDot = new RectF(29.31f, 43.55f, 39.36f, 53.6f);

        Path recordIconDotPath = new Path();
        recordIconDotPath.addOval(recordIconDot, Path.Direction.CW);
        Paint recordIconDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        recordIconDotPaint.setStyle(Paint.Style.FILL);
        recordIconDotPaint.setColor(drawRecordIconGroup0FillColor);
        canvas.drawPath(recordIconDotPath, recordIconDotPaint);

        // Reset transformation matrix to previous state
        canvas.restore();
    }

    /**
     * Fills a four-pointed shape whose tips are at (26.7, 0), (0, 34.35), (26.7, 68) and (53.4,
     * 34.35), so at scale 1 it fills a 53.4 by 68 box from the origin. Each cubic's control points
     * lie toward the middle, so the sides between tips curve inward.
     */
    public static void drawSparkle(Canvas canvas, float alpha, float scale) {
        // Make a new stack to track linear matrix transformations
        Stack<Matrix> stack = new Stack<Matrix>();
        stack.push(new Matrix());

        // drawSparkleGroup
        int argb = Color.argb(255, 248, 231, 38);
        // Below 0.99 the alpha is 255 × (alpha + 1), capped at 255, so -1 gives 0, -0.5 gives 127
        // and 0 gives 255. From 0.99 upward the colour is fully opaque.
        int drawSparkleGroupFillColor = alpha < 0.99 ? Color.argb(Math.min(255, (int) (255 * (alpha + 1))), 248, 231, 38) : argb;
        canvas.save();

        // Scale
        canvas.scale(scale, scale);
        stack.peek().postScale(scale, scale);

        // drawSparklePath
        Path drawSparklePath = new Path();
        drawSparklePath.moveTo(26.7f, 0f);
        drawSparklePath.cubicTo(26.7f, 14.46f, 11.36f, 34.2f, 0f, 34.35f);
        drawSparklePath.cubicTo(11.35f, 34.2f, 26.7f, 53.54f, 26.7f, 68f);
        drawSparklePath.cubicTo(26.7f, 53.54f, 42.04f, 34.2f, 53.4f, 34.35f);
        drawSparklePath.cubicTo(42.01f, 34.2f, 26.7f, 14.46f, 26.7f, 0f);
        drawSparklePath.close();
        Paint drawSparklePathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        drawSparklePathPaint.setStyle(Paint.Style.FILL);
        // The translucency comes only from the computed colour's alpha, since the paint's own
        // alpha is never set.
        drawSparklePathPaint.setColor(drawSparkleGroupFillColor);
        canvas.drawPath(drawSparklePath, drawSparklePathPaint);

        // Reset transformation matrix to previous state
        canvas.restore();
    }
}
