/*
 * Holds the series of a chart, some of whose links carry formulas. Calculating the chart evaluates
 * each formula link with code 106 against the chart's sheet and flattens the resulting block row
 * by row into a list stored in that link. ChainManager.add sets the dirty flag when it chains the
 * chart, calculate clears it, and ChainManager.process calculates a chained chart again only while
 * that flag is set. Shifts and moves rewrite the formula of every link against the chart's own
 * sheet.
 */
package com.tf.calc.doc;

import com.tf.cvcalc.base.formula.ErrorValue;
import com.tf.cvcalc.doc.AreaRef;
import com.tf.cvcalc.doc.CellArea;
import com.tf.cvcalc.doc.ChartHolder;
import com.tf.cvcalc.doc.chart.LineChartSeries;
import com.tf.cvcalc.doc.chart.rec.ChartLinkRecord;
import com.tf.cvcalc.doc.formula.FormulaAdjuster;
import com.tf.cvcalc.doc.formula.FormulaCalcException;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A chart whose series links may be formulas. Calculating it stores in each formula link the list of
 * values its cells hold.
 */
public class ChartRecord implements FormulaItem, ChartHolder {
    /**
     * The book is kept because refreshSeries takes no parameter; calculate replaces it with the
     * book it is given.
     */
    private SpreadsheetDoc book;
    private int sheetIndex;
    private int shapeId;
    /**
     * The list holds LineChartSeries objects, which getSeries casts back.
     */
    private ArrayList series = new ArrayList();
    /**
     * Set by the engine's dependency pass; ChainManager.reads checks them to order calculations.
     */
    private AreaRef[] references;
    private boolean marked;
    private boolean dirty;

    public ChartRecord(SpreadsheetDoc book, int sheetIndex, int shapeId, LineChartSeries[] series) {
        this.book = book;
        this.sheetIndex = sheetIndex;
        this.shapeId = shapeId;
        // The array's elements are copied into this list, so later changes to the array's slots do
        // not reach the chart; the series objects themselves are shared.
        this.series.addAll(Arrays.asList(series));
    }

    public int getShapeId() {
        return shapeId;
    }

    public int getSheetIndex() {
        return sheetIndex;
    }

    public int getSeriesCount() {
        return series.size();
    }

    public LineChartSeries getSeries(int index) {
        return (LineChartSeries) series.get(index);
    }

    /** The formulas of every series link, series by series. */
    public ArrayList getFormulaList() {
        // Links without a formula are skipped, so the list can be shorter than the number of
        // links.
        ArrayList list = new ArrayList();
        for (int i = 0; i < series.size(); i++) {
            ChartLinkRecord[] links = getSeries(i).getLinks();
            for (int n = 0; n < links.length; n++) {
                if (links[n].getFormula() != null) {
                    list.add(links[n].getFormula());
                }
            }
        }
        return list;
    }

    /** Evaluates every formula link again; a link that fails holds #VALUE!. */
    public void refreshSeries() {
        for (int i = 0; i < series.size(); i++) {
            ChartLinkRecord[] links = getSeries(i).getLinks();
            for (int n = 0; n < links.length; n++) {
                if (links[n].getFormula() == null) {
                    continue;
                }
                try {
                    // The offsets of -1 and the null range are the same ones a cell formula
                    // outside an array uses.
                    Object value = book.getFormulaManager().getCalculator().computeValue(106, links[n].getFormula(), sheetIndex, 0, 0, -1, -1, null);
                    ArrayList values = new ArrayList();
                    // The result is read as rows of values. A 3x2 block [[a,b],[c,d],[e,f]] is
                    // stored as the list a, b, c, d, e, f.
                    Object[][] array = (Object[][]) value;
                    for (int r = 0; r < array.length; r++) {
                        values.addAll(Arrays.asList(array[r]));
                    }
                    links[n].setValue(values);
                } catch (FormulaCalcException e) {
                    links[n].setValue(new ErrorValue((byte) 2));
                }
            }
        }
    }

    public void calculate(SpreadsheetDoc book) {
        // The book is swapped in first so that refreshSeries evaluates against the workbook being
        // calculated.
        this.book = book;
        refreshSeries();
        // The flag is cleared only after every link has been refreshed; an exception other than
        // FormulaCalcException leaves the chart dirty.
        dirty = false;
    }

    /** True from the time the chart is chained until it is calculated. */
    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public AreaRef[] getReferences() {
        return references;
    }

    public void setReferences(AreaRef[] references) {
        this.references = references;
    }

    public void setMarked(boolean marked) {
        this.marked = marked;
    }

    public boolean isMarked() {
        return marked;
    }

    public void shiftReferences(SpreadsheetDoc book, int sheet, CellArea area, int delta, boolean rows) {
        FormulaAdjuster adjuster = book.getFormulaManager().getAdjuster();
        for (int i = 0; i < series.size(); i++) {
            ChartLinkRecord[] links = getSeries(i).getLinks();
            for (int n = 0; n < links.length; n++) {
                // Each link's formula is replaced by the adjuster's result for the chart's sheet.
                links[n].setFormula(adjuster.shift(links[n].getFormula(), sheetIndex, sheet, area, delta, rows));
            }
        }
    }

    public void moveReferences(SpreadsheetDoc book, int sheet1, CellArea area1, int sheet2, CellArea area2) {
        FormulaAdjuster adjuster = book.getFormulaManager().getAdjuster();
        for (int i = 0; i < series.size(); i++) {
            ChartLinkRecord[] links = getSeries(i).getLinks();
            for (int n = 0; n < links.length; n++) {
                // The chart's sheet is passed both as source and as current sheet, since a chart
                // has no cell position to test against area2.
                links[n].setFormula(adjuster.move(links[n].getFormula(), sheetIndex, sheetIndex, sheet1, area1, sheet2, area2));
            }
        }
    }

    /** A copy with copies of the series and their links. */
    public Object clone() {
        // Each series is cloned. Building a new ChartRecord gives the copy fresh dirty and marked
        // flags and no references, while the book is shared.
        LineChartSeries[] copies = new LineChartSeries[series.size()];
        for (int i = 0; i < copies.length; i++) {
            copies[i] = (LineChartSeries) getSeries(i).clone();
        }
        return new ChartRecord(book, sheetIndex, shapeId, copies);
    }
}
