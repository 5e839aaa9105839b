package com.tf.cvcalc.doc;

/**
 * A defined name: its definition bytes, and the reference or value they last evaluated to. A
 * negative sheet index makes the name global.
 */
public class DefinedName implements Cloneable {
    protected String name;
    protected int sheetIndex;
    protected byte[] definition;
    protected Object reference;

    public DefinedName(String name, int sheetIndex, byte[] definition) {
        this.name = name;
        this.sheetIndex = sheetIndex;
        this.definition = definition;
    }

    public String getName() {
        return name;
    }

    public int getSheetIndex() {
        return sheetIndex;
    }

    public boolean isGlobal() {
        return sheetIndex < 0;
    }

    public byte[] getDefinition() {
        return definition;
    }

    public void setDefinition(byte[] definition) {
        this.definition = definition;
    }

    /** Null until the definition is evaluated. */
    public Object getReference() {
        return reference;
    }
}
