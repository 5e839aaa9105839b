package com.tf.calc.doc.formula.calculation;

import com.tf.calc.doc.CalcNode;
import com.tf.calc.doc.CalcRecord;
import com.tf.calc.doc.CellFormulaRecord;
import com.tf.calc.doc.CellRangeRecord;
import com.tf.calc.doc.ChartRecord;
import com.tf.calc.doc.FormulaItem;
import com.tf.calc.doc.NamedRangeRecord;
import com.tf.calc.doc.SpreadsheetDoc;
import com.tf.calc.doc.exception.RecalcException;
import com.tf.cvcalc.doc.AreaRef;
import com.tf.cvcalc.doc.CellArea;
import com.tf.cvcalc.doc.RangeFactory;
import com.tf.cvcalc.doc.RangeSelection;
import com.tf.cvcalc.doc.SharedFormulaRef;
import com.tf.cvcalc.doc.SheetCells;
import com.tf.cvcalc.doc.SheetRefEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The calculation chain: items waiting to be calculated, volatile items calculated on every pass,
 * cycles of circular references, and under manual calculation the dirty items and, per sheet, the
 * selection of their cells.
 */
class ChainManager {
    private SpreadsheetDoc book;
    private RecalcHost host;
    private List chain = new ArrayList();
    private List volatiles = new ArrayList();
    private List dirty = new ArrayList();
    private List cycles = new ArrayList();
    private Map dirtySelections = new HashMap();
    private boolean processing;

    ChainManager(SpreadsheetDoc book, RecalcHost host) {
        this.book = book;
        this.host = host;
    }

    public boolean isIterationEnabled() {
        return book.getCalcOptions().isIteration();
    }

    private static void addOnce(List list, Object item) {
        if (!list.contains(item)) {
            list.add(item);
        }
    }

    /** A volatile item also stays among the volatile items. */
    public void add(FormulaItem item) {
        addOnce(chain, item);
        if (item instanceof ChartRecord) {
            ((ChartRecord) item).setDirty(true);
        }
        if (item instanceof CalcRecord && ((CalcRecord) item).hasVolatileFunction()
            || item instanceof NamedRangeRecord && ((NamedRangeRecord) item).isVolatile()) {
            addOnce(volatiles, item);
        }
    }

    public void addToChain(int refIndex, FormulaItem item) {
        add(item);
    }

    public void insert(int refIndex, FormulaItem item) {
        add(item);
    }

    public void addAll(List items) {
        for (int i = 0; i < items.size(); i++) {
            add((FormulaItem) items.get(i));
        }
    }

    public void addVolatile(int refIndex, FormulaItem item) {
        addOnce(volatiles, item);
    }

    public void remove(FormulaItem item) {
        chain.remove(item);
        volatiles.remove(item);
        dirty.remove(item);
        for (int i = 0; i < cycles.size(); i++) {
            ((List) cycles.get(i)).remove(item);
        }
    }

    /** Puts item into the cycle that member belongs to. */
    public void linkCircular(CalcNode member, CalcNode item) {
        for (int i = 0; i < cycles.size(); i++) {
            if (((List) cycles.get(i)).contains(member)) {
                addOnce((List) cycles.get(i), item);
                return;
            }
        }
        List cycle = new ArrayList();
        cycle.add(member);
        addOnce(cycle, item);
        cycles.add(cycle);
    }

    public void addCircular(List members) {
        cycles.add(new ArrayList(members));
    }

    public boolean hasPending() {
        return !chain.isEmpty() || !cycles.isEmpty();
    }

    /** The cells of the sheet's dirty items; never null. */
    public RangeSelection getDirtySelection(int refIndex) {
        Integer key = Integer.valueOf(refIndex);
        RangeSelection selection = (RangeSelection) dirtySelections.get(key);
        if (selection == null) {
            SheetCells sheet = book.getSheet(((SheetRefEntry) book.getSheetTable().getRefEntry(refIndex)).getFirstSheet());
            selection = new RangeSelection(sheet == null ? null : RangeFactory.forSheet(sheet), new CellArea[0]);
            dirtySelections.put(key, selection);
        }
        return selection;
    }

    /** The items and everything that depends on them become dirty. */
    public void markDirty(List items) {
        for (int i = 0; i < items.size(); i++) {
            List deps = new ArrayList();
            if (items.get(i) instanceof CalcNode) {
                deps = host.collectFormulaDeps((CalcNode) items.get(i));
            } else {
                deps.add(items.get(i));
            }
            for (int n = 0; n < deps.size(); n++) {
                FormulaItem item = (FormulaItem) deps.get(n);
                if (item instanceof CalcNode) {
                    ((CalcNode) item).setDirty(true);
                }
                if (dirty.contains(item)) {
                    continue;
                }
                dirty.add(item);
                CellArea cells = cellsOf(item);
                if (cells != null) {
                    getDirtySelection(book.getSheetTable().toRefIndex(item.getSheetIndex())).add(cells);
                }
            }
        }
    }

    private static CellArea cellsOf(FormulaItem item) {
        if (item instanceof CellFormulaRecord) {
            CellFormulaRecord cell = (CellFormulaRecord) item;
            return new CellArea(cell.getRow(), cell.getCol(), cell.getRow(), cell.getCol());
        }
        return item instanceof CellRangeRecord ? ((CellRangeRecord) item).getArea() : null;
    }

    /**
     * Under automatic calculation, recalculates the chained, volatile and dirty items with their
     * dependents through the host, then iterates the cycles found (when iteration is on) up to the
     * options' count. Under manual calculation the chained items only become dirty.
     */
    public void process() throws RecalcException {
        if (processing) {
            return;
        }
        if (!book.getCalcOptions().isAutoCalc()) {
            markDirty(new ArrayList(chain));
            chain.clear();
            releaseCycles();
            return;
        }
        processing = true;
        try {
            // A chained item that a flush has calculated since is not calculated again.
            List run = new ArrayList();
            for (int i = 0; i < chain.size(); i++) {
                Object item = chain.get(i);
                if (item instanceof CalcNode ? ((CalcNode) item).isDirty() : !(item instanceof ChartRecord) || ((ChartRecord) item).isDirty()) {
                    run.add(item);
                }
            }
            chain.clear();
            for (int i = 0; i < volatiles.size(); i++) {
                addOnce(run, volatiles.get(i));
            }
            for (int i = 0; i < dirty.size(); i++) {
                addOnce(run, dirty.get(i));
            }
            dirty.clear();
            dirtySelections.clear();
            if (!run.isEmpty()) {
                host.recalcLists(new ArrayList(), run);
            }
            for (int pass = 0; isIterationEnabled() && pass < book.getCalcOptions().getIterationCount(); pass++) {
                for (int i = 0; i < cycles.size(); i++) {
                    calculateInOrder((List) cycles.get(i));
                }
            }
            releaseCycles();
        } finally {
            processing = false;
        }
    }

    /**
     * With iteration off a cycle is only reported, never iterated: its members are released at
     * once, so that the next flush over them meets the cycle again.
     */
    void releaseReportedCycles() {
        if (!isIterationEnabled()) {
            releaseCycles();
        }
    }

    private void releaseCycles() {
        for (int i = 0; i < cycles.size(); i++) {
            List cycle = (List) cycles.get(i);
            for (int n = 0; n < cycle.size(); n++) {
                ((CalcNode) cycle.get(n)).setCycleMember(false);
            }
        }
        cycles.clear();
    }

    /** Calculates the dirty, chained and volatile items now, whatever the calculation mode. */
    public void reset() {
        List run = new ArrayList(dirty);
        for (int i = 0; i < chain.size(); i++) {
            addOnce(run, chain.get(i));
        }
        for (int i = 0; i < volatiles.size(); i++) {
            addOnce(run, volatiles.get(i));
        }
        chain.clear();
        dirty.clear();
        dirtySelections.clear();
        calculateInOrder(run);
    }

    // Each item is calculated after the items of the list that it reads; a cycle is cut where it closes.
    private void calculateInOrder(List items) {
        List done = new ArrayList();
        for (int i = 0; i < items.size(); i++) {
            visit((FormulaItem) items.get(i), items, done);
        }
    }

    private void visit(FormulaItem item, List items, List done) {
        if (done.contains(item)) {
            return;
        }
        done.add(item);
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) != item && reads(item, (FormulaItem) items.get(i))) {
                visit((FormulaItem) items.get(i), items, done);
            }
        }
        item.calculate(book);
    }

    private boolean reads(FormulaItem item, FormulaItem other) {
        if (other instanceof NamedRangeRecord) {
            return ((NamedRangeRecord) other).getDependents().contains(item);
        }
        CellArea cells = cellsOf(other);
        AreaRef[] refs = item.getReferences();
        for (int i = 0; cells != null && refs != null && i < refs.length; i++) {
            boolean sameSheet = refs[i] instanceof SharedFormulaRef ? ((SharedFormulaRef) refs[i]).belongsTo(other.getSheetIndex(), book)
                : item.getSheetIndex() == other.getSheetIndex();
            if (sameSheet && refs[i].intersects(cells)) {
                return true;
            }
        }
        return false;
    }
}
