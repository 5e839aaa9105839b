package com.tf.cvcalc.doc;

import java.util.ArrayList;
import java.util.List;

/**
 * The name table of a workbook.
 */
public class DefinedNameStore {
    protected List names = new ArrayList();

    public void add(DefinedName name) {
        names.add(name);
    }

    /** The index of the name with the same text and scope, or -1. */
    public int indexOf(DefinedName name) {
        for (int i = 0; i < names.size(); i++) {
            DefinedName n = (DefinedName) names.get(i);
            if (n.getName().equalsIgnoreCase(name.getName()) && n.getSheetIndex() == name.getSheetIndex()) {
                return i;
            }
        }
        return -1;
    }

    public Object get(int index) {
        return names.get(index);
    }

    public void setFormula(DefinedName name, byte[] definition) {
        name.setDefinition(definition);
    }

    /** The name local to the sheet, else the global one; null when neither exists. */
    public DefinedName find(String text, int sheet) {
        DefinedName global = null;
        for (int i = 0; i < names.size(); i++) {
            DefinedName n = (DefinedName) names.get(i);
            if (n.getName().equalsIgnoreCase(text)) {
                if (n.getSheetIndex() == sheet) {
                    return n;
                }
                if (n.isGlobal()) {
                    global = n;
                }
            }
        }
        return global;
    }
}
