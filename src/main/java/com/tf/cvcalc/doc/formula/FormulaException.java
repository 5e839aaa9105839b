package com.tf.cvcalc.doc.formula;

/**
 * A formula that cannot be parsed or evaluated.
 */
public class FormulaException extends Exception {
    public FormulaException(String message) {
        super(message);
    }
}
