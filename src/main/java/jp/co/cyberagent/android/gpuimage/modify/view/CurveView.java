/*
 * Draws a debug plot of a brightness curve in a 0–255 space scaled to the view: a red grid, the
 * curve as a polyline and its control points as circles, with the origin at the bottom-left. The
 * curve and points live in static fields set by setsRgbCompositeCurve, so every instance shows the
 * same data, and new data appears on the next onDraw. Nothing is drawn unless
 * PgGPUImageBrightnessCurveFilter.CURVE_DEBUG is true.
 */
package jp.co.cyberagent.android.gpuimage.modify.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

import jp.co.cyberagent.android.gpuimage.modify.PgGPUImageBrightnessCurveFilter;

public class CurveView extends View {

    private static final int GRID_NUM = 5;
    private Paint paint = new Paint();
    /**
     * Holds per-index offsets from the identity line; entry i is drawn at height i plus the entry.
     */
    private static ArrayList<Float> sRgbCompositeCurve;
    private float preX = 0;
    private float preY = 0;
    /**
     * Holds points in 0–1 units, which are scaled by 255 before the pixel ratio is applied.
     */
    private static PointF[] sControlPoints;

    public CurveView(Context context) {
        this(context, null);
    }

    public CurveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint.setColor(Color.RED);
        paint.setAntiAlias(true);
    }

    public static void setsRgbCompositeCurve(ArrayList<Float> rgbCompositeCurve, PointF[] controlPoints) {
        sRgbCompositeCurve = rgbCompositeCurve;
        sControlPoints = controlPoints;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!PgGPUImageBrightnessCurveFilter.CURVE_DEBUG) {
            return;
        }
        float width = getWidth();
        float height = getHeight();

        // Pixels per curve unit; for example, a 510-wide view gives 2, so index 255 lands at the
        // right edge.
        float wRatio = width / 255.0f;
        float hRatio = height / 255.0f;

        // Flip the y axis so the origin is at the bottom-left corner
        canvas.save();
        canvas.scale(1, -1);
        canvas.translate(0, -1 * height);

        for (int i = 0; i < GRID_NUM; i++) {
            // Because i runs from 0 to 4, lines sit at 0%, 20% and so on up to 80%, with no line
            // at the far edge.
            canvas.drawLine(width * i / GRID_NUM, 0, width * i / GRID_NUM, height, paint);
            canvas.drawLine(0, height * i / GRID_NUM, width, height * i / GRID_NUM, paint);
        }
        if (null != sRgbCompositeCurve) {
            // Each drawing starts the curve from the origin again.
            preX = 0;
            preY = 0;
            for (int i = 0; i < sRgbCompositeCurve.size(); i++) {
                float x = i;
                float y = i + sRgbCompositeCurve.get(i);
                canvas.drawLine(wRatio * preX, hRatio * preY, wRatio * x, hRatio * y, paint);
                preX = x;
                preY = y;
            }
        }
        if (sControlPoints != null) {
            for (PointF point : sControlPoints) {
                canvas.drawCircle(point.x * 255f * wRatio, point.y * 255f * hRatio, 10, paint);
            }
        }
        canvas.restore();
    }

}
