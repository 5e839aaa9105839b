package com.tf.calc.doc;

import com.tf.cvcalc.doc.AreaRef;
import com.tf.cvcalc.doc.CellArea;

/**
 * Anything whose formulas the engine registers and recalculates: cells, array formulas, names and
 * charts.
 */
public interface FormulaItem extends Cloneable {
    /** The references of the last dependency pass; null when there are none. */
    AreaRef[] getReferences();

    void setReferences(AreaRef[] references);

    /** The value pass: evaluates the formulas and stores what they give. */
    void calculate(SpreadsheetDoc book);

    void setMarked(boolean marked);

    boolean isMarked();

    int getSheetIndex();

    /** Rows (rows true) or columns inserted (delta > 0) or deleted at the area of the sheet. */
    void shiftReferences(SpreadsheetDoc book, int sheet, CellArea area, int delta, boolean rows);

    void moveReferences(SpreadsheetDoc book, int sheet1, CellArea area1, int sheet2, CellArea area2);

    Object clone();
}
