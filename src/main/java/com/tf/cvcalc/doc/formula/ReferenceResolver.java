/*
 * Converts an operand met during evaluation into the form its conversion class asks for. convert
 * first replaces a defined name by its reference, then builds a filled array for the array class,
 * passes the operand through for the reference class, and reduces an area or array to one value
 * for the value class. Cells are read through getCellValue and getSheetCells, which map a 3D
 * area's ref index to a single sheet through the workbook's sheet table and report an unreadable
 * sheet with code 3.
 */
package com.tf.cvcalc.doc.formula;

import com.tf.cvcalc.base.formula.ErrorValue;
import com.tf.cvcalc.base.formula.InvalidReference;
import com.tf.cvcalc.base.func.FunctionException;
import com.tf.cvcalc.doc.Area;
import com.tf.cvcalc.doc.Area3D;
import com.tf.cvcalc.doc.DefinedName;
import com.tf.cvcalc.doc.SheetCells;
import com.tf.cvcalc.doc.SheetRefEntry;
import com.tf.cvcalc.doc.Workbook;

/**
 * Turns the references met during evaluation into the values their token class asks for.
 */
public class ReferenceResolver {
    protected static boolean isArrayConversion(byte conv) {
        return conv == TokenReader.ARRAY;
    }

    protected static boolean isValueConversion(byte conv) {
        return conv == TokenReader.VALUE;
    }

    /**
     * Converts the referent of a name, or any operand, without collecting anything. A value
     * conversion picks one cell: by offset for rstType 102, else by implicit intersection with
     * the base row or column.
     */
    protected static Object convert(int rstType, Workbook book, int sheet, byte conv, Object ref, int baseRow, int baseCol) throws FunctionException {
        if (ref instanceof DefinedName) {
            ref = ((DefinedName) ref).getReference();
        }
        // A name with no reference, like a null operand, gives ErrorValue 4.
        if (ref == null) {
            return new ErrorValue((byte) 4);
        }
        if (isArrayConversion(conv)) {
            Object[][] array = toArray(ref);
            // Each position is filled from the operand: areas read their cells, arrays copy, and a
            // scalar fills the single cell toArray made for it.
            for (int r = 0; r < array.length; r++) {
                for (int c = 0; c < array[r].length; c++) {
                    array[r][c] = getArrayElement(book, sheet, ref, r, c);
                }
            }
            return array;
        }
        // The reference class gets the operand unchanged, even an area.
        if (!isValueConversion(conv)) {
            return ref;
        }
        if (ref instanceof Object[][]) {
            // An array taken as a value is its top-left element.
            return ((Object[][]) ref)[0][0];
        }
        if (!(ref instanceof Area)) {
            return ref;
        }
        Area area = (Area) ref;
        int row = area.getFirstRow();
        int col = area.getFirstColumn();
        // For rstType 102 the base row and column are offsets, applied only along a dimension
        // longer than one: for rows 4 to 6, baseRow 1 gives row 5, while baseRow 3 reaches row 7
        // and gives ErrorValue 6.
        if (rstType == 102) {
            row += area.getRowCount() > 1 ? baseRow : 0;
            col += area.getColumnCount() > 1 ? baseCol : 0;
            if (row > area.getLastRow() || col > area.getLastColumn()) {
                return new ErrorValue((byte) 6);
            }
        } else if (!area.isSingleCell()) {
            // Otherwise the base row and column are absolute: for the one-row area B1:D1, baseCol
            // 2 reads column 2, but baseCol 5 fits neither case and gives ErrorValue 2.
            if (area.getRowCount() == 1 && area.containsColumn(baseCol)) {
                col = baseCol;
            } else if (area.getColumnCount() == 1 && area.containsRow(baseRow)) {
                row = baseRow;
            } else {
                return new ErrorValue((byte) 2);
            }
        }
        return getCellValue(book, sheet, area, row, col);
    }

    /** An array of the operand's shape. */
    protected static Object[][] toArray(Object value) {
        if (value instanceof Area) {
            return new Object[((Area) value).getRowCount()][((Area) value).getColumnCount()];
        }
        if (value instanceof Object[][]) {
            Object[][] array = (Object[][]) value;
            // The shape is taken from the first row, so every row is assumed as long as it.
            return new Object[array.length][array[0].length];
        }
        return new Object[1][1];
    }

    protected static Object getArrayElement(Workbook book, int sheet, Object value, int row, int col) throws FunctionException {
        if (value instanceof Area) {
            Area area = (Area) value;
            // row and col are offsets from the area's top-left cell.
            return getCellValue(book, sheet, area, area.getFirstRow() + row, area.getFirstColumn() + col);
        }
        if (value instanceof Object[][]) {
            return ((Object[][]) value)[row][col];
        }
        // A scalar is the same value at every position.
        return value;
    }

    private static Object getCellValue(Workbook book, int sheet, Area area, int row, int col) throws FunctionException {
        // An invalid reference yields ErrorValue 3 without reading any sheet.
        if (area instanceof InvalidReference) {
            return new ErrorValue((byte) 3);
        }
        // A 3D area carries its own ref index, which replaces the caller's sheet.
        return getSheetCells(book, area instanceof Area3D ? ((Area3D) area).getSheetIndex() : sheet, area).getValue(row, col);
    }

    /**
     * The cells an area reads. For a 3D area the index is its ref index, which must name one valid
     * sheet; otherwise it is the sheet index. A missing sheet is #REF!.
     */
    protected static SheetCells getSheetCells(Workbook book, int index, Area area) throws FunctionException {
        if (area instanceof Area3D) {
            SheetRefEntry entry = (SheetRefEntry) book.getSheetTable().getRefEntry(index);
            // An invalid entry or a span of several sheets cannot be read as one sheet's cells.
            if (entry.isInvalid() || entry.getFirstSheet() != entry.getLastSheet()) {
                throw new FunctionException((byte) 3);
            }
            index = entry.getFirstSheet();
        }
        SheetCells cells = book.getSheetCells(index);
        if (cells == null) {
            throw new FunctionException((byte) 3);
        }
        return cells;
    }
}
