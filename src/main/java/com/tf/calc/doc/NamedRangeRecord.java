/*
 * Evaluates a name's definition with code 105 and keeps the result as the name's reference,
 * storing an error value when evaluation fails. The formulas that use the name are kept without
 * duplicates as its dependents. ChainManager.reads treats a formula as reading the name when the
 * formula is in that list. A volatile name, or one flagged as changed, calculates its dependents
 * as soon as it is calculated itself. The chain fields follow the same rules as in CalcRecord.
 */
package com.tf.calc.doc;

import com.tf.cvcalc.base.formula.ErrorValue;
import com.tf.cvcalc.doc.AreaRef;
import com.tf.cvcalc.doc.CellArea;
import com.tf.cvcalc.doc.DefinedName;
import com.tf.cvcalc.doc.formula.FormulaCalcException;

import java.util.ArrayList;
import java.util.List;

/**
 * A defined name as the engine recalculates it. Global names (a negative sheet index) are
 * evaluated against the pseudo sheet 65534. The formulas that use the name are its dependents.
 */
public class NamedRangeRecord extends DefinedName implements CalcNode {
    /**
     * addDependent keeps this list free of duplicates, so each dependent is calculated once per
     * calculation of the name.
     */
    private List dependents = new ArrayList();
    private AreaRef[] references;
    private boolean marked;
    private boolean dirty;
    private boolean visiting;
    private boolean cycleMember;
    /**
     * ChainManager.add keeps a volatile name among the items calculated on every pass.
     */
    private boolean isVolatile;
    /**
     * A one-shot flag that calculate clears after passing the change on to the dependents once.
     */
    private boolean changed;
    /**
     * Null until linked; CellFormulaRecord.END_OF_CHAIN ends the chain.
     */
    private CalcNode next;

    public NamedRangeRecord(String name, int sheetIndex, byte[] definition) {
        super(name, sheetIndex, definition);
    }

    /**
     * Evaluates the definition and keeps its reference. A volatile or changed name also calculates
     * its dependents, so they follow the new reference at once.
     */
    public void calculate(SpreadsheetDoc book) {
        try {
            reference = book.getFormulaManager().getCalculator().computeValue(105, definition, isGlobal() ? 65534 : sheetIndex, 0, 0, -1, -1, null);
        } catch (FormulaCalcException e) {
            // The error replaces the reference, so dependents then read the error rather than the
            // earlier reference.
            reference = new ErrorValue((byte) 2);
        }
        // The name is no longer dirty before its dependents run, so they see it as calculated.
        dirty = false;
        if (isVolatile || changed) {
            // The flag is reset before the loop, so a second calculate pushes to the dependents
            // again only if the name is volatile or setChanged(true) was called again. For
            // example, after Items is changed from A1:A3 to A1:A4 and then calculated, =SUM(Items)
            // is calculated once.
            changed = false;
            for (int i = 0; i < dependents.size(); i++) {
                ((FormulaItem) dependents.get(i)).calculate(book);
            }
        }
    }

    public void setVolatile(boolean isVolatile) {
        this.isVolatile = isVolatile;
    }

    public boolean isVolatile() {
        return isVolatile;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public List getDependents() {
        return dependents;
    }

    public void addDependent(FormulaItem item) {
        // contains compares with equals, so adding the same item twice keeps one entry.
        if (!dependents.contains(item)) {
            dependents.add(item);
        }
    }

    public void removeDependent(FormulaItem item) {
        dependents.remove(item);
    }

    public AreaRef[] getReferences() {
        return references;
    }

    public void setReferences(AreaRef[] references) {
        this.references = references;
    }

    public void shiftReferences(SpreadsheetDoc book, int sheet, CellArea area, int delta, boolean rows) {
        // Only the definition is rewritten; the reference keeps its old value until the next
        // calculate.
        definition = book.getFormulaManager().getAdjuster().shift(definition, sheetIndex, sheet, area, delta, rows);
    }

    public void moveReferences(SpreadsheetDoc book, int sheet1, CellArea area1, int sheet2, CellArea area2) {
        definition = book.getFormulaManager().getAdjuster().move(definition, sheetIndex, sheetIndex, sheet1, area1, sheet2, area2);
    }

    public void setMarked(boolean marked) {
        this.marked = marked;
    }

    public boolean isMarked() {
        return marked;
    }

    public boolean isCircular() {
        return cycleMember;
    }

    public void setCycleMember(boolean member) {
        cycleMember = member;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setNext(CalcNode next) {
        this.next = next;
    }

    public CalcNode getNext() {
        return next;
    }

    public boolean isDone() {
        return next != null;
    }

    public boolean isChainEnd() {
        return next == CellFormulaRecord.END_OF_CHAIN;
    }

    public boolean isVisiting() {
        return visiting;
    }

    public void setVisiting(boolean visiting) {
        this.visiting = visiting;
    }

    /** A copy with the same definition, no dependents and no chain state. */
    public Object clone() {
        NamedRangeRecord copy = new NamedRangeRecord(name, sheetIndex, definition == null ? null : (byte[]) definition.clone());
        // The evaluated reference is carried over so the copy can be read before it is calculated;
        // the volatile and changed flags start false.
        copy.reference = reference;
        return copy;
    }
}
