/*
 * A one-sheet Area3D that starts with ref index 0 and the given sheet at both ends; its sheet and
 * ref index are reset in place, and its row and columns through the Area3D setters.
 */
package com.tf.cvcalc.doc;

/**
 * A movable probe for one cell or one row of cells.
 */
public class SheetCellRef extends Area3D {
    public SheetCellRef(int sheet, int row, int col) {
        super(0, sheet, sheet, row, col, row, col);
    }

    public void setSheet(int sheet) {
        firstSheet = sheet;
        lastSheet = sheet;
    }

    public void setSheetRef(int refIndex) {
        this.refIndex = (short) refIndex;
    }

    public void moveToRow(int row) {
        setRow(row);
    }

    public void setColumns(int first, int last) {
        setColSpan(first, last);
    }

    public void moveToColumn(int col) {
        setCol(col);
    }
}
