package com.tf.cvcalc.doc.chart.rec;

/**
 * A link of a chart series: a formula, or a plain text. The value is what the link last evaluated
 * to: the list of values of the formula's cells, or the text.
 */
public class ChartLinkRecord implements Cloneable {
    private byte[] formula;
    private Object value;

    public ChartLinkRecord(byte[] formula) {
        this.formula = formula;
    }

    public void setFormula(byte[] formula) {
        this.formula = formula;
    }

    public ChartLinkRecord(String text) {
        this.value = text;
    }

    /** Null for a text link. */
    public byte[] getFormula() {
        return formula;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Object clone() {
        try {
            ChartLinkRecord copy = (ChartLinkRecord) super.clone();
            if (formula != null) {
                copy.formula = (byte[]) formula.clone();
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
