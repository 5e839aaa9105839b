package com.tf.calc.doc;

import com.tf.cvcalc.doc.DefinedName;
import com.tf.cvcalc.doc.DefinedNameStore;

/**
 * The name table of a SpreadsheetDoc.
 */
public class NameManager extends DefinedNameStore {
    /** Removes the names local to the sheet. */
    public void removeSheetReferences(int sheet) {
        for (int i = names.size() - 1; i >= 0; i--) {
            if (((DefinedName) names.get(i)).getSheetIndex() == sheet) {
                names.remove(i);
            }
        }
    }
}
