package com.tf.calc.doc.formula;

import com.tf.calc.doc.CellFormulaRecord;
import com.tf.calc.doc.CellRangeRecord;
import com.tf.calc.doc.formula.calculation.RecalcResult;
import com.tf.cvcalc.doc.Area;
import com.tf.cvcalc.doc.SheetNameReference;
import com.tf.cvcalc.doc.Workbook;
import com.tf.cvcalc.doc.formula.FormulaAdjuster;
import com.tf.cvcalc.doc.formula.FormulaCalcException;
import com.tf.cvcalc.doc.formula.FormulaFormatter;
import com.tf.cvcalc.doc.formula.FormulaHandler;
import com.tf.cvcalc.doc.formula.FormulaParser;

/**
 * Every cast to TrackingFormulaCalculator in this class relies on createComponents() installing
 * it.
 */
public class FormulaEvaluator extends FormulaHandler {
    public FormulaEvaluator(Workbook book) {
        super(book);
    }

    protected void createComponents() {
        parser = new FormulaParser(book, book.getFunctionTable(), true);
        formatter = new FormulaFormatter(book);
        calculator = new TrackingFormulaCalculator(book);
        adjuster = new FormulaAdjuster(book);
    }

    /**
     * Area Formula 계산.
     */
    public final RecalcResult calculateCellRangeFormula(CellRangeRecord formula) throws FormulaCalcException {
        Area range = formula.getRange();

        // rstType 102 makes value operands pick the cell at an offset inside an area. Base row and
        // column are 0, and the range itself is passed on.
        return ((TrackingFormulaCalculator) getCalculator()).calculate(102, formula.getFormula(), formula.getAddress(), range.getFirstRow(), range.getFirstColumn(), 0, 0, range, false);
    }

    /**
     * Non-Array 일반 Cell Formula의 계산.
     */
    public final RecalcResult calculateCell(CellFormulaRecord formula) throws FormulaCalcException {
        return calculateCell(formula, false);
    }

    public final RecalcResult calculateCell(CellFormulaRecord formula, boolean deep) throws FormulaCalcException {
        // rstType 100 means value operands use implicit intersection (see dereferenceCell).
        return calculateFormula(100, formula.getFormula(), formula.getAddress(), formula.getRow(), formula.getColumn(), deep);
    }

    /**
     * rstType에 따라 목적에 맞는 계산.
     */
    public final RecalcResult calculateFormula(int rstType, byte[] formula, int sheet, int cellRow, int cellCol) throws FormulaCalcException {
        return calculateFormula(rstType, formula, sheet, cellRow, cellCol, false);
    }

    public final RecalcResult calculateFormula(int rstType, byte[] formula, int sheet, int cellRow, int cellCol, boolean deep) throws FormulaCalcException {
        // The base row and column passed on are both -1.
        return ((TrackingFormulaCalculator) getCalculator()).calculate(rstType, formula, sheet, cellRow, cellCol, null, deep);
    }

    protected boolean isSheetNameValid(SheetNameReference ref) {
        // 불가능한 이름으로 값이 들어와 있는 경우는 오류를 반환하도록 한다.
        String sheetName = ref.getSheetName();
        // A sheet name absent from the name table makes the reference invalid.
        if (book.getSheetNameTable().get(sheetName) == null) {
            return false;
        }
        return true;
    }

}
