package com.tf.cvcalc.doc.formula;

/**
 * Reads the formula byte format: a 2-byte length of the token stream, then tokens in reverse-Polish
 * order. Tokens from 0x20 up carry a class in their bits 0x60 (0x20 reference, 0x40 value, 0x60
 * array) and a kind in their low bits; the tokens below 0x20 are constants and operators. Rows,
 * columns and ref indexes are unsigned 2-byte numbers; a string is a 2-byte length and UTF-8 bytes.
 */
public class TokenReader {
    public static final int NUM = 0x01;      // 8-byte double
    public static final int STR = 0x02;      // string
    public static final int BOOL = 0x03;     // 1 byte
    public static final int ERR = 0x04;      // 1-byte error code
    public static final int ADD = 0x05;
    public static final int SUB = 0x06;
    public static final int MUL = 0x07;
    public static final int DIV = 0x08;
    public static final int POW = 0x09;
    public static final int CONCAT = 0x0A;
    public static final int LT = 0x0B;
    public static final int LE = 0x0C;
    public static final int EQ = 0x0D;
    public static final int GE = 0x0E;
    public static final int GT = 0x0F;
    public static final int NE = 0x10;
    public static final int NEG = 0x11;
    public static final int UPLUS = 0x12;
    public static final int PERCENT = 0x13;
    public static final int RANGE = 0x14;
    public static final int UNION = 0x15;

    public static final int AREA = 0x01;     // first row, first column, last row, last column
    public static final int NAME = 0x02;     // name text
    public static final int SHEETREF = 0x03; // sheet name, then an area
    public static final int REF3D = 0x04;    // ref index, then an area
    public static final int FUNC = 0x05;     // function index (0xFF unknown), argument count
    public static final int INVREF = 0x06;   // a deleted reference

    public static final int REFERENCE = 0x20;
    public static final int VALUE = 0x40;
    public static final int ARRAY = 0x60;

    private byte[] data;
    private int position;
    private int current;

    void setFormula(byte[] data) {
        this.data = data;
        position = 0;
        current = 0;
    }

    byte[] getFormula() {
        return data;
    }

    public int getPosition() {
        return position;
    }

    void setPosition(int position) {
        this.position = position;
    }

    /** Reads the next token code. */
    int next() {
        current = position;
        return readByte();
    }

    /** The byte that follows the code of the current token. */
    public int getCurrentValue() {
        return data[current + 1] & 0xFF;
    }

    int readByte() {
        return data[position++] & 0xFF;
    }

    int readShort() {
        int value = readShort(data, position);
        position += 2;
        return value;
    }

    double readDouble() {
        long bits = 0;
        for (int i = 0; i < 8; i++) {
            bits = (bits << 8) | readByte();
        }
        return Double.longBitsToDouble(bits);
    }

    String readString() {
        int length = readShort();
        position += length;
        return new String(data, position - length, length, java.nio.charset.StandardCharsets.UTF_8);
    }

    /** First row, first column, last row, last column. */
    int[] readArea() {
        return new int[] {readShort(), readShort(), readShort(), readShort()};
    }

    static int readShort(byte[] data, int pos) {
        return ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
    }

    /** The length of the token stream that follows the 2-byte length at pos. */
    public static int length(byte[] data, int pos) {
        return readShort(data, pos);
    }

    /** True when the formula calls a function the table marks volatile. */
    public static boolean hasVolatileFunction(byte[] formula, com.tf.cvcalc.doc.func.FunctionInfo[] table) {
        if (formula == null) {
            return false;
        }
        int end = 2 + length(formula, 0);
        for (int pos = 2; pos < end && tokenSize(formula, pos) > 0; pos += tokenSize(formula, pos)) {
            boolean call = (formula[pos] & 0xFF) >= 0x20 && (formula[pos] & 0x1F) == FUNC;
            if (call && (formula[pos + 1] & 0xFF) < table.length && table[formula[pos + 1] & 0xFF].isVolatile()) {
                return true;
            }
        }
        return false;
    }

    /** The size of the token at pos, its code included; -1 for an unknown code. */
    public static int tokenSize(byte[] data, int pos) {
        int token = data[pos] & 0xFF;
        if (token >= 0x20) {
            switch (token & 0x1F) {
                case AREA:
                    return 9;
                case NAME:
                    return 3 + readShort(data, pos + 1);
                case SHEETREF:
                    return 11 + readShort(data, pos + 1);
                case REF3D:
                    return 11;
                case FUNC:
                    return 3;
                case INVREF:
                    return 1;
                default:
                    return -1;
            }
        }
        switch (token) {
            case NUM:
                return 9;
            case STR:
                return 3 + readShort(data, pos + 1);
            case BOOL:
            case ERR:
                return 2;
            default:
                return token >= ADD && token <= UNION ? 1 : -1;
        }
    }
}
