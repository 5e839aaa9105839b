package com.tf.cvcalc.doc;

/**
 * A book a sheet-table entry points into; entry 0 is the workbook itself.
 */
public class BookRefEntry implements BookEntry {
    private final boolean external;

    public BookRefEntry(boolean external) {
        this.external = external;
    }

    public boolean isExternal() {
        return external;
    }
}
