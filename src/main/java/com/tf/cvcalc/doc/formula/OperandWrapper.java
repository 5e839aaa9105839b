package com.tf.cvcalc.doc.formula;

/**
 * An operand handed to the reference resolver.
 */
public class OperandWrapper {
    private final Object value;

    public OperandWrapper(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
