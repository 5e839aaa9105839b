/*
 * Tests that a change reaches every dependent formula in dependency order, whichever engine entry
 * point starts it. Formulas are either entered one at a time with put, or placed and then loaded
 * together through recalcAll and endBatchUpdate. Either way, a later change to A1 must flow
 * through B1, C1 and D1, while E1, which reads only Sheet2, stays at 40. Listeners record each
 * computed formula. The collect methods must report the same dependents on a repeated call.
 */
package com.tf.calc.doc.formula.calculation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tf.calc.doc.CellFormulaRecord;
import com.tf.cvcalc.doc.CellArea;
import com.tf.cvcalc.doc.RangeSelection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.jupiter.api.Test;

/**
 * Propagation on A1..A3 = 1, 2, 3; B1 =A1*2; C1 =B1+1; D1 =SUM(B1:C1); E1 =Sheet2!A1*10.
 */
class PropagationTest {
    private final Books b = new Books();
    private CellFormulaRecord b1;
    private CellFormulaRecord c1;
    private CellFormulaRecord d1;

    PropagationTest() {
        for (int r = 0; r < 3; r++) {
            b.set(b.sheet, r, 0, r + 1);
        }
        b.set(b.sheet2, 0, 0, 4);
    }

    private void enter() throws Exception {
        b1 = b.put(b.sheet, 0, 1, "=A1*2");
        c1 = b.put(b.sheet, 0, 2, "=B1+1");
        d1 = b.put(b.sheet, 0, 3, "=SUM(B1:C1)");
        b.put(b.sheet, 0, 4, "=Sheet2!A1*10");
    }

    private List row1() {
        return Arrays.asList(b.value(b.sheet, 0, 1), b.value(b.sheet, 0, 2), b.value(b.sheet, 0, 3), b.value(b.sheet, 0, 4));
    }

    /**
     * Boxes the expected numbers so they compare equal to the Double values the sheet returns.
     */
    private static List values(double... v) {
        List list = new ArrayList();
        for (int i = 0; i < v.length; i++) {
            list.add(Double.valueOf(v[i]));
        }
        return list;
    }

    @Test
    void enteringComputesRegistersAndTellsCellListeners() throws Exception {
        List told = new ArrayList();
        List removedTold = new ArrayList();
        // told hears every formula computed; the listener removed before entering must hear none.
        b.engine().addCellListener(told::add);
        com.tf.calc.doc.util.RecalcResultListener removed = removedTold::add;
        b.engine().addCellListener(removed);
        b.engine().removeCellListener(removed);
        enter();
        assertEquals(values(2, 3, 5, 40), row1());
        // One notice for each formula entered: B1, C1, D1 and E1.
        assertEquals(4, told.size());
        assertEquals(0, removedTold.size());
        assertEquals(Collections.singletonList(b1), b.engine().collectReferenceDeps(b.sheet, new CellArea(0, 0, 0, 0).toReference(b.book)));
    }

    @Test
    void loadingRegistersEveryFormula() throws Exception {
        b.place(b.sheet, 0, 1, "=A1*2");
        b.place(b.sheet, 0, 2, "=B1+1");
        b.place(b.sheet, 0, 3, "=SUM(B1:C1)");
        b.place(b.sheet, 0, 4, "=Sheet2!A1*10");
        b.place(b.sheet, 1, 1, "=RAND()");
        b.engine().recalcAll();
        b.engine().endBatchUpdate();
        assertEquals(values(2, 3, 5, 40), row1());
        // RAND() has no fixed value, so only its type is checked.
        assertEquals(Double.class, b.value(b.sheet, 1, 1).getClass());
        b.edit(b.sheet, 0, 0, 10);
        // 10 * 2 = 20, 20 + 1 = 21, 20 + 21 = 41; E1 keeps 4 * 10 = 40.
        assertEquals(values(20, 21, 41, 40), row1());
    }

    @Test
    void editsPropagateInDependencyOrderThroughEveryEntry() throws Exception {
        enter();
        List order = new ArrayList();
        List removedOrder = new ArrayList();
        b.engine().addListener(order::add);
        com.tf.calc.doc.util.FormulaListener removed = removedOrder::add;
        b.engine().addListener(removed);
        b.engine().removeListener(removed);
        b.edit(b.sheet, 0, 0, 10);
        assertEquals(values(20, 21, 41, 40), row1());
        // B1 comes before C1, and both come before D1, which reads both. E1 is not told because it
        // does not read A1.
        assertEquals(Arrays.asList(b1, c1, d1), order);
        assertEquals(0, removedOrder.size());

        // Each block sets A1 without propagation and then reaches the same chain through a
        // different entry point. With A1 = n, the row reads 2n, 2n + 1, 4n + 1 and 40; for
        // example, n = 2 gives 4, 5, 9.
        b.set(b.sheet, 0, 0, 1);
        b.engine().recalcArea(b.sheet, new CellArea(0, 0, 0, 0).toReference(b.book));
        assertEquals(values(2, 3, 5, 40), row1());
        b.set(b.sheet, 0, 0, 2);
        b.engine().recalcList(Collections.singletonList(Books.sel(b.sheet, 0, 0)));
        assertEquals(values(4, 5, 9, 40), row1());
        b.set(b.sheet, 0, 0, 3);
        // D1 is also passed as an extra formula to recompute and still ends at 6 + 7 = 13.
        b.engine().recalcLists(Collections.singletonList(Books.sel(b.sheet, 0, 0)), new ArrayList(Collections.singletonList(d1)));
        assertEquals(values(6, 7, 13, 40), row1());
        b.set(b.sheet, 0, 0, 4);
        b.engine().recalcSelectionAndRefs(Books.sel(b.sheet, 0, 0));
        assertEquals(values(8, 9, 17, 40), row1());
        b.set(b.sheet, 0, 0, 5);
        b.engine().recalcSheetCells(b.sheet);
        assertEquals(values(10, 11, 21, 40), row1());
        // Only E1 reads Sheet2: 7 * 10 = 70.
        b.edit(b.sheet2, 0, 0, 7);
        assertEquals(values(10, 11, 21, 70), row1());
    }

    @Test
    void dependentsAreCollectedOnceAndMarksCleared() throws Exception {
        enter();
        RangeSelection a1 = Books.sel(b.sheet, 0, 0);
        // Two passes; identical lists on the second show that the first pass leaves no marks
        // behind.
        for (int i = 0; i < 2; i++) {
            assertEquals(Collections.singletonList(b1), b.engine().collectReferenceDeps(b.sheet, a1.getArea(0)));
            // The list starts with B1 itself, followed by its dependents in order.
            assertEquals(Arrays.asList(b1, c1, d1), b.engine().collectFormulaDeps(b1));
            // Dependents of B1 with argument 7: C1 and D1, without B1 itself.
            assertEquals(Arrays.asList(c1, d1), b.engine().collectDepsForRef(new CellArea(0, 1, 0, 1), b.sheet, 7));
        }
        CellFormulaRecord c3 = b.put(b.sheet, 2, 2, "=A3");
        // With argument 5 and an area at A2, the result is C3, which reads A3, one row below that
        // area.
        assertEquals(Collections.singletonList(c3), b.engine().collectDepsForRef(new CellArea(1, 0, 1, 0), b.sheet, 5));
    }
}
