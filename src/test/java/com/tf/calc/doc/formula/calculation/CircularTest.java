/*
 * Tests circular references with iteration off and on, set through the book's calc options along
 * with an iteration count, and checks that volatile formulas recompute. Cells are entered or
 * placed through Books and then flushed, batch-ended or recalculated. With iteration off a cycle
 * raises RecalcException, and the tests check that cells outside the cycle are still computed.
 * With iteration on they check the values the cycle settles to.
 */
package com.tf.calc.doc.formula.calculation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tf.calc.doc.CellFormulaRecord;
import com.tf.calc.doc.exception.RecalcException;

import org.junit.jupiter.api.Test;

/**
 * Cycles with iteration off and on, and volatile formulas in the chain.
 */
class CircularTest {
    private final Books b = new Books();

    private double number(int row, int col) {
        return number(b, row, col);
    }

    private static double number(Books c, int row, int col) {
        return ((Double) c.value(c.sheet, row, col)).doubleValue();
    }

    @Test
    void aCycleThrowsWhileIterationIsOff() throws Exception {
        // A1 and B1 read each other, so flushing either cell throws.
        b.put(b.sheet, 0, 0, "=B1+1");
        b.put(b.sheet, 0, 1, "=A1");
        assertThrows(RecalcException.class, () -> b.engine().flushSelection(Books.sel(b.sheet, 0, 0)));
        assertThrows(RecalcException.class, () -> b.engine().flushSelection(Books.sel(b.sheet, 0, 1)));
    }

    @Test
    void aFlushThatMeetsACycleStillComputesTheRest() throws Exception {
        // The same book is built twice: on = 0 with iteration off and on = 1 with up to 100
        // iterations. F1 and G1 form a cycle through each other, while H1 reads only A6.
        for (int on = 0; on < 2; on++) {
            Books c = new Books();
            c.book.getCalcOptions().setIteration(on == 1, 100);
            c.set(c.sheet, 5, 0, 3);
            c.put(c.sheet, 0, 5, "=G1/2+A6");
            CellFormulaRecord g1 = c.put(c.sheet, 0, 6, "=F1/2");
            c.put(c.sheet, 0, 7, "=A6*2");
            if (on == 0) {
                // The flush throws on the cycle, yet H1 = 10 * 2 = 20 is still computed.
                assertThrows(RecalcException.class, () -> c.edit(c.sheet, 5, 0, 10));
                assertEquals(20, number(c, 0, 7), 1e-9);
                // Withdrawing G1 and replacing it with the constant 1 breaks the cycle: after A6 =
                // 20, F1 = 1/2 + 20 = 20.5 and H1 = 40.
                c.engine().recalcDependentCell(g1);
                c.set(c.sheet, 0, 6, 1);
                c.edit(c.sheet, 5, 0, 20);
                assertEquals(20.5, number(c, 0, 5), 1e-9);
                assertEquals(40, number(c, 0, 7), 1e-9);
            } else {
                // With iteration on, F1 = G1/2 + 10 and G1 = F1/2 settle where F1 = F1/4 + 10, so
                // F1 = 40/3 and G1 = 20/3.
                c.edit(c.sheet, 5, 0, 10);
                assertEquals(40.0 / 3, number(c, 0, 5), 1e-9);
                assertEquals(20.0 / 3, number(c, 0, 6), 1e-9);
                assertEquals(20, number(c, 0, 7), 1e-9);
            }
        }
    }

    @Test
    void aLoadedCycleIsIteratedWhileIterationIsOn() throws Exception {
        for (int k = 0; k < 3; k++) {
            Books c = new Books();
            // Rounds k = 0 and 1 iterate and k = 2 does not. Placed unentered, B2 and C2 read each
            // other, D2 reads B2, and D4 stands apart.
            c.book.getCalcOptions().setIteration(k < 2, 100);
            c.place(c.sheet, 1, 1, "=C2/2+1");
            c.place(c.sheet, 1, 2, "=B2/2");
            c.place(c.sheet, 1, 3, "=B2*3");
            c.place(c.sheet, 3, 3, "=5*2");
            c.engine().recalcAll();
            if (k == 2) {
                // With iteration off, ending the batch throws, but D4 = 10 is still computed.
                assertThrows(RecalcException.class, () -> c.engine().endBatchUpdate());
                assertEquals(10, number(c, 3, 3), 1e-9);
                continue;
            }
            // Both ending the batch and flushing pending changes must iterate a loaded cycle.
            if (k == 0)
                c.engine().endBatchUpdate();
            else
                c.engine().flushPendingChanges();
            // B2 = (B2/2)/2 + 1 settles at 4/3, so C2 = 2/3 and D2 = 4.
            assertEquals(4.0 / 3, number(c, 1, 1), 1e-9);
            assertEquals(2.0 / 3, number(c, 1, 2), 1e-9);
            assertEquals(4, number(c, 1, 3), 1e-9);
            assertEquals(10, number(c, 3, 3), 1e-9);
        }
    }

    @Test
    void iterationMakesOnePassACountUpToConvergence() throws Exception {
        // A count of 1 allows one pass: the expected A1 = 1/2 + 1 = 1.5 is a single pass from B1 =
        // 1, and B1 and C1 = 15 follow.
        b.book.getCalcOptions().setIteration(true, 1);
        b.put(b.sheet, 0, 0, "=B1/2+1");
        b.put(b.sheet, 0, 1, "=A1");
        b.put(b.sheet, 0, 2, "=A1*10");
        b.engine().flushSelection(Books.sel(b.sheet, 0, 0));
        assertEquals(1.5, number(0, 0), 1e-9);
        assertEquals(1.5, number(0, 1), 1e-9);
        assertEquals(15, number(0, 2), 1e-9);

        // With 100 passes, A1 = A1/2 + 1 converges to 2, so B1 = 2 and C1 = 20.
        b.book.getCalcOptions().setIteration(true, 100);
        b.engine().flushSelection(Books.sel(b.sheet, 0, 0));
        assertEquals(2, number(0, 0), 1e-9);
        assertEquals(2, number(0, 1), 1e-9);
        assertEquals(20, number(0, 2), 1e-9);
    }

    @Test
    void volatileFormulasRecomputeOnEveryPass() throws Exception {
        b.put(b.sheet, 0, 3, "=RAND()");
        b.put(b.sheet, 0, 4, "=D1+1");
        // The first endBatchUpdate returns true, and a second one straight after returns false.
        assertTrue(b.engine().endBatchUpdate());
        assertFalse(b.engine().endBatchUpdate());
        double first = number(0, 3);
        // Editing the unrelated J10 still recomputes RAND, and E1 follows as D1 + 1.
        b.edit(b.sheet, 9, 9, 1);
        assertNotEquals(first, number(0, 3));
        assertEquals(number(0, 3) + 1, number(0, 4), 1e-12);
    }
}
