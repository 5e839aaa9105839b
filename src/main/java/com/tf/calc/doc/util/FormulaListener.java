package com.tf.calc.doc.util;

import com.tf.calc.doc.FormulaItem;

/**
 * Told about every formula item a recalculation computes.
 */
public interface FormulaListener {
    void onCalculated(FormulaItem item);
}
