package com.tf.drawing;

/**
 * A shape drawn on a sheet.
 */
public class DrawingShape {
    private final int shapeId;

    public DrawingShape(int shapeId) {
        this.shapeId = shapeId;
    }

    public int getShapeId() {
        return shapeId;
    }
}
