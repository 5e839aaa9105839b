/*
 * A workbook that installs its own name table and formula evaluator when built, and holds the
 * calculation options. addSheet gives each sheet the current sheet count as its index.
 */
package com.tf.calc.doc;

import com.tf.calc.doc.formula.FormulaEvaluator;
import com.tf.cvcalc.doc.SheetCells;
import com.tf.cvcalc.doc.Workbook;

/**
 * A workbook of the document model.
 */
public class SpreadsheetDoc extends Workbook {
    private CalcOptions calcOptions = new CalcOptions();

    public SpreadsheetDoc() {
        nameTable = new NameManager();
        formulaManager = new FormulaEvaluator(this);
    }

    public SheetModel addSheet(String name) {
        // Indexes follow the order of addition: the first sheet is 0 and the second is 1.
        SheetModel sheet = new SheetModel(this, getSheetCount(), name);
        addSheetCells(sheet);
        return sheet;
    }

    /** Null for an index with no sheet. */
    public SheetCells getSheet(int index) {
        return getSheetCells(index);
    }

    public int getFirstSheetIndex() {
        return 0;
    }

    public CalcOptions getCalcOptions() {
        return calcOptions;
    }
}
