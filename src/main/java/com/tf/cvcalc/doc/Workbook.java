/*
 * Holds the sheets by position and by case-insensitive name, together with one SheetTable that
 * serves as both sheet table and book table, and builds the reference objects the calculator
 * pushes. addSheetCells registers a sheet in three places: the list, the name map and a
 * single-sheet ref entry. The 3D factories copy the first and last sheet from the ref entry when
 * they create a reference.
 */
package com.tf.cvcalc.doc;

import com.tf.cvcalc.doc.formula.FormulaHandler;
import com.tf.cvcalc.doc.func.FunctionInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A workbook as the formula layer sees it: sheets, the sheet table, names and functions.
 */
public class Workbook implements BookLimits {
    private List sheets = new ArrayList();
    private Map sheetNames = new TreeMap(String.CASE_INSENSITIVE_ORDER);
    private SheetTable sheetTable = new SheetTable();
    protected DefinedNameStore nameTable = new DefinedNameStore();
    protected FormulaHandler formulaManager;

    public FunctionInfo[] getFunctionTable() {
        return FunctionInfo.TABLE;
    }

    /** Sheet name to sheet, whatever the name's case. */
    public Map getSheetNameTable() {
        return sheetNames;
    }

    /** Null for an index with no sheet. */
    public SheetCells getSheetCells(int index) {
        // Looks up by list position, so sheets must be added in the order of their indexes for
        // position and getIndex to agree.
        return index >= 0 && index < sheets.size() ? (SheetCells) sheets.get(index) : null;
    }

    public int getSheetCount() {
        return sheets.size();
    }

    protected void addSheetCells(SheetCells sheet) {
        sheets.add(sheet);
        // A name that matches an earlier one apart from case replaces that mapping.
        sheetNames.put(sheet.getName(), sheet);
        sheetTable.toRefIndex(sheet.getIndex());
    }

    public SheetTable getSheetTable() {
        return sheetTable;
    }

    public SheetTable getBookTable() {
        // The book entries live in the same SheetTable, so this returns the sheet table.
        return sheetTable;
    }

    public DefinedNameStore getNameTable() {
        return nameTable;
    }

    public FormulaHandler getFormulaManager() {
        return formulaManager;
    }

    public int getMaxRow() {
        return 65535;
    }

    public int getMaxColumn() {
        return 255;
    }

    public RangeReference createAreaRef(int firstRow, int firstCol, int lastRow, int lastCol) {
        return new RangeReference(firstRow, firstCol, lastRow, lastCol);
    }

    public RangeReference createRangeReference(int firstRow, int firstCol, int lastRow, int lastCol) {
        return createAreaRef(firstRow, firstCol, lastRow, lastCol);
    }

    public RangeReference createCellRef(int row, int col) {
        return createAreaRef(row, col, row, col);
    }

    public SharedFormulaRef createAreaRef3D(int refIndex, int firstRow, int firstCol, int lastRow, int lastCol) {
        // The sheets come from the ref entry; an index with no entry throws
        // IndexOutOfBoundsException.
        SheetRefEntry entry = (SheetRefEntry) sheetTable.getRefEntry(refIndex);
        return new SharedFormulaRef(refIndex, entry.getFirstSheet(), entry.getLastSheet(), firstRow, firstCol, lastRow, lastCol);
    }

    public SharedFormulaRef createCellRef3D(int refIndex, int row, int col) {
        return createAreaRef3D(refIndex, row, col, row, col);
    }
}
