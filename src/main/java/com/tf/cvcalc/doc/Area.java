/*
 * A CellArea met during evaluation, adding column getters under other names and sizes and tests
 * derived from the inclusive bounds.
 */
package com.tf.cvcalc.doc;

/**
 * A reference met while a formula is evaluated.
 */
public class Area extends CellArea {
    public Area(int firstRow, int firstCol, int lastRow, int lastCol) {
        super(firstRow, firstCol, lastRow, lastCol);
    }

    /**
     * Copies the four bounds of the given area.
     */
    public Area(CellArea area) {
        this(area.getFirstRow(), area.getFirstCol(), area.getLastRow(), area.getLastCol());
    }

    public int getFirstColumn() {
        return firstCol;
    }

    public int getLastColumn() {
        return lastCol;
    }

    /**
     * Bounds are inclusive, so rows 2..4 count 3 and a single row counts 1.
     */
    public int getRowCount() {
        return lastRow - firstRow + 1;
    }

    public int getColumnCount() {
        return lastCol - firstCol + 1;
    }

    public boolean isSingleCell() {
        return firstRow == lastRow && firstCol == lastCol;
    }

    public boolean containsColumn(int col) {
        return col >= firstCol && col <= lastCol;
    }

    public boolean containsRow(int row) {
        return row >= firstRow && row <= lastRow;
    }
}
