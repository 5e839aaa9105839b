/*
 * Tests that defined names take part in dependency tracking. recalcNamedRange computes a name and
 * registers it on the cells its formula reads. Cells using the name become its dependents, so an
 * edit to a referenced cell reaches them through the name. Withdrawing a cell or a name with
 * recalcDependentCell or recalcDependentName removes those registrations. The second test
 * withdraws a name, swaps its formula in the name table, and registers the new definition.
 */
package com.tf.calc.doc.formula.calculation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tf.calc.doc.NamedRangeRecord;
import com.tf.cvcalc.doc.DefinedNameStore;

import org.junit.jupiter.api.Test;

/**
 * A1..A3 = 1, 2, 3; the global name Total =Sheet1!$A$1:$A$3 and C1 =SUM(Total).
 */
class NamedRangeTest {
    private final Books b = new Books();
    private final NamedRangeRecord total;
    private final com.tf.calc.doc.CellFormulaRecord c1;

    NamedRangeTest() throws Exception {
        for (int r = 0; r < 3; r++) {
            b.set(b.sheet, r, 0, r + 1);
        }
        total = new NamedRangeRecord("Total", -1, b.parse("=Sheet1!$A$1:$A$3"));
        b.book.getNameTable().add(total);
        b.engine().recalcNamedRange(total);
        c1 = b.put(b.sheet, 0, 2, "=SUM(Total)");
    }

    @Test
    void namesComputeAndPropagateThroughTheirDependents() throws Exception {
        assertEquals(Double.valueOf(6), b.value(b.sheet, 0, 2));
        // A name over plain cells is not volatile; only the RAND() name below is.
        assertFalse(total.isVolatile());
        b.edit(b.sheet, 1, 0, 5);
        // 1 + 5 + 3 = 9.
        assertEquals(Double.valueOf(9), b.value(b.sheet, 0, 2));

        // Sheet index 0 scopes this name to Sheet1, where C2 can use it: 3 * 10 = 30.
        NamedRangeRecord part = new NamedRangeRecord("Part", 0, b.parse("=Sheet1!$A$3"));
        b.book.getNameTable().add(part);
        b.engine().recalcNamedRange(part);
        b.put(b.sheet, 1, 2, "=Part*10");
        assertEquals(Double.valueOf(30), b.value(b.sheet, 1, 2));

        // Never added to the name table; recalcNamedRange alone marks it volatile.
        NamedRangeRecord random = new NamedRangeRecord("Lucky", -1, b.parse("=RAND()"));
        b.engine().recalcNamedRange(random);
        assertTrue(random.isVolatile());

        // Withdrawing C1, the only cell that used Total, leaves the name with no dependents.
        b.engine().recalcDependentCell(c1);
        assertTrue(total.getDependents().isEmpty());
    }

    @Test
    void aNewDefinitionIsFollowedAndTheOldOneWithdrawn() throws Exception {
        DefinedNameStore store = b.book.getNameTable();
        // The old definition is withdrawn before the formula is swapped, so A3 no longer reaches
        // C1.
        b.engine().recalcDependentName(total);
        store.setFormula((NamedRangeRecord) store.get(store.indexOf(total)), b.parse("=Sheet1!$A$1:$A$2"));
        b.engine().recalcNamedRange(total);
        // C1 follows the new definition: 1 + 2 = 3.
        assertEquals(Double.valueOf(3), b.value(b.sheet, 0, 2));
        java.util.List told = new java.util.ArrayList();
        b.engine().addListener(told::add);
        // A3 lies outside the new range, so no formula is recomputed and the listener hears
        // nothing.
        b.edit(b.sheet, 2, 0, 100);
        assertTrue(told.isEmpty());
        // 2 + 2 = 4.
        b.edit(b.sheet, 0, 0, 2);
        assertEquals(Double.valueOf(4), b.value(b.sheet, 0, 2));
    }
}
