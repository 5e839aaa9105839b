package com.tf.cvcalc.doc;

/**
 * An entry of the sheet table, as the calculator reads it.
 */
public interface ReferenceEntry {
    int getBookIndex();
}
