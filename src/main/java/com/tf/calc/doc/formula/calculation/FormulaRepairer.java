package com.tf.calc.doc.formula.calculation;

import com.tf.calc.doc.SpreadsheetDoc;
import com.tf.cvcalc.doc.formula.TokenReader;

/**
 * Repairs formula bytes that cannot be evaluated: the longest run of whole tokens that forms one
 * result is kept; when there is none, the formula becomes #REF!.
 */
class FormulaRepairer {
    /** The repair reads nothing of the book. */
    FormulaRepairer(SpreadsheetDoc book) {
    }

    /** row and col name the formula's cell; the repair does not depend on them. */
    public byte[] repair(byte[] formula, int row, int col) {
        int keep = 2;
        if (formula != null && formula.length >= 2) {
            int end = Math.min(2 + TokenReader.length(formula, 0), formula.length);
            int depth = 0;
            for (int pos = 2; pos < end; ) {
                int size = TokenReader.tokenSize(formula, pos);
                if (size < 0 || pos + size > end) {
                    break;
                }
                depth += stackEffect(formula, pos);
                if (depth < 1) {
                    break;
                }
                pos += size;
                if (depth == 1) {
                    keep = pos;
                }
            }
        }
        if (keep == 2) {
            return new byte[] {0, 2, TokenReader.ERR, 3};
        }
        byte[] result = new byte[keep];
        System.arraycopy(formula, 0, result, 0, keep);
        result[0] = (byte) ((keep - 2) >> 8);
        result[1] = (byte) (keep - 2);
        return result;
    }

    // How many values the token leaves on the stack, less those it takes.
    private static int stackEffect(byte[] formula, int pos) {
        int token = formula[pos] & 0xFF;
        if (token >= 0x20) {
            return (token & 0x1F) == TokenReader.FUNC ? 1 - (formula[pos + 2] & 0xFF) : 1;
        }
        if (token <= TokenReader.ERR) {
            return 1;
        }
        return token >= TokenReader.NEG && token <= TokenReader.PERCENT ? 0 : -1;
    }
}
