package com.tf.calc.doc.formula.calculation;

import com.tf.calc.doc.CellRangeRecord;
import com.tf.cvcalc.doc.AreaRef;
import com.tf.cvcalc.doc.SheetCells;
import com.tf.cvcalc.doc.Workbook;
import com.tf.cvcalc.doc.formula.FormulaCalculator;

import java.util.ArrayList;
import java.util.List;

/**
 * What a dependency pass found: the references and names a formula reads, and flags the engine
 * acts on. Volatile or forced results are chained, sheet-qualified (external) ones tracked, and
 * results that read references are pending.
 */
public class RecalcResult {
    private List precedents = new ArrayList();
    private List names = new ArrayList();
    private AreaRef[] references;
    private Workbook book;
    private byte resultType;
    private boolean isVolatile;
    private boolean external;
    private boolean dependent;
    private boolean forced;
    private boolean rangeMember;
    private boolean rangeAnchor;

    /** The references collected so far, live. */
    public List getPrecedents() {
        return precedents;
    }

    /** The names collected so far, live. */
    public List getNames() {
        return names;
    }

    /** The references as complete() left them; null when there are none. */
    public AreaRef[] getReferences() {
        return references;
    }

    public void setDependent(boolean dependent) {
        this.dependent = dependent;
    }

    public void setBook(Workbook book) {
        this.book = book;
    }

    public void setResultType(byte resultType) {
        this.resultType = resultType;
    }

    public byte getResultType() {
        return resultType;
    }

    public void setVolatile(boolean isVolatile) {
        this.isVolatile = isVolatile;
    }

    public boolean isVolatile() {
        return isVolatile;
    }

    public void setExternal(boolean external) {
        this.external = external;
    }

    public void setForced(boolean forced) {
        this.forced = forced;
    }

    /**
     * Fixes the references, and for a cell formula (rstType 100) whether its cell lies in an array
     * formula's range, and whether it is that range's first cell.
     */
    public void complete() {
        references = precedents.isEmpty() ? null : (AreaRef[]) precedents.toArray(new AreaRef[precedents.size()]);
        FormulaCalculator calc = book.getFormulaManager().getCalculator();
        SheetCells sheet = book.getSheetCells(calc.getAddress());
        if (calc.getTarget() == 100 && sheet != null) {
            CellRangeRecord range = sheet.getRangeRecords().findAt(calc.getBaseRow(), calc.getBaseColumn());
            rangeMember = range != null;
            rangeAnchor = rangeMember && range.getArea().getFirstRow() == calc.getBaseRow() && range.getArea().getFirstCol() == calc.getBaseColumn();
        }
    }

    /** Adds another result's references, names and flags to this one. */
    public void merge(RecalcResult other) {
        precedents.addAll(other.precedents);
        names.addAll(other.names);
        references = precedents.isEmpty() ? null : (AreaRef[]) precedents.toArray(new AreaRef[precedents.size()]);
        isVolatile |= other.isVolatile;
        external |= other.external;
        dependent |= other.dependent;
    }

    public boolean needsChaining() {
        return isVolatile || forced;
    }

    public boolean isTracked() {
        return external;
    }

    public boolean isPending() {
        return dependent;
    }

    public boolean hasNames() {
        return !names.isEmpty();
    }

    public boolean isRangeMember() {
        return rangeMember;
    }

    public boolean isRangeAnchor() {
        return rangeAnchor;
    }
}
