/*
 * Binds one SheetCells so that selections made through it can report that sheet's index; forSheet
 * is the only way to build one.
 */
package com.tf.cvcalc.doc;

/**
 * Makes ranges bound to one sheet.
 */
public class RangeFactory {
    private final SheetCells sheet;

    private RangeFactory(SheetCells sheet) {
        this.sheet = sheet;
    }

    public static RangeFactory forSheet(SheetCells sheet) {
        return new RangeFactory(sheet);
    }

    public SheetCells getSheet() {
        return sheet;
    }
}
