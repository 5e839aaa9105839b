package com.tf.cvcalc.doc;

/**
 * A sheet-table entry: the sheets first..last of a book. It becomes invalid when a sheet it spans
 * is deleted.
 */
public class SheetRefEntry implements ReferenceEntry {
    private final int bookIndex;
    private final int firstSheet;
    private final int lastSheet;
    private boolean invalid;

    public SheetRefEntry(int bookIndex, int firstSheet, int lastSheet) {
        this.bookIndex = bookIndex;
        this.firstSheet = firstSheet;
        this.lastSheet = lastSheet;
    }

    public int getBookIndex() {
        return bookIndex;
    }

    public int getFirstSheet() {
        return firstSheet;
    }

    public int getLastSheet() {
        return lastSheet;
    }

    public boolean isInvalid() {
        return invalid;
    }

    void invalidate() {
        invalid = true;
    }
}
