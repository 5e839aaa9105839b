package com.tf.cvcalc.base.formula;

import com.tf.cvcalc.doc.Area;

/**
 * A reference whose target was deleted. Reading it gives #REF!.
 */
public class InvalidReference extends Area {
    public InvalidReference() {
        super(0, 0, 0, 0);
    }
}
