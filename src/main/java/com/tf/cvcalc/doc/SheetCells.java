/*
 * Holds one sheet's cell entries in a TreeMap whose key packs row and column into one long, plus
 * the array-formula ranges that answer for cells with no entry of their own. getValue reads an
 * entry first and falls back to the range list. The iterators walk lists that select builds from
 * the map at call time. Because keys sort row by row, a window of rows is one contiguous sub-map.
 */
package com.tf.cvcalc.doc;

import com.tf.calc.doc.CellRangeRecord;
import com.tf.cvcalc.doc.util.CellEntry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The cells of one sheet and its array formulas.
 */
public class SheetCells {
    protected Workbook book;
    protected int index;
    protected String name;
    private TreeMap cells = new TreeMap();
    private CellRangeList rangeRecords = new CellRangeList();

    public SheetCells(Workbook book, int index, String name) {
        this.book = book;
        this.index = index;
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    /**
     * The row goes in the bits above 16 and the column in the low 16: row 3, column 5 gives
     * 196613. Keys stay distinct only while the column is within 0..0xFFFF.
     */
    private static Long key(int row, int col) {
        return Long.valueOf(((long) row << 16) | col);
    }

    public CellEntry getCell(int row, int col) {
        return (CellEntry) cells.get(key(row, col));
    }

    /** A null entry empties the cell. */
    public void setCell(int row, int col, CellEntry entry) {
        if (entry == null) {
            cells.remove(key(row, col));
        } else {
            cells.put(key(row, col), entry);
        }
    }

    /** The value of the cell, or of the array formula over it; null when empty. */
    public Object getValue(int row, int col) {
        CellEntry entry = getCell(row, col);
        if (entry != null) {
            return entry.getValue();
        }
        // Only a cell with no entry falls back to an array formula range that covers it.
        CellRangeRecord range = rangeRecords.findAt(row, col);
        return range == null ? null : range.getValue(row, col);
    }

    public CellRangeList getRangeRecords() {
        return rangeRecords;
    }

    public CellIterator iterateAll(byte filter) {
        // Row Integer.MAX_VALUE with column 0xFFFF reaches every key.
        return iterateRange(filter, 0, 0, Integer.MAX_VALUE, 0xFFFF);
    }

    public CellIterator iterateRange(byte filter, int firstRow, int firstCol, int lastRow, int lastCol) {
        return new CellIterator(select(filter, firstRow, firstCol, lastRow, lastCol));
    }

    public void resetIterator(CellIterator iterator, byte filter, int firstRow, int firstCol, int lastRow, int lastCol) {
        iterator.reset(select(filter, firstRow, firstCol, lastRow, lastCol));
    }

    private List select(byte filter, int firstRow, int firstCol, int lastRow, int lastCol) {
        List list = new ArrayList();
        // An inverted row window selects nothing.
        if (firstRow > lastRow) {
            return list;
        }
        // The sub-map bounds take whole rows, and the loop drops columns outside
        // firstCol..lastCol.
        Iterator it = cells.subMap(key(firstRow, 0), true, key(lastRow, 0xFFFF), true).entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry e = (Map.Entry) it.next();
            int col = (int) (((Long) e.getKey()).longValue() & 0xFFFF);
            CellEntry entry = (CellEntry) e.getValue();
            // filter is a bit mask tested against each entry's type, so a filter of 0 selects
            // nothing.
            if (col >= firstCol && col <= lastCol && (entry.getType() & filter) != 0) {
                list.add(entry);
            }
        }
        return list;
    }
}
