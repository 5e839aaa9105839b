package com.tf.calc.doc.util;

import com.tf.calc.doc.formula.calculation.RecalcResult;

/**
 * Told about the result of every formula the engine enters.
 */
public interface RecalcResultListener {
    void onRecalc(RecalcResult result);
}
