package com.tf.cvcalc.doc.formula;

import com.tf.cvcalc.doc.Workbook;

/**
 * Turns formula bytes back into text. Nothing in this library formats formulas yet.
 */
public class FormulaFormatter {
    protected Workbook book;

    public FormulaFormatter(Workbook book) {
        this.book = book;
    }
}
