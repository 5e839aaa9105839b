/*
 * Compiles formula text into a length-prefixed postfix byte stream by recursive descent. parse
 * resets the cursor state in text, pos and out; parseExpression handles binary operators by
 * precedence climbing, parseUnary handles prefix signs and postfix percent, and parsePrimary
 * handles operands, passing words to parseWord for functions, sheet references, cell areas,
 * booleans and names. Every operand is written before its operator, so 1+2*3 becomes 1 2 3 MUL
 * ADD. Reference, name and function tokens get the class asked for by their context ORed into the
 * token byte.
 */
package com.tf.cvcalc.doc.formula;

import com.tf.cvcalc.doc.SheetCells;
import com.tf.cvcalc.doc.Workbook;
import com.tf.cvcalc.doc.func.FunctionInfo;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Turns formula text into formula bytes (see TokenReader). Operands of operators get the value
 * class, function arguments the class of their parameter type, and the whole formula the reference
 * class, so that a formula such as =A1:A3 keeps its reference.
 */
public class FormulaParser {
    /**
     * ERR tokens store the index into this table, so #REF! is written as ERR 3.
     */
    private static final String[] ERRORS = {"#NULL!", "#DIV/0!", "#VALUE!", "#REF!", "#NAME?", "#NUM!", "#N/A"};
    /**
     * Two-character operators come before their one-character prefixes because nextOperator takes
     * the first match; otherwise <= would be read as < followed by =.
     */
    private static final String[] OPERATORS = {"<>", "<=", ">=", "<", ">", "=", "&", "+", "-", "*", "/", "^"};
    private static final int[] OPERATOR_TOKENS = {TokenReader.NE, TokenReader.LE, TokenReader.GE, TokenReader.LT, TokenReader.GT, TokenReader.EQ,
        TokenReader.CONCAT, TokenReader.ADD, TokenReader.SUB, TokenReader.MUL, TokenReader.DIV, TokenReader.POW};
    /**
     * Parallel to OPERATORS: comparisons bind loosest, then &, then + and -, then * and /, and ^
     * tightest.
     */
    private static final int[] PRECEDENCE = {1, 1, 1, 1, 1, 1, 2, 3, 3, 4, 4, 5};

    private Workbook book;
    private FunctionInfo[] functions;
    private boolean acceptUnknownFunctions;

    /**
     * Cursor state of the parse in progress, reset by each parse call; because it lives in fields,
     * parse is synchronized so one parser handles one formula at a time.
     */
    private String text;
    private int pos;
    private ByteArrayOutputStream out;

    /**
     * With acceptUnknownFunctions, a call of a function missing from the table parses and evaluates
     * to #NAME?; without it, parse fails.
     */
    public FormulaParser(Workbook book, FunctionInfo[] functions, boolean acceptUnknownFunctions) {
        this.book = book;
        this.functions = functions;
        this.acceptUnknownFunctions = acceptUnknownFunctions;
    }

    public synchronized byte[] parse(String formula) throws FormulaException {
        // Positions in error messages count from after the optional leading =.
        text = formula.startsWith("=") ? formula.substring(1) : formula;
        pos = 0;
        out = new ByteArrayOutputStream();
        // The top level is parsed in the reference class, so =A1:A3 yields an area token rather
        // than a single value.
        parseExpression(TokenReader.REFERENCE, 0);
        skipSpaces();
        // Text left over after a complete expression, such as the ) in =1)+2, is an error rather
        // than being ignored.
        if (pos < text.length()) {
            throw error("unexpected '" + text.charAt(pos) + "'");
        }
        return withLength(out);
    }

    /** The tokens written to out, behind their 2-byte length. */
    static byte[] withLength(ByteArrayOutputStream out) {
        byte[] tokens = out.toByteArray();
        byte[] result = new byte[tokens.length + 2];
        // Big-endian length: a token stream of 300 bytes gets the prefix 0x01 0x2C.
        result[0] = (byte) (tokens.length >> 8);
        result[1] = (byte) tokens.length;
        System.arraycopy(tokens, 0, result, 2, tokens.length);
        return result;
    }

    private FormulaException error(String message) {
        return new FormulaException(message + " at " + pos + " in " + text);
    }

    private void skipSpaces() {
        while (pos < text.length() && text.charAt(pos) == ' ') {
            pos++;
        }
    }

    private boolean take(String s) {
        skipSpaces();
        if (text.startsWith(s, pos)) {
            pos += s.length();
            return true;
        }
        return false;
    }

    // Binary operators by precedence climbing. An operator makes its operands values, so a first
    // operand parsed for another class is parsed again as a value.
    private void parseExpression(int cls, int minPrecedence) throws FormulaException {
        int start = pos;
        // Snapshot of the output before this operand, so a reparse can discard whatever the first
        // attempt wrote.
        byte[] before = out.toByteArray();
        parseUnary(cls);
        // The operand is redone in the value class only when an operator will consume it; in
        // =A1:A3+1 the area is parsed again as a value operand.
        if (cls != TokenReader.VALUE && nextOperator(minPrecedence) >= 0) {
            pos = start;
            out = new ByteArrayOutputStream();
            out.write(before, 0, before.length);
            parseUnary(TokenReader.VALUE);
        }
        int op;
        // Continuing needs strictly tighter precedence, which makes equal operators
        // left-associative: 1-2-3 becomes 1 2 SUB 3 SUB, and 2^3^2 groups as (2^3)^2.
        while ((op = nextOperator(minPrecedence)) >= 0) {
            pos += OPERATORS[op].length();
            // The right operand stops at any operator no tighter than this one, so in 1+2*3 it
            // takes 2*3 but in 1*2+3 only 2.
            parseExpression(TokenReader.VALUE, PRECEDENCE[op]);
            out.write(OPERATOR_TOKENS[op]);
        }
    }

    // The operator that follows and binds tighter than minPrecedence, or -1.
    private int nextOperator(int minPrecedence) {
        skipSpaces();
        for (int i = 0; i < OPERATORS.length; i++) {
            if (text.startsWith(OPERATORS[i], pos)) {
                return PRECEDENCE[i] > minPrecedence ? i : -1;
            }
        }
        return -1;
    }

    private void parseUnary(int cls) throws FormulaException {
        // A sign applies only to the following unary, so -2^2 writes 2 NEG 2 POW and squares -2.
        if (take("-")) {
            parseUnary(TokenReader.VALUE);
            out.write(TokenReader.NEG);
        } else if (take("+")) {
            parseUnary(TokenReader.VALUE);
            out.write(TokenReader.UPLUS);
        } else {
            parsePrimary(cls);
            while (take("%")) {
                out.write(TokenReader.PERCENT);
            }
        }
    }

    private void parsePrimary(int cls) throws FormulaException {
        skipSpaces();
        if (pos >= text.length()) {
            throw error("missing operand");
        }
        char c = text.charAt(pos);
        if (c == '(') {
            pos++;
            parseExpression(cls, 0);
            // A comma inside plain parentheses is the union of references.
            while (take(",")) {
                // Each further item is parsed as a reference and joined pairwise: (A1,B2,C3)
                // writes A1 B2 UNION C3 UNION.
                parseExpression(TokenReader.REFERENCE, 0);
                out.write(TokenReader.UNION);
            }
            expect(")");
        } else if (c == '"') {
            parseString();
        } else if (c == '#') {
            parseError();
        } else if (Character.isDigit(c) || c == '.') {
            parseNumber();
        } else {
            parseWord(cls);
        }
        // The range operator joins references into their bounding area.
        if (!take(":")) {
            return;
        }
        // A1:B2 is already consumed by parseArea, so this joins other operands such as names or
        // parenthesized references; since the right side recurses, X:Y:Z writes X Y Z RANGE RANGE.
        parsePrimary(TokenReader.REFERENCE);
        out.write(TokenReader.RANGE);
    }

    private void expect(String s) throws FormulaException {
        if (!take(s)) {
            throw error("expected '" + s + "'");
        }
    }

    private void parseString() throws FormulaException {
        StringBuffer sb = new StringBuffer();
        pos++;
        while (true) {
            if (pos >= text.length()) {
                throw error("unclosed string");
            }
            char c = text.charAt(pos++);
            if (c == '"') {
                // A doubled quote stands for one literal quote character and does not end the
                // string.
                if (pos < text.length() && text.charAt(pos) == '"') {
                    pos++;
                } else {
                    break;
                }
            }
            sb.append(c);
        }
        out.write(TokenReader.STR);
        writeString(out, sb.toString());
    }

    private void parseError() throws FormulaException {
        for (int i = 0; i < ERRORS.length; i++) {
            if (text.startsWith(ERRORS[i], pos)) {
                pos += ERRORS[i].length();
                out.write(TokenReader.ERR);
                out.write(i);
                return;
            }
        }
        throw error("unknown error value");
    }

    private void parseNumber() throws FormulaException {
        int start = pos;
        // Digits and dots are gathered loosely; a second dot, or an exponent letter with no
        // digits, makes parseDouble throw and ends in a bad number error.
        while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
            pos++;
        }
        if (pos < text.length() && (text.charAt(pos) == 'E' || text.charAt(pos) == 'e')) {
            pos++;
            if (pos < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-')) {
                pos++;
            }
            while (pos < text.length() && Character.isDigit(text.charAt(pos))) {
                pos++;
            }
        }
        try {
            // Stored as the 8 IEEE 754 bytes of the double, most significant first: 1 becomes 3F
            // F0 00 00 00 00 00 00.
            long bits = Double.doubleToLongBits(Double.parseDouble(text.substring(start, pos)));
            out.write(TokenReader.NUM);
            for (int i = 7; i >= 0; i--) {
                out.write((int) (bits >> (i * 8)));
            }
        } catch (NumberFormatException e) {
            throw error("bad number");
        }
    }

    private String readWord() {
        skipSpaces();
        // A quoted word runs to the next single quote, with no escapes; if nothing closes it, the
        // plain scan below stops at the quote and returns an empty word.
        if (pos < text.length() && text.charAt(pos) == '\'') {
            int end = text.indexOf('\'', pos + 1);
            if (end > 0) {
                String word = text.substring(pos + 1, end);
                pos = end + 1;
                return word;
            }
        }
        int start = pos;
        while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || "_.$".indexOf(text.charAt(pos)) >= 0)) {
            pos++;
        }
        return text.substring(start, pos);
    }

    private void parseWord(int cls) throws FormulaException {
        int start = pos;
        String word = readWord();
        if (word.length() == 0) {
            throw error("unexpected '" + text.charAt(pos) + "'");
        }
        int mark = pos;
        // A word followed by ( is always a function call, whatever else it could be read as.
        if (take("(")) {
            parseFunction(word, cls);
            return;
        }
        // Sheet1!A1 names one sheet; Sheet1:Sheet3!A1 spans several.
        String lastSheet = null;
        // Without a word and ! after the colon, the cursor returns to before the colon, leaving it
        // to parseArea or the range operator.
        if (take(":")) {
            lastSheet = readWord();
            if (!take("!")) {
                lastSheet = null;
                pos = mark;
            }
        }
        if (lastSheet != null || take("!")) {
            // Only a cell or area may follow !; a name there is rejected.
            int[] area = parseArea(readWord());
            if (area == null) {
                throw error("expected a cell reference");
            }
            if (lastSheet == null) {
                out.write(TokenReader.SHEETREF | cls);
                writeString(out, word);
                writeArea(out, area);
                return;
            }
            SheetCells first = (SheetCells) book.getSheetNameTable().get(word);
            SheetCells last = (SheetCells) book.getSheetNameTable().get(lastSheet);
            // An unknown sheet in a span becomes the #REF! error token; its area is already
            // consumed, so parsing goes on.
            if (first == null || last == null) {
                out.write(TokenReader.ERR);
                out.write(3);
                return;
            }
            out.write(TokenReader.REF3D | cls);
            writeShort(out, book.getSheetTable().toRefIndex(first.getIndex(), last.getIndex()));
            writeArea(out, area);
            return;
        }
        // Cell-like words win over names, and TRUE or FALSE is tested only after, as neither
        // matches the cell pattern.
        int[] area = parseArea(word);
        if (area != null) {
            out.write(TokenReader.AREA | cls);
            writeArea(out, area);
        } else if (word.equalsIgnoreCase("TRUE") || word.equalsIgnoreCase("FALSE")) {
            out.write(TokenReader.BOOL);
            out.write(word.equalsIgnoreCase("TRUE") ? 1 : 0);
        } else if (Character.isLetter(word.charAt(0)) || word.charAt(0) == '_') {
            out.write(TokenReader.NAME | cls);
            writeString(out, word);
        } else {
            // The cursor goes back so the message points at the start of the word, such as $foo.
            pos = start;
            throw error("unexpected '" + word + "'");
        }
    }

    // A cell such as $B$3, optionally followed by :C9. Null when the word is no cell.
    private int[] parseArea(String word) {
        int[] first = parseCell(word);
        if (first == null) {
            return null;
        }
        int mark = pos;
        if (take(":")) {
            int[] last = parseCell(readWord());
            if (last != null) {
                // Corners are normalized to first row, first column, last row, last column: B3:A1
                // gives {0, 0, 2, 1}.
                return new int[] {Math.min(first[0], last[0]), Math.min(first[1], last[1]), Math.max(first[0], last[0]), Math.max(first[1], last[1])};
            }
            // The word after the colon is no cell, so the colon is handed back unread.
            pos = mark;
        }
        return new int[] {first[0], first[1], first[0], first[1]};
    }

    private int[] parseCell(String word) {
        String s = word.replace("$", "").toUpperCase();
        int i = 0;
        int col = 0;
        while (i < s.length() && s.charAt(i) >= 'A' && s.charAt(i) <= 'Z') {
            // Columns count in bijective base 26 with A as 1: AB gives 1*26+2 = 28, stored as
            // column 27.
            col = col * 26 + (s.charAt(i) - 'A' + 1);
            i++;
        }
        // One to three letters then digits, with $ allowed only directly before each part; ABCD1
        // fails here and can then become a name.
        if (i == 0 || i > 3 || i == s.length() || !word.matches("\\$?[A-Za-z]+\\$?[0-9]+")) {
            return null;
        }
        int row = Integer.parseInt(s.substring(i));
        // Rows 1 to 65536 and at most 256 columns, so IV65536 is the last cell and IW1 is no cell.
        if (row < 1 || row > 65536 || col > 256) {
            return null;
        }
        return new int[] {row - 1, col - 1};
    }

    private void parseFunction(String name, int cls) throws FormulaException {
        FunctionInfo function = FunctionInfo.find(functions, name);
        if (function == null && !acceptUnknownFunctions) {
            throw error("unknown function " + name);
        }
        int count = 0;
        if (!take(")")) {
            do {
                int argClass = TokenReader.VALUE;
                if (function != null) {
                    int type = function.getParamType(count);
                    // Parameter type 0 asks for a value, 2 for an array and any other type for a
                    // reference; arguments of an unknown function are all parsed as values.
                    argClass = type == 0 ? TokenReader.VALUE : type == 2 ? TokenReader.ARRAY : TokenReader.REFERENCE;
                }
                parseExpression(argClass, 0);
                count++;
            } while (take(","));
            expect(")");
        }
        // The count is checked only after the closing parenthesis, against the function's accepted
        // counts.
        if (function != null && !function.acceptsParamCount(count)) {
            throw error("wrong number of arguments for " + name);
        }
        out.write(TokenReader.FUNC | cls);
        // 0xFF marks a function missing from the table; the id and the argument count take one
        // byte each.
        out.write(function == null ? 0xFF : function.getId());
        out.write(count);
    }

    static void writeShort(ByteArrayOutputStream out, int value) {
        // Writes the low 16 bits big-endian, since ByteArrayOutputStream.write keeps only the low
        // 8 bits of its argument.
        out.write(value >> 8);
        out.write(value);
    }

    static void writeString(ByteArrayOutputStream out, String s) {
        // The length counts UTF-8 bytes, not characters.
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        writeShort(out, bytes.length);
        out.write(bytes, 0, bytes.length);
    }

    static void writeArea(ByteArrayOutputStream out, int[] area) {
        for (int i = 0; i < 4; i++) {
            writeShort(out, area[i]);
        }
    }
}
