/*
 * Holds the formula bytes and the chain state that cell and array formulas share, while subclasses
 * supply calculate. A next link of null means unlinked, any other link counts as done, and
 * CellFormulaRecord.END_OF_CHAIN marks the last node. Reference shifts and moves replace the
 * formula bytes with what the workbook's adjuster returns. A clone keeps the formula but drops the
 * links, marks and registered references.
 */
package com.tf.calc.doc;

import com.tf.cvcalc.doc.AreaRef;
import com.tf.cvcalc.doc.CellArea;
import com.tf.cvcalc.doc.formula.FormulaCalculator;
import com.tf.cvcalc.doc.formula.TokenReader;
import com.tf.cvcalc.doc.func.FunctionInfo;
import com.tf.cvcalc.doc.util.CellEntry;

/**
 * The state that cell and array formulas share: formula bytes, references and chain links. The
 * value is what the formula last evaluated to.
 */
public abstract class CalcRecord extends CellEntry implements CalcNode {
    /**
     * A cell formula starts at -1 here and gets its sheet when SheetModel places it.
     */
    protected int sheetIndex;
    protected byte[] formula;
    private AreaRef[] references;
    private boolean marked;
    private boolean dirty;
    private boolean visiting;
    private boolean cycleMember;
    private CalcNode next;

    protected CalcRecord(int sheetIndex, byte[] formula) {
        // The value starts null and is set by the first calculation.
        super(null);
        this.sheetIndex = sheetIndex;
        this.formula = formula;
    }

    public byte getType() {
        return FORMULA;
    }

    public int getSheetIndex() {
        return sheetIndex;
    }

    /**
     * This returns the sheet index, not a cell position.
     */
    public int getAddress() {
        return sheetIndex;
    }

    public byte[] getFormula() {
        return formula;
    }

    public byte[] getFormulaBytes() {
        return formula;
    }

    public void setFormulaBytes(byte[] formula) {
        this.formula = formula;
    }

    /**
     * ChainManager uses this test to keep the record among the items calculated on every pass.
     */
    public boolean hasVolatileFunction() {
        return TokenReader.hasVolatileFunction(formula, FunctionInfo.TABLE);
    }

    protected static FormulaCalculator calculator(SpreadsheetDoc book) {
        return book.getFormulaManager().getCalculator();
    }

    public AreaRef[] getReferences() {
        return references;
    }

    public void setReferences(AreaRef[] references) {
        this.references = references;
    }

    /**
     * The record's own sheet index goes with the sheet where rows or columns changed, so the
     * adjuster knows where the formula lives.
     */
    public void shiftReferences(SpreadsheetDoc book, int sheet, CellArea area, int delta, boolean rows) {
        formula = book.getFormulaManager().getAdjuster().shift(formula, sheetIndex, sheet, area, delta, rows);
    }

    public void moveReferences(SpreadsheetDoc book, int sheet1, CellArea area1, int sheet2, CellArea area2) {
        // The record's sheet is passed both as the source sheet and as the current sheet;
        // CellFormulaRecord overrides this for a cell moved in from another sheet.
        formula = book.getFormulaManager().getAdjuster().move(formula, sheetIndex, sheetIndex, sheet1, area1, sheet2, area2);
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

    /**
     * END_OF_CHAIN is non-null, so the last node also counts as linked; isChainEnd tells it apart.
     */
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

    /** A copy with the same formula, unlinked, unmarked and with no references. */
    public Object clone() {
        CalcRecord copy = (CalcRecord) super.clone();
        // The copy gets its own formula array rather than sharing this one.
        copy.formula = formula == null ? null : (byte[]) formula.clone();
        // With no references, ChainManager.reads finds that the copy reads nothing until it is
        // registered again.
        copy.references = null;
        copy.marked = false;
        copy.visiting = false;
        copy.cycleMember = false;
        copy.next = null;
        return copy;
    }
}
