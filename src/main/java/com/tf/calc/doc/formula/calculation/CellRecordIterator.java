package com.tf.calc.doc.formula.calculation;

import com.tf.calc.doc.CalcNode;
import com.tf.calc.doc.FormulaItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The registrations of one formula item at one level of a reference tree: which of its references
 * (by index) are registered there. It walks its single record with rewind/hasMore/moveNext.
 */
class CellRecordIterator {
    private FormulaItem record;
    private List indexes = new ArrayList();
    private int position;

    CellRecordIterator(FormulaItem record) {
        this.record = record;
    }

    /** True while the record waits to be calculated. */
    public boolean isDirty() {
        return record instanceof CalcNode && ((CalcNode) record).isDirty();
    }

    public void rewind() {
        position = 0;
    }

    public boolean hasMore() {
        return position < 1;
    }

    public void moveNext() {
        position++;
    }

    public FormulaItem getFormula() {
        return record;
    }

    public byte[] getRefIndexes() {
        byte[] codes = new byte[indexes.size()];
        for (int i = 0; i < codes.length; i++) {
            codes[i] = ((Integer) indexes.get(i)).byteValue();
        }
        return codes;
    }

    void addIndex(int index, boolean unique) {
        if (!unique || !indexes.contains(Integer.valueOf(index))) {
            indexes.add(Integer.valueOf(index));
        }
    }

    void removeIndex(int index) {
        indexes.remove(Integer.valueOf(index));
    }

    boolean isEmpty() {
        return indexes.isEmpty();
    }

    void compact() {
        List unique = new ArrayList();
        for (int i = 0; i < indexes.size(); i++) {
            if (!unique.contains(indexes.get(i))) {
                unique.add(indexes.get(i));
            }
        }
        indexes = unique;
    }
}
