package com.tf.calc.doc.formula.calculation;

import com.tf.cvcalc.doc.SharedFormulaRef;

/**
 * A multi-sheet reference of a formula and its position in the formula's references.
 */
class RecalcTarget {
    SharedFormulaRef reference;
    int index;

    RecalcTarget(SharedFormulaRef reference, int index) {
        this.reference = reference;
        this.index = index;
    }
}
