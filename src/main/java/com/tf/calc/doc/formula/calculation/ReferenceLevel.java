/*
 * Holds one CellRecordIterator per formula item registered at one level of a ReferenceTree, each
 * carrying the positions of that item's references registered there. add finds or creates the
 * item's iterator, remove drops it once it holds no index, and markDirty checks each stored
 * position against one cell.
 */
package com.tf.calc.doc.formula.calculation;

import com.tf.calc.doc.CalcNode;
import com.tf.calc.doc.FormulaItem;
import com.tf.cvcalc.doc.AreaRef;
import com.tf.cvcalc.doc.CellArea;
import com.tf.cvcalc.doc.SharedFormulaRef;
import com.tf.cvcalc.doc.Workbook;

import java.util.ArrayList;
import java.util.List;

/**
 * The registrations of one row of a reference tree, or of its trailing level: one iterator for each
 * formula item.
 */
public class ReferenceLevel {
    private List iterators = new ArrayList();

    public List getIterators() {
        return iterators;
    }

    CellRecordIterator find(FormulaItem item) {
        for (int i = 0; i < iterators.size(); i++) {
            CellRecordIterator iter = (CellRecordIterator) iterators.get(i);
            // Items are matched by identity, not by equals.
            if (iter.getFormula() == item) {
                return iter;
            }
        }
        return null;
    }

    /**
     * ReferenceTree passes unique as false when a DependencyCollector will remove duplicates at
     * its end().
     */
    CellRecordIterator add(FormulaItem item, int index, boolean unique) {
        CellRecordIterator iter = find(item);
        if (iter == null) {
            iter = new CellRecordIterator(item);
            iterators.add(iter);
        }
        iter.addIndex(index, unique);
        return iter;
    }

    void remove(FormulaItem item, int index) {
        CellRecordIterator iter = find(item);
        if (iter != null) {
            iter.removeIndex(index);
            // Dropping an emptied iterator keeps find and markDirty from visiting items with
            // nothing registered here.
            if (iter.isEmpty()) {
                iterators.remove(iter);
            }
        }
    }

    /** Sets dirty every item registered here with a reference to the cell. */
    void markDirty(Workbook book, int sheet, int row, int col) {
        // A one-cell area lets intersects test whether a reference covers the cell.
        CellArea cell = new CellArea(row, col, row, col);
        for (int i = 0; i < iterators.size(); i++) {
            CellRecordIterator iter = (CellRecordIterator) iterators.get(i);
            AreaRef[] refs = iter.getFormula().getReferences();
            byte[] codes = iter.getRefIndexes();
            for (int n = 0; n < codes.length && refs != null; n++) {
                // Each code is a position in the item's references; a position past the array's
                // end gives null and is skipped.
                AreaRef ref = codes[n] < refs.length ? refs[codes[n]] : null;
                // A plain reference counts on any sheet, a SharedFormulaRef only when it reaches
                // the sheet, and only items that are CalcNode can be marked dirty.
                if (ref != null && ref.intersects(cell) && (!(ref instanceof SharedFormulaRef) || ((SharedFormulaRef) ref).belongsTo(sheet, book))
                    && iter.getFormula() instanceof CalcNode) {
                    ((CalcNode) iter.getFormula()).setDirty(true);
                }
            }
        }
    }
}
