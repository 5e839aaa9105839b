package com.tf.cvcalc.doc.formula;

import com.tf.cvcalc.doc.CellArea;
import com.tf.cvcalc.doc.SheetCells;
import com.tf.cvcalc.doc.SheetRefEntry;
import com.tf.cvcalc.doc.Workbook;

import java.io.ByteArrayOutputStream;

/**
 * Rewrites the references of formula bytes when rows or columns are inserted or deleted, or when a
 * range is moved. A reference whose cells are all deleted becomes a deleted reference (#REF!).
 */
public class FormulaAdjuster {
    private Workbook book;

    public FormulaAdjuster(Workbook book) {
        this.book = book;
    }

    /**
     * Inserting (delta > 0) moves what lies at or after the area's first row (column) by delta;
     * deleting (delta < 0) removes the area's rows (columns); a delta of 0 moves nothing. rows
     * selects rows, else columns.
     */
    public byte[] shift(byte[] formula, int formulaSheet, int sheet, CellArea area, int delta, boolean rows) {
        if (delta == 0) {
            return formula;
        }
        return adjust(formula, formulaSheet, formulaSheet, sheet, area, delta, rows, -1, null);
    }

    /**
     * References wholly inside area1 of sheet1 follow the range to area2 of sheet2. The formula's
     * own references read formulaSheet; one that then names another sheet than home, where the
     * formula lives, is written with that sheet's name.
     */
    public byte[] move(byte[] formula, int formulaSheet, int home, int sheet1, CellArea area1, int sheet2, CellArea area2) {
        return adjust(formula, formulaSheet, home, sheet1, area1, 0, false, sheet2, area2);
    }

    private byte[] adjust(byte[] formula, int formulaSheet, int home, int sheet, CellArea area, int delta, boolean rows, int toSheet, CellArea to) {
        if (formula == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int end = 2 + TokenReader.length(formula, 0);
        int pos = 2;
        while (pos < end) {
            int size = TokenReader.tokenSize(formula, pos);
            if (size < 0) {
                return formula;
            }
            int token = formula[pos] & 0xFF;
            if (token < 0x20 || targetSheet(formula, pos, formulaSheet) != sheet) {
                out.write(formula, pos, size);
                pos += size;
                continue;
            }
            int[] a = new int[4];
            for (int i = 0; i < 4; i++) {
                a[i] = TokenReader.readShort(formula, pos + size - 8 + 2 * i);
            }
            int cls = token & 0x60;
            if (to != null) {
                boolean moved = area.contains(a[0], a[1]) && area.contains(a[2], a[3]);
                if (moved) {
                    int dr = to.getFirstRow() - area.getFirstRow();
                    int dc = to.getFirstCol() - area.getFirstCol();
                    a = new int[] {a[0] + dr, a[1] + dc, a[2] + dr, a[3] + dc};
                }
                int target = moved ? toSheet : sheet;
                if (moved && toSheet != sheet || (token & 0x1F) == TokenReader.AREA && target != home) {
                    out.write(TokenReader.SHEETREF | cls);
                    FormulaParser.writeString(out, book.getSheetCells(target).getName());
                    FormulaParser.writeArea(out, a);
                    pos += size;
                    continue;
                }
            } else if (!shiftSpan(a, rows ? 0 : 1, rows ? area.getFirstRow() : area.getFirstCol(), rows ? area.getLastRow() : area.getLastCol(), delta)) {
                out.write(TokenReader.INVREF | cls);
                pos += size;
                continue;
            }
            out.write(formula, pos, size - 8);
            FormulaParser.writeArea(out, a);
            pos += size;
        }
        return FormulaParser.withLength(out);
    }

    // Shifts a[i] (first) and a[i+2] (last); false when the whole span is deleted.
    private static boolean shiftSpan(int[] a, int i, int first, int last, int delta) {
        if (delta > 0) {
            a[i] += a[i] >= first ? delta : 0;
            a[i + 2] += a[i + 2] >= first ? delta : 0;
            return true;
        }
        if (a[i] >= first && a[i + 2] <= last) {
            return false;
        }
        a[i] = a[i] > last ? a[i] + delta : Math.min(a[i], first);
        a[i + 2] = a[i + 2] > last ? a[i + 2] + delta : a[i + 2] >= first ? first - 1 : a[i + 2];
        return true;
    }

    // The one sheet a reference token reads, or -1 for other tokens and multi-sheet references.
    private int targetSheet(byte[] formula, int pos, int formulaSheet) {
        switch (formula[pos] & 0x1F) {
            case TokenReader.AREA:
                return formulaSheet;
            case TokenReader.SHEETREF: {
                int length = TokenReader.readShort(formula, pos + 1);
                SheetCells cells = (SheetCells) book.getSheetNameTable().get(new String(formula, pos + 3, length, java.nio.charset.StandardCharsets.UTF_8));
                return cells == null ? -1 : cells.getIndex();
            }
            case TokenReader.REF3D: {
                SheetRefEntry entry = (SheetRefEntry) book.getSheetTable().getRefEntry(TokenReader.readShort(formula, pos + 1));
                return entry.getFirstSheet() == entry.getLastSheet() ? entry.getFirstSheet() : -1;
            }
            default:
                return -1;
        }
    }
}
