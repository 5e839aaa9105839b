package com.tf.calc.doc.exception;

/**
 * A recalculation met a circular reference while iteration is off.
 */
public class RecalcException extends Exception {
    public RecalcException() {
        super("circular reference");
    }
}
