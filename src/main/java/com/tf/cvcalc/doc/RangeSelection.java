/*
 * Collects the areas of one selection, tied to a sheet through its RangeFactory, or to no sheet
 * when the factory is null, as the calculator's union operator builds it.
 */
package com.tf.cvcalc.doc;

import java.util.ArrayList;
import java.util.List;

/**
 * Several areas of one sheet.
 */
public class RangeSelection {
    private final RangeFactory factory;
    private List areas = new ArrayList();

    public RangeSelection(RangeFactory factory, CellArea[] areas) {
        this.factory = factory;
        for (int i = 0; i < areas.length; i++) {
            add(areas[i]);
        }
    }

    public RangeSelection(RangeFactory factory, CellArea area) {
        this(factory, new CellArea[] {area});
    }

    public int getAreaCount() {
        return areas.size();
    }

    public int size() {
        return getAreaCount();
    }

    public Area getArea(int index) {
        CellArea area = (CellArea) areas.get(index);
        // A stored Area is returned itself, so changes to it show in the selection; any other
        // CellArea is wrapped in a new Area.
        return area instanceof Area ? (Area) area : new Area(area);
    }

    public CellArea[] getAreas() {
        return (CellArea[]) areas.toArray(new CellArea[areas.size()]);
    }

    /** The index of the selection's sheet, or -1 for a selection bound to no sheet. */
    public int getSheetPosition() {
        return factory == null ? -1 : factory.getSheet().getIndex();
    }

    public int resolveSheetIndex(Workbook book) {
        return getSheetPosition();
    }

    public void merge(RangeSelection other) {
        // The other selection's areas are added as the same objects, and duplicates are kept.
        areas.addAll(other.areas);
    }

    public void add(CellArea area) {
        areas.add(area);
    }
}
