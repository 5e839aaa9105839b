/*
 * Tests array formulas held as range records on Sheet1, where the record over B1:B3 computes
 * A1:A3*2 one row per cell. Each test registers a record by a different path: entering it, loading
 * its cells, or pasting. Each then checks values after edits flushed by Books.edit, and checks
 * through collectReferenceDeps which records the engine counts as readers of a cell.
 */
package com.tf.calc.doc.formula.calculation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tf.calc.doc.CellRangeRecord;
import com.tf.cvcalc.base.formula.ErrorValue;
import com.tf.cvcalc.doc.CellArea;

import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

/**
 * A1..A3 = 1, 2, 3 and the array formula =A1:A3*2 over B1:B3.
 */
class ArrayFormulaTest {
    private final Books b = new Books();
    /**
     * Arguments are first row, first column, last row, last column, so this is B1:B3.
     */
    private final CellArea b1b3 = new CellArea(0, 1, 2, 1);
    private CellRangeRecord range;

    ArrayFormulaTest() throws Exception {
        for (int r = 0; r < 3; r++) {
            b.set(b.sheet, r, 0, r + 1);
        }
        // The record is only added to the sheet's list here, and each test decides how it gets
        // registered.
        range = new CellRangeRecord(0, b1b3, b.parse("=A1:A3*2"));
        b.sheet.getRangeRecords().add(range);
    }

    private List columnB() {
        return Arrays.asList(b.value(b.sheet, 0, 1), b.value(b.sheet, 1, 1), b.value(b.sheet, 2, 1));
    }

    @Test
    void enteredArrayFormulaComputesEachCellAndPropagates() throws Exception {
        // Entering gives B1:B3 = 2, 4, 6, and C2 reads the array cell B2. Editing A2 to 5 gives B2
        // = 10 and C2 = 11, so dependents of an array cell follow too.
        b.engine().recalcRangeRecord(range);
        b.put(b.sheet, 1, 2, "=B2+1");
        assertEquals(Arrays.asList(2.0, 4.0, 6.0), columnB());
        b.edit(b.sheet, 1, 0, 5);
        assertEquals(Arrays.asList(2.0, 10.0, 6.0), columnB());
        assertEquals(Double.valueOf(11), b.value(b.sheet, 1, 2));

        // Once the record is withdrawn, editing A2 to 7 leaves B2 at its old 10.
        b.engine().recalcDependentRange(range);
        b.edit(b.sheet, 1, 0, 7);
        assertEquals(Double.valueOf(10), b.value(b.sheet, 1, 1));
    }

    @Test
    void loadRegistersTheArrayOnceThroughItsAnchor() throws Exception {
        for (int r = 0; r < 3; r++) {
            // Each cell of B1:B3 holds the same unentered formula text, the way a loaded file
            // leaves an array formula; recalcAll and endBatchUpdate must register it.
            b.place(b.sheet, r, 1, "=A1:A3*2");
        }
        b.engine().recalcAll();
        b.engine().endBatchUpdate();
        assertEquals(Arrays.asList(2.0, 4.0, 6.0), columnB());
        // A2 (row 1, column 0) must have exactly one reader, the range record itself, not three
        // separate cells.
        assertEquals(Arrays.asList(range), b.engine().collectReferenceDeps(b.sheet, new CellArea(1, 0, 1, 0).toReference(b.book)));
        b.edit(b.sheet, 2, 0, 4);
        assertEquals(Arrays.asList(2.0, 4.0, 8.0), columnB());
    }

    @Test
    void anIndexPastTheRangeIsNotAvailable() throws Exception {
        // D1:D3 reads only A1:A2, so its third cell, one row past the source, gets error value 6.
        CellRangeRecord shorter = new CellRangeRecord(0, new CellArea(0, 3, 2, 3), b.parse("=A1:A2"));
        b.sheet.getRangeRecords().add(shorter);
        b.engine().recalcRangeRecord(shorter);
        assertEquals(Arrays.asList(1.0, 2.0, new ErrorValue((byte) 6)), Arrays.asList(b.value(b.sheet, 0, 3), b.value(b.sheet, 1, 3), b.value(b.sheet, 2, 3)));
    }

    @Test
    void aPastedArrayFormulaReplacesTheOldOneUntilASelectionOverItsCellsClearsIt() throws Exception {
        b.engine().recalcRangeRecord(range);
        // The records over A1:A3 are cloned and pasted back; afterwards A2's only reader is
        // whatever record now sits at B1, so the paste replaced the entered record instead of
        // adding a second.
        b.engine().pasteRecords(b.engine().cloneRangeRecords(b.sheet, new CellArea(0, 0, 2, 0)));
        assertEquals(Arrays.asList(b.sheet.getRangeRecords().findAt(0, 1)), b.engine().collectReferenceDeps(b.sheet, new CellArea(1, 0, 1, 0).toReference(b.book)));
        b.edit(b.sheet, 1, 0, 5);
        assertEquals(Arrays.asList(2.0, 10.0, 6.0), columnB());

        // A selection over C3, outside the array, leaves it tracked (A2 = 6 gives 12); a selection
        // over B3, one of its cells, clears it, so A2 = 7 leaves B2 at 12.
        b.engine().recalcSelection(Books.sel(b.sheet, 2, 2));
        b.edit(b.sheet, 1, 0, 6);
        assertEquals(Double.valueOf(12), b.value(b.sheet, 1, 1));
        b.engine().recalcSelection(Books.sel(b.sheet, 2, 1));
        b.edit(b.sheet, 1, 0, 7);
        assertEquals(Double.valueOf(12), b.value(b.sheet, 1, 1));
    }

    @Test
    void aPastedArrayFormulaWithdrawsTheFormulaCellAtItsFirstCell() throws Exception {
        // D1 holds an entered =A2*5; after an array is pasted over D1:D3, A2's only reader is the
        // pasted record, so the formula cell at D1 is no longer counted.
        b.put(b.sheet, 0, 3, "=A2*5");
        b.engine().pasteRecords(Arrays.asList(new CellRangeRecord(0, new CellArea(0, 3, 2, 3), b.parse("=A1:A3"))));
        assertEquals(Arrays.asList(b.sheet.getRangeRecords().findAt(0, 3)), b.engine().collectReferenceDeps(b.sheet, new CellArea(1, 0, 1, 0).toReference(b.book)));
    }
}
