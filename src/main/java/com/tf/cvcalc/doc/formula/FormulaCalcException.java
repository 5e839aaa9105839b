package com.tf.cvcalc.doc.formula;

/**
 * Formula bytes that cannot be evaluated.
 */
public class FormulaCalcException extends FormulaException {
    public FormulaCalcException(String message) {
        super(message);
    }
}
