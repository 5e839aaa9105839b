package com.tf.cvcalc.base.formula;

/**
 * An error value: 0 #NULL!, 1 #DIV/0!, 2 #VALUE!, 3 #REF!, 4 #NAME?, 5 #NUM!, 6 #N/A.
 */
public class ErrorValue {
    private static final String[] TEXTS = {"#NULL!", "#DIV/0!", "#VALUE!", "#REF!", "#NAME?", "#NUM!", "#N/A"};

    private final byte code;

    public ErrorValue(byte code) {
        this.code = code;
    }

    public byte getCode() {
        return code;
    }

    /**
     * Maps the byte of an error token to an error code. An unknown byte is #VALUE!.
     */
    public static byte toErrorCode(int value) {
        if (value < 0 || value >= TEXTS.length) {
            return 2;
        }
        return (byte) value;
    }

    public boolean equals(Object o) {
        return o instanceof ErrorValue && ((ErrorValue) o).code == code;
    }

    public int hashCode() {
        return code;
    }

    public String toString() {
        return TEXTS[code];
    }
}
