package com.tf.cvcalc.doc;

import java.util.List;

/**
 * Walks the cells a sheet selected for it, row by row.
 */
public class CellIterator {
    private List cells;
    private int position;

    public CellIterator(List cells) {
        reset(cells);
    }

    void reset(List cells) {
        this.cells = cells;
        position = 0;
    }

    public boolean hasNext() {
        return position < cells.size();
    }

    public Object next() {
        return cells.get(position++);
    }
}
