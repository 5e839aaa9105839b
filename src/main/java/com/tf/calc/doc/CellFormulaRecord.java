package com.tf.calc.doc;

import com.tf.cvcalc.base.formula.ErrorValue;
import com.tf.cvcalc.doc.CellArea;
import com.tf.cvcalc.doc.formula.FormulaCalcException;

/**
 * A formula in a cell. SheetModel.setCell places it; a cell inside an array formula's range is a
 * member of that array formula and takes its value at its own offset.
 */
public class CellFormulaRecord extends CalcRecord {
    /** Ends the calculation chain. */
    public static final CellFormulaRecord END_OF_CHAIN = new CellFormulaRecord(null);

    private int row;
    private int col;

    public CellFormulaRecord(byte[] formula) {
        super(-1, formula);
    }

    void place(int sheetIndex, int row, int col) {
        this.sheetIndex = sheetIndex;
        this.row = row;
        this.col = col;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

    public int getColumn() {
        return col;
    }

    /** A formula that now sits in area2 of another sheet came from area1: its own references read sheet1. */
    public void moveReferences(SpreadsheetDoc book, int sheet1, CellArea area1, int sheet2, CellArea area2) {
        int from = sheetIndex == sheet2 && sheet1 != sheet2 && area2.contains(row, col) ? sheet1 : sheetIndex;
        formula = book.getFormulaManager().getAdjuster().move(formula, from, sheetIndex, sheet1, area1, sheet2, area2);
    }

    void setValue(Object value) {
        this.value = value;
    }

    public void calculate(SpreadsheetDoc book) {
        if (formula == null) {
            return;
        }
        CellRangeRecord range = book.getSheet(sheetIndex).getRangeRecords().findAt(row, col);
        try {
            if (range != null) {
                value = calculator(book).computeValue(102, formula, sheetIndex, range.getArea().getFirstRow(), range.getArea().getFirstCol(),
                    row - range.getArea().getFirstRow(), col - range.getArea().getFirstCol(), range.getRange());
            } else {
                value = calculator(book).computeValue(100, formula, sheetIndex, row, col, -1, -1, null);
            }
        } catch (FormulaCalcException e) {
            value = new ErrorValue((byte) 2);
        }
        setDirty(false);
    }
}
