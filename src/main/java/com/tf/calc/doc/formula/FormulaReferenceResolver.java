/*
 * Turns a formula operand into the value an operator or function needs, according to the operand's
 * conversion type. A defined name is replaced by its stored reference and converted again. Array
 * conversion fills a two-dimensional array element by element. Value conversion reduces a
 * reference to one cell: with rstType 102 it takes the cell at the base offset inside the area,
 * and otherwise it intersects the area with the base row or column. Range selections are only
 * checked, then passed through. Each reference that is read goes into the caller's reference list
 * when one is given, and named ranges go into the names list. The two dereference helpers return
 * ErrorValue results instead of throwing.
 */
package com.tf.calc.doc.formula;

import com.tf.calc.doc.NamedRangeRecord;
import com.tf.cvcalc.base.formula.ErrorValue;
import com.tf.cvcalc.base.formula.InvalidReference;
import com.tf.cvcalc.base.func.FunctionException;
import com.tf.cvcalc.doc.Area;
import com.tf.cvcalc.doc.Area3D;
import com.tf.cvcalc.doc.DefinedName;
import com.tf.cvcalc.doc.RangeSelection;
import com.tf.cvcalc.doc.SharedFormulaRef;
import com.tf.cvcalc.doc.SheetCells;
import com.tf.cvcalc.doc.Workbook;
import com.tf.cvcalc.doc.formula.OperandWrapper;
import com.tf.cvcalc.doc.formula.ReferenceResolver;
import com.tf.cvcalc.doc.formula.TokenReader;
import com.tf.cvcalc.doc.formula.TypedOperand;

import java.util.List;

/**
 * 수식을 계산하는 중 참조된 값을 구해서 계산식에 반영하는 클래스.
 */
public class FormulaReferenceResolver extends ReferenceResolver {
    /**
     * The conversion type is read from the operand as passed, before any OperandWrapper is
     * unwrapped, so the type carried by the wrapper is kept even when the wrapped value has none.
     */
    public static final Object evaluate(int rstType, Workbook book, int defaultReference, Object value, int baseRow, int baseCol, List collectedReferences,
        List collectedNames) throws FunctionException {
        // Value conversion is used when the operand carries no static conversion type.
        byte conv = TokenReader.VALUE;

        if (value instanceof TypedOperand) {
            // 정적 변환 값을 구해온다.
            conv = ((TypedOperand) value).getConversionType();
        }
        if (value instanceof OperandWrapper) {
            value = ((OperandWrapper) value).getValue();
        }

        return evaluate(rstType, book, defaultReference, conv, value, baseRow, baseCol, collectedReferences, collectedNames);
    }

    /**
     * The branches are tried in a fixed order: named range first, whatever the conversion; then
     * array conversion; then value conversion; then the range-selection check. A plain reference
     * under reference conversion falls through and is returned unchanged.
     */
    public static final Object evaluate(int rstType, Workbook book, int defaultReference, byte conv, Object value, int baseRow, int baseCol,
        List collectedReferences, List collectedNames) throws FunctionException {
        if (value instanceof NamedRangeRecord) {
            // Names are recorded only when they are being turned into values or arrays and a names
            // list was supplied. A name used under reference conversion is not recorded here.
            if ((isArrayConversion(conv) || isValueConversion(conv)) && collectedNames != null) {
                collectedNames.add((NamedRangeRecord) value);
            }

            // The name's stored reference, not the name object, is converted, with the same
            // conversion type and base position.
            return convert(rstType, book, defaultReference, conv, ((DefinedName) value).getReference(), baseRow, baseCol);
        } else if (isArrayConversion(conv)) {
            // Each slot of the array that toArray builds is overwritten with the element at the
            // same row and column read from the original value.
            Object[][] valueArea = toArray(value);
            for (int r = 0; r < valueArea.length; ++r) {
                for (int c = 0; c < valueArea[r].length; ++c) {
                    valueArea[r][c] = getArrayElement(book, defaultReference, value, r, c);
                }
            }

            // References are recorded once for the whole operand after the elements are built.
            // Only a RangeSelection or a valid Area is recorded.
            collectReferences(value, collectedReferences);

            return valueArea;
        } else if (isValueConversion(conv)) {
            // Under rstType 102 a multi-cell reference yields the cell at the base offset rather
            // than the implicit intersection.
            if (rstType == 102) {
                return dereferenceArea(book, defaultReference, value, baseRow, baseCol, collectedReferences);
            }

            return dereferenceCell(book, defaultReference, value, baseRow, baseCol, collectedReferences);
        } else if (value instanceof RangeSelection) {
            RangeSelection selection = (RangeSelection) value;
            short sheetIndex = -1;
            for (int i = 0; i < selection.getAreaCount(); ++i) {
                Area ref = selection.getArea(i);
                if (ref instanceof InvalidReference) {
                    return new ErrorValue((byte) 3);
                } else if (ref instanceof SharedFormulaRef) {
                    // 공유 수식에서 참조하는 부분은 모두 같아야 한다.
                    SharedFormulaRef shared = (SharedFormulaRef) ref;
                    if (sheetIndex == -1) {
                        sheetIndex = shared.getSheetIndex();
                    } else if (sheetIndex != shared.getSheetIndex()) {
                        return new ErrorValue((byte) 2);
                    }
                }
            }
        }

        // Reference conversion and non-reference values end here unchanged.
        return value;
    }

    /**
     * Same as the full form with no names list, so named ranges are not recorded.
     */
    public static final Object evaluate(int rstType, Workbook book, int defaultReference, Object value, int baseRow, int baseCol, List collectedReferences)
        throws FunctionException {
        return evaluate(rstType, book, defaultReference, value, baseRow, baseCol, collectedReferences, null);
    }

    /**
     * Same as the full form with no names list.
     */
    public static final Object evaluate(int rstType, Workbook book, int defaultReference, byte conv, Object value, int baseRow, int baseCol,
        List collectedReferences) throws FunctionException {
        return evaluate(rstType, book, defaultReference, conv, value, baseRow, baseCol, collectedReferences, null);
    }

    // 영역이나 배열에서 기준 위치만큼 떨어진 하나의 값을 구한다.
    private static final Object dereferenceArea(Workbook book, int defaultReference, Object value, int baseRow, int baseCol, List collectedReferences) {
        // A multi-row area is offset by baseRow from its first row, and a multi-column area by
        // baseCol from its first column. A one-row or one-column area keeps its first row or
        // column. Example: rows 5–9 with baseRow 2 give row 7; baseRow 5 gives 10, past 9, so
        // error 6.
        if (value instanceof Area) {
            if (value instanceof InvalidReference) {
                return new ErrorValue((byte) 3);
            }

            Area temp = (Area) value;

            // 3D 참조는 하나의 시트만 가리켜야 한다.
            if (temp instanceof Area3D) {
                Area3D r = (Area3D) temp;
                // A 3D reference spanning more than one sheet has no single cell to return, so it
                // gives error 3.
                if (r.getFirstSheet() != r.getLastSheet()) {
                    return new ErrorValue((byte) 3);
                }
            }

            int row = temp.getFirstRow();
            int column = temp.getFirstColumn();

            int tempRow = row;
            int tempCol = column;

            if (temp.getRowCount() > 1) {
                tempRow = row + baseRow;
                if (tempRow > temp.getLastRow()) {
                    return new ErrorValue((byte) 6);
                }
            }

            if (temp.getColumnCount() > 1) {
                tempCol = column + baseCol;
                if (tempCol > temp.getLastColumn()) {
                    return new ErrorValue((byte) 6);
                }
            }

            // 우선 subSheet를 검사한다.
            SheetCells subSheet = null;
            // A FunctionException raised while locating the sheet becomes an ErrorValue carrying
            // its code.
            if (temp instanceof Area3D) {
                Area3D ref3D = (Area3D) value;
                try {
                    subSheet = getSheetCells(book, ref3D.getSheetIndex(), ref3D);
                } catch (FunctionException e) {
                    return new ErrorValue(e.getErrorCode());
                }

                if (collectedReferences != null) {
                    // The whole area is recorded, not only the cell picked at the offset.
                    collectedReferences.add(book.createAreaRef3D(ref3D.getSheetIndex(), temp.getFirstRow(), temp.getFirstColumn(), temp.getLastRow(), temp.getLastColumn()));
                }
            } else {
                // 현재 수식내에 포함되어 있는 Sheet의 Cell을 레퍼런스하고 있을때
                subSheet = book.getSheetCells(defaultReference);

                if (collectedReferences != null) {
                    collectedReferences.add(book.createAreaRef(temp.getFirstRow(), temp.getFirstColumn(), temp.getLastRow(), temp.getLastColumn()));
                }
            }

            // A missing sheet yields error 3, after the reference has already been recorded.
            if (subSheet == null) {
                // 시트를 찾을 수 없으면 Reference Error
                return new ErrorValue((byte) 3);
            }
            return subSheet.getValue(tempRow, tempCol);
        } else if (value instanceof Object[][]) {
            Object[][] r = (Object[][]) value;
            int tempRow = baseRow;
            int tempCol = baseCol;

            // A single row or single column is broadcast: that dimension always uses index 0.
            // Example: a 3×1 array with baseRow 1 and baseCol 4 returns r[1][0]. Other dimensions
            // must hold the offset, or the result is error 6.
            if (r.length == 1) {
                tempRow = 0;
            } else if (baseRow >= r.length) {
                return new ErrorValue((byte) 6);
            }

            if (r[0].length == 1) {
                tempCol = 0;
            } else if (baseCol >= r[0].length) {
                return new ErrorValue((byte) 6);
            }

            return r[tempRow][tempCol];
        } else {
            return value;
        }
    }

    /**
     * 참조를 하나의 셀 값으로 바꾼다.
     */
    public static final Object dereferenceCell(Workbook book, int defaultReference, Object value, int baseRow, int baseCol, List collectedReferences) {
        // Implicit intersection: a single cell is used as is, a one-row area takes the cell in
        // column baseCol, and a one-column area takes the cell in row baseRow. Example: one column
        // over rows 3–7 with baseRow 5 gives row 5; baseRow 9 gives error 2. Any area with several
        // rows and several columns gives error 2.
        if (value instanceof Area) {
            if (value instanceof InvalidReference) {
                return new ErrorValue((byte) 3);
            }

            Area temp = (Area) value;
            // 3D 참조는 하나의 시트만 가리켜야 한다.
            if (temp instanceof Area3D) {
                Area3D r = (Area3D) temp;
                if (r.getFirstSheet() != r.getLastSheet()) {
                    return new ErrorValue((byte) 3);
                }
            }

            int row, column;

            if (temp.isSingleCell()) {
                row = temp.getFirstRow();
                column = temp.getFirstColumn();
            } else {
                if (temp.getRowCount() == 1 && temp.getColumnCount() > 1) {
                    // 한 행짜리 영역은 기준 열을 포함해야 한다.
                    if (!temp.containsColumn(baseCol)) {
                        return new ErrorValue((byte) 2);
                    }
                    row = temp.getFirstRow();
                    column = baseCol;
                } else if (temp.getRowCount() > 1 && temp.getColumnCount() == 1) {
                    // 한 열짜리 영역은 기준 행을 포함해야 한다.
                    if (!temp.containsRow(baseRow)) {
                        return new ErrorValue((byte) 2);
                    }
                    row = baseRow;
                    column = temp.getFirstColumn();
                } else {
                    return new ErrorValue((byte) 2);
                }
            }

            // 우선 subSheet를 검사한다.
            SheetCells subSheet = null;
            if (temp instanceof Area3D) {
                Area3D ref3D = (Area3D) value;
                try {
                    subSheet = getSheetCells(book, ref3D.getSheetIndex(), temp);
                } catch (FunctionException e) {
                    return new ErrorValue(e.getErrorCode());
                }

                if (collectedReferences != null) {
                    // Only the chosen cell is recorded, unlike dereferenceArea, which records the
                    // whole area.
                    collectedReferences.add(book.createCellRef3D(ref3D.getSheetIndex(), row, column));
                }
            } else {
                // 현재 수식내에 포함되어 있는 Sheet의 Cell을 레퍼런스하고 있을때
                subSheet = book.getSheetCells(defaultReference);

                if (collectedReferences != null) {
                    collectedReferences.add(book.createCellRef(row, column));
                }
            }

            if (subSheet == null) {
                // 시트를 찾을 수 없으면 Reference Error
                return new ErrorValue((byte) 3);
            }
            return subSheet.getValue(row, column);
        } else if (value instanceof Object[][]) {
            Object[][] r = (Object[][]) value;
            // An array reduces to its top-left element.
            return r[0][0];
        } else {
            return value;
        }
    }

    /**
     * Returns true for any RangeSelection, even one whose areas are all invalid, and for a valid
     * Area. Returns false for everything else and whenever refs is null, so the caller can tell
     * whether the value was a reference.
     */
    public static final boolean collectReferences(Object valueObject, List refs) {
        if (refs != null) {
            if (valueObject instanceof RangeSelection) {
                RangeSelection references = (RangeSelection) valueObject;

                for (int i = 0; i < references.size(); ++i) {
                    if (!(references.getArea(i) instanceof InvalidReference)) {
                        refs.add(references.getArea(i));
                    }
                }

                return true;
            } else if (valueObject instanceof Area && !(valueObject instanceof InvalidReference)) {
                refs.add((Area) valueObject);
                return true;
            }
        }

        return false;
    }
}
