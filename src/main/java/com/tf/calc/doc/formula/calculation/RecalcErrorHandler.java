package com.tf.calc.doc.formula.calculation;

import com.tf.calc.doc.FormulaItem;

import java.util.List;

/**
 * An entry of the reference index: a formula and its multi-sheet references that reach one sheet.
 */
class RecalcErrorHandler {
    FormulaItem record;
    List targets;

    RecalcErrorHandler(FormulaItem record, List targets) {
        this.record = record;
        this.targets = targets;
    }
}
