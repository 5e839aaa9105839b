package com.tf.cvcalc.doc;

/**
 * A rectangular reference as the recalculation engine registers it.
 */
public interface AreaRef {
    int firstRow();

    int lastRow();

    int firstCol();

    int lastCol();

    boolean intersects(AreaRef other);
}
