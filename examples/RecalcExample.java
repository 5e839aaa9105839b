/*
 * Two sheets are filled with constants, and a global name over Prices!A1:A3 is registered and
 * calculated first. The engine then calculates three formulas as each is entered, one cell is
 * changed, and the engine flushes that cell. Values are printed before and after the change.
 */
import com.tf.calc.doc.CellFormulaRecord;
import com.tf.calc.doc.NamedRangeRecord;
import com.tf.calc.doc.SheetModel;
import com.tf.calc.doc.SpreadsheetDoc;
import com.tf.calc.doc.formula.calculation.RecalcEngine;
import com.tf.cvcalc.doc.CellArea;
import com.tf.cvcalc.doc.RangeFactory;
import com.tf.cvcalc.doc.RangeSelection;
import com.tf.cvcalc.doc.formula.FormulaParser;
import com.tf.cvcalc.doc.util.CellEntry;

/**
 * Builds a two-sheet workbook, enters formulas, changes a constant and recalculates its dependents.
 */
public class RecalcExample {
    public static void main(String[] args) throws Exception {
        SpreadsheetDoc book = new SpreadsheetDoc();
        SheetModel prices = book.addSheet("Prices");
        SheetModel totals = book.addSheet("Totals");
        FormulaParser parser = book.getFormulaManager().getParser();

        // Row and column are zero-based: (0, 0) is A1, (3, 0) is A4 and (0, 1) is B1, as the
        // labels in print show.
        prices.setCell(0, 0, new CellEntry(Double.valueOf(4)));
        prices.setCell(1, 0, new CellEntry(Double.valueOf(6)));
        prices.setCell(2, 0, new CellEntry(Double.valueOf(10)));
        totals.setCell(0, 0, new CellEntry(Double.valueOf(3)));
        // A sheet index of -1 makes the name global.
        NamedRangeRecord name = new NamedRangeRecord("Items", -1, parser.parse("=Prices!$A$1:$A$3"));
        book.getNameTable().add(name);

        RecalcEngine engine = new RecalcEngine(book);
        engine.recalcNamedRange(name);
        // The order matters because each formula is calculated at once. A4 comes first since both
        // B1 cells read it. With 4, 6 and 10 in A1:A3, A4 gives 20, Totals!B1 gives 20*3 = 60 and
        // Prices!B1 gives 4/20 = 0.2.
        enter(engine, prices, 3, 0, parser.parse("=SUM(Items)"));
        enter(engine, totals, 0, 1, parser.parse("=Prices!A4*A1"));
        enter(engine, prices, 0, 1, parser.parse("=A1/A4"));
        print(book);

        // setCell marks the formulas that read A1 as dirty. The flush then covers only A1 (area
        // 0,0 to 0,0). The name makes A4 read 20+6+10 = 36.
        prices.setCell(0, 0, new CellEntry(Double.valueOf(20)));
        engine.flushSelection(new RangeSelection(RangeFactory.forSheet(prices), new CellArea(0, 0, 0, 0)));
        System.out.println("after Prices!A1 = 20:");
        print(book);
    }

    private static void enter(RecalcEngine engine, SheetModel sheet, int row, int col, byte[] formula) {
        // setCell must run before the calculation because it places the record; until then its
        // sheet index is -1.
        CellFormulaRecord cell = new CellFormulaRecord(formula);
        sheet.setCell(row, col, cell);
        engine.recalcCellRecord(cell);
    }

    private static void print(SpreadsheetDoc book) {
        // Sheet 0 is Prices and sheet 1 is Totals, the order in which addSheet gave them their
        // indexes.
        System.out.println("  Prices!A4 =SUM(Items)       " + book.getSheet(0).getValue(3, 0));
        System.out.println("  Prices!B1 =A1/A4            " + book.getSheet(0).getValue(0, 1));
        System.out.println("  Totals!B1 =Prices!A4*A1     " + book.getSheet(1).getValue(0, 1));
    }
}
