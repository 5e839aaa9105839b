/*
 * Keeps formula items whose references may reach more than one sheet, each held once, and answers
 * two queries over them. getEntries pairs each item with the references that reach a given sheet,
 * and collect finds the items that read through given sheet-table ref indexes. Whether a reference
 * spans sheets is decided from the sheet table of the book given at construction.
 */
package com.tf.calc.doc.formula.calculation;

import com.tf.calc.doc.FormulaItem;
import com.tf.calc.doc.SpreadsheetDoc;
import com.tf.cvcalc.doc.AreaRef;
import com.tf.cvcalc.doc.SharedFormulaRef;
import com.tf.cvcalc.doc.SheetRefEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * The formula items with references that span several sheets.
 */
class ReferenceIndex {
    private SpreadsheetDoc book;
    private List items = new ArrayList();

    ReferenceIndex(SpreadsheetDoc book) {
        this.book = book;
    }

    public void add(FormulaItem item) {
        // Duplicates are ignored, so the list keeps the order in which items were first added.
        if (!items.contains(item)) {
            items.add(item);
        }
    }

    public void remove(SpreadsheetDoc book, FormulaItem item) {
        items.remove(item);
    }

    /** Forgets the items that live on the sheet. */
    public void removeSheet(int sheet) {
        // Walking backward means removing index i does not shift the items still to be visited.
        for (int i = items.size() - 1; i >= 0; i--) {
            if (((FormulaItem) items.get(i)).getSheetIndex() == sheet) {
                items.remove(i);
            }
        }
    }

    public void clear() {
        items.clear();
    }

    /** For each item, its multi-sheet references that reach the sheet (RecalcErrorHandler entries). */
    public List getEntries(int sheet) {
        List entries = new ArrayList();
        for (int i = 0; i < items.size(); i++) {
            FormulaItem item = (FormulaItem) items.get(i);
            List targets = new ArrayList();
            AreaRef[] refs = item.getReferences();
            for (int n = 0; refs != null && n < refs.length; n++) {
                // isMultiSheet runs first and returns false for anything but a SharedFormulaRef,
                // so the cast is reached only for that type.
                if (isMultiSheet(refs[n]) && ((SharedFormulaRef) refs[n]).belongsTo(sheet, book)) {
                    // n is the reference's position in the item's getReferences() array, kept so
                    // the reference can be found there again.
                    targets.add(new RecalcTarget((SharedFormulaRef) refs[n], n));
                }
            }
            // An item with no reference reaching the sheet gives no entry, so a sheet nothing
            // reaches yields an empty list.
            if (!targets.isEmpty()) {
                entries.add(new RecalcErrorHandler(item, targets));
            }
        }
        return entries;
    }

    /** The items with a reference through one of the ref indexes (Integer). */
    public List collect(List refIndexes) {
        List list = new ArrayList();
        for (int i = 0; i < items.size(); i++) {
            AreaRef[] refs = ((FormulaItem) items.get(i)).getReferences();
            for (int n = 0; refs != null && n < refs.length; n++) {
                // The index is boxed so that contains, which compares by equals, matches the
                // Integer values in the list; the break adds an item once even when several of its
                // references match.
                if (refs[n] instanceof SharedFormulaRef && refIndexes.contains(Integer.valueOf(((SharedFormulaRef) refs[n]).getSheetRefIndex()))) {
                    list.add(items.get(i));
                    break;
                }
            }
        }
        return list;
    }

    private boolean isMultiSheet(AreaRef ref) {
        if (!(ref instanceof SharedFormulaRef)) {
            return false;
        }
        // An entry whose first and last sheets differ spans sheets: first 1 and last 3 counts, 2
        // and 2 does not.
        SheetRefEntry entry = (SheetRefEntry) book.getSheetTable().getRefEntry(((SharedFormulaRef) ref).getSheetRefIndex());
        return entry.getFirstSheet() != entry.getLastSheet();
    }
}
