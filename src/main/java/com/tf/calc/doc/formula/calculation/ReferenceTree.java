package com.tf.calc.doc.formula.calculation;

import com.tf.calc.doc.FormulaItem;
import com.tf.cvcalc.doc.AreaRef;
import com.tf.cvcalc.doc.Workbook;

import java.util.HashMap;
import java.util.Map;

/**
 * Where the formulas that read a sheet are registered: a reference of one row at that row's level,
 * a taller one in the trailing level.
 */
public class ReferenceTree {
    private Map levels = new HashMap();
    private ReferenceLevel trailing = new ReferenceLevel();
    private int lastLevel = -1;

    /** The greatest last row of any reference registered since the last clear(); -1 for none. */
    public int getLastLevel() {
        return lastLevel;
    }

    public ReferenceLevel getTrailingLevel() {
        return trailing;
    }

    /** Null for a row with no level. */
    public ReferenceLevel getLevel(int row) {
        return (ReferenceLevel) levels.get(Integer.valueOf(row));
    }

    /**
     * Code 1 withdraws the registration of the item's reference number index; 0, 2 and 3 add it.
     * With a collector, duplicates are left for its end().
     */
    public void register(FormulaItem item, AreaRef area, int index, int refIndex, int code, DependencyCollector collector) {
        ReferenceLevel level = trailing;
        if (area.firstRow() == area.lastRow()) {
            level = getLevel(area.firstRow());
            if (level == null && code != 1) {
                level = new ReferenceLevel();
                levels.put(Integer.valueOf(area.firstRow()), level);
            }
        }
        if (code == 1) {
            if (level != null) {
                level.remove(item, index);
            }
            return;
        }
        CellRecordIterator iter = level.add(item, index, collector == null);
        if (collector != null) {
            collector.add(iter);
        }
        lastLevel = Math.max(lastLevel, area.lastRow());
    }

    public void clear() {
        levels.clear();
        trailing = new ReferenceLevel();
        lastLevel = -1;
    }

    /** Sets dirty the items that read the cell. */
    public void markDirty(Workbook book, int sheet, int row, int col) {
        if (getLevel(row) != null) {
            getLevel(row).markDirty(book, sheet, row, col);
        }
        trailing.markDirty(book, sheet, row, col);
    }
}
