package com.tf.common.debug;

/**
 * Debug switches.
 */
public class Debug {
    /** When true, swallowed exceptions are printed. */
    public static boolean enabled = false;
}
