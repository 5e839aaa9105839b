package com.tf.cvcalc.doc;

import com.tf.calc.doc.CellRangeRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * The array formulas of a sheet, each over a rectangle.
 */
public class CellRangeList {
    private List records = new ArrayList();

    public void add(CellRangeRecord record) {
        records.add(record);
    }

    /** Puts the record at the index, replacing the one there; a negative index appends it. */
    public void set(int index, CellRangeRecord record) {
        if (index < 0) {
            records.add(record);
        } else {
            records.set(index, record);
        }
    }

    public int size() {
        return records.size();
    }

    public Object get(int index) {
        return records.get(index);
    }

    /** The ranges that share a cell with the area; touching the edge counts. */
    public CellRangeList findIntersecting(CellArea area) {
        CellRangeList list = new CellRangeList();
        for (int i = 0; i < records.size(); i++) {
            CellRangeRecord record = (CellRangeRecord) records.get(i);
            if (record.getArea().intersects(area) && list.records.indexOf(record) == -1) {
                list.add(record);
            }
        }
        return list;
    }

    public CellRangeList findInSelection(RangeSelection selection) {
        CellRangeList list = new CellRangeList();
        CellArea[] areas = selection.getAreas();
        for (int i = 0; i < areas.length; i++) {
            CellRangeList found = findIntersecting(areas[i]);
            for (int n = 0; n < found.size(); n++) {
                if (list.records.indexOf(found.get(n)) == -1) {
                    list.records.add(found.get(n));
                }
            }
        }
        return list;
    }

    public CellRangeRecord findAt(int row, int col) {
        int index = indexAt(row, col);
        return index < 0 ? null : (CellRangeRecord) records.get(index);
    }

    /** The index of the range over the cell, or -1. */
    public int indexAt(int row, int col) {
        for (int i = 0; i < records.size(); i++) {
            if (((CellRangeRecord) records.get(i)).getArea().contains(row, col)) {
                return i;
            }
        }
        return -1;
    }
}
