package com.tf.calc.doc;

import com.tf.cvcalc.base.formula.ErrorValue;
import com.tf.cvcalc.doc.Area;
import com.tf.cvcalc.doc.CellArea;
import com.tf.cvcalc.doc.util.CellEntry;
import com.tf.cvcalc.doc.formula.FormulaCalcException;

/**
 * An array formula over a range: one formula, evaluated for each cell of the range at that cell's
 * offset. It lives in its sheet's range list.
 */
public class CellRangeRecord extends CalcRecord {
    private Area area;
    private Object[][] values;

    public CellRangeRecord(int sheetIndex, CellArea area, byte[] formula) {
        super(sheetIndex, formula);
        this.area = new Area(area);
    }

    public Area getRange() {
        return area;
    }

    public CellArea getArea() {
        return area;
    }

    /** The value at a cell of the range; null before the first calculation. */
    public Object getValue(int row, int col) {
        return values == null ? null : values[row - area.getFirstRow()][col - area.getFirstCol()];
    }

    /** Puts the record into the sheet's range list at recNum (replacing), or last for -1. */
    public void relocate(SpreadsheetDoc book, int sheetIndex, short recNum) {
        this.sheetIndex = sheetIndex;
        book.getSheet(sheetIndex).getRangeRecords().set(recNum, this);
    }

    public void calculate(SpreadsheetDoc book) {
        Object[][] result = new Object[area.getRowCount()][area.getColumnCount()];
        for (int r = 0; r < result.length; r++) {
            for (int c = 0; c < result[r].length; c++) {
                try {
                    result[r][c] = calculator(book).computeValue(102, formula, sheetIndex, area.getFirstRow(), area.getFirstCol(), r, c, area);
                } catch (FormulaCalcException e) {
                    result[r][c] = new ErrorValue((byte) 2);
                }
                CellEntry member = book.getSheet(sheetIndex).getCell(area.getFirstRow() + r, area.getFirstCol() + c);
                if (member instanceof CellFormulaRecord) {
                    ((CellFormulaRecord) member).setValue(result[r][c]);
                }
            }
        }
        values = result;
        setDirty(false);
    }

    public Object clone() {
        CellRangeRecord copy = (CellRangeRecord) super.clone();
        copy.area = new Area(area);
        copy.values = null;
        return copy;
    }
}
