package com.tf.calc.doc.formula.calculation;

import java.util.ArrayList;
import java.util.List;

/**
 * Brackets a batch of registrations: between begin() and end() registrations append without
 * looking for duplicates, and end() removes the duplicates once for every iterator touched.
 */
class DependencyCollector {
    private List touched = new ArrayList();

    public void begin() {
        touched.clear();
    }

    void add(CellRecordIterator iterator) {
        if (!touched.contains(iterator)) {
            touched.add(iterator);
        }
    }

    public void end() {
        for (int i = 0; i < touched.size(); i++) {
            ((CellRecordIterator) touched.get(i)).compact();
        }
        touched.clear();
    }
}
