package com.tf.cvcalc.base.func;

/**
 * Thrown by a function or an operator; carries the error code of the result.
 */
public class FunctionException extends Exception {
    private final byte errorCode;

    public FunctionException(byte errorCode) {
        super("error " + errorCode);
        this.errorCode = errorCode;
    }

    public byte getErrorCode() {
        return errorCode;
    }
}
