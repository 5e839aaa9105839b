package com.tf.cvcalc.doc.util;

import com.tf.drawing.DrawingShape;
import com.tf.drawing.IShapeList;

/**
 * Shape look-ups.
 */
public class ShapeUtils {
    /** The shape with the id, or null. */
    public static DrawingShape findShape(IShapeList shapes, int shapeId) {
        for (int i = 0; i < shapes.getShapeCount(); i++) {
            if (shapes.getShape(i).getShapeId() == shapeId) {
                return shapes.getShape(i);
            }
        }
        return null;
    }
}
