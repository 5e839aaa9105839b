package com.tf.cvcalc.doc;

/**
 * An entry of the book table, as the calculator reads it.
 */
public interface BookEntry {
    boolean isExternal();
}
