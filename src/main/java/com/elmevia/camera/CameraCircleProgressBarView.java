/*
 * Draws a round record button as a filled disc, a background ring and a progress arc, all on one
 * oval fitted to the view. Color and width setters repaint at once, and setDrawCircle sets how
 * much of the arc shows. An attached CameraProgressController is stopped when the view leaves its
 * window.
 */
package com.elmevia.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The record button: a filled disc inside a background ring, with the progress ring drawn over it
 * clockwise from the top for the percent set by setDrawCircle.
 */
public class CameraCircleProgressBarView extends View {
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int percent;
    private CameraProgressController controller;

    public CameraCircleProgressBarView(Context context) {
        this(context, null);
    }

    public CameraCircleProgressBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        fillPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        backgroundPaint.setColor(Color.GRAY);
        // Gray and white are only defaults until the color setters run; both strokes keep the
        // Paint's default width until the width setters set one.
        progressPaint.setColor(Color.WHITE);
    }

    public void setController(CameraProgressController controller) {
        this.controller = controller;
    }

    public void setFillColor(int color, int alpha) {
        setColor(fillPaint, color, alpha);
    }

    public void setBackgroundProgressColor(int color, int alpha) {
        setColor(backgroundPaint, color, alpha);
    }

    public void setProgressColor(int color, int alpha) {
        setColor(progressPaint, color, alpha);
    }

    public void setProgressBarWidth(int width) {
        progressPaint.setStrokeWidth(width);
        invalidate();
    }

    public void setBackgroundProgressBarWidth(int width) {
        backgroundPaint.setStrokeWidth(width);
        invalidate();
    }

    /** The share of the progress ring drawn, in percent. */
    public void setDrawCircle(int percent) {
        // Clamps to 0..100, so 150 draws the full ring and -5 draws none of it.
        this.percent = Math.max(0, Math.min(100, percent));
        invalidate();
    }

    private void setColor(Paint paint, int color, int alpha) {
        paint.setColor(color);
        // Alpha is set after the color, so it replaces whatever alpha the color value itself
        // carried.
        paint.setAlpha(alpha);
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (controller != null) {
            // Stops the timer so it no longer posts frames for a view that has left its window.
            controller.stop();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Insets the oval by half the wider stroke so neither ring is clipped at the edges; a 10
        // px stroke on a 100 px view gives an oval from 5 to 95.
        float stroke = Math.max(backgroundPaint.getStrokeWidth(), progressPaint.getStrokeWidth());
        float inset = stroke / 2f;
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawOval(bounds, fillPaint);
        canvas.drawOval(bounds, backgroundPaint);
        // Starts at -90 degrees, the top, and sweeps clockwise; percent 25 gives a 90 degree arc
        // ending at the right side.
        canvas.drawArc(bounds, -90f, 360f * percent / 100f, false, progressPaint);
    }
}
