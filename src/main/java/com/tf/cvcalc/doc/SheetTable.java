package com.tf.cvcalc.doc;

import java.util.ArrayList;
import java.util.List;

/**
 * The sheet table (ref entries) and the book table of a workbook, one store for both.
 */
public class SheetTable {
    private List entries = new ArrayList();
    private List books = new ArrayList();

    public SheetTable() {
        books.add(new BookRefEntry(false));
    }

    /** The single-sheet entry of a sheet, created when missing. */
    public int toRefIndex(int sheet) {
        return toRefIndex(sheet, sheet);
    }

    /** The entry spanning first..last of this book, created when missing. */
    public int toRefIndex(int first, int last) {
        for (int i = 0; i < entries.size(); i++) {
            SheetRefEntry entry = (SheetRefEntry) entries.get(i);
            if (entry.getBookIndex() == 0 && entry.getFirstSheet() == first && entry.getLastSheet() == last) {
                return i;
            }
        }
        entries.add(new SheetRefEntry(0, first, last));
        return entries.size() - 1;
    }

    /** Every entry that spans the sheet becomes invalid. */
    public void removeSheetEntries(int sheet) {
        for (int i = 0; i < entries.size(); i++) {
            SheetRefEntry entry = (SheetRefEntry) entries.get(i);
            if (entry.getFirstSheet() <= sheet && sheet <= entry.getLastSheet()) {
                entry.invalidate();
            }
        }
    }

    /** The ref indexes of the valid multi-sheet entries that reach into first..last. */
    public List getSheetEntries(int first, int last) {
        List list = new ArrayList();
        for (int i = 0; i < entries.size(); i++) {
            SheetRefEntry entry = (SheetRefEntry) entries.get(i);
            if (!entry.isInvalid() && entry.getFirstSheet() != entry.getLastSheet() && entry.getFirstSheet() <= last && first <= entry.getLastSheet()) {
                list.add(Integer.valueOf(i));
            }
        }
        return list;
    }

    public Object getRefEntry(int refIndex) {
        return entries.get(refIndex);
    }

    public Object getBookEntry(int bookIndex) {
        return books.get(bookIndex);
    }

    public List getReferenceEntries() {
        return entries;
    }

    public List getBookEntries() {
        return books;
    }
}
