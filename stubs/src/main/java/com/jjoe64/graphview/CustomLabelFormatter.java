// Stand-in for GraphView 3.x (com.jjoe64:graphview, not served): formats the axis labels.
package com.jjoe64.graphview;

public interface CustomLabelFormatter {
    String formatLabel(double value, boolean isValueX);
}
