package com.tf.calc.doc.formula.calculation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tf.calc.doc.exception.RecalcException;

import org.junit.jupiter.api.Test;

/**
 * Job R: cycles with iteration off and on, and volatile formulas in the chain.
 */
class CircularTest {
    private final Books b = new Books();

    private double number(int row, int col) {
        return ((Double) b.value(b.sheet, row, col)).doubleValue();
    }

    @Test
    void aCycleThrowsWhileIterationIsOff() throws Exception {
        b.put(b.sheet, 0, 0, "=B1+1");
        b.put(b.sheet, 0, 1, "=A1");
        assertThrows(RecalcException.class, () -> b.engine().flushSelection(Books.sel(b.sheet, 0, 0)));
        assertThrows(RecalcException.class, () -> b.engine().flushSelection(Books.sel(b.sheet, 0, 1)));

        Books loaded = new Books();
        loaded.place(loaded.sheet, 0, 0, "=B1+1");
        loaded.place(loaded.sheet, 0, 1, "=A1");
        loaded.place(loaded.sheet, 0, 2, "=5*2");
        loaded.engine().recalcAll();
        assertThrows(RecalcException.class, () -> loaded.engine().endBatchUpdate());
        assertEquals(Double.valueOf(10), loaded.value(loaded.sheet, 0, 2));
    }

    @Test
    void iterationMakesOnePassACountUpToConvergence() throws Exception {
        b.book.getCalcOptions().setIteration(true, 1);
        b.put(b.sheet, 0, 0, "=B1/2+1");
        b.put(b.sheet, 0, 1, "=A1");
        b.put(b.sheet, 0, 2, "=A1*10");
        b.engine().flushSelection(Books.sel(b.sheet, 0, 0));
        assertEquals(1.5, number(0, 0), 1e-9);
        assertEquals(1.5, number(0, 1), 1e-9);
        assertEquals(15, number(0, 2), 1e-9);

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
        assertTrue(b.engine().endBatchUpdate());
        assertFalse(b.engine().endBatchUpdate());
        double first = number(0, 3);
        b.edit(b.sheet, 9, 9, 1);
        assertNotEquals(first, number(0, 3));
        assertEquals(number(0, 3) + 1, number(0, 4), 1e-12);
    }
}
