package com.tf.cvcalc.doc.util;

/**
 * A cell holding a constant value: a Double, a String, a Boolean or an error value.
 */
public class CellEntry implements Cloneable {
    /** Type bit of constant cells. */
    public static final byte CONSTANT = 1;

    /** Type bit of formula cells, the filter that cell iterators are given. */
    public static final byte FORMULA = 64;

    protected Object value;

    public CellEntry(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public byte getType() {
        return CONSTANT;
    }

    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
