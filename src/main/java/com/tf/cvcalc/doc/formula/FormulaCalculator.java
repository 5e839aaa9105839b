/*
 * Evaluates a formula's token bytes in postfix order on a stack and returns one result for a cell,
 * a defined name or an array. computeValue calls prepare, which stores the target rstType, the
 * formula's sheet, its cell and its base, and then evaluateTokens walks the tokens through
 * evaluateToken. Each operand token sets tokenClass, and operand uses it to pass the value through
 * resolveValue unless the class is REFERENCE. Operators and functions pop their operands, use
 * scalar to read references as single values, and push a result. A FunctionException raised by one
 * token becomes an ErrorValue on the stack, and evaluation goes on.
 */
package com.tf.cvcalc.doc.formula;

import com.tf.cvcalc.base.formula.ErrorValue;
import com.tf.cvcalc.base.formula.InvalidReference;
import com.tf.cvcalc.base.func.FunctionException;
import com.tf.cvcalc.doc.Area;
import com.tf.cvcalc.doc.Area3D;
import com.tf.cvcalc.doc.CellArea;
import com.tf.cvcalc.doc.DefinedName;
import com.tf.cvcalc.doc.RangeSelection;
import com.tf.cvcalc.doc.SharedFormulaRef;
import com.tf.cvcalc.doc.SheetCells;
import com.tf.cvcalc.doc.SheetNameReference;
import com.tf.cvcalc.doc.SheetRefEntry;
import com.tf.cvcalc.doc.SheetTable;
import com.tf.cvcalc.doc.Workbook;
import com.tf.cvcalc.doc.func.FunctionInfo;

import java.util.EmptyStackException;
import java.util.Stack;

/**
 * Evaluates formula bytes (see TokenReader) on a value stack. Operands of the value or array class
 * go through resolveValue as they are pushed; reference operands are pushed as they are.
 */
public class FormulaCalculator {
    /**
     * These are the result kinds handed to setResultType once the final stack value is known: a
     * reference (Area, RangeSelection or DefinedName) or a two-dimensional array.
     */
    protected static final int VALUE_RESULT = 0;
    protected static final int REFERENCE_RESULT = 1;
    protected static final int ARRAY_RESULT = 2;

    protected Workbook book;
    /**
     * The book's sheet table, used to turn sheet names into ref indexes and ref indexes into sheet
     * spans.
     */
    protected SheetTable document;
    protected TokenReader reader = new TokenReader();
    /**
     * Holds operands and partial results; a well-formed formula leaves exactly one value here,
     * which computeValue pops.
     */
    protected Stack valueStack = new Stack();

    /**
     * The rstType of the current evaluation; operand, evaluateName and pushOperand pass it to
     * resolveValue for each operand they convert.
     */
    private int target;
    /**
     * The index of the sheet that holds the formula: plain areas read this sheet, and names are
     * looked up as local to it first.
     */
    private int address;
    private int formulaRow;
    private int formulaCol;
    /**
     * The base cell for resolving references, or -1 to use formulaRow or formulaCol; it is read
     * through getBaseRow and getBaseColumn.
     */
    private int baseRow;
    private int baseCol;
    /**
     * The class bits (token & 0x60) of the operand token being evaluated; each such token sets
     * them first, and operand reads them to decide whether to convert.
     */
    private int tokenClass;

    public FormulaCalculator(Workbook book) {
        this.book = book;
        document = book.getSheetTable();
    }

    /**
     * target is the rstType, sheet the formula's sheet, row and col its row and column. A base row
     * or column of -1 stands for the formula's own.
     */
    protected void prepare(int target, byte type, byte[] formula, int sheet, int row, int col, int baseRow, int baseCol, Area range) {
        this.target = target;
        this.address = sheet;
        this.formulaRow = row;
        this.formulaCol = col;
        this.baseRow = baseRow;
        this.baseCol = baseCol;
        reader.setFormula(formula);
        // Clearing drops anything left by an earlier evaluation that threw, so the size check in
        // evaluateTokens counts only this formula's values.
        valueStack.clear();
    }

    public int getTarget() {
        return target;
    }

    public int getAddress() {
        return address;
    }

    public int getBaseRow() {
        // With baseRow -1 and formulaRow 7 the base row is 7; with baseRow 3 it is 3.
        return baseRow == -1 ? formulaRow : baseRow;
    }

    public int getBaseColumn() {
        return baseCol == -1 ? formulaCol : baseCol;
    }

    /**
     * The value pass: evaluates the formula and turns a final reference into a value (an array for
     * rstType 106). A defined name (rstType 105) keeps its final reference.
     */
    public Object computeValue(int rstType, byte[] formula, int sheet, int row, int col, int baseRow, int baseCol, Area range) throws FormulaCalcException {
        prepare(rstType, (byte) 0, formula, sheet, row, col, baseRow, baseCol, range);
        // The tokens begin two bytes after the reader's position, behind the length that
        // evaluateTokens reads at start - 2.
        evaluateTokens(valueStack, reader.getPosition() + 2, false);
        Object top = valueStack.pop();
        // rstType 105 returns the popped value unconverted, even when it is a reference.
        if (rstType == 105) {
            return top;
        }
        try {
            // Any other target converts the result: as ARRAY for rstType 106, otherwise as VALUE,
            // so a final reference becomes a value.
            return resolveValue(rstType, book, sheet, new TypedOperand(top, (byte) (rstType == 106 ? TokenReader.ARRAY : TokenReader.VALUE)));
        } catch (FunctionException e) {
            // A conversion error is returned as the result itself, as an ErrorValue, and not
            // thrown.
            return new ErrorValue(e.getErrorCode());
        }
    }

    /**
     * Evaluates the tokens from start to the end the length before start gives, leaving the result
     * on the stack. Bytes that do not form one well-made formula throw.
     */
    protected void evaluateTokens(Stack stack, int start, boolean deep) throws FormulaCalcException {
        byte[] formula = reader.getFormula();
        try {
            // The two bytes before start hold the token length: with start 2 and a length of 10,
            // reading stops at 12.
            int end = start + TokenReader.length(formula, start - 2);
            // A length that runs past the array is rejected before any token is read.
            if (end > formula.length) {
                throw new FormulaCalcException("formula shorter than its length");
            }
            reader.setPosition(start);
            while (reader.getPosition() < end) {
                int token = reader.next();
                try {
                    // An error from one token is pushed as an ErrorValue in that token's place, so
                    // the stack depth stays right and later operators receive the error.
                    evaluateToken(stack, token);
                } catch (FunctionException e) {
                    stack.push(new ErrorValue(e.getErrorCode()));
                }
            }
        } catch (EmptyStackException | IndexOutOfBoundsException | NullPointerException e) {
            // Stack underflow, a read past the bytes or a null met during evaluation all mean
            // malformed bytes, and each is reported as one FormulaCalcException.
            throw new FormulaCalcException("malformed formula: " + e);
        }
        // A valid formula leaves exactly one value; for example, two NUM tokens with no operator
        // leave two values and throw.
        if (stack.size() != 1) {
            throw new FormulaCalcException("malformed formula: " + stack.size() + " results");
        }
        Object top = stack.peek();
        // Only the kind of the final value is reported; the base setResultType ignores it, and a
        // subclass can override it to record a reference or array result.
        if (top instanceof Area || top instanceof RangeSelection || top instanceof DefinedName) {
            setResultType(VALUE_RESULT, REFERENCE_RESULT);
        } else if (top instanceof Object[][]) {
            setResultType(VALUE_RESULT, ARRAY_RESULT);
        }
    }

    private void evaluateToken(Stack stack, int token) throws FunctionException, FormulaCalcException {
        // Tokens from 0x20 up carry a class in bits 0x60 and an operand kind in the low five bits;
        // smaller tokens are literals and operators.
        if (token >= 0x20) {
            // Set before the operand is read, so that operand and pushOperand convert under this
            // token's class.
            tokenClass = token & 0x60;
            switch (token & 0x1F) {
                case TokenReader.AREA: {
                    // readArea gives first row, first column, last row and last column in that
                    // order; the Area reads the formula's own sheet.
                    int[] a = reader.readArea();
                    stack.push(operand(new Area(a[0], a[1], a[2], a[3])));
                    return;
                }
                case TokenReader.NAME: {
                    // The name is looked up for the formula's sheet, so a name local to that sheet
                    // wins over the global one; an unknown name pushes error code 4, the #NAME?
                    // code.
                    DefinedName name = book.getNameTable().find(reader.readString(), address);
                    stack.push(name == null ? new ErrorValue((byte) 4) : evaluateName((byte) tokenClass, name));
                    return;
                }
                case TokenReader.SHEETREF: {
                    // The sheet name comes before the area bytes, so these two reads must stay in
                    // this order.
                    String sheetName = reader.readString();
                    int[] a = reader.readArea();
                    evaluateSheetRef(new SheetNameReference(sheetName, a[0], a[1], a[2], a[3]));
                    return;
                }
                case TokenReader.REF3D: {
                    // The ref index comes before the area; createAreaRef3D copies that entry's
                    // first and last sheet into the reference.
                    int refIndex = reader.readShort();
                    int[] a = reader.readArea();
                    evaluateSharedFormulaRef(book.createAreaRef3D(refIndex, a[0], a[1], a[2], a[3]));
                    return;
                }
                case TokenReader.FUNC: {
                    // The function index byte comes first, then the argument count; an index past
                    // the end of the table yields a null function, which gives #NAME?.
                    int index = reader.readByte();
                    Object[] args = new Object[reader.readByte()];
                    // Arguments are popped last first, so args[0] is the leftmost: for SUM(1,2,3)
                    // the pops give 3, 2 and 1 into args[2], args[1] and args[0].
                    for (int i = args.length - 1; i >= 0; i--) {
                        args[i] = stack.pop();
                    }
                    FunctionInfo[] table = book.getFunctionTable();
                    // The function's result is converted under the function token's own class,
                    // like any other operand.
                    stack.push(operand(callFunction(index < table.length ? table[index] : null, (byte) tokenClass, false, args)));
                    return;
                }
                case TokenReader.INVREF:
                    // An InvalidReference goes through operand in the same way as any other
                    // operand.
                    stack.push(operand(new InvalidReference()));
                    return;
                default:
                    // Any other operand kind means the bytes are not understood, so evaluation
                    // stops.
                    throw new FormulaCalcException("unknown token " + token);
            }
        }
        switch (token) {
            case TokenReader.NUM:
                stack.push(Double.valueOf(reader.readDouble()));
                return;
            case TokenReader.STR:
                stack.push(reader.readString());
                return;
            case TokenReader.BOOL:
                // Any non-zero byte reads as TRUE.
                stack.push(Boolean.valueOf(reader.readByte() != 0));
                return;
            case TokenReader.ERR:
                // The error code byte is consumed here; pushError then builds the error from
                // reader.getCurrentValue().
                reader.readByte();
                pushError(stack);
                return;
            case TokenReader.NEG:
            case TokenReader.UPLUS:
            case TokenReader.PERCENT:
                // A unary operator takes one operand off the stack and pushes one result.
                stack.push(evaluateUnary((byte) token, stack.pop()));
                return;
            default:
                // Binary operators run from ADD through UNION; any other byte here is unknown.
                if (token < TokenReader.ADD || token > TokenReader.UNION) {
                    throw new FormulaCalcException("unknown token " + token);
                }
                // The right operand is on top, so it is popped first: for 5-2, v1 is 5 and v2 is
                // 2.
                Object v2 = stack.pop();
                Object v1 = stack.pop();
                // RANGE and every operator from it up to UNION work on references; all lower ones
                // work on values.
                if (token >= TokenReader.RANGE) {
                    stack.push(evaluateReferenceOperator((byte) token, v1, v2));
                } else {
                    stack.push(evaluateBinary((byte) token, v1, v2));
                }
        }
    }

    private Object operand(Object value) throws FunctionException {
        // A REFERENCE-class token keeps the value as it is, for example an Area passed to a
        // function that takes a range; other classes convert it under the current target and the
        // formula's sheet.
        if (tokenClass == TokenReader.REFERENCE) {
            return value;
        }
        return resolveValue(target, book, address, new TypedOperand(value, (byte) tokenClass));
    }

    private void pushOperand(Object value) {
        try {
            // Unlike operand, this catches a conversion error and pushes it as an ErrorValue,
            // because its callers evaluateSheetRef and evaluateSharedFormulaRef declare no
            // FunctionException.
            valueStack.push(operand(value));
        } catch (FunctionException e) {
            valueStack.push(new ErrorValue(e.getErrorCode()));
        }
    }

    protected Object resolveValue(int rstType, Workbook book, int sheet, Object value) throws FunctionException {
        // Without a TypedOperand the conversion defaults to VALUE.
        byte conv = TokenReader.VALUE;
        if (value instanceof TypedOperand) {
            conv = ((TypedOperand) value).getConversionType();
        }
        if (value instanceof OperandWrapper) {
            // An OperandWrapper is unwrapped, so ReferenceResolver.convert gets the bare value
            // together with the row and column from getBaseRow and getBaseColumn.
            value = ((OperandWrapper) value).getValue();
        }
        return ReferenceResolver.convert(rstType, book, sheet, conv, value, getBaseRow(), getBaseColumn());
    }

    /** One value from an operand, by implicit intersection with the formula's cell. */
    protected Object resolveValue(Workbook book, int sheet, Object value) throws FunctionException {
        // This single-value form always uses rstType 100, whatever the current evaluation's
        // target.
        return resolveValue(100, book, sheet, value);
    }

    protected Object evaluateName(byte nameType, DefinedName name) {
        if (nameType == TokenReader.REFERENCE) {
            // For a reference class the DefinedName object itself is pushed, so functions such as
            // ROWS or SUM read its reference later.
            return name;
        }
        try {
            // Other classes convert the name under the current target, and a failure becomes the
            // pushed ErrorValue.
            return resolveValue(target, book, address, new TypedOperand(name, nameType));
        } catch (FunctionException e) {
            return new ErrorValue(e.getErrorCode());
        }
    }

    /** Pushes the sheet's reference, or #REF! for a sheet the handler does not know. */
    protected void evaluateSheetRef(SheetNameReference ref) {
        // The FormulaHandler rules on the name before the name table is consulted, so the lookup
        // below runs only for names the handler accepts.
        if (!book.getFormulaManager().isSheetNameValid(ref)) {
            valueStack.push(new ErrorValue((byte) 3));
            return;
        }
        // The sheet name table ignores case, so "sheet1" finds Sheet1.
        int sheet = ((SheetCells) book.getSheetNameTable().get(ref.getSheetName())).getIndex();
        // toRefIndex reuses the single-sheet ref entry or adds one, so the pushed value is the
        // same SharedFormulaRef kind that a REF3D token gives.
        pushOperand(book.createAreaRef3D(document.toRefIndex(sheet), ref.getFirstRow(), ref.getFirstColumn(), ref.getLastRow(), ref.getLastColumn()));
    }

    protected void evaluateSharedFormulaRef(SharedFormulaRef ref) {
        // A REF3D reference is pushed the same way, converted unless its token has the reference
        // class.
        pushOperand(ref);
    }

    /** The base keeps no result type. */
    protected void setResultType(int type1, int type2) {
    }

    protected void pushError(Stack v) throws FunctionException {
        v.push(new ErrorValue(ErrorValue.toErrorCode(reader.getCurrentValue())));
    }

    /** A null function is unknown: #NAME?. A function the table marks unsupported gives 0. */
    protected Object callFunction(FunctionInfo function, byte funcType, boolean skipError, Object[] argValues) throws FunctionException {
        if (function == null) {
            return new ErrorValue((byte) 4);
        }
        if (!function.isSupported()) {
            return Double.valueOf(0);
        }
        // Only SUM, IF, ROWS and RAND are evaluated here; any other supported id throws code 4,
        // the same code an unknown function gives.
        switch (function.getId()) {
            case FunctionInfo.SUM: {
                double sum = 0;
                for (int i = 0; i < argValues.length; i++) {
                    // Each argument is summed according to its kind, and an error in any one of
                    // them aborts the whole sum.
                    sum += sum(argValues[i]);
                }
                return Double.valueOf(sum);
            }
            case FunctionInfo.IF:
                // The condition is read as one value, so a reference in it is intersected first;
                // the chosen branch is returned as it stands, still a reference if it was one.
                if (toBoolean(scalar(argValues[0]))) {
                    return argValues[1];
                }
                // With no third argument, a false condition gives FALSE.
                return argValues.length > 2 ? argValues[2] : Boolean.FALSE;
            case FunctionInfo.ROWS:
                return Double.valueOf(rows(argValues[0]));
            case FunctionInfo.RAND:
                return Double.valueOf(Math.random());
            default:
                throw new FunctionException((byte) 4);
        }
    }

    private int rows(Object v) throws FunctionException {
        if (v instanceof DefinedName) {
            v = ((DefinedName) v).getReference();
        }
        // A selection of exactly one area counts that area's rows.
        if (v instanceof RangeSelection && ((RangeSelection) v).size() == 1) {
            v = ((RangeSelection) v).getArea(0);
        }
        // Tested before Area so that an invalid reference gives #REF! (code 3) instead of a row
        // count.
        if (v instanceof InvalidReference) {
            throw new FunctionException((byte) 3);
        }
        if (v instanceof Area) {
            return ((Area) v).getRowCount();
        }
        // An array counts its outer rows: {{1,2},{3,4},{5,6}} gives 3.
        if (v instanceof Object[][]) {
            return ((Object[][]) v).length;
        }
        if (v instanceof ErrorValue) {
            throw new FunctionException(((ErrorValue) v).getCode());
        }
        // Any other single value counts as one row.
        return 1;
    }

    // The sum of the numbers an argument holds; text and logical values inside references are skipped.
    private double sum(Object v) throws FunctionException {
        if (v instanceof DefinedName) {
            // A name sums the reference it last evaluated to.
            return sum(((DefinedName) v).getReference());
        }
        if (v instanceof RangeSelection) {
            // The areas of a selection are summed one by one.
            double total = 0;
            for (int i = 0; i < ((RangeSelection) v).size(); i++) {
                total += sum(((RangeSelection) v).getArea(i));
            }
            return total;
        }
        if (v instanceof InvalidReference) {
            throw new FunctionException((byte) 3);
        }
        if (v instanceof Area) {
            Area area = (Area) v;
            // A plain Area reads only the formula's own sheet.
            int first = address;
            int last = address;
            if (area instanceof Area3D) {
                // An Area3D's getSheetIndex is read as a ref index into the sheet table; an entry
                // that a sheet deletion made invalid gives #REF!.
                SheetRefEntry entry = (SheetRefEntry) document.getRefEntry(((Area3D) area).getSheetIndex());
                if (entry.isInvalid()) {
                    throw new FunctionException((byte) 3);
                }
                first = entry.getFirstSheet();
                last = entry.getLastSheet();
            }
            double total = 0;
            // Every sheet the entry spans is summed, and a sheet index with no sheet gives #REF!.
            for (int s = first; s <= last; s++) {
                SheetCells cells = book.getSheetCells(s);
                if (cells == null) {
                    throw new FunctionException((byte) 3);
                }
                for (int r = area.getFirstRow(); r <= area.getLastRow(); r++) {
                    for (int c = area.getFirstColumn(); c <= area.getLastColumn(); c++) {
                        // getValue falls back to an array formula that covers the cell, so such
                        // cells count too.
                        Object value = cells.getValue(r, c);
                        // Only numbers add up, and text, logical values and empty cells are
                        // skipped, but an error cell aborts the sum: cells 2, "x", TRUE and 3 give
                        // 5.
                        if (value instanceof ErrorValue) {
                            throw new FunctionException(((ErrorValue) value).getCode());
                        }
                        if (value instanceof Double) {
                            total += ((Double) value).doubleValue();
                        }
                    }
                }
            }
            return total;
        }
        if (v instanceof Object[][]) {
            double total = 0;
            Object[][] array = (Object[][]) v;
            for (int r = 0; r < array.length; r++) {
                for (int c = 0; c < array[r].length; c++) {
                    // Inside an array, too, only numbers count, and an error element throws
                    // through toNumber.
                    if (array[r][c] instanceof Double || array[r][c] instanceof ErrorValue) {
                        total += toNumber(array[r][c]);
                    }
                }
            }
            return total;
        }
        // A direct argument converts fully: TRUE adds 1, the text "4" adds 4, and text that is not
        // a number gives error code 2.
        return toNumber(v);
    }

    // A reference that reached an operator is read as one value first.
    private Object scalar(Object v) throws FunctionException {
        // References, names and arrays are reduced to one value by the single-value resolveValue;
        // an error that results, or that was passed in, is thrown so the operator gives that
        // error.
        if (v instanceof Area || v instanceof RangeSelection || v instanceof DefinedName || v instanceof Object[][]) {
            v = resolveValue(book, address, v);
        }
        if (v instanceof ErrorValue) {
            throw new FunctionException(((ErrorValue) v).getCode());
        }
        return v;
    }

    private static double toNumber(Object v) throws FunctionException {
        if (v instanceof ErrorValue) {
            throw new FunctionException(((ErrorValue) v).getCode());
        }
        // An empty value counts as 0.
        if (v == null) {
            return 0;
        }
        if (v instanceof Double) {
            return ((Double) v).doubleValue();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v).booleanValue() ? 1 : 0;
        }
        // Any other value is parsed from its trimmed text: " 2.5 " gives 2.5, and "abc" gives
        // error code 2.
        try {
            return Double.parseDouble(v.toString().trim());
        } catch (NumberFormatException e) {
            throw new FunctionException((byte) 2);
        }
    }

    private static boolean toBoolean(Object v) throws FunctionException {
        if (v instanceof Boolean) {
            return ((Boolean) v).booleanValue();
        }
        if (v instanceof String) {
            // Only the words TRUE and FALSE, in any case, are logical text; other text gives error
            // code 2.
            if (((String) v).equalsIgnoreCase("TRUE") || ((String) v).equalsIgnoreCase("FALSE")) {
                return ((String) v).equalsIgnoreCase("TRUE");
            }
            throw new FunctionException((byte) 2);
        }
        // Numbers and empty values go through toNumber, so any non-zero value is TRUE, and 0 and
        // null are FALSE.
        return toNumber(v) != 0;
    }

    private static String toText(Object v) {
        // An empty value becomes the empty string.
        if (v == null) {
            return "";
        }
        if (v instanceof Boolean) {
            return ((Boolean) v).booleanValue() ? "TRUE" : "FALSE";
        }
        // A whole number prints without a fraction, so 3.0 gives "3", while 2.5 keeps Double's own
        // text "2.5".
        if (v instanceof Double && ((Double) v).doubleValue() == Math.rint(((Double) v).doubleValue())) {
            return String.valueOf(((Double) v).longValue());
        }
        return v.toString();
    }

    // Numbers sort before text, text before logical values; an empty cell is 0 or "".
    private static int compare(Object v1, Object v2) throws FunctionException {
        if (v1 == null) {
            // An empty operand takes the empty form of the other operand's kind: null against "a"
            // compares "" with "a", null against TRUE compares FALSE, and otherwise it is 0.
            v1 = v2 instanceof String ? "" : v2 instanceof Boolean ? Boolean.FALSE : Double.valueOf(0);
        }
        if (v2 == null) {
            v2 = v1 instanceof String ? "" : v1 instanceof Boolean ? Boolean.FALSE : Double.valueOf(0);
        }
        int rank1 = v1 instanceof Double ? 0 : v1 instanceof String ? 1 : 2;
        int rank2 = v2 instanceof Double ? 0 : v2 instanceof String ? 1 : 2;
        // Values of different kinds order by rank alone, so 5 < "a" and "a" < FALSE.
        if (rank1 != rank2) {
            return rank1 - rank2;
        }
        if (rank1 == 1) {
            // Text compares ignoring case, so "abc" equals "ABC".
            return ((String) v1).compareToIgnoreCase((String) v2);
        }
        // Numbers, and logical values as 1 and 0, compare numerically, so FALSE < TRUE.
        return Double.compare(toNumber(v1), toNumber(v2));
    }

    protected Object evaluateUnary(byte operator, Object v) throws FunctionException {
        // The operand is read as one value and then as a number, so NEG applied to TRUE gives -1.
        double n = toNumber(scalar(v));
        if (operator == TokenReader.NEG) {
            return Double.valueOf(-n);
        }
        // PERCENT divides by 100, so 50 gives 0.5; UPLUS returns the number unchanged.
        return Double.valueOf(operator == TokenReader.PERCENT ? n / 100 : n);
    }

    protected Object evaluateBinary(byte operator, Object v1, Object v2) throws FunctionException {
        // Both operands become single values first, so references are intersected before any
        // operator sees them.
        v1 = scalar(v1);
        v2 = scalar(v2);
        switch (operator) {
            case TokenReader.CONCAT:
                // Concatenation applies toText to both sides: 1 and TRUE give "1TRUE".
                return toText(v1) + toText(v2);
            case TokenReader.LT:
                return Boolean.valueOf(compare(v1, v2) < 0);
            case TokenReader.LE:
                return Boolean.valueOf(compare(v1, v2) <= 0);
            case TokenReader.EQ:
                return Boolean.valueOf(compare(v1, v2) == 0);
            case TokenReader.GE:
                return Boolean.valueOf(compare(v1, v2) >= 0);
            case TokenReader.GT:
                return Boolean.valueOf(compare(v1, v2) > 0);
            case TokenReader.NE:
                return Boolean.valueOf(compare(v1, v2) != 0);
            // All other operators fall through to arithmetic on numbers.
            default:
        }
        double a = toNumber(v1);
        double b = toNumber(v2);
        switch (operator) {
            case TokenReader.ADD:
                return Double.valueOf(a + b);
            case TokenReader.SUB:
                return Double.valueOf(a - b);
            case TokenReader.MUL:
                return Double.valueOf(a * b);
            case TokenReader.DIV:
                // Dividing by zero throws error code 1 and never yields an infinite result.
                if (b == 0) {
                    throw new FunctionException((byte) 1);
                }
                return Double.valueOf(a / b);
            default:
                // Any remaining operator is Math.pow; a NaN or infinite result, such as (-8)^0.5,
                // throws error code 5.
                double p = Math.pow(a, b);
                if (Double.isNaN(p) || Double.isInfinite(p)) {
                    throw new FunctionException((byte) 5);
                }
                return Double.valueOf(p);
        }
    }

    /** The range operator gives the bounding area, the union a selection of both. */
    protected Object evaluateReferenceOperator(byte operator, Object v1, Object v2) throws FunctionException {
        // Names are replaced by the reference they last evaluated to.
        if (v1 instanceof DefinedName) {
            v1 = ((DefinedName) v1).getReference();
        }
        if (v2 instanceof DefinedName) {
            v2 = ((DefinedName) v2).getReference();
        }
        // Both sides must be areas at this point; a plain value or a RangeSelection gives error
        // code 2.
        if (!(v1 instanceof Area) || !(v2 instanceof Area)) {
            throw new FunctionException((byte) 2);
        }
        Area a = (Area) v1;
        Area b = (Area) v2;
        if (operator == TokenReader.UNION) {
            // The union keeps both areas in a selection bound to no sheet, so its getSheetPosition
            // is -1.
            return new RangeSelection(null, new CellArea[] {a, b});
        }
        // If either side is invalid, the range is invalid as well.
        if (a instanceof InvalidReference || b instanceof InvalidReference) {
            return new InvalidReference();
        }
        // The result is the bounding rectangle: rows 0..1, columns 0..1 together with rows 2..2,
        // columns 2..2 give rows 0..2, columns 0..2.
        int r1 = Math.min(a.getFirstRow(), b.getFirstRow());
        int c1 = Math.min(a.getFirstColumn(), b.getFirstColumn());
        int r2 = Math.max(a.getLastRow(), b.getLastRow());
        int c2 = Math.max(a.getLastColumn(), b.getLastColumn());
        // When the left side is a SharedFormulaRef, the result keeps its ref index and so its
        // sheets; otherwise it is a plain Area on the formula's sheet.
        if (a instanceof SharedFormulaRef) {
            return book.createAreaRef3D(((SharedFormulaRef) a).getSheetRefIndex(), r1, c1, r2, c2);
        }
        return new Area(r1, c1, r2, c2);
    }
}
