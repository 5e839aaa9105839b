/*
 * Extends formula calculation to record, during one evaluation, which references and named ranges
 * a formula reads, together with flags for volatile functions, external references and result
 * shape, and returns them in a RecalcResult. calculate calls prepare, which resets all this state.
 * It then points the tracked lists at the result's own precedent and name lists, so resolveValue,
 * callFunction and evaluateName add directly into the result. Because the state lives in instance
 * fields, the public calculate entry points are synchronized. Operator and function failures are
 * turned into ErrorValue operands, so evaluation goes on.
 */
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
     * Points at the current result's precedent list during calculate. When null, collection in
     * callFunction and the other hooks is switched off.
     */
    private List trackedReferences; // Reference 수집

    private List trackedNames; // NamedRange 수집

    public TrackingFormulaCalculator(Workbook sheet) {
        super(sheet);
    }

    /**
     * Clears every piece of per-run state so one instance can be reused for many formulas.
     */
    @Override
    protected void prepare(int target, byte type, byte[] formula, int sheet, int row, int col, int baseRow, int baseCol, Area range) {
        super.prepare(target, type, formula, sheet, row, col, baseRow, baseCol, range);

        // 수집 목록 초기화
        trackedReferences = null;
        trackedNames = null;

        hasExternalRef = false;
        hasVolatileFunc = false;
        resultType = TYPE_VALUE;
    }

    public RecalcResult calculate(byte[] formula) throws FormulaCalcException {
        // Calculates with rstType 106 and no sheet (-1), at row and column 0.
        return calculate(106, formula, -1, 0, 0);
    }

    public RecalcResult calculate(byte[] formula, int sheet) throws FormulaCalcException {
        // Calculates with rstType 105 on the given sheet, at row and column 0.
        return calculate(105, formula, sheet, 0, 0);
    }

    /**
     * rstType에 따라 목적에 맞는 계산.
     */
    public RecalcResult calculate(int rstType, byte[] formula, int sheet, int row, int col) throws FormulaCalcException {
        return calculate(rstType, formula, sheet, row, col, null, false);
    }

    public synchronized RecalcResult calculate(int rstType, byte[] formula, int sheet, int row, int col, Area range, boolean deep) throws FormulaCalcException {
        // No base position: baseRow and baseCol are both -1.
        return calculate(rstType, formula, sheet, row, col, -1, -1, range, deep);
    }

    public synchronized RecalcResult calculate(int rstType, byte[] formula, int sheet, int row, int col, int baseRow, int baseCol, Area range,
        boolean deep) throws FormulaCalcException {
        prepare(rstType, (byte) 1, formula, sheet, row, col, baseRow, baseCol, range);

        RecalcResult result = new RecalcResult();

        try {
            int start = reader.getPosition() + 2;

            // From here on, every hook that collects adds straight into the result being built.
            trackedReferences = result.getPrecedents();
            trackedNames = result.getNames();

            evaluateTokens(valueStack, start, deep);

            // For rstType 105, dependence is decided before the final stack value is collected, so
            // only references read during evaluation count. For other types the check at the end
            // also counts a formula whose result is itself a reference.
            if (rstType == 105 && trackedReferences.size() > 0) {
                result.setDependent(true);
            }

            if (valueStack.size() > 0) {
                // The final value is popped and, if it is a reference, added to the precedents.
                Object ret = valueStack.pop();
                FormulaReferenceResolver.collectReferences(ret, trackedReferences);
            }

            result.setBook(book);
            result.setResultType(resultType);
            result.setVolatile(hasVolatileFunc);
            result.setExternal(hasExternalRef);

            if (rstType != 105 && trackedReferences.size() > 0) {
                result.setDependent(true);
            }

            result.complete();
        } catch (FormulaCalcException e) {
            throw e;
        } catch (Exception e) {
            // Any failure other than FormulaCalcException is swallowed. The result is still
            // returned, with empty precedent and name lists, and the setters above may not have
            // run.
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
        // Argument collection and error trapping apply only while tracking. For a fixed-parameter
        // function, arguments whose parameter type is 3 are skipped; a variable-parameter function
        // has all its arguments collected.
        if (trackedReferences != null || trackedNames != null) {
            for (int i = 0; i < argValues.length; i++) {
                if (function != null && !function.hasVariableParams()) {
                    if (function.getParamType(i) == 3) { // 이 타입의 파라미터는 아무것도 수집하지 않는다.
                        continue;
                    }
                }

                boolean isRefer = FormulaReferenceResolver.collectReferences(argValues[i], trackedReferences);
                // An argument that is not a reference but is a named range is recorded as a name.
                if (!isRefer && argValues[i] instanceof NamedRangeRecord) {
                    trackedNames.add((NamedRangeRecord) argValues[i]);
                }
            }

            try {
                // A missing function gives error 4, and an unsupported one evaluates to 0. A
                // FunctionException becomes an ErrorValue instead of ending the calculation.
                if (function == null) {
                    // 에러
                    return new ErrorValue((byte) 4);
                }

                hasVolatileFunc |= function.isVolatile();

                if (function.isSupported()) {
                    return super.callFunction(function, funcType, skipError, argValues);
                } else {
                    return new Double(0);
                }
            } catch (FunctionException funex) {
                return new ErrorValue(funex.getErrorCode());
            }
        }

        return super.callFunction(function, funcType, skipError, argValues);
    }

    /**
     * Any Throwable from resolution becomes error 2, so evaluation continues.
     */
    protected Object resolveValue(int rstType, Workbook book, int sheet, Object value) {
        try {
            return FormulaReferenceResolver.evaluate(rstType, book, sheet, value, getBaseRow(), getBaseColumn(), trackedReferences, trackedNames);
        } catch (Throwable t) {
            return new ErrorValue((byte) 2);
        }
    }

    /**
     * Always uses rstType 100 and passes no names list, so named ranges resolved here are not
     * recorded.
     */
    protected Object resolveValue(Workbook book, int sheet, Object value) {
        try {
            return FormulaReferenceResolver.evaluate(100, book, sheet, value, getBaseRow(), getBaseColumn(), trackedReferences);
        } catch (Throwable t) {
            return new ErrorValue((byte) 2);
        }
    }

    @Override
    protected Object evaluateName(byte nameType, DefinedName name) {
        // 참조된 Named Range 수집
        if (trackedNames != null) {
            // Every defined name reaching this hook is cast to NamedRangeRecord.
            trackedNames.add((NamedRangeRecord) name);
        }
        return super.evaluateName(nameType, name);
    }

    @Override
    protected void evaluateSheetRef(SheetNameReference ref) {
        if (trackedReferences != null || trackedNames != null) {
            // Any sheet-name reference met while tracking marks the formula as external.
            hasExternalRef = true;
        }
        super.evaluateSheetRef(ref);
    }

    /**
     * 수식 계산 후에, 계산결과의 형태를 결정한다.
     */
    protected void setResultType(int type1, int type2) {
        // Only a value result paired with a reference result gives TYPE_REFERENCE. Any other pair
        // gives TYPE_ARRAY, and TYPE_VALUE remains only when this method is never called.
        if (type1 == VALUE_RESULT && type2 == REFERENCE_RESULT) {
            resultType = TYPE_REFERENCE;
        } else {
            resultType = TYPE_ARRAY;
        }
    }

    @Override
    protected Object evaluateUnary(byte operator, Object v) throws FunctionException {
        try {
            // The error code is returned as an operand value, so the rest of the formula still
            // evaluates.
            return super.evaluateUnary(operator, v);
        } catch (FunctionException fe) {
            return new ErrorValue(fe.getErrorCode());
        }
    }

    @Override
    protected final Object evaluateBinary(byte operator, Object v1, Object v2) throws FunctionException {
        try {
            return super.evaluateBinary(operator, v1, v2);
        } catch (FunctionException fe) {
            return new ErrorValue(fe.getErrorCode());
        }
    }

    @Override
    protected Object evaluateReferenceOperator(byte operator, Object v1, Object v2) throws FunctionException {
        try {
            return super.evaluateReferenceOperator(operator, v1, v2);
        } catch (FunctionException fe) {
            return new ErrorValue(fe.getErrorCode());
        }
    }

    protected void pushError(Stack v) throws FunctionException {
        // The error code is taken from the current token value.
        v.push(new ErrorValue(ErrorValue.toErrorCode(reader.getCurrentValue())));
    }

    @Override
    protected void evaluateSharedFormulaRef(SharedFormulaRef sharedFormula) {
        super.evaluateSharedFormulaRef(sharedFormula);
        // Looks up the reference entry by the shared formula's sheet index, then its book entry;
        // an external book marks the result as external.
        ReferenceEntry entry = (ReferenceEntry) document.getReferenceEntries().get(sharedFormula.getSheetIndex());
        BookEntry bookEntry = (BookEntry) document.getBookEntries().get(entry.getBookIndex());
        if (bookEntry.isExternal()) {
            // 외부 참조일 경우
            hasExternalRef = true;
        }
    }

}
