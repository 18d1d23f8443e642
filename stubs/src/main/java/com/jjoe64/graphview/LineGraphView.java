// Stand-in for GraphView 3.x (com.jjoe64:graphview, not served): draws each series as a line,
// optionally filled below.
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

public class LineGraphView extends GraphView {
    private boolean drawBackground;

    public LineGraphView(Context context, String title) {
        super(context, title);
    }

    public void setDrawBackground(boolean drawBackground) { this.drawBackground = drawBackground; }

    @Override
    protected void drawSeries(Canvas canvas, float[] xy, float bottom, GraphViewSeries.GraphViewSeriesStyle style) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(style.color);
        paint.setStrokeWidth(style.thickness);
        paint.setStyle(Paint.Style.STROKE);
        Path line = new Path();
        for (int i = 0; i < xy.length; i += 2) {
            if (i == 0) line.moveTo(xy[0], xy[1]); else line.lineTo(xy[i], xy[i + 1]);
        }
        canvas.drawPath(line, paint);
        if (drawBackground && xy.length > 2) {
            line.lineTo(xy[xy.length - 2], bottom);
            line.lineTo(xy[0], bottom);
            // The fill uses the series colour in this stub, unlike GraphView, which uses a
            // separate background colour.
            paint.setStyle(Paint.Style.FILL);
            paint.setAlpha(seriesBackgroundAlpha);
            canvas.drawPath(line, paint);
        }
    }
}
