/*
 * Test fixture that builds a two-sheet book and drives one RecalcEngine for it. Formulas are
 * parsed by the book's formula manager. place only sets the cell, put also recalculates it through
 * the engine, and edit sets a constant and then flushes a one-cell selection over it. Tests can
 * therefore choose exactly when a formula is entered and when dependents are updated.
 */
package com.tf.calc.doc.formula.calculation;

import com.tf.calc.doc.CellFormulaRecord;
import com.tf.calc.doc.SheetModel;
import com.tf.calc.doc.SpreadsheetDoc;
import com.tf.cvcalc.doc.CellArea;
import com.tf.cvcalc.doc.RangeFactory;
import com.tf.cvcalc.doc.RangeSelection;
import com.tf.cvcalc.doc.util.CellEntry;

/**
 * A workbook built as a caller builds one: Sheet1 and Sheet2, constants and formulas.
 */
class Books {
    final SpreadsheetDoc book = new SpreadsheetDoc();
    final SheetModel sheet = book.addSheet("Sheet1");
    final SheetModel sheet2 = book.addSheet("Sheet2");
    RecalcEngine engine;

    byte[] parse(String text) throws Exception {
        return book.getFormulaManager().getParser().parse(text);
    }

    /** Places the formula without entering it. */
    CellFormulaRecord place(SheetModel at, int row, int col, String text) throws Exception {
        CellFormulaRecord cell = new CellFormulaRecord(parse(text));
        at.setCell(row, col, cell);
        return cell;
    }

    /** Places and enters the formula. */
    CellFormulaRecord put(SheetModel at, int row, int col, String text) throws Exception {
        CellFormulaRecord cell = place(at, row, col, text);
        engine().recalcCellRecord(cell);
        return cell;
    }

    /**
     * Created on first use so a test can set calc options or add records beforehand; every helper
     * then shares this one engine, so its tracked dependencies last across calls.
     */
    RecalcEngine engine() {
        if (engine == null) {
            engine = new RecalcEngine(book);
        }
        return engine;
    }

    void set(SheetModel at, int row, int col, double value) {
        at.setCell(row, col, new CellEntry(Double.valueOf(value)));
    }

    Object value(SheetModel at, int row, int col) {
        return at.getValue(row, col);
    }

    /**
     * Static so tests can build a one-cell selection without a Books instance; the area runs from
     * the cell to itself.
     */
    static RangeSelection sel(SheetModel at, int row, int col) {
        return new RangeSelection(RangeFactory.forSheet(at), new CellArea(row, col, row, col));
    }

    /** Sets the value and flushes over the cell. */
    void edit(SheetModel at, int row, int col, double value) throws Exception {
        set(at, row, col, value);
        // The tests rely on this flush over the edited cell, not on set, to bring dependents up to
        // date.
        engine().flushSelection(sel(at, row, col));
    }
}
