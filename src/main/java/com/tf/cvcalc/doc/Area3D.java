package com.tf.cvcalc.doc;

/**
 * A reference qualified by a sheet-table entry; it reaches the sheets first..last.
 */
public class Area3D extends Area {
    protected short refIndex;
    protected int firstSheet;
    protected int lastSheet;

    public Area3D(int refIndex, int firstSheet, int lastSheet, int firstRow, int firstCol, int lastRow, int lastCol) {
        super(firstRow, firstCol, lastRow, lastCol);
        this.refIndex = (short) refIndex;
        this.firstSheet = firstSheet;
        this.lastSheet = lastSheet;
    }

    /** The sheet-table ref index. */
    public short getSheetIndex() {
        return refIndex;
    }

    public int getFirstSheet() {
        return firstSheet;
    }

    public int getLastSheet() {
        return lastSheet;
    }
}
