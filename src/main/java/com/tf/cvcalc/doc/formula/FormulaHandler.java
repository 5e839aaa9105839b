package com.tf.cvcalc.doc.formula;

import com.tf.cvcalc.doc.SheetNameReference;
import com.tf.cvcalc.doc.Workbook;

/**
 * The formula components of a workbook. A subclass creates them in createComponents(), which the
 * constructor calls.
 */
public abstract class FormulaHandler {
    protected Workbook book;
    protected FormulaParser parser;
    protected FormulaFormatter formatter;
    protected FormulaCalculator calculator;
    protected FormulaAdjuster adjuster;

    public FormulaHandler(Workbook book) {
        this.book = book;
        createComponents();
    }

    protected abstract void createComponents();

    /** Asked by the calculator for every sheet-qualified reference. */
    protected abstract boolean isSheetNameValid(SheetNameReference ref);

    public FormulaCalculator getCalculator() {
        return calculator;
    }

    public FormulaParser getParser() {
        return parser;
    }

    public FormulaAdjuster getAdjuster() {
        return adjuster;
    }
}
