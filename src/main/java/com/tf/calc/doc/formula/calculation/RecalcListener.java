package com.tf.calc.doc.formula.calculation;

/**
 * Asked once, at the first formula that fails while a workbook is loaded.
 */
public interface RecalcListener {
    /** False stops the load with the failure. */
    boolean continueOnError();
}
