/*
 * Holds a sheet's drawing shapes in insertion order, and getShape counts from zero in that order,
 * which is how ShapeUtils.findShape scans them.
 */
package com.tf.drawing;

import java.util.ArrayList;
import java.util.List;

/**
 * The shapes of a sheet.
 */
public class IShapeList {
    private List shapes = new ArrayList();

    public void add(DrawingShape shape) {
        shapes.add(shape);
    }

    public int getShapeCount() {
        return shapes.size();
    }

    public DrawingShape getShape(int index) {
        return (DrawingShape) shapes.get(index);
    }
}
