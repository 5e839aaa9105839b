package com.tf.calc.doc;

import com.tf.calc.doc.formula.calculation.ReferenceTree;
import com.tf.cvcalc.doc.SheetCells;
import com.tf.cvcalc.doc.util.CellEntry;
import com.tf.drawing.IShapeList;

/**
 * A sheet of a SpreadsheetDoc: cells, the reference tree of the formulas that read them, shapes,
 * and for a chart sheet (type 2) its chart.
 */
public class SheetModel extends SheetCells {
    public static final int CHART_SHEET = 2;

    private ReferenceTree referenceTree = new ReferenceTree();
    private IShapeList shapes = new IShapeList();
    private int sheetType;
    private ChartRecord chart;

    public SheetModel(SpreadsheetDoc book, int index, String name) {
        super(book, index, name);
    }

    /** A formula placed here learns its position; the formulas that read the cell become dirty. */
    public void setCell(int row, int col, CellEntry entry) {
        if (entry instanceof CellFormulaRecord) {
            ((CellFormulaRecord) entry).place(index, row, col);
        }
        super.setCell(row, col, entry);
        referenceTree.markDirty(book, index, row, col);
    }

    public ReferenceTree getReferenceTree() {
        return referenceTree;
    }

    public int getSheetType() {
        return sheetType;
    }

    public ChartRecord getChartRecord() {
        return chart;
    }

    /** Makes this a chart sheet showing the chart. */
    public void setChartRecord(ChartRecord chart) {
        this.chart = chart;
        sheetType = CHART_SHEET;
    }

    public IShapeList getShapes() {
        return shapes;
    }

    public int getMaxRow() {
        return book.getMaxRow();
    }

    public int getMaxColumn() {
        return book.getMaxColumn();
    }

    public int getColumnLimit() {
        return getMaxColumn();
    }

    public int getLastColumn() {
        return getMaxColumn();
    }

    public short getRangeIndex(int row, int col) {
        return (short) getRangeRecords().indexAt(row, col);
    }
}
