package com.tf.calc.doc.formula.calculation;

import com.tf.calc.doc.FormulaItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of formula items, each held once, in the order they came.
 */
class ChangeTracker {
    private List items = new ArrayList();

    public List getItems() {
        return items;
    }

    public void addItem(FormulaItem item) {
        if (!items.contains(item)) {
            items.add(item);
        }
    }

    /** The ref index of the item's sheet is not needed to hold it. */
    public void load(int refIndex, FormulaItem item) {
        addItem(item);
    }

    public void insert(int refIndex, FormulaItem item) {
        addItem(item);
    }

    public void addAll(List list) {
        for (int i = 0; i < list.size(); i++) {
            addItem((FormulaItem) list.get(i));
        }
    }

    public void remove(FormulaItem item) {
        items.remove(item);
    }
}
