package com.tf.calc.doc.formula.calculation;

import com.tf.calc.doc.CalcNode;
import com.tf.calc.doc.exception.RecalcException;

import java.util.List;

/**
 * What the chain manager asks of the engine.
 */
public interface RecalcHost {
    /** The record and everything that depends on it, directly or not. */
    List collectFormulaDeps(CalcNode record);

    /** Recalculates the items and their dependents in dependency order. */
    void recalcLists(List main, List dependents) throws RecalcException;
}
