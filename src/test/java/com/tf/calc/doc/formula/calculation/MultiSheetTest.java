/*
 * Tests how the calculation engine handles formulas that read other sheets. It uses the Books
 * fixture throughout. Values go in through set, which the tests follow with an explicit engine
 * call, or through edit, after which the tests expect dependents already recomputed. Each test
 * enters formulas with put or place, calls one engine entry point, and checks both the values and
 * what collectReferenceDeps reports as registered on a cell. The last test also covers formula
 * bytes that fail to parse at load, and how the error handler's answer decides between repairing
 * them and throwing.
 */
package com.tf.calc.doc.formula.calculation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.tf.calc.doc.CellFormulaRecord;
import com.tf.calc.doc.NamedRangeRecord;
import com.tf.calc.doc.SheetModel;
import com.tf.cvcalc.doc.CellArea;
import com.tf.cvcalc.doc.RangeFactory;
import com.tf.cvcalc.doc.RangeSelection;
import com.tf.cvcalc.doc.formula.FormulaException;

import java.util.Arrays;
import org.junit.jupiter.api.Test;

/**
 * References across sheets and the repair at load: three sheets with A1 = 1, 2, 3;
 * Sheet1!B1 =SUM(Sheet1:Sheet3!A1); Sheet1!B2 =Sheet2!A1*2.
 */
class MultiSheetTest {
    private final Books b = new Books();
    /**
     * The tests address this sheet as index 2, after the fixture's two sheets at 0 and 1.
     */
    private final SheetModel sheet3 = b.book.addSheet("Sheet3");
    private CellFormulaRecord b1;
    private CellFormulaRecord b2;

    MultiSheetTest() {
        b.set(b.sheet, 0, 0, 1);
        b.set(b.sheet2, 0, 0, 2);
        b.set(sheet3, 0, 0, 3);
    }

    private void enter() throws Exception {
        b1 = b.put(b.sheet, 0, 1, "=SUM(Sheet1:Sheet3!A1)");
        b2 = b.put(b.sheet, 1, 1, "=Sheet2!A1*2");
    }

    /**
     * Formulas registered as reading A1 of the given sheet.
     */
    private Object deps(SheetModel at) {
        return b.engine().collectReferenceDeps(at, new CellArea(0, 0, 0, 0).toReference(b.book));
    }

    @Test
    void aReferenceAcrossSheetsIsRegisteredInEach() throws Exception {
        enter();
        // 1 + 2 + 3 across the three sheets.
        assertEquals(Double.valueOf(6), b.value(b.sheet, 0, 1));
        // The SUM sits on Sheet1 but is also registered on Sheet3, the far end of its span.
        assertEquals(Arrays.asList(b1), deps(sheet3));
        b.edit(b.sheet2, 0, 0, 20);
        // 1 + 20 + 3 = 24.
        assertEquals(Double.valueOf(24), b.value(b.sheet, 0, 1));

        // With Sheet2's tree wiped and A1 set without propagation, only recalcFromSheet(1) can
        // bring the sum to 1 + 5 + 3 = 9 and register B1 on Sheet2 again, as the following
        // assertion checks.
        b.sheet2.getReferenceTree().clear();
        b.set(b.sheet2, 0, 0, 5);
        b.engine().recalcFromSheet(1);
        assertEquals(Double.valueOf(9), b.value(b.sheet, 0, 1));
        assertEquals(Arrays.asList(b1), b.engine().collectReferenceDeps(b.sheet2, new CellArea(0, 0, 0, 0).toReference(b.book)));
        b.set(sheet3, 0, 0, 10);
        // Recalculating sheet index 2 alone picks up Sheet3's new value: 1 + 5 + 10 = 16.
        b.engine().recalcIndexRange(2, 2);
        assertEquals(Double.valueOf(16), b.value(b.sheet, 0, 1));
        // B1 is withdrawn here, so a later recalculation of Sheet3 no longer reaches it and the
        // sum stays 16 although Sheet3!A1 becomes 20.
        b.engine().recalcDependentCell(b1);
        b.set(sheet3, 0, 0, 20);
        b.engine().recalcIndexRange(2, 2);
        assertEquals(Double.valueOf(16), b.value(b.sheet, 0, 1));
    }

    @Test
    void sheetQualifiedReferencesAreTracked() throws Exception {
        enter();
        // Index -1 makes the name book-wide, and recalcNamedRange registers it before any cell
        // uses it.
        NamedRangeRecord second = new NamedRangeRecord("Second", -1, b.parse("=Sheet2!$A$1"));
        b.book.getNameTable().add(second);
        b.engine().recalcNamedRange(second);
        b.put(b.sheet, 2, 1, "=Second*3");
        // Set without propagation, so B2 (=Sheet2!A1*2) still shows 4 until a selection on Sheet2
        // triggers a recalculation.
        b.set(b.sheet2, 0, 0, 7);
        // Columns 256 to 300 lie past column 255, and after this call B2 still holds 4.
        b.engine().recalcFormulasInSelection(new RangeSelection(RangeFactory.forSheet(b.sheet2), new CellArea(0, 256, 0, 300)));
        assertEquals(Double.valueOf(4), b.value(b.sheet, 1, 1));
        // This selection overlaps columns 250 to 255. The formulas qualified with Sheet2 then
        // follow the new 7: B2 = 7 * 2 = 14 and B3 = 7 * 3 = 21 through the name. The three-sheet
        // SUM keeps its 6.
        b.engine().recalcFormulasInSelection(new RangeSelection(RangeFactory.forSheet(b.sheet2), new CellArea(0, 250, 0, 300)));
        assertEquals(Arrays.asList(6.0, 14.0, 21.0), Arrays.asList(b.value(b.sheet, 0, 1), b.value(b.sheet, 1, 1), b.value(b.sheet, 2, 1)));
    }

    @Test
    void brokenFormulasAreRepairedAtLoadUnlessTheHandlerStops() throws Exception {
        // Formulas placed this way are only computed and registered by the recalcAll and
        // endBatchUpdate below, as on a load.
        b.place(b.sheet, 0, 1, "=A1*2");
        // =A1+5 followed by a token no formula holds.
        byte[] good = b.parse("=A1+5");
        byte[] broken = Arrays.copyOf(good, good.length + 1);
        broken[1]++;
        broken[good.length] = 0x1F;
        b.sheet.setCell(0, 2, new CellFormulaRecord(broken));
        // A reference through a ref index the sheet table lacks fails again once repaired.
        b.sheet.setCell(0, 3, new CellFormulaRecord(new byte[] {0, 11, 0x44, 0, 99, 0, 0, 0, 0, 0, 0, 0, 0}));
        // With no handler set, the load turns C1 into =A1+5 (1 + 5 = 6) and keeps it registered on
        // A1, so editing A1 to 2 gives B1 = 4 and C1 = 7.
        b.engine().recalcAll();
        b.engine().endBatchUpdate();
        assertEquals(Arrays.asList(2.0, 6.0), Arrays.asList(b.value(b.sheet, 0, 1), b.value(b.sheet, 0, 2)));
        b.edit(b.sheet, 0, 0, 2);
        assertEquals(Arrays.asList(4.0, 7.0), Arrays.asList(b.value(b.sheet, 0, 1), b.value(b.sheet, 0, 2)));

        Books stopping = new Books();
        stopping.sheet.setCell(0, 0, new CellFormulaRecord(new byte[] {0, 1, 0x1F}));
        // A handler answering false makes the load throw rather than repair the cell.
        stopping.engine().setErrorHandler(() -> false);
        assertThrows(FormulaException.class, () -> stopping.engine().recalcAll());

        Books asking = new Books();
        asking.sheet.setCell(0, 0, new CellFormulaRecord(new byte[] {0, 1, 0x1F}));
        asking.sheet.setCell(1, 0, new CellFormulaRecord(new byte[] {0, 1, 0x1F}));
        // Counts handler calls. The handler answers true each time, yet two broken cells lead to a
        // single call.
        int[] asked = new int[1];
        asking.engine().setErrorHandler(() -> ++asked[0] > 0);
        asking.engine().recalcAll();
        assertEquals(1, asked[0]);
    }
}
