package com.tf.calc.doc;

/**
 * How a workbook recalculates: the mode, and whether circular references are iterated.
 */
public class CalcOptions {
    public static final int AUTOMATIC = 0;
    public static final int MANUAL = 1;
    /** Automatic except data tables: neither automatic nor manual for the engine. */
    public static final int AUTOMATIC_NO_TABLES = 2;

    private int mode = AUTOMATIC;
    private boolean iteration;
    private int iterationCount = 100;

    public void setMode(int mode) {
        this.mode = mode;
    }

    public boolean isAutoCalc() {
        return mode == AUTOMATIC;
    }

    public boolean isManualCalc() {
        return mode == MANUAL;
    }

    public void setIteration(boolean iteration, int count) {
        this.iteration = iteration;
        this.iterationCount = count;
    }

    public boolean isIteration() {
        return iteration;
    }

    public int getIterationCount() {
        return iterationCount;
    }
}
