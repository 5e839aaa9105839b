package com.tf.cvcalc.doc.func;

/**
 * One entry of the function table. Parameter types: 0 value, 1 reference, 2 array, 3 reference
 * that is read for its shape only and never collected.
 */
public class FunctionInfo {
    public static final int SUM = 0;
    public static final int IF = 1;
    public static final int ROWS = 2;
    public static final int RAND = 3;
    public static final int INFO = 4;

    /** The table, indexed by id. */
    public static final FunctionInfo[] TABLE = {
        new FunctionInfo("SUM", SUM, 1, 255, new byte[] {1}, false, true),
        new FunctionInfo("IF", IF, 2, 3, new byte[] {0}, false, true),
        new FunctionInfo("ROWS", ROWS, 1, 1, new byte[] {3}, false, true),
        new FunctionInfo("RAND", RAND, 0, 0, new byte[] {0}, true, true),
        new FunctionInfo("INFO", INFO, 1, 1, new byte[] {0}, false, false),
    };

    private final String name;
    private final int id;
    private final int minParams;
    private final int maxParams;
    private final byte[] paramTypes;
    private final boolean isVolatile;
    private final boolean supported;

    private FunctionInfo(String name, int id, int minParams, int maxParams, byte[] paramTypes, boolean isVolatile, boolean supported) {
        this.name = name;
        this.id = id;
        this.minParams = minParams;
        this.maxParams = maxParams;
        this.paramTypes = paramTypes;
        this.isVolatile = isVolatile;
        this.supported = supported;
    }

    /** The entry with the name, or null. */
    public static FunctionInfo find(FunctionInfo[] table, String name) {
        for (int i = 0; i < table.length; i++) {
            if (table[i].name.equalsIgnoreCase(name)) {
                return table[i];
            }
        }
        return null;
    }

    public int getId() {
        return id;
    }

    public boolean acceptsParamCount(int count) {
        return count >= minParams && count <= maxParams;
    }

    public boolean hasVariableParams() {
        return minParams != maxParams;
    }

    /** The last type given stands for every later parameter. */
    public byte getParamType(int index) {
        return paramTypes[Math.min(index, paramTypes.length - 1)];
    }

    public boolean isVolatile() {
        return isVolatile;
    }

    public boolean isSupported() {
        return supported;
    }
}
