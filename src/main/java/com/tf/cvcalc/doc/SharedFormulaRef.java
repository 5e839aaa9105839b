package com.tf.cvcalc.doc;

/**
 * A sheet-qualified reference as evaluation pushes it. The engine registers it in every sheet its
 * ref entry spans.
 */
public class SharedFormulaRef extends Area3D {
    public SharedFormulaRef(int refIndex, int firstSheet, int lastSheet, int firstRow, int firstCol, int lastRow, int lastCol) {
        super(refIndex, firstSheet, lastSheet, firstRow, firstCol, lastRow, lastCol);
    }

    public int getSheetRefIndex() {
        return refIndex;
    }

    /** True when the ref entry is valid and spans the sheet. */
    public boolean belongsTo(int sheetIndex, Workbook book) {
        SheetRefEntry entry = (SheetRefEntry) book.getSheetTable().getRefEntry(refIndex);
        return !entry.isInvalid() && entry.getFirstSheet() <= sheetIndex && sheetIndex <= entry.getLastSheet();
    }
}
