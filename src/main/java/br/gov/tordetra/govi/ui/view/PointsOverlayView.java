/*
 * Draws a filled yellow dot at each point handed to setPoints, which stores the array and asks for
 * a redraw. Both constructors share init to build the paint once.
 */
package br.gov.tordetra.govi.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Transparent layer over the camera preview that marks the points where the QR code reader found
 * the code.
 */
public class PointsOverlayView extends View {

    /**
     * Null until setPoints is called, and onDraw draws nothing while it is null.
     */
    private PointF[] points;
    private Paint paint;

    public PointsOverlayView(Context context) {
        super(context);
        init();
    }

    public PointsOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.YELLOW);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Keeps the caller's array without copying it; invalidate schedules onDraw with the new
     * points.
     */
    public void setPoints(PointF[] points) {
        this.points = points;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (points != null) {
            // Converts 5 dp to pixels; at a display density of 2.0 the radius is 10 px.
            float radius = 5 * getResources().getDisplayMetrics().density;
            for (PointF point : points) {
                // Coordinates are drawn as given, so they must already be in this view's pixel
                // space.
                canvas.drawCircle(point.x, point.y, radius, paint);
            }
        }
    }
}
