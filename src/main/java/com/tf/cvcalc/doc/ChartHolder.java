package com.tf.cvcalc.doc;

/**
 * What a chart shape shows.
 */
public interface ChartHolder {
}
