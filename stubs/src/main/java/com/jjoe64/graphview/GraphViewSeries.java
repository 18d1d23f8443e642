// Stand-in for GraphView 3.x (com.jjoe64:graphview, not served): one named curve of data points.
package com.jjoe64.graphview;

import java.util.Arrays;

public class GraphViewSeries {
    public static class GraphViewSeriesStyle {
        public int color = 0xff0077cc;
        public int thickness = 3;
    }

    String description;
    GraphViewSeriesStyle style;
    private GraphView.GraphViewData[] values;

    public GraphViewSeries(String description, GraphViewSeriesStyle style, GraphView.GraphViewData[] values) {
        this.description = description;
        this.style = style == null ? new GraphViewSeriesStyle() : style;
        this.values = values;
    }

    /** Adds a point, dropping the oldest ones beyond maxDataCount. */
    public void appendData(GraphView.GraphViewData value, boolean scrollToEnd, int maxDataCount) {
        // scrollToEnd is ignored in this stub, unlike GraphView, which scrolls attached graphs to
        // the end.
        GraphView.GraphViewData[] v = Arrays.copyOf(values, values.length + 1);
        v[values.length] = value;
        values = v.length > maxDataCount ? Arrays.copyOfRange(v, v.length - maxDataCount, v.length) : v;
    }

    public void resetData(GraphView.GraphViewData[] values) { this.values = values; }

    public void setTitle(String description) { this.description = description; }

    public void setStyle(GraphViewSeriesStyle style) { this.style = style; }

    public GraphView.GraphViewData[] getValues() { return values; }
}
