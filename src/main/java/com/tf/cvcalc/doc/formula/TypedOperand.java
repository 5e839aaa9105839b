package com.tf.cvcalc.doc.formula;

/**
 * An operand with the conversion its token class asks for: 0x20 reference, 0x40 value, 0x60 array.
 */
public class TypedOperand extends OperandWrapper {
    private final byte conversionType;

    public TypedOperand(Object value, byte conversionType) {
        super(value);
        this.conversionType = conversionType;
    }

    public byte getConversionType() {
        return conversionType;
    }
}
