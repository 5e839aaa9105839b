/*
 * Evaluates formulas typed as text on a book with Sheet1 and Sheet2, where Sheet1 A1..A5 hold 1 to
 * 5. Each helper parses the text into a formula cell on Sheet1. track runs the evaluator's
 * tracking calculation and returns what it found: references, names, volatility, result type.
 * value recalculates the cell through a RecalcEngine and reads back the stored result. The first
 * test checks tracking and the second checks values and error codes for the same kinds of formula.
 */
package com.tf.calc.doc.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tf.calc.doc.CellFormulaRecord;
import com.tf.calc.doc.NamedRangeRecord;
import com.tf.calc.doc.SheetModel;
import com.tf.calc.doc.SpreadsheetDoc;
import com.tf.calc.doc.formula.calculation.RecalcEngine;
import com.tf.calc.doc.formula.calculation.RecalcResult;
import com.tf.cvcalc.base.formula.ErrorValue;
import com.tf.cvcalc.doc.AreaRef;
import com.tf.cvcalc.doc.SharedFormulaRef;
import com.tf.cvcalc.doc.util.CellEntry;
import org.junit.jupiter.api.Test;

/**
 * Formulas typed as text, evaluated with tracking and for their values.
 */
class FormulaEvaluatorTest {
    private final SpreadsheetDoc book = new SpreadsheetDoc();
    private final SheetModel sheet = book.addSheet("Sheet1");
    private final FormulaEvaluator evaluator = (FormulaEvaluator) book.getFormulaManager();

    /**
     * Sheet2 must exist as sheet index 1 before the tests parse or evaluate "=Sheet2!A1" and the
     * sheet1:SHEET2 range; the loop puts r + 1 in column 0, so A1 = 1 through A5 = 5.
     */
    FormulaEvaluatorTest() {
        book.addSheet("Sheet2");
        for (int r = 0; r < 5; r++) {
            sheet.setCell(r, 0, new CellEntry(Double.valueOf(r + 1)));
        }
    }

    private CellFormulaRecord put(int row, int col, String text) throws Exception {
        CellFormulaRecord cell = new CellFormulaRecord(evaluator.getParser().parse(text));
        sheet.setCell(row, col, cell);
        return cell;
    }

    /**
     * Always writes to J10 (row 9, column 9), so each call replaces the formula from the call
     * before.
     */
    private RecalcResult track(String text) throws Exception {
        return evaluator.calculateCell(put(9, 9, text));
    }

    /**
     * A fresh RecalcEngine is built for each call, so no engine state is kept between values.
     */
    private Object value(int row, int col, String text) throws Exception {
        new RecalcEngine(book).recalcCellRecord(put(row, col, text));
        return sheet.getValue(row, col);
    }

    private static String area(AreaRef ref) {
        return ref.firstRow() + "," + ref.firstCol() + ":" + ref.lastRow() + "," + ref.lastCol();
    }

    @Test
    void tracksReferencesNamesVolatilityAndExternalUse() throws Exception {
        // Areas come back in formula order: A1 as row 0, column 0, then B1:B3 as rows 0 to 2 of
        // column 1.
        AreaRef[] refs = track("=A1+SUM(B1:B3)").getReferences();
        assertEquals(2, refs.length);
        assertEquals("0,0:0,0", area(refs[0]));
        assertEquals("0,1:2,1", area(refs[1]));

        // ROWS takes parameter type 3, which is read for its shape only and never collected, so no
        // references are tracked (null, not empty), yet its value is still the 9 rows of B1:B9.
        RecalcResult rows = track("=ROWS(B1:B9)");
        assertNull(rows.getReferences());
        assertEquals(Double.valueOf(9), value(9, 9, "=ROWS(B1:B9)"));

        assertTrue(track("=RAND()").isVolatile());

        RecalcResult external = track("=Sheet2!A1");
        assertTrue(external.isTracked());
        assertTrue(((SharedFormulaRef) external.getReferences()[0]).belongsTo(1, book));

        // The name is added to the book's name table before "=SUM(Total)" is parsed, and tracking
        // must hand back that same record.
        NamedRangeRecord name = new NamedRangeRecord("Total", -1, evaluator.getParser().parse("=Sheet1!$A$1:$A$3"));
        book.getNameTable().add(name);
        assertEquals(name, track("=SUM(Total)").getNames().get(0));

        assertEquals(TrackingFormulaCalculator.TYPE_REFERENCE, track("=A1:A3").getResultType());
        assertEquals(TrackingFormulaCalculator.TYPE_VALUE, track("=1+2").getResultType());
    }

    @Test
    void computesValuesAndErrors() throws Exception {
        // A one-cell formula over A1:A5 takes the value in its own row: at row 2 that is A3 = 3,
        // while at row 8, past the area, the result is error value 2.
        assertEquals(Double.valueOf(3), value(2, 2, "=A1:A5"));
        assertEquals(new ErrorValue((byte) 2), value(8, 2, "=A1:A5"));
        // An unknown sheet gives error value 3, while an unknown function or an unknown name gives
        // error value 4.
        assertEquals(new ErrorValue((byte) 3), value(0, 3, "=Nowhere!A1"));
        assertEquals(new ErrorValue((byte) 4), value(0, 4, "=NOSUCH(1)"));
        assertEquals(new ErrorValue((byte) 4), value(0, 4, "=NoSuchName+1"));
        // The function table marks INFO unsupported, and the expected result is 0 rather than an
        // error.
        assertEquals(Double.valueOf(0), value(0, 5, "=INFO(1)"));
        assertEquals(new ErrorValue((byte) 1), value(0, 6, "=1/0"));
        // Worked: A1 = 1; SUM over the empty B1:B3 adds 0 and A2:A5 adds 2 + 3 + 4 + 5 = 14;
        // IF(A1>0,1,2) = 1; so 1 + 14 + 1 = 16.
        assertEquals(Double.valueOf(16), value(0, 7, "=A1+SUM(B1:B3,A2:A5)+IF(A1>0,1,2)"));
    }

    @Test
    void sheetNamesAreFoundWhateverTheirCase() throws Exception {
        ((SheetModel) book.getSheet(1)).setCell(0, 0, new CellEntry(Double.valueOf(0.25)));
        // Sheet names are matched whatever their case: Sheet2 A1 is 0.25, and the sum across both
        // sheets is Sheet1 A1 = 1 plus 0.25 = 1.25.
        assertEquals(Double.valueOf(0.25), value(0, 8, "=sheet2!A1"));
        assertEquals(Double.valueOf(1.25), value(0, 9, "=SUM(sheet1:SHEET2!A1)"));
    }
}
