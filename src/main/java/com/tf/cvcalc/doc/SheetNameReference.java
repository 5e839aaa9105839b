package com.tf.cvcalc.doc;

/**
 * A reference qualified by a sheet name, as written in the formula.
 */
public class SheetNameReference extends Area {
    private final String sheetName;

    public SheetNameReference(String sheetName, int firstRow, int firstCol, int lastRow, int lastCol) {
        super(firstRow, firstCol, lastRow, lastCol);
        this.sheetName = sheetName;
    }

    public String getSheetName() {
        return sheetName;
    }
}
