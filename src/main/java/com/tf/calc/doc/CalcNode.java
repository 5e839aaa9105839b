package com.tf.calc.doc;

/**
 * A formula item that takes part in the calculation chain. A linked node has a non-null next;
 * CellFormulaRecord.END_OF_CHAIN ends the chain.
 */
public interface CalcNode extends FormulaItem {
    boolean isCircular();

    void setCycleMember(boolean member);

    void setDirty(boolean dirty);

    boolean isDirty();

    void setNext(CalcNode next);

    CalcNode getNext();

    /** True once linked. */
    boolean isDone();

    /** True for the last linked node. */
    boolean isChainEnd();

    boolean isVisiting();

    void setVisiting(boolean visiting);
}
