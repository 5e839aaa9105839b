package com.tf.cvcalc.doc;

/**
 * The largest row and column of a book.
 */
public interface BookLimits {
    int getMaxRow();

    int getMaxColumn();
}
