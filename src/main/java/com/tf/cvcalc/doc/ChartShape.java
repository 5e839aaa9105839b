package com.tf.cvcalc.doc;

import com.tf.drawing.DrawingShape;

/**
 * A drawing shape that shows a chart.
 */
public class ChartShape extends DrawingShape {
    private final ChartHolder chart;

    public ChartShape(int shapeId, ChartHolder chart) {
        super(shapeId);
        this.chart = chart;
    }

    public ChartHolder getChartHolder() {
        return chart;
    }
}
