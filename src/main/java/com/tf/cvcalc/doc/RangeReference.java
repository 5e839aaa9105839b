package com.tf.cvcalc.doc;

/**
 * A reference to a rectangle of the current sheet.
 */
public class RangeReference extends Area {
    public RangeReference(int firstRow, int firstCol, int lastRow, int lastCol) {
        super(firstRow, firstCol, lastRow, lastCol);
    }
}
