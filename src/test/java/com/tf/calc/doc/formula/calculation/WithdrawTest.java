/*
 * Tests that formulas stop being recomputed once withdrawn, whether by clearing a selection,
 * deleting a sheet or resetting the engine. The constructor's listener records each recomputed
 * formula in told, so a missing entry shows that an edit no longer reaches it.
 * collectReferenceDeps shows which formulas remain registered on a cell. Deleting a sheet is
 * checked against one record of each kind it holds that reads another sheet: a cell, an array
 * range, a local name and a chart. After a reset nothing is registered until recalcAll loads the
 * book again.
 */
package com.tf.calc.doc.formula.calculation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tf.calc.doc.CellFormulaRecord;
import com.tf.calc.doc.CellRangeRecord;
import com.tf.calc.doc.ChartRecord;
import com.tf.calc.doc.NamedRangeRecord;
import com.tf.calc.doc.SheetModel;
import com.tf.cvcalc.doc.CellArea;
import com.tf.cvcalc.doc.ChartShape;
import com.tf.cvcalc.doc.SheetRefEntry;
import com.tf.cvcalc.doc.chart.LineChartSeries;
import com.tf.cvcalc.doc.chart.rec.ChartLinkRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.jupiter.api.Test;

/**
 * Withdrawing formulas from a selection, a deleted sheet, or everything.
 */
class WithdrawTest {
    private final Books b = new Books();
    private final List told = new ArrayList();
    private CellFormulaRecord b1;
    private CellFormulaRecord c1;
    private CellFormulaRecord d1;

    WithdrawTest() throws Exception {
        for (int r = 0; r < 3; r++) {
            b.set(b.sheet, r, 0, r + 1);
        }
        b1 = b.put(b.sheet, 0, 1, "=A1*2");
        c1 = b.put(b.sheet, 0, 2, "=B1+1");
        d1 = b.put(b.sheet, 0, 3, "=B1*3");
        b.engine().addListener(told::add);
    }

    private List deps(SheetModel at, int row, int col) {
        return b.engine().collectReferenceDeps(at, new CellArea(row, col, row, col).toReference(b.book));
    }

    /**
     * A one-series line chart on the given sheet, whose values come from the given formula text.
     */
    private ChartRecord chart(SheetModel at, String values) throws Exception {
        LineChartSeries series = new LineChartSeries(new ChartLinkRecord("title"), new ChartLinkRecord(b.parse(values)), null, null);
        return new ChartRecord(b.book, at.getIndex(), 7, new LineChartSeries[] {series});
    }

    @Test
    void clearingASelectionWithdrawsItsFormulas() throws Exception {
        // Withdraws C1, which keeps its value of 3 but is no longer told when A1 changes.
        b.engine().recalcSelection(Books.sel(b.sheet, 0, 2));
        b.edit(b.sheet, 0, 0, 10);
        // B1 (20) and D1 (60) follow the edit; C1 does not.
        assertEquals(Arrays.asList(b1, d1), told);
        assertEquals(Double.valueOf(3), b.value(b.sheet, 0, 2));
        assertEquals(Collections.singletonList(d1), deps(b.sheet, 0, 1));

        // After D1 is withdrawn, nothing reads B1.
        b.engine().recalcDependentCell(d1);
        assertEquals(new ArrayList(), deps(b.sheet, 0, 1));
    }

    @Test
    void deletingASheetWithdrawsAllItHolds() throws Exception {
        b.set(b.sheet2, 0, 0, 4);
        // Sheet2 gets a cell, an array range, a name scoped to it and a chart, each reading
        // Sheet1, while A6 on Sheet1 reads Sheet2.
        b.put(b.sheet2, 0, 1, "=Sheet1!A1+A1");
        CellRangeRecord range = new CellRangeRecord(1, new CellArea(1, 1, 2, 1), b.parse("=Sheet1!A1:A2*2"));
        b.sheet2.getRangeRecords().add(range);
        b.engine().recalcRangeRecord(range);
        NamedRangeRecord local = new NamedRangeRecord("Local", 1, b.parse("=Sheet1!A3"));
        b.book.getNameTable().add(local);
        b.engine().recalcNamedRange(local);
        ChartRecord chart = chart(b.sheet2, "=Sheet1!$A$1:$A$3");
        b.sheet2.getShapes().add(new ChartShape(7, chart));
        b.engine().recalcChartRecord(chart);
        CellFormulaRecord reader = b.put(b.sheet, 5, 0, "=Sheet2!A1");

        // Deleting sheet index 1 withdraws them all. A1 keeps only B1, the local name leaves the
        // table, and Sheet2's ref entry is marked invalid.
        b.engine().recalcSheet(1);
        assertEquals(Arrays.asList(b1), deps(b.sheet, 0, 0));
        assertEquals(-1, b.book.getNameTable().indexOf(local));
        assertTrue(((SheetRefEntry) b.book.getSheetTable().getRefEntry(b.book.getSheetTable().toRefIndex(1))).isInvalid());
        // Recomputing the reader does not register it on the deleted sheet.
        b.engine().recalcCellRecord(reader);
        assertEquals(new ArrayList(), deps(b.sheet2, 0, 0));
        told.clear();
        b.edit(b.sheet, 0, 0, 10);
        assertFalse(told.contains(chart));

        // A chart sheet holds its chart through setChartRecord rather than a shape, and deleting
        // it at index 2 withdraws that chart too.
        SheetModel chartSheet = b.book.addSheet("Chart1");
        ChartRecord own = chart(chartSheet, "=Sheet1!$A$1:$A$3");
        chartSheet.setChartRecord(own);
        b.engine().recalcChartRecord(own);
        b.engine().recalcSheet(2);
        told.clear();
        b.edit(b.sheet, 0, 0, 11);
        assertFalse(told.contains(own));
    }

    @Test
    void startingOverEmptiesEverythingAndLoadsAgain() throws Exception {
        // Withdraws everything. recalcAll and endBatchUpdate then register and compute again, so
        // A1 = 10 gives 20, 21 and 20 * 3 = 60.
        b.engine().resetState();
        assertEquals(new ArrayList(), deps(b.sheet, 0, 0));
        b.engine().recalcAll();
        b.engine().endBatchUpdate();
        b.edit(b.sheet, 0, 0, 10);
        assertEquals(Arrays.asList(Double.valueOf(20), Double.valueOf(21), Double.valueOf(60)),
            Arrays.asList(b.value(b.sheet, 0, 1), b.value(b.sheet, 0, 2), b.value(b.sheet, 0, 3)));
    }
}
