/*
 * Checks that charts follow the cells their series link to. The fixture builds chart record 7 on
 * Sheet1 with two series: the first reads Sheet1 A1:A3 and the second holds a link made from raw
 * bytes. It enters the chart and then registers a listener that collects every chart the engine
 * reports. The tests edit cells and check both the collected list and the first series' values.
 */
package com.tf.calc.doc.formula.calculation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tf.calc.doc.ChartRecord;
import com.tf.cvcalc.doc.ChartShape;
import com.tf.cvcalc.doc.chart.LineChartSeries;
import com.tf.cvcalc.doc.chart.rec.ChartLinkRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.jupiter.api.Test;

/**
 * A1..A3 = 1, 2, 3 and a chart on Sheet1 whose series values link is =Sheet1!$A$1:$A$3.
 */
class ChartTest {
    private final Books b = new Books();
    private final List told = new ArrayList();
    private final ChartRecord chart;

    ChartTest() throws Exception {
        for (int r = 0; r < 3; r++) {
            b.set(b.sheet, r, 0, r + 1);
        }
        LineChartSeries values = new LineChartSeries(new ChartLinkRecord("Title"), new ChartLinkRecord(b.parse("=Sheet1!$A$1:$A$3")), null, null);
        LineChartSeries broken = new LineChartSeries(null, new ChartLinkRecord(new byte[] {0, 1, 0x7F}), null, null);
        chart = new ChartRecord(b.book, 0, 7, new LineChartSeries[] {values, broken});
        b.sheet.getShapes().add(new ChartShape(7, chart));
        b.engine().recalcChartRecord(chart);
        // Added after the chart is entered, so that first calculation is not collected and told
        // starts empty.
        b.engine().addListener(told::add);
    }

    private Object seriesValues(ChartRecord of) {
        return of.getSeries(0).getValuesLink().getValue();
    }

    @Test
    void chartFollowsItsSeriesOncePerFlushUntilWithdrawn() throws Exception {
        // Editing A2 to 5 reports the chart exactly once, and the series reads 1, 5, 3.
        b.edit(b.sheet, 1, 0, 5);
        assertEquals(Collections.singletonList(chart), told);
        assertEquals(Arrays.asList(1.0, 5.0, 3.0), seriesValues(chart));
        // Once A3 becomes a formula, its dependents are listed as itself and then the chart.
        com.tf.calc.doc.CellFormulaRecord a3 = b.put(b.sheet, 2, 0, "=1+2");
        assertEquals(Arrays.asList(a3, chart), b.engine().collectFormulaDeps(a3));

        // After the chart is withdrawn, editing A2 to 6 reports nothing and the series keeps 1, 5,
        // 3.
        b.engine().recalcDependentChart(chart);
        b.edit(b.sheet, 1, 0, 6);
        assertEquals(1, told.size());
        assertEquals(Arrays.asList(1.0, 5.0, 3.0), seriesValues(chart));
    }

    @Test
    void aSeriesReadsTheFormulaCellsThatItsFlushRecomputes() throws Exception {
        // D1 = 2 and D2 = 4 are formulas, and chart 8 reads D1:D2. Editing A2 to 99 must recompute
        // D2 to 198 in the same flush before the series reads it, and the chart must be reported
        // once.
        b.put(b.sheet, 0, 3, "=A1*2");
        b.put(b.sheet, 1, 3, "=A2*2");
        ChartRecord doubled = new ChartRecord(b.book, 0, 8, new LineChartSeries[] {new LineChartSeries(null, new ChartLinkRecord(b.parse("=D1:D2")), null, null)});
        b.sheet.getShapes().add(new ChartShape(8, doubled));
        b.engine().recalcChartRecord(doubled);
        b.engine().endBatchUpdate();
        told.clear();
        b.edit(b.sheet, 1, 0, 99);
        assertEquals(Arrays.asList(2.0, 198.0), seriesValues(doubled));
        assertEquals(1, Collections.frequency(told, doubled));
    }

    @Test
    void pasteReplacesTheSeriesLinksOfTheChartWithTheShapeId() throws Exception {
        b.engine().endBatchUpdate();
        assertEquals(Arrays.asList(1.0, 2.0, 3.0), seriesValues(chart));
        // The first record cloned from A1:A3 is the chart; both of its series get new links, and
        // pasting it updates the existing chart with shape id 7.
        ChartRecord copy = (ChartRecord) b.engine().cloneRangeRecords(b.sheet, new com.tf.cvcalc.doc.CellArea(0, 0, 2, 0)).get(0);
        ChartLinkRecord pasted = new ChartLinkRecord(b.parse("=Sheet1!$A$2:$A$3"));
        copy.getSeries(0).setValuesLink(pasted);
        copy.getSeries(1).setValuesLink(new ChartLinkRecord(b.parse("=Sheet1!$A$1")));
        b.engine().pasteRecords(Collections.singletonList(copy));
        // After the paste the chart reads A2:A3, so 2, 3; editing A3 to 9 then gives 2, 9, showing
        // that the new link is tracked.
        assertEquals(Arrays.asList(2.0, 3.0), seriesValues(chart));
        b.edit(b.sheet, 2, 0, 9);
        assertEquals(Arrays.asList(2.0, 9.0), seriesValues(chart));
    }
}
