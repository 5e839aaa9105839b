/*
 * Tests manual calculation, where an edit leaves formulas stale until refreshAll,
 * flushPendingChanges or automatic mode brings them up to date. The constructor enters B1 and C1
 * after switching to manual, and the tests expect entering still to compute them: B1 = 2 and C1 =
 * 3. Ranges, names and array formulas are checked for how staleness spreads through them.
 */
package com.tf.calc.doc.formula.calculation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tf.calc.doc.CalcOptions;
import com.tf.calc.doc.CellRangeRecord;
import com.tf.calc.doc.NamedRangeRecord;
import com.tf.cvcalc.doc.CellArea;

import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

/**
 * A1 = 1, B1 =A1*2, C1 =B1+1 under manual calculation.
 */
class ManualCalcTest {
    private final Books b = new Books();

    ManualCalcTest() throws Exception {
        b.book.getCalcOptions().setMode(CalcOptions.MANUAL);
        b.set(b.sheet, 0, 0, 1);
        b.put(b.sheet, 0, 1, "=A1*2");
        b.put(b.sheet, 0, 2, "=B1+1");
    }

    private List row() {
        return Arrays.asList(b.value(b.sheet, 0, 1), b.value(b.sheet, 0, 2));
    }

    /** The name Total and the array formula =Total*2 over F1:F3. */
    private void nameReadByArrayFormula(String definition) throws Exception {
        // Registers the name Total first and then the array formula over F1:F3 that reads it, both
        // entered.
        NamedRangeRecord total = new NamedRangeRecord("Total", -1, b.parse(definition));
        b.book.getNameTable().add(total);
        b.engine().recalcNamedRange(total);
        CellRangeRecord range = new CellRangeRecord(0, new CellArea(0, 5, 2, 5), b.parse("=Total*2"));
        b.sheet.getRangeRecords().add(range);
        b.engine().recalcRangeRecord(range);
    }

    @Test
    void editsWaitUntilComputedOnDemand() throws Exception {
        // Under manual mode, editing A1 to 10 leaves 2, 3 until refreshAll gives 20, 21.
        b.edit(b.sheet, 0, 0, 10);
        assertEquals(Arrays.asList(2.0, 3.0), row());
        b.engine().refreshAll();
        assertEquals(Arrays.asList(20.0, 21.0), row());

        // flushPendingChanges also computes the stale cells: A1 = 5 gives 10, 11.
        b.edit(b.sheet, 0, 0, 5);
        b.engine().flushPendingChanges();
        assertEquals(Arrays.asList(10.0, 11.0), row());
    }

    @Test
    void dirtinessReachesThroughNamesAndArrayFormulas() throws Exception {
        b.set(b.sheet, 1, 0, 2);
        b.set(b.sheet, 2, 0, 3);
        // With A1:A3 = 1, 2, 3, Total covers A1:A3 and F1:F3 = 2, 4, 6. G1 is entered under
        // automatic mode and then manual mode is restored.
        nameReadByArrayFormula("=Sheet1!$A$1:$A$3");
        b.book.getCalcOptions().setMode(CalcOptions.AUTOMATIC);
        b.put(b.sheet, 0, 6, "=SUM(F1:F3)");
        b.book.getCalcOptions().setMode(CalcOptions.MANUAL);
        b.edit(b.sheet, 0, 0, 10);
        b.engine().refreshAll();
        // A1 = 10 must make stale the name, the array and G1 behind it: F1 = 20 and G1 = 20 + 4 +
        // 6 = 30.
        assertEquals(Arrays.asList(20.0, 30.0), Arrays.asList(b.value(b.sheet, 0, 5), b.value(b.sheet, 0, 6)));
    }

    @Test
    void pendingChangesGoOnPastANameReadByAnArrayFormula() throws Exception {
        // Here Total reads only SUM(A1), and H1 reads A1 directly; the pending walk must carry on
        // past the name to reach H1 = 10 * 3.
        nameReadByArrayFormula("=SUM(Sheet1!$A$1)");
        b.put(b.sheet, 0, 7, "=A1*3");
        b.set(b.sheet, 0, 0, 10);
        b.engine().flushPendingChanges();
        assertEquals(Double.valueOf(30), b.value(b.sheet, 0, 7));
    }

    @Test
    void dirtyCellsAreComputedBackUnderAutomaticCalculation() throws Exception {
        // The edit leaves B1 and C1 stale; after the switch to automatic, recalculating the
        // unrelated F51 still computes them to 20, 21.
        b.edit(b.sheet, 0, 0, 10);
        b.book.getCalcOptions().setMode(CalcOptions.AUTOMATIC);
        b.engine().recalcArea(b.sheet, new CellArea(50, 5, 50, 5).toReference(b.book));
        assertEquals(Arrays.asList(20.0, 21.0), row());
    }

    @Test
    void rangeRefreshesMarkUnderManualAndComputeUnderAutomatic() throws Exception {
        // B1:C1 is refreshed while A1 = 10: under manual both range calls leave 2, 3, and only
        // refreshAll computes 20, 21.
        CellArea[] bc = {new CellArea(0, 1, 0, 2)};
        b.set(b.sheet, 0, 0, 10);
        b.engine().updateRanges(b.sheet, bc);
        b.engine().refreshRanges(b.sheet, bc);
        assertEquals(Arrays.asList(2.0, 3.0), row());
        b.engine().refreshAll();
        assertEquals(Arrays.asList(20.0, 21.0), row());

        // Under automatic, updating B1 alone gives B1 = 8 and C1 = 9, and refreshing B1 after A1 =
        // 6 gives 12, 13.
        b.book.getCalcOptions().setMode(CalcOptions.AUTOMATIC);
        b.set(b.sheet, 0, 0, 4);
        b.engine().updateRanges(b.sheet, new CellArea[] {new CellArea(0, 1, 0, 1)});
        assertEquals(Arrays.asList(8.0, 9.0), row());
        b.set(b.sheet, 0, 0, 6);
        b.engine().refreshRanges(b.sheet, new CellArea[] {new CellArea(0, 1, 0, 1)});
        assertEquals(Arrays.asList(12.0, 13.0), row());

        // In this mode, editing A1 to 7 is expected to leave 12, 13 unchanged.
        b.book.getCalcOptions().setMode(CalcOptions.AUTOMATIC_NO_TABLES);
        b.edit(b.sheet, 0, 0, 7);
        assertEquals(Arrays.asList(12.0, 13.0), row());
    }
}
