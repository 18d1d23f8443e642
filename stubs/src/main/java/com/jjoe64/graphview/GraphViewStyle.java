// Stand-in for GraphView 3.x (com.jjoe64:graphview, not served): colours and text sizes of a graph.
package com.jjoe64.graphview;

import android.graphics.Color;

public class GraphViewStyle {
    int horizontalLabelsColor = Color.DKGRAY, verticalLabelsColor = Color.DKGRAY, gridColor = Color.LTGRAY;
    float textSize = 14, legendTextSize = 14;

    public void setHorizontalLabelsColor(int c) { horizontalLabelsColor = c; }
    public void setVerticalLabelsColor(int c) { verticalLabelsColor = c; }
    public void setGridColor(int c) { gridColor = c; }
    public void setTextSize(float s) { textSize = s; }
    public void setLegendTextSize(float s) { legendTextSize = s; }
}
