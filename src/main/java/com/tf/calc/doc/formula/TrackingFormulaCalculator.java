package com.tf.calc.doc.formula;

import com.tf.calc.doc.NamedRangeRecord;
import com.tf.calc.doc.formula.calculation.RecalcResult;
import com.tf.common.debug.Debug;
import com.tf.cvcalc.base.formula.ErrorValue;
import com.tf.cvcalc.base.func.FunctionException;
import com.tf.cvcalc.doc.Area;
import com.tf.cvcalc.doc.BookEntry;
import com.tf.cvcalc.doc.DefinedName;
import com.tf.cvcalc.doc.ReferenceEntry;
import com.tf.cvcalc.doc.SharedFormulaRef;
import com.tf.cvcalc.doc.SheetNameReference;
import com.tf.cvcalc.doc.Workbook;
import com.tf.cvcalc.doc.formula.FormulaCalcException;
import com.tf.cvcalc.doc.formula.FormulaCalculator;
import com.tf.cvcalc.doc.func.FunctionInfo;

import java.util.List;
import java.util.Stack;

/**
 * 수식이 계산되면서 같이 일어나야 하는 기능들 처리
 */
public class TrackingFormulaCalculator extends FormulaCalculator {
    /** 함수의 반환값이 일반 값 */
    public static final byte TYPE_VALUE = 0;

    /** 함수의 반환값이 레퍼런스 */
    public static final byte TYPE_REFERENCE = 1;

    /** 함수의 반환 값이 array */
    public static final byte TYPE_ARRAY = 2;

    /** 수식의 리턴 타입 */
    private byte resultType;

    /** 수식에 휘발성 함수가 있으면 true */
    private boolean hasVolatileFunc;

    /** 수식에 외부 셀/영역 참조가 있으면 true */
    private boolean hasExternalRef = false;

    /**
     * Area references met during one calculate() call. They are written straight into the
     * RecalcResult's list. Null outside calculate(), which switches off all collecting below.
     */
    private List trackedValues; // Reference 수집

    /**
     * NamedRangeRecord entries met during one calculate() call. Also owned by the RecalcResult,
     * and null outside calculate().
     */
    private List trackedCells; // NamedRange 수집

    public TrackingFormulaCalculator(Workbook sheet) {
        super(sheet);
    }

    /**
     * Clears all per-formula state before evaluation, so flags and lists from the previous formula
     * never leak into the next one.
     */
    @Override
    protected void prepare(int target, byte type, byte[] formula, int addr, int addressInd, int formulaAnchor, int baseRow, int baseCol, Area defMacR) {
        super.prepare(target, type, formula, addr, addressInd, formulaAnchor, baseRow, baseCol, defMacR);

        // 수집 목록 초기화
        trackedValues = null;
        trackedCells = null;

        hasExternalRef = false;
        hasVolatileFunc = false;
        resultType = TYPE_VALUE;
    }

    public RecalcResult calculate(byte[] formula) throws FormulaCalcException {
        return calculate(106, formula, -1, 0, 0);
    }

    public RecalcResult calculate(byte[] formula, int adjRow) throws FormulaCalcException {
        return calculate(105, formula, adjRow, 0, 0);
    }

    /**
     * rstType에 따라 목적에 맞는 계산.
     */
    public RecalcResult calculate(int rstType, byte[] formula, int adjRow, int adjCol, int adjRow2) throws FormulaCalcException {
        return calculate(rstType, formula, adjRow, adjCol, adjRow2, null, false);
    }

    public synchronized RecalcResult calculate(int rstType, byte[] formula, int adjRow1, int adjRow2, int adjRow3, Area defMacR, boolean marker) throws FormulaCalcException {
        return calculate(rstType, formula, adjRow1, adjRow2, adjRow3, -1, -1, defMacR, marker);
    }

    public synchronized RecalcResult calculate(int rstType, byte[] formula, int adjRow1, int adjRow2, int adjRow3, int cellRow, int cellCol, Area defMacR,
        boolean marker) throws FormulaCalcException {
        // Arguments shift here: adjRow1, adjRow2 and adjRow3 become addr, addressInd and
        // formulaAnchor. cellRow and cellCol become the base row and column.
        prepare(rstType, (byte) 1, formula, adjRow1, adjRow2, adjRow3, cellRow, cellCol, defMacR);

        RecalcResult result = new RecalcResult();

        try {
            int funcClass = reader.getPosition() + 2;

            // Must follow prepare(), which nulls both lists. From here on, collecting fills the
            // result directly.
            trackedValues = result.getPrecedents();
            trackedCells = result.getNames();

            evaluateTokens(valueStack, funcClass, marker);

            // For type 105, dependency is judged only on references gathered during evaluation.
            // Other types also count the final value's references (see below).
            if (rstType == 105 && trackedValues.size() > 0) {
                result.setDependent(true);
            }

            // The final stack value may itself be a reference, e.g. =A1. Its areas are collected
            // too.
            if (valueStack.size() > 0) {
                Object ret = valueStack.pop();
                FormulaReferenceResolver.collectReferences(ret, trackedValues);
            }

            result.setBook(book);
            result.setResultType(resultType);
            result.setVolatile(hasVolatileFunc);
            result.setExternal(hasExternalRef);

            if (rstType != 105 && trackedValues.size() > 0) {
                result.setDependent(true);
            }

            // Called last, after every setter.
            result.complete();
        } catch (FormulaCalcException e) {
            throw e;
        } catch (Exception e) {
            result.getPrecedents().clear();
            result.getNames().clear();
            if (Debug.enabled) {
                e.printStackTrace();
            }
        }

        return result;
    }

    @Override
    protected Object callFunction(FunctionInfo function, byte funcType, boolean skipError, Object[] argValues) throws FunctionException {
        // Both lists are non-null only inside calculate(). Outside it, FunctionExceptions
        // propagate from super unchanged.
        if (trackedValues != null || trackedCells != null) {
            for (int i = 0; i < argValues.length; i++) {
                // Parameters of type 3 are skipped only for fixed-arity functions. Variadic
                // functions, and a null function, have every argument collected.
                if (function != null && !function.hasVariableParams()) {
                    if (function.getParamType(i) == 3) { // 이 타입의 파라미터는 아무것도 수집하지 않는다.
                        continue;
                    }
                }

                boolean isRefer = FormulaReferenceResolver.collectReferences(argValues[i], trackedValues);
                // A named range is recorded here only when it was not already collected as an area
                // reference.
                if (!isRefer && argValues[i] instanceof NamedRangeRecord) {
                    trackedCells.add((NamedRangeRecord) argValues[i]);
                }
            }

            try {
                if (function == null) {
                    // 에러
                    return new ErrorValue((byte) 4);
                }

                // Sticky: one volatile call marks the whole formula volatile.
                hasVolatileFunc |= function.isVolatile();

                if (function.isSupported()) {
                    return super.callFunction(function, funcType, skipError, argValues);
                } else {
                    // An unsupported function evaluates to 0 rather than an error, so the formula
                    // still yields a value.
                    return new Double(0);
                }
            } catch (FunctionException funex) {
                return new ErrorValue(funex.getErrorCode());
            }
        }

        return super.callFunction(function, funcType, skipError, argValues);
    }

    /**
     * Any Throwable becomes error value 2, so one bad reference never aborts evaluation.
     */
    protected Object resolveValue(int param, Workbook vs, int adj, Object v) {
        try {
            return FormulaReferenceResolver.evaluate(param, vs, adj, v, getBaseRow(), getBaseColumn(), trackedValues, trackedCells);
        } catch (Throwable t) {
            return new ErrorValue((byte) 2);
        }
    }

    /**
     * Always uses type 100 and never collects names.
     */
    protected Object resolveValue(Workbook sheet, int row, Object obj) {
        try {
            return FormulaReferenceResolver.evaluate(100, sheet, row, obj, getBaseRow(), getBaseColumn(), trackedValues);
        } catch (Throwable t) {
            return new ErrorValue((byte) 2);
        }
    }

    @Override
    protected Object evaluateName(byte defMacRType, DefinedName defMacR) {
        // 참조된 Named Range 수집
        if (trackedCells != null) {
            // Added on every evaluation, so a name used twice appears twice.
            trackedCells.add((NamedRangeRecord) defMacR);
        }
        return super.evaluateName(defMacRType, defMacR);
    }

    @Override
    protected void evaluateSheetRef(SheetNameReference adjExpPtg) {
        if (trackedValues != null || trackedCells != null) {
            // Any sheet-qualified reference counts as external while tracking.
            hasExternalRef = true;
        }
        super.evaluateSheetRef(adjExpPtg);
    }

    /**
     * 수식 계산 후에, 계산결과의 형태를 결정한다.
     */
    protected void setResultType(int type1, int type2) {
        // Only a value/reference pair gives TYPE_REFERENCE. Every other combination becomes
        // TYPE_ARRAY. TYPE_VALUE from prepare() stays only if this is never called.
        if (type1 == VALUE_RESULT && type2 == REFERENCE_RESULT) {
            resultType = TYPE_REFERENCE;
        } else {
            resultType = TYPE_ARRAY;
        }
    }

    /**
     * Operator failures become error values in place, so evaluation continues.
     */
    @Override
    protected Object evaluateUnary(byte var, Object v) throws FunctionException {
        try {
            return super.evaluateUnary(var, v);
        } catch (FunctionException fe) {
            return new ErrorValue(fe.getErrorCode());
        }
    }

    @Override
    protected final Object evaluateBinary(byte var, Object v1, Object v2) throws FunctionException {
        try {
            return super.evaluateBinary(var, v1, v2);
        } catch (FunctionException fe) {
            return new ErrorValue(fe.getErrorCode());
        }
    }

    @Override
    protected Object evaluateReferenceOperator(byte var, Object v1, Object v2) throws FunctionException {
        try {
            return super.evaluateReferenceOperator(var, v1, v2);
        } catch (FunctionException fe) {
            return new ErrorValue(fe.getErrorCode());
        }
    }

    /**
     * The error code comes from the token the reader is currently on.
     */
    protected void pushError(Stack v) throws FunctionException {
        v.push(new ErrorValue(ErrorValue.toErrorCode(reader.getCurrentValue())));
    }

    @Override
    protected void evaluateSharedFormulaRef(SharedFormulaRef sharedFormula) {
        // Runs super first. Unlike evaluateSheetRef, the external flag is set even when nothing is
        // being tracked.
        super.evaluateSharedFormulaRef(sharedFormula);
        ReferenceEntry sharedFormulas = (ReferenceEntry) (Object) document.getReferenceEntries().get(sharedFormula.getSheetIndex());
        BookEntry info = (BookEntry) (Object) document.getBookEntries().get(sharedFormulas.getBookIndex());
        if (info.isExternal()) {
            // 외부 참조일 경우
            hasExternalRef = true;
        }
    }

}
