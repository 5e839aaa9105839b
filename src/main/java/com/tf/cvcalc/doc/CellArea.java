/*
 * A rectangle with inclusive 0-based bounds, readable through get* methods and through AreaRef's
 * shorter names; the set* methods change the spans in place, and the limit checks compare it with
 * a book's largest row and column.
 */
package com.tf.cvcalc.doc;

/**
 * A rectangle of cells, rows and columns 0-based and inclusive.
 */
public class CellArea implements AreaRef {
    protected int firstRow;
    protected int firstCol;
    protected int lastRow;
    protected int lastCol;

    /**
     * All four bounds stay 0: the single cell at row 0, column 0.
     */
    public CellArea() {
    }

    public CellArea(int firstRow, int firstCol, int lastRow, int lastCol) {
        this.firstRow = firstRow;
        this.firstCol = firstCol;
        this.lastRow = lastRow;
        this.lastCol = lastCol;
    }

    public int getFirstRow() {
        return firstRow;
    }

    public int getFirstCol() {
        return firstCol;
    }

    public int getLastRow() {
        return lastRow;
    }

    public int getLastCol() {
        return lastCol;
    }

    public int firstRow() {
        return firstRow;
    }

    public int lastRow() {
        return lastRow;
    }

    public int firstCol() {
        return firstCol;
    }

    public int lastCol() {
        return lastCol;
    }

    public boolean intersects(AreaRef other) {
        // Overlap is tested on both axes with inclusive bounds, so sharing one edge cell counts:
        // rows 0..2 and 2..5 intersect.
        return other.firstRow() <= lastRow && other.lastRow() >= firstRow && other.firstCol() <= lastCol && other.lastCol() >= firstCol;
    }

    public boolean contains(int row, int col) {
        return row >= firstRow && row <= lastRow && col >= firstCol && col <= lastCol;
    }

    public void setRow(int row) {
        setRowSpan(row, row);
    }

    public void setCol(int col) {
        setColSpan(col, col);
    }

    public void setRowSpan(int first, int last) {
        firstRow = first;
        lastRow = last;
    }

    public void setColSpan(int first, int last) {
        firstCol = first;
        lastCol = last;
    }

    /**
     * Only the last bounds are compared here and only the first bounds in isOutside, so an area
     * can be neither: with a largest row of 10, rows 8..12 are not within and not outside.
     */
    public boolean isWithin(BookLimits limits) {
        return lastRow <= limits.getMaxRow() && lastCol <= limits.getMaxColumn();
    }

    public boolean isOutside(BookLimits limits) {
        return firstRow > limits.getMaxRow() || firstCol > limits.getMaxColumn();
    }

    /**
     * The book builds the reference from the same four bounds.
     */
    public AreaRef toReference(Workbook book) {
        return book.createAreaRef(firstRow, firstCol, lastRow, lastCol);
    }
}
