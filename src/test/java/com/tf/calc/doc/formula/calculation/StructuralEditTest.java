/*
 * Tests that references follow inserted, deleted and moved cells. Each test first rearranges the
 * sheet contents by hand with set and setCell. It then tells an engine call about the change:
 * recalcRangeWithFlag for row and column shifts, or moveRangeBetweenSheets for moves. Finally it
 * checks that the formulas read the shifted cells, or hold an error where the cells they read are
 * gone. Later tests cover areas past the sheet, pasted clones of formulas, and calls that
 * withdraw, register again or recompute the formulas inside a range.
 */
package com.tf.calc.doc.formula.calculation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tf.calc.doc.CellFormulaRecord;
import com.tf.calc.doc.CellRangeRecord;
import com.tf.cvcalc.base.formula.ErrorValue;
import com.tf.cvcalc.doc.CellArea;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.jupiter.api.Test;

/**
 * A1..A5 = 1..5, C1 =SUM(A2:A4), C2 =A5*2.
 */
class StructuralEditTest {
    /**
     * The error the formulas are expected to hold once a cell they read has been deleted.
     */
    private static final ErrorValue REF = new ErrorValue((byte) 3);
    private final Books b = new Books();
    private final CellFormulaRecord c1;
    private final CellFormulaRecord c2;

    StructuralEditTest() throws Exception {
        for (int r = 0; r < 5; r++) {
            b.set(b.sheet, r, 0, r + 1);
        }
        c1 = b.put(b.sheet, 0, 2, "=SUM(A2:A4)");
        c2 = b.put(b.sheet, 1, 2, "=A5*2");
    }

    private List c() {
        return Arrays.asList(b.value(b.sheet, 0, 2), b.value(b.sheet, 1, 2));
    }

    /**
     * Formulas registered as reading the single cell at row, col.
     */
    private List deps(int row, int col) {
        return b.engine().collectReferenceDeps(b.sheet, new CellArea(row, col, row, col).toReference(b.book));
    }

    @Test
    void insertedAndDeletedRowsAndColumnsShiftReferences() throws Exception {
        // Moves A3..A5 two rows down to A5..A7 and empties A3:A4. The loop runs from the bottom up
        // so that no value is overwritten before it has been copied.
        for (int r = 4; r >= 2; r--) {
            b.set(b.sheet, r + 2, 0, r + 1);
            b.sheet.setCell(r, 0, null);
        }
        // Rows 3 and 4 are announced with argument 5, and the references shift. C1 now sums A2:A6
        // = 2 + 3 + 4 = 9, with A3:A4 empty. C2 reads A7 = 5, giving 10.
        b.engine().recalcRangeWithFlag(new CellArea(2, 0, 3, 255), b.sheet, 5, false);
        assertEquals(Arrays.asList(9.0, 10.0), c());
        // Edits at the new places show the shift: C2 = 7 * 2 = 14 and C1 = 2 + 3 + 10 = 15.
        b.edit(b.sheet, 6, 0, 7);
        b.edit(b.sheet, 5, 0, 10);
        assertEquals(Arrays.asList(15.0, 14.0), c());

        // Row 7 is taken out with argument 4. C2, which read A7, turns to the error, while C1
        // keeps 15.
        b.engine().recalcRangeWithFlag(new CellArea(6, 0, 6, 255), b.sheet, 4, false);
        assertEquals(Arrays.asList(15.0, REF), c());
        CellArea columnA = new CellArea(0, 0, 65535, 0);
        // After argument 7 over column A, C1's range reads column B, where only B4 = 100 lies.
        b.engine().recalcRangeWithFlag(columnA, b.sheet, 7, false);
        b.edit(b.sheet, 3, 1, 100);
        assertEquals(Arrays.asList(100.0, REF), c());
        // Argument 6 over column A brings C1 back to reading column A (15). The second such call
        // removes the column its range now reads, so C1 turns to the error too.
        b.engine().recalcRangeWithFlag(columnA, b.sheet, 6, false);
        assertEquals(Arrays.asList(15.0, REF), c());
        b.engine().recalcRangeWithFlag(columnA, b.sheet, 6, false);
        assertEquals(Arrays.asList(REF, REF), c());
    }

    @Test
    void aFlaggedInsertShiftsNothing() throws Exception {
        // With the last argument true, the same call leaves C2 on A5: 6 * 2 = 12.
        b.engine().recalcRangeWithFlag(new CellArea(2, 0, 3, 255), b.sheet, 5, true);
        b.edit(b.sheet, 4, 0, 6);
        assertEquals(Arrays.asList(9.0, 12.0), c());
    }

    @Test
    void movedRangesCarryTheirReferences() throws Exception {
        CellFormulaRecord d1 = b.put(b.sheet, 0, 3, "=A2*10");
        // Copies A1..A3 to E1..E3 and empties the originals.
        for (int r = 0; r < 3; r++) {
            b.set(b.sheet, r, 4, r + 1);
            b.sheet.setCell(r, 0, null);
        }
        CellArea a1a3 = new CellArea(0, 0, 2, 0);
        CellArea e1e3 = new CellArea(0, 4, 2, 4);
        // Every formula reading A1:A3: D1 through A2, and C1 through the overlap with A2:A4.
        assertEquals(Arrays.asList(d1, c1), b.engine().computeRangeDependents(b.sheet, a1a3, b.sheet, e1e3, true));
        // After the move D1 reads E2, giving 2 * 10 = 20, and an edit of E2 reaches it: 3 * 10 =
        // 30.
        b.engine().moveRangeBetweenSheets(b.sheet, a1a3, b.sheet, e1e3, false);
        assertEquals(Double.valueOf(20), b.value(b.sheet, 0, 3));
        b.edit(b.sheet, 1, 4, 3);
        assertEquals(Double.valueOf(30), b.value(b.sheet, 0, 3));

        // These cells are not copied, so Sheet2!A2 gets its value by hand before the range moves
        // there. D1 then reads it: 9 * 10 = 90.
        b.set(b.sheet2, 1, 0, 8);
        b.engine().moveRangeBetweenSheets(b.sheet, e1e3, b.sheet2, a1a3, false);
        b.edit(b.sheet2, 1, 0, 9);
        assertEquals(Double.valueOf(90), b.value(b.sheet, 0, 3));
    }

    @Test
    void aBlockMovedToAnotherSheetReadsItsNewCellsAndItsOldSheetOutsideIt() throws Exception {
        // B9 lies outside the block that moves, so after the move A5's formula still reads it on
        // Sheet1.
        b.set(b.sheet, 8, 1, 100);
        b.put(b.sheet, 3, 0, "=A1+A2");
        b.put(b.sheet, 4, 0, "=A1+B9");
        b.put(b.sheet, 4, 2, "=A4*2");
        CellArea a1a5 = new CellArea(0, 0, 4, 0);
        CellArea c1c5 = new CellArea(0, 2, 4, 2);
        // Called before the cells are carried across, with the same source and target that the
        // move uses.
        b.engine().recalcRangePair(b.sheet, a1a5, b.sheet2, c1c5);
        for (int r = 0; r < 5; r++) {
            b.sheet2.setCell(r, 2, b.sheet.getCell(r, 0));
            b.sheet.setCell(r, 0, null);
        }
        b.engine().moveRangeBetweenSheets(b.sheet, a1a5, b.sheet2, c1c5, false);
        b.edit(b.sheet2, 0, 2, 10);
        // With Sheet2!C1 = 10: C4 = 10 + 2 = 12 and C5 = 10 + Sheet1!B9 = 110. Sheet1's C5, which
        // read A4, now reads Sheet2!C4 and gives 24.
        assertEquals(Arrays.asList(12.0, 110.0, 24.0), Arrays.asList(b.value(b.sheet2, 3, 2), b.value(b.sheet2, 4, 2), b.value(b.sheet, 4, 2)));
    }

    @Test
    void areasWhollyPastTheSheetAndShiftsOfNothingChangeNothing() throws Exception {
        // Rows 70000 to 70010 lie wholly past the sheet's rows.
        CellArea past = new CellArea(70000, 0, 70010, 2);
        b.engine().updateRanges(b.sheet, new CellArea[] {past});
        b.engine().refreshRanges(b.sheet, new CellArea[] {past});
        b.engine().recalcRanges(b.sheet, new CellArea[] {past});
        b.engine().recalcClippedRanges(b.sheet, new CellArea[] {past});
        b.engine().recalcRangePair(b.sheet, past, b.sheet2, past);
        // Argument 0 as the shift; references are expected to stay as they were.
        b.engine().recalcRangeWithFlag(new CellArea(4, 0, 4, 255), b.sheet, 0, false);
        b.edit(b.sheet, 4, 0, 7);
        // C1 still sums A2:A4 = 9, and C2 reads A5 = 7, giving 14.
        assertEquals(Arrays.asList(9.0, 14.0), c());
    }

    @Test
    void pastedClonesReplaceAndCompute() throws Exception {
        // An array formula over B1:B3, beside the pasted C2.
        CellRangeRecord range = new CellRangeRecord(0, new CellArea(0, 1, 2, 1), b.parse("=A1:A3*2"));
        b.sheet.getRangeRecords().add(range);
        b.engine().recalcRangeRecord(range);
        // One clone is returned for A5: the copy of C2, since the array formula reads only A1:A3.
        List clones = b.engine().cloneRangeRecords(b.sheet, new CellArea(4, 0, 4, 0));
        assertEquals(1, clones.size());
        List told = new ArrayList();
        b.engine().addListener(told::add);
        // The pasted clone takes C2's place as a new record, and it alone is told when A5 changes:
        // 8 * 2 = 16.
        b.engine().pasteRecords(clones);
        CellFormulaRecord pasted = (CellFormulaRecord) b.sheet.getCell(1, 2);
        assertFalse(pasted == c2);
        b.edit(b.sheet, 4, 0, 8);
        assertEquals(Collections.singletonList(pasted), told);
        assertEquals(Double.valueOf(16), b.value(b.sheet, 1, 2));
        // The array formula still follows its input: B2 = A2 * 2 = 12.
        b.edit(b.sheet, 1, 0, 6);
        assertEquals(Double.valueOf(12), b.value(b.sheet, 1, 1));
    }

    @Test
    void rangeRefreshesWithdrawRegisterAndRecompute() throws Exception {
        CellArea column = new CellArea(0, 2, 4, 2);
        // Withdraws the formulas inside C1:C5, so A5 has no dependents.
        b.engine().recalcRanges(b.sheet, new CellArea[] {column});
        assertTrue(deps(4, 0).isEmpty());
        // Registers C1:C5's formulas again without recomputing them. refreshSheetRange then
        // recomputes with A5 = 6: C1 stays 9 and C2 becomes 12.
        b.engine().recalcSheetRangeOnly(b.sheet, column);
        assertEquals(Collections.singletonList(c2), deps(4, 0));
        b.set(b.sheet, 4, 0, 6);
        b.engine().refreshSheetRange(b.sheet, column);
        assertEquals(Arrays.asList(9.0, 12.0), c());

        // Withdraws only C2, so A5 loses its dependent.
        b.engine().recalcRangeAt(new CellArea(1, 2, 1, 2), b.sheet, 0);
        assertTrue(deps(4, 0).isEmpty());
        // Withdraws C1, the formula on the source side of the pair.
        b.engine().recalcRangePair(b.sheet, new CellArea(0, 2, 0, 2), b.sheet2, new CellArea(0, 0, 0, 0));
        assertTrue(deps(1, 0).isEmpty());
        // Both are registered again; clipping to C1 then withdraws only C1, leaving C2 on A5.
        b.engine().recalcSheetRangeOnly(b.sheet, column);
        b.engine().recalcClippedRanges(b.sheet, new CellArea[] {new CellArea(0, 2, 0, 2)});
        assertTrue(deps(1, 0).isEmpty());
        assertEquals(Collections.singletonList(c2), deps(4, 0));
    }
}
