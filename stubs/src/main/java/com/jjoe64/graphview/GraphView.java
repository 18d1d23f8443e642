// Stand-in for GraphView 3.x (com.jjoe64:graphview, not served): a view that draws its series on
// scaled axes with a title, labels and a legend; touch scrolls (and pinch zooms) the x range.
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class GraphView extends View {
    public enum LegendAlign { MIDDLE, BOTTOM }

    public static class GraphViewData {
        private final double x, y;

        public GraphViewData(double x, double y) { this.x = x; this.y = y; }
        public double getX() { return x; }
        public double getY() { return y; }
    }

    private final List<GraphViewSeries> series = new ArrayList<>();
    private final GraphViewStyle style = new GraphViewStyle();
    private String title;
    private boolean showLegend, scrollable, scalable, manualMaxY;
    private LegendAlign legendAlign = LegendAlign.MIDDLE;
    private CustomLabelFormatter labelFormatter;
    private float maxYOverFlow = 1f;
    private Integer manualYMinBound;
    int seriesBackgroundAlpha = 50;
    private double maxY, viewStart, viewSize, lastTouchX;
    private final ScaleGestureDetector scaleDetector;

    public GraphView(Context context, String title) {
        super(context);
        this.title = title;
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                viewSize = Math.max(1, (viewSize > 0 ? viewSize : maxX() - minX()) / d.getScaleFactor());
                invalidate();
                return true;
            }
        });
    }

    protected abstract void drawSeries(Canvas canvas, float[] xy, float bottom, GraphViewSeries.GraphViewSeriesStyle style);

    public void setTitle(String title) { this.title = title; }
    public void addSeries(GraphViewSeries s) { series.add(s); }
    public void setShowLegend(boolean showLegend) { this.showLegend = showLegend; }
    public void setLegendAlign(LegendAlign legendAlign) { this.legendAlign = legendAlign; }
    public void setScrollable(boolean scrollable) { this.scrollable = scrollable; }
    public void setScalable(boolean scalable) { this.scalable = scalable; }
    public void setCustomLabelFormatter(CustomLabelFormatter f) { labelFormatter = f; }
    /** The y axis reaches this factor above the highest value, e.g. 1.3 for 30 % headroom. */
    public void setMaxYOverFlowPerCent(float factor) { maxYOverFlow = factor; }
    public void setManualYMinBound(int minY) { manualYMinBound = minY; }
    public void setSeriesBackgroundAlpha(int alpha) { seriesBackgroundAlpha = alpha; }
    /** While set, the y axis keeps the highest maximum it has shown instead of shrinking. */
    public void setManualMaxY(boolean manualMaxY) { this.manualMaxY = manualMaxY; if (!manualMaxY) maxY = 0; }
    public GraphViewStyle getGraphViewStyle() { return style; }
    public void redrawAll() { invalidate(); }

    private double minX() {
        double m = Double.MAX_VALUE;
        for (GraphViewSeries s : series) for (GraphViewData d : s.getValues()) m = Math.min(m, d.getX());
        return m == Double.MAX_VALUE ? 0 : m;
    }

    private double maxX() {
        double m = -Double.MAX_VALUE;
        for (GraphViewSeries s : series) for (GraphViewData d : s.getValues()) m = Math.max(m, d.getX());
        return m == -Double.MAX_VALUE ? 1 : m;
    }

    /**
     * Without a formatter, this stub always gives one decimal in US format. GraphView 3.x instead
     * uses a NumberFormat for the default locale, with the number of decimals chosen from the axis
     * range.
     */
    private String label(double value, boolean isX) {
        String s = labelFormatter == null ? null : labelFormatter.formatLabel(value, isX);
        return s != null ? s : String.format(Locale.US, "%.1f", value);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (scalable) scaleDetector.onTouchEvent(e);
        if (scrollable && viewSize > 0 && e.getActionMasked() == MotionEvent.ACTION_MOVE && !scaleDetector.isInProgress()) {
            viewStart -= (e.getX() - lastTouchX) * viewSize / getWidth();
            invalidate();
        }
        lastTouchX = e.getX();
        return scrollable || scalable;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float w = getWidth(), h = getHeight(), ts = style.textSize, left = ts * 4, top = ts * 2;
        float legend = showLegend ? (style.legendTextSize + 4) * series.size() : 0;
        float bottom = h - ts * 2 - (legendAlign == LegendAlign.BOTTOM ? legend : 0);
        double x0 = minX(), x1 = maxX();
        if (viewSize > 0) {
            x0 = Math.max(x0, Math.min(x0 + viewStart, x1 - viewSize));
            x1 = x0 + viewSize;
        }
        double y0 = manualYMinBound != null ? manualYMinBound : Double.MAX_VALUE, y1 = 0;
        for (GraphViewSeries s : series) for (GraphViewData d : s.getValues()) {
            if (manualYMinBound == null) y0 = Math.min(y0, d.getY());
            y1 = Math.max(y1, d.getY() * maxYOverFlow);
        }
        if (y0 == Double.MAX_VALUE) y0 = 0;
        maxY = manualMaxY ? Math.max(maxY, y1) : y1;
        y1 = maxY > y0 ? maxY : y0 + 1;
        if (x1 <= x0) x1 = x0 + 1;

        paint.setTextSize(ts);
        for (int i = 0; i <= 4; i++) {
            float gy = bottom - (bottom - top) * i / 4, gx = left + (w - left) * i / 4;
            paint.setColor(style.gridColor);
            canvas.drawLine(left, gy, w, gy, paint);
            canvas.drawLine(gx, top, gx, bottom, paint);
            paint.setColor(style.verticalLabelsColor);
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(label(y0 + (y1 - y0) * i / 4, false), 0, gy, paint);
            paint.setColor(style.horizontalLabelsColor);
            paint.setTextAlign(i == 0 ? Paint.Align.LEFT : i == 4 ? Paint.Align.RIGHT : Paint.Align.CENTER);
            canvas.drawText(label(x0 + (x1 - x0) * i / 4, true), gx, bottom + ts * 1.2f, paint);
        }
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(style.verticalLabelsColor);
        if (title != null) canvas.drawText(title, w / 2, ts * 1.2f, paint);

        canvas.save();
        canvas.clipRect(left, 0, w, bottom);
        for (GraphViewSeries s : series) {
            GraphViewData[] v = s.getValues();
            float[] xy = new float[v.length * 2];
            for (int i = 0; i < v.length; i++) {
                xy[2 * i] = (float) (left + (v[i].getX() - x0) / (x1 - x0) * (w - left));
                xy[2 * i + 1] = (float) (bottom - (v[i].getY() - y0) / (y1 - y0) * (bottom - top));
            }
            drawSeries(canvas, xy, bottom, s.style);
        }
        canvas.restore();

        if (showLegend) {
            paint.setTextSize(style.legendTextSize);
            paint.setTextAlign(Paint.Align.LEFT);
            float ly = legendAlign == LegendAlign.BOTTOM ? h - legend - 4 : (h - legend) / 2;
            for (GraphViewSeries s : series) {
                ly += style.legendTextSize + 4;
                paint.setColor(s.style.color);
                canvas.drawRect(left, ly - style.legendTextSize * 0.8f, left + style.legendTextSize, ly, paint);
                paint.setColor(style.horizontalLabelsColor);
                if (s.description != null) canvas.drawText(s.description, left + style.legendTextSize * 1.5f, ly, paint);
            }
        }
    }
}
