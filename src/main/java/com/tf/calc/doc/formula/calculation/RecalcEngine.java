package com.tf.calc.doc.formula.calculation;

import com.tf.calc.doc.CalcNode;
import com.tf.calc.doc.CellFormulaRecord;
import com.tf.calc.doc.CellRangeRecord;
import com.tf.calc.doc.ChartRecord;
import com.tf.calc.doc.FormulaItem;
import com.tf.calc.doc.NameManager;
import com.tf.calc.doc.NamedRangeRecord;
import com.tf.calc.doc.SheetModel;
import com.tf.calc.doc.SpreadsheetDoc;
import com.tf.calc.doc.exception.RecalcException;
import com.tf.calc.doc.formula.FormulaEvaluator;
import com.tf.calc.doc.formula.TrackingFormulaCalculator;
import com.tf.calc.doc.util.FormulaListener;
import com.tf.calc.doc.util.RecalcResultListener;
import com.tf.cvcalc.doc.AreaRef;
import com.tf.cvcalc.doc.BookLimits;
import com.tf.cvcalc.doc.BookRefEntry;
import com.tf.cvcalc.doc.CellArea;
import com.tf.cvcalc.doc.CellIterator;
import com.tf.cvcalc.doc.CellRangeList;
import com.tf.cvcalc.doc.ChartHolder;
import com.tf.cvcalc.doc.ChartShape;
import com.tf.cvcalc.doc.DefinedNameStore;
import com.tf.cvcalc.doc.RangeFactory;
import com.tf.cvcalc.doc.RangeReference;
import com.tf.cvcalc.doc.RangeSelection;
import com.tf.cvcalc.doc.SharedFormulaRef;
import com.tf.cvcalc.doc.SheetCellRef;
import com.tf.cvcalc.doc.SheetCells;
import com.tf.cvcalc.doc.SheetRefEntry;
import com.tf.cvcalc.doc.chart.LineChartSeries;
import com.tf.cvcalc.doc.chart.rec.ChartLinkRecord;
import com.tf.cvcalc.doc.formula.FormulaException;
import com.tf.cvcalc.doc.util.CellEntry;
import com.tf.cvcalc.doc.util.ShapeUtils;
import com.tf.drawing.DrawingShape;
import com.tf.drawing.IShapeList;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

public class RecalcEngine implements RecalcHost {
    /**
     * Every sheet, sheet/book reference table, name table and calculation option is read through
     * this workbook.
     */
    protected SpreadsheetDoc workbook;
    /**
     * Holds the workbook's formula manager cast to FormulaEvaluator; each evaluation in this class
     * goes through it.
     */
    private FormulaEvaluator formulaDoc;
    /**
     * Items whose result reports isTracked: filled at load and by applyResult or batch adds,
     * emptied by the recalcDependent methods, and scanned by recalcFormulasInSelection.
     */
    private ChangeTracker changeTracker = new ChangeTracker();
    /**
     * Items whose result reports isPending. hasPendingChanges tests it and flushPendingChanges
     * calculates it when auto calculation is off.
     */
    private ChangeTracker pendingList = new ChangeTracker();
    private ChainManager chainManager;
    private FormulaRepairer formulaRepairer;
    /**
     * Set by orderByDependency when a dependent that is still being visited is reached.
     * recalcFlaggedList and checkCircular read it and reset it to false before walking the chain.
     */
    private boolean circularRef = false;
    /**
     * Holds items that applyToSheets reported as referencing a sheet range whose first and last
     * sheet differ, so the sheet-level methods can find them again.
     */
    private ReferenceIndex referenceIndex;
    private List formulaListeners = new ArrayList(1);
    private List cellListeners = new ArrayList(1);
    /**
     * Charts met while ordering. They are notified after the chain walk and the list is then
     * replaced, so each walk starts empty.
     */
    private List pendingCharts = new ArrayList();
    /**
     * Load-time items that needed neither chaining nor volatile handling while auto calculation
     * was on; endBatchUpdate checks them for cycles and flushPendingChanges clears them.
     */
    private transient List pendingBatch = new ArrayList();
    /**
     * Latches after the first load-time evaluation failure so that errorHandler is asked only once
     * per load; resetState clears it.
     */
    private transient boolean recalcFailed = false;
    private RecalcListener errorHandler;
    /**
     * The reference index, chain manager and formula repairer are each built for this workbook,
     * and the chain manager is also given this engine.
     */
    public RecalcEngine(SpreadsheetDoc book){
        workbook = book;
        formulaDoc = (FormulaEvaluator)workbook.getFormulaManager();
        chainManager = new ChainManager(book,this);
        referenceIndex = new ReferenceIndex(book);
        formulaRepairer = new FormulaRepairer(book);
    }

    /**
     * The loop runs from index 0 through getSheetCount inclusive and skips indexes where getSheet
     * returns null. A FormulaException from recalcFormulaCell stops the whole pass.
     */
    public void recalcAll()
    throws FormulaException{
        int last = workbook.getSheetCount();
        for (int i=0; i <= last;i++){
            SheetCells sheet = workbook.getSheet(i);
            if (sheet != null){
                // recalcFormulaCell receives the sheet's reference-table index, not its position,
                // because the chain manager, tracker and pending list key items by that index.
                int sheetID = workbook.getSheetTable().toRefIndex(sheet.getIndex());
                CellIterator iterator = sheet.iterateAll(CellEntry.FORMULA);
                while (iterator.hasNext()){
                    CellFormulaRecord cell = (CellFormulaRecord)iterator.next();
                    recalcFormulaCell(sheetID,cell);
                }
            }
        }
    }
    /**
     * The order is evaluate, apply (register names and references), link into cycles when
     * iteration is on, calculate, then queue for manual calculation. A FormulaException at any of
     * these steps skips the rest without reporting.
     */
    public void recalcCellRecord(CellFormulaRecord cell){
        int row = cell.getRow();
        int col = cell.getCol();
        byte[] fb = cell.getFormulaBytes();

        RecalcResult result;
        // The cast requires the evaluator's calculator to be a TrackingFormulaCalculator; any
        // other kind throws ClassCastException here.
        TrackingFormulaCalculator tracker = (TrackingFormulaCalculator)formulaDoc.getCalculator();

        try {
            // 100: cell formula
            result = tracker.calculate(100,fb,cell.getSheetIndex(),row,col);
            // applyResult must run before initNode so that the node's references and name links
            // exist by the time it is calculated.
            applyResult(cell.getSheetIndex(),cell,result);
            if (chainManager.isIterationEnabled())
                updateDependents(cell,result);
            initNode(cell);
            if (workbook.getCalcOptions().isManualCalc())
                chainManager.add(cell);
        } catch (FormulaException e) {}
    }
    /**
     * Works the same way as recalcCellRecord, except that evaluation uses
     * calculateCellRangeFormula and the sheet index comes from the range record.
     */
    public void recalcRangeRecord(CellRangeRecord range){
        int sheetID = range.getSheetIndex();
        RecalcResult result;
        try {
            result = formulaDoc.calculateCellRangeFormula(range);
            applyResult(sheetID,range,result);
            if (chainManager.isIterationEnabled())
                updateDependents(range,result);
            initNode(range);
            if (workbook.getCalcOptions().isManualCalc())
                chainManager.add(range);
        } catch (FormulaException ex) {}
    }
    /**
     * applyResult calls this first, so cell listeners see every applied result even when a later
     * step throws.
     */
    private void notifyCellListeners(RecalcResult node) {
        if (cellListeners.size() > 0) {
            for (int i=0;i<cellListeners.size();i++)
                ((RecalcResultListener)cellListeners.get(i)).onRecalc(node);
        }
    }
    /**
     * For each precedent area, scans the formula cells in that area on forItem's own sheet. At the
     * first circular one, forItem is marked dirty and linked to it, and the method returns, so one
     * call adds one link at most.
     */
    private void updateDependents(CalcNode forItem,RecalcResult result){
        List areas = result.getPrecedents();
        SheetModel sheet = (SheetModel)workbook.getSheet(forItem.getSheetIndex());
        for (int i=0;i<areas.size();i++){
            List list = collectCellsAt(sheet,(AreaRef)areas.get(i));
            for (int j=0;j<list.size();j++){
                // Entries come from collectCellsAt, which returns formula cells only, so the cast
                // matches what the list holds.
                CalcNode item = (CellFormulaRecord)list.get(j);
                if (item.isCircular()){
                    forItem.setDirty(true);
                    chainManager.linkCircular(item,forItem);
                    return;
                }
            }
        }
    }
    /**
     * A name with no definition is left untouched. Otherwise it is evaluated as formula type 105
     * at row 0, column 0 against its sheet, or against the pseudo sheet for global names.
     */
    public void recalcNamedRange( NamedRangeRecord name )
    {
        if (name.getDefinition() == null)
            return;
        RecalcResult node;
        int dataID = name.getSheetIndex();
        // names of the whole workbook are evaluated against this pseudo sheet id
        if (name.isGlobal())
            dataID = 65534;
        try {
            // 105: defined name formula
            node = formulaDoc.calculateFormula(105,name.getDefinition(),dataID, 0, 0);
            applyResult(dataID,name,node);
            // calculate runs while the name is flagged volatile, and afterwards the flag is set to
            // the volatility the evaluation reported.
            name.setVolatile(true);
            name.calculate(workbook);
            name.setVolatile(node.isVolatile());
        } catch (FormulaException ex) {}
    }
    /**
     * Each series formula is evaluated on its own and merged into one forced result. A formula
     * that throws adds nothing, and a chart with no formulas still ends up with an empty forced
     * result.
     */
    public void recalcChartRecord(ChartRecord chart){
        ArrayList refs = chart.getFormulaList();
        RecalcResult dummy = new RecalcResult();
        dummy.setForced(true);
        if (refs != null && refs.size() > 0) {
            for (int i = 0; i < refs.size(); i++) {
                Object fbBytes = refs.get(i);
                RecalcResult result;
                try {
                    // 106: chart series formula
                    result = formulaDoc.calculateFormula(106,(byte[]) fbBytes,chart.getSheetIndex(), 0, 0);
                    dummy.merge(result);
                } catch (FormulaException ex) {}
            }
        }
        // The chart goes into the chain before its result is applied, and this happens whether or
        // not any of its formulas evaluated.
        chainManager.add(chart);
        applyResult(chart.getSheetIndex(),chart,dummy);
    }
    /**
     * Runs recalcDependentCell on every formula cell in each area of the selection, then does the
     * same for the sheet's range records that match the selection.
     */
    public void recalcSelection(RangeSelection selection){
        CellArea[] areas = selection.getAreas();
        int sheetID = selection.resolveSheetIndex(workbook);
        SheetCells sheet = workbook.getSheet(sheetID);
        for (int i=0;i< areas.length;i++){
            CellIterator iterator = sheet.iterateRange(CellEntry.FORMULA,areas[i].getFirstRow(),areas[i].getFirstCol(),areas[i].getLastRow(),areas[i].getLastCol());
            while(iterator.hasNext()){
                CellFormulaRecord cell = (CellFormulaRecord)iterator.next();
                recalcDependentCell(cell);
            }
        }
        recalcSheetSelection(sheet, selection);
    }
    /**
     * Only range records that intersect the area are processed; plain formula cells are handled by
     * the callers.
     */
    private void recalcSheetArea(SheetCells sheet,CellArea area){
        CellRangeList ranges = sheet.getRangeRecords();
        CellRangeRecord range;
        CellRangeList list = ranges.findIntersecting(area);
        for (int nCount = 0; nCount < list.size();nCount++){
            range = (CellRangeRecord)list.get(nCount);
            recalcDependentRange(range);
        }
    }
    /**
     * Uses the range list's own selection match (findInSelection) instead of testing one area at a
     * time.
     */
    private void recalcSheetSelection(SheetCells sheet,RangeSelection selection){
        CellRangeRecord range;
        CellRangeList ranges = sheet.getRangeRecords();
        CellRangeList list = ranges.findInSelection(selection);
        for (int nCount = 0; nCount < list.size();nCount++){
            range = (CellRangeRecord)list.get(nCount);
            recalcDependentRange(range);
        }
    }
    /**
     * Re-evaluates the cell and passes the result to updateResult, which removes name links and
     * reference-index entries. The cell then leaves the chain, and it leaves the change tracker
     * only when the fresh result is still tracked.
     */
    public void recalcDependentCell(CellFormulaRecord cell){
        RecalcResult result;
        try {
            result = formulaDoc.calculateCell(cell);
            updateResult(cell.getSheetIndex(),cell,result);
            chainManager.remove(cell);
            if (result.isTracked())
                changeTracker.remove(cell);
        } catch (FormulaException ex) {}
    }
    /**
     * Range-record form of recalcDependentCell; a FormulaException leaves the record in the chain
     * and the tracker.
     */
    public void recalcDependentRange(CellRangeRecord range){
        int sheetID;
        try {
            sheetID = range.getSheetIndex();
            RecalcResult result;
            result = formulaDoc.calculateCellRangeFormula(range);
            updateResult(sheetID,range,result);
            chainManager.remove(range);
            if (result.isTracked())
                changeTracker.remove(range);
        } catch (FormulaException ex) {}
    }
    /**
     * Evaluates the name the same way recalcNamedRange does but hands the result to updateResult
     * instead of applyResult, and neither calculates the name nor changes its volatile flag.
     */
    public void recalcDependentName( NamedRangeRecord name )
    {
        if (name.getDefinition() == null)
            return;
        int dataID = name.getSheetIndex();
        if (name.isGlobal())
            dataID = 65534;
        try {
            updateResult(dataID,name,formulaDoc.calculateFormula(105,name.getDefinition(),dataID, 0, 0));
        } catch (FormulaException ex) {}
    }
    /**
     * Unlike recalcChartRecord, the merged result is not forced, and the chart is removed from the
     * chain after updateResult instead of being added.
     */
    public void recalcDependentChart(ChartRecord chart){
        ArrayList refs = chart.getFormulaList();
        RecalcResult dummy = new RecalcResult();
        if (refs != null && refs.size() > 0) {
            for (int i = 0; i < refs.size(); i++) {
                try {
                    RecalcResult result = formulaDoc.calculateFormula(106,(byte[]) refs.get(i),chart.getSheetIndex(), 0, 0);
                    dummy.merge(result);
                } catch (FormulaException ex) {}
            }
        }
        updateResult(chart.getSheetIndex(),chart,dummy);
        chainManager.remove(chart);
    }
    /**
     * A chart sheet only has its chart record detached. A worksheet has every formula cell, range
     * record and embedded chart detached, and its references are removed from the name table. For
     * both kinds, the sheet's reference-table entries and reference-index entries are dropped at
     * the end.
     */
    public void recalcSheet(int sheetID) {
        SheetModel sheet = (SheetModel) workbook.getSheet(sheetID);
        // The sheet is used without a null check, so sheetID must name an existing sheet.
        if (sheet.getSheetType() == SheetModel.CHART_SHEET) {
            recalcDependentChart(sheet.getChartRecord());
        } else {
            CellIterator iterator = sheet.iterateAll(CellEntry.FORMULA);
            while (iterator.hasNext()){
                CellFormulaRecord cell = (CellFormulaRecord)iterator.next();
                recalcDependentCell(cell);
            }
            CellRangeRecord range;
            CellRangeList ranges = sheet.getRangeRecords();
            for (int nCount = 0; nCount < ranges.size(); nCount++){
                range = (CellRangeRecord)ranges.get(nCount);
                recalcDependentRange(range);
            }
            NameManager manager = (NameManager) workbook.getNameTable();
            manager.removeSheetReferences(sheetID);

            IShapeList aDrawings = sheet.getShapes();
            if (aDrawings.getShapeCount() > 0) {
                for (int i = 0; i < aDrawings.getShapeCount(); i++) {
                    DrawingShape sh = aDrawings.getShape(i);
                    if (sh instanceof ChartShape) {
                        ChartShape shape = ((ChartShape)sh);
                        ChartHolder ch = shape.getChartHolder();
                        // Only chart shapes whose holder is a ChartRecord are detached; any other
                        // holder is passed over.
                        if (ch instanceof ChartRecord) {
                            recalcDependentChart((ChartRecord) ch);
                        }
                    }
                }
            }
        }
        workbook.getSheetTable().removeSheetEntries(sheetID);
        referenceIndex.removeSheet(sheetID);
    }
    /**
     * Visits levels 0 through getLastLevel, then the trailing level in the extra final pass, and
     * collects the formulas of every dirty iterator before recalculating them together. With
     * getLastLevel equal to -1, the loop runs once, at level 0, which then equals lastLevel+1, so
     * only the trailing level is read.
     */
    public void recalcSheetCells(SheetModel sheet)
    throws RecalcException {
        ReferenceTree tree = sheet.getReferenceTree();
        ArrayList aList = new ArrayList();
        for (int level = 0; level <= tree.getLastLevel()+1; level++){
            List list;
            if (level == tree.getLastLevel()+1)
                list = tree.getTrailingLevel().getIterators();
            else {
                ReferenceLevel deps = tree.getLevel(level);
                // Level numbers with no registered references return null and are skipped.
                if (deps == null)
                    continue;
                list = deps.getIterators();
            }
            for (int n1 = 0; n1 < list.size(); n1++){
                CellRecordIterator iter = (CellRecordIterator)list.get(n1);
                if (iter.isDirty())
                    collectIterator(iter,aList);
            }
        }
        flushAndRecalc(aList);
    }
    /**
     * Each reference-index entry for the sheet is registered again in this sheet's reference tree,
     * with code 2 and the target's own sheet reference index, and then every entry's record is
     * recalculated in one list.
     */
    public void recalcFromSheet(int sheetID)
    throws RecalcException{
        ReferenceTree tree = ((SheetModel)workbook.getSheet(sheetID)).getReferenceTree();
        List aList = referenceIndex.getEntries(sheetID);
        List array = new LinkedList();
        for (int nCount = 0; nCount < aList.size();nCount++){
            FormulaItem record = ((RecalcErrorHandler)aList.get(nCount)).record;
            array.add(record);
            List areas = ((RecalcErrorHandler)aList.get(nCount)).targets;
            for (int n = 0; n < areas.size();n++){
                RecalcTarget target = (RecalcTarget)areas.get(n);
                tree.register(record,target.reference,target.index,target.reference.getSheetRefIndex(),2,null);
            }
        }
        flushAndRecalc(array);
    }
    /**
     * Sheet-table entries for the sheet pair are turned into formula items by
     * referenceIndex.collect before being recalculated.
     */
    public void recalcIndexRange( int sheetIndex, int sheetID )
    throws RecalcException
    {
        List sharedList = workbook.getSheetTable().getSheetEntries(sheetIndex,sheetID);
        flushAndRecalc(referenceIndex.collect(sharedList));
    }
    /**
     * Dependents of the area are flushed first. After that, any dirty selection the chain manager
     * keeps for this sheet's reference index is flushed as well.
     */
    public void recalcArea( SheetModel sheet, AreaRef area )
    throws RecalcException
    {
        flushAndRecalc(collectReferenceDeps(sheet,area));
        int handle = workbook.getSheetTable().toRefIndex(sheet.getIndex());
        RangeSelection node = chainManager.getDirtySelection(handle);
        if (node.getAreaCount() > 0)
            flushSelection(node);
    }
    /**
     * The dependents of each selection are concatenated. collectReferenceDeps clears its marks
     * before returning, so an item found through two selections appears twice.
     */
    public void recalcList(List list )
    throws RecalcException{
        List array = new ArrayList();
        for (int nCount = 0; nCount < list.size();nCount++){
            RangeSelection selection = (RangeSelection)list.get(nCount);
            array.addAll(collectSelectionCells(selection));
        }
        flushAndRecalc(array);
    }
    /**
     * The dependents list is appended as given after the selections' dependents; null means there
     * is nothing to add.
     */
    public void recalcLists(List main, List dependents )
    throws RecalcException{
        List array = new ArrayList();
        for (int nCount = 0; nCount < main.size();nCount++){
            RangeSelection selection = (RangeSelection)main.get(nCount);
            array.addAll(collectSelectionCells(selection));
        }
        if (dependents != null)
            array.addAll(dependents);
        flushAndRecalc(array);
    }

    /**
     * The chain manager's dirty selection for the sheet is merged into sel before sel is flushed.
     * Then every other sheet whose position differs from getSheetPosition has its own dirty
     * selection flushed.
     */
    public void recalcSelectionAndRefs(RangeSelection sel)
    throws RecalcException
    {
        int sheetID = sel.resolveSheetIndex(workbook);
        int oldSheetID = sel.getSheetPosition();
        RangeSelection node = chainManager.getDirtySelection(workbook.getSheetTable().toRefIndex(sheetID));
        if (node.getAreaCount() > 0)
            sel.merge(node);
        flushSelection(sel);
        for (int i=0;i < workbook.getSheetCount();i++){
            if (i != oldSheetID)
                recalcSheetById(i);
        }
    }
    public void flushSelection(RangeSelection sel)
    throws RecalcException{
        List array = collectSelectionCells(sel);
        flushAndRecalc(array);
    }
    /**
     * Each area is turned into a workbook reference and its dependents are looked up in the
     * selection's resolved sheet; the lists are concatenated without removing duplicates.
     */
    private List collectSelectionCells(RangeSelection sel){
        CellArea[] ranges = sel.getAreas();
        List returnVal = new ArrayList();
        SheetModel sheet = (SheetModel)workbook.getSheet(sel.resolveSheetIndex(workbook));
        for (int nCount=0;nCount < ranges.length;nCount++){
            CellArea area = ranges[nCount];
            List list = collectReferenceDeps(sheet,area.toReference(workbook));
            returnVal.addAll(list);
        }
        return returnVal;
    }
    /**
     * The return value reflects whether the chain manager had pending work before processing, not
     * after. The batch is checked for cycles first, so the chain manager iterates them when
     * iteration is on; with iteration off a cycle throws once the chain manager has run, unless
     * the chain manager has thrown first.
     */
    public boolean endBatchUpdate()
    throws RecalcException{
        boolean push = chainManager.hasPending();
        // checkCircular walks and calculates the non-cycle members of pendingBatch before process
        // runs, so the chain manager processes its own work after these values are in place.
        boolean circular = checkCircular(pendingBatch);
        try {
            chainManager.process();
        }
        catch (RecalcException ex) {
            // Clearing the flag stops the finally block from replacing the chain manager's
            // exception with a new RecalcException.
            circular = false;
            throw ex;
        }
        finally{
            if (circular && !chainManager.isIterationEnabled())
                throw new RecalcException();
        }
        return push;
    }
    /**
     * ID is a sheet position; it is converted to the reference-table index the chain manager uses.
     * Nothing happens when that sheet has no dirty areas.
     */
    private void recalcSheetById(int ID)
    throws RecalcException{
        int handle = workbook.getSheetTable().toRefIndex(ID);
        RangeSelection node = chainManager.getDirtySelection(handle);
        if (node.getAreaCount() > 0)
            flushSelection(node);
    }
    /**
     * A tracked item qualifies when any of its references intersects any area of the selection,
     * after that area is clipped to the workbook limits. A named range contributes its dependents
     * instead of itself, and items with no references are passed over.
     */
    public void recalcFormulasInSelection(RangeSelection selection)
    throws RecalcException{
        CellArea[] areas = selection.getAreas();
        List array = new ArrayList();
        List list = changeTracker.getItems();
        for (int n=0;n<list.size();n++){
            FormulaItem node = (FormulaItem)list.get(n);
            AreaRef[] nodeAreas = node.getReferences();
            if (nodeAreas == null)
                continue;
            boolean bool = false;
            for (int i=0;i < areas.length;i++){
                for (int j=0;j< nodeAreas.length;j++){
                    AreaRef nodeArea = nodeAreas[j];
                    try {
                        // An area wholly outside the limits clips to null and is skipped. An
                        // exception raised by the clip or the intersection test is ignored, and
                        // that pair of areas is skipped.
                        CellArea selArea = intersectRange(workbook,areas[i]);
                        if (selArea == null)
                            continue;
                        if (nodeArea.intersects(selArea.toReference(workbook))){
                            bool = true;
                            break;
                        }
                    } catch (Exception e) {}
                }
            }
            if (bool){
                if (node instanceof NamedRangeRecord)
                    array.addAll(((NamedRangeRecord)node).getDependents());
                else
                    array.add(node);
            }
        }
        flushAndRecalc(array);
    }
    /**
     * Example: rows 3..5 that reach past the limits but are not fully outside them become
     * CellArea(3, 0, 5, maxColumn). Only the row span is kept, and the columns are replaced by the
     * full column range.
     */
    private CellArea intersectRange(BookLimits limits,CellArea area){
        if (area.isWithin(limits))
            return area;
        if (area.isOutside(limits))
            return null;
        return new CellArea(area.getFirstRow(),0,area.getLastRow(),limits.getMaxColumn());
    }
    public boolean hasPendingChanges() {
        List cache = pendingList.getItems();
        if (cache.size() == 0)
            return false;
        return true;
    }
    /**
     * With auto calculation, pendingBatch is cleared even when endBatchUpdate throws. Otherwise
     * pending items are calculated directly; a named range has its dependents calculated instead
     * of itself.
     */
    public void flushPendingChanges()
    throws RecalcException{
        if (workbook.getCalcOptions().isAutoCalc()){
            try{
                endBatchUpdate();
            } finally {
                pendingBatch.clear();
            }
        }else if (hasPendingChanges()){
            List pendingCalcs = pendingList.getItems();
            for (int i=0;i<pendingCalcs.size();i++){
                FormulaItem node = (FormulaItem)pendingCalcs.get(i);
                if (node instanceof NamedRangeRecord){
                    NamedRangeRecord record = (NamedRangeRecord)node;
                    List list = record.getDependents();
                    for (int j=0;j<list.size();j++){
                        FormulaItem r = (FormulaItem)list.get(j);
                        r.calculate(workbook);
                    }
                } else {
                    node.calculate(workbook);
                }
            }
        }
    }
    /**
     * After the chain manager is reset, only the first sheet's dirty selection is flushed.
     */
    public void refreshAll()
    throws RecalcException{
        chainManager.reset();
        int firstsheet = workbook.getFirstSheetIndex();
        recalcSheetById(firstsheet);
    }

    /**
     * type is not used; the cells and range records in the area are detached without being
     * re-registered.
     */
    public void recalcRangeAt(CellArea rangeArea, SheetModel sheet, int type) {
        recalcSheetRangeImpl(sheet, rangeArea);
    }
    /**
     * The area is registered again first. Its dependents are collected from a reference shaped by
     * type, and unless bool is set they have their references shifted by the size of the area. In
     * auto calculation the dependents are then recalculated; in manual calculation they are marked
     * dirty.
     */
    public void recalcRangeWithFlag(CellArea aArea, SheetModel sheet, int type,boolean bool)
    throws RecalcException{
        recalcSheetRangeOnly(sheet, aArea);
        RangeReference area = makeRangeRefFromArea(aArea, sheet, type);
        // The dependents are collected before shiftCells runs, so the list holds the items that
        // matched the references as they were before the shift.
        List array = collectReferenceDeps(sheet,area);
        if (!bool){
            int delta = rangeShiftDelta(aArea,type);
            shiftCells(sheet, aArea.toReference(workbook), area, delta, type);
        }
        if (workbook.getCalcOptions().isAutoCalc()){
            flushAndRecalc(array);
        } else
            chainManager.markDirty(array);
    }
    /**
     * Clips each area to the sheet's last row and column, then detaches the formula cells and
     * range records inside them.
     */
    public void recalcClippedRanges( SheetModel sheet, CellArea[] ranges )
    {
        CellArea[] clipped = clipRangesToSheet(sheet, ranges);
        recalcRangesImpl(sheet, clipped);
    }

    /**
     * Clipped areas are re-evaluated and registered first. In auto calculation the formulas in the
     * selection are then calculated and their dependents flushed; in manual calculation those
     * cells are marked dirty and queued. With neither option set, only the registration happens.
     */
    public void updateRanges(SheetModel sheet, CellArea[] areas)
    throws RecalcException{
        CellArea[] clipped = clipRangesToSheet(sheet, areas);
        recalcSheetRanges(sheet, clipped);
        RangeSelection sel = new RangeSelection(RangeFactory.forSheet(sheet), clipped);
        if (workbook.getCalcOptions().isAutoCalc()){
            recalcRegionWithDeps(sel);
            flushSelection(sel);
        }else if (workbook.getCalcOptions().isManualCalc())
            markRegionDirty(sel);
    }
    /**
     * Detaches the formula cells inside the area first, then the range records that intersect it.
     */
    private final void recalcSheetRangeImpl(SheetModel sheet, CellArea area) {
        CellIterator it = sheet.iterateRange(CellEntry.FORMULA, area.getFirstRow(),area.getFirstCol(),area.getLastRow(),area.getLastCol());
        while (it.hasNext()){
            CellFormulaRecord cell = (CellFormulaRecord) it.next();
            recalcDependentCell(cell);
        }
        recalcSheetArea(sheet, area);
    }
    /**
     * Each area is clipped to its own sheet's maximum row and column before being detached.
     */
    public void recalcRangePair(SheetModel sheet1,CellArea area1,SheetModel sheet2,CellArea area2){
        CellArea area1a = clipRange(area1,sheet1.getMaxRow(),sheet1.getMaxColumn());
        CellArea area2a = clipRange(area2,sheet2.getMaxRow(),sheet2.getMaxColumn());
        recalcSheetRangeImpl(sheet1,area1a);
        recalcSheetRangeImpl(sheet2,area2a);
    }
    /**
     * The destination region on sheet2 is registered first. Then the region's own cells plus the
     * dependents of both areas are collected. Unless bool is set, these are detached, have their
     * references moved from original to region, and are re-evaluated. Only when both sheets are
     * the same is the list then recalculated (auto) or marked dirty and queued (manual).
     */
    public void moveRangeBetweenSheets( SheetModel sheet1, CellArea original,SheetModel sheet2, CellArea region,boolean bool )
    throws RecalcException
    {
        recalcSheetRangeOnly(sheet2, clipRange(region,sheet2.getMaxRow(),sheet2.getMaxColumn()));
        List array = computeRangeDependents(sheet1, original,sheet2, region, true);
        if (!bool)
            refreshCellsInRange(sheet1, original, sheet2, region, array);
        if (sheet1 == sheet2){
            RangeSelection selection = new RangeSelection(RangeFactory.forSheet(sheet2),region);
            selection.add(original);
            if (workbook.getCalcOptions().isAutoCalc())
                flushAndRecalc(array);
            else if (workbook.getCalcOptions().isManualCalc()){
                for (int nCount = 0;nCount < array.size();nCount++){
                    FormulaItem node = (FormulaItem)array.get(nCount);
                    if (node instanceof CalcNode){
                        CalcNode cell = (CalcNode)node;
                        cell.setDirty(true);
                        chainManager.add(cell);
                    }
                }
            }
        }
    }
    /**
     * Same steps as recalcClippedRanges: clip to the sheet, then detach.
     */
    public void recalcRanges(SheetModel sheet, CellArea[] areas) {
        recalcRangesImpl(sheet, clipRangesToSheet(sheet, areas));
    }
    /**
     * Like updateRanges, except that the first pass goes through recalcCellsInAreas, which
     * evaluates the cells and range records of all areas as one batch.
     */
    public void refreshRanges(SheetModel sheet, CellArea[] areas)
    throws RecalcException{
        recalcCellsInAreas(sheet, clipRangesToSheet(sheet, areas));
        RangeSelection sel = new RangeSelection(RangeFactory.forSheet(sheet), clipRangesToSheet(sheet, areas));
        if (workbook.getCalcOptions().isAutoCalc()){
            recalcRegionWithDeps(sel);
            flushSelection(sel);
        }else if (workbook.getCalcOptions().isManualCalc())
            markRegionDirty(sel);
    }
    private void recalcRangesImpl(SheetModel sheet, CellArea[] areas) {
        for (int nCount = 0; nCount < areas.length; nCount++) {
            CellArea area = areas[nCount];
            recalcSheetRangeImpl(sheet, area);
        }
    }
    /**
     * The result starts with record itself at index 0 and grows through expandFormulaDeps. All
     * marks are cleared before it returns, so a later call sees the same items again.
     */
    public List collectFormulaDeps(CalcNode record){
        List dependants = new ArrayList();
        dependants.add(record);
        record.setMarked(true);
        return expandFormulaDeps(dependants);
    }
    private List collectRangeDeps(SheetModel sheet,CellArea range){
        return collectReferenceDeps(sheet,range.toReference(workbook));
    }
    /**
     * Reference-tree levels are indexed by row. Levels firstRow through min(lastRow, lastLevel)
     * are scanned, then the trailing level. Example: rows 2..10 with lastLevel 5 scan levels 2, 3,
     * 4 and 5, then the trailing level. Marks keep any item from being added twice within one call
     * and are cleared before returning.
     */
    public List collectReferenceDeps(SheetModel sheet, AreaRef range) {
        ArrayList list = new ArrayList();
        if (sheet == null) {
            return list;
        }
        ReferenceTree tree = sheet.getReferenceTree();
        int beginning = range.firstRow();
        int ending = Math.min(range.lastRow(),tree.getLastLevel());
        // When the tree has no numbered levels, only the trailing level can hold references, so
        // only that level is scanned.
        if (ending == -1) {
            collectFromLevel(tree.getTrailingLevel(), sheet.getIndex(), range, list);
        } else {
            for (int i=beginning;i <= ending+1;i++){
                ReferenceLevel referenceLevel=null;
                if (i == ending+1)
                    referenceLevel = tree.getTrailingLevel();
                else{
                    referenceLevel = tree.getLevel(i);
                }
                if (referenceLevel == null) {
                    continue;
                }
                collectFromLevel(referenceLevel, sheet.getIndex(), range, list);
            }
        }
        clearFlags(list);
        return list;
    }
    private void collectFromLevel(ReferenceLevel level, int sheetIndex, AreaRef range, List list){
        List iterators = level.getIterators();
        for (int i=0;i<iterators.size();i++)
            collectMatchingRecords(range, list, sheetIndex, (CellRecordIterator)iterators.get(i));
    }
    /**
     * Returns formula cells only; range records that overlap the area are not included.
     */
    List collectCellsAt(SheetModel sheet, AreaRef range) {
        List list = new ArrayList();
        CellIterator it = sheet.iterateRange(CellEntry.FORMULA, range.firstRow(),range.firstCol(),range.lastRow(), range.lastCol());
        while (it.hasNext()){
            list.add((CellFormulaRecord)it.next());
        }
        return list;
    }
    /**
     * Returns formula cells inside the area followed by the range records that intersect it, so
     * one item can be checked by both the cell and the range paths of a batch.
     */
    private List collectRangeCells(SheetModel sheet, CellArea range) {
        List list = new ArrayList();
        CellIterator it = sheet.iterateRange(CellEntry.FORMULA, range.getFirstRow(),range.getFirstCol(),range.getLastRow(), range.getLastCol());
        while (it.hasNext()){
            list.add((CellFormulaRecord)it.next());
        }
        CellRangeList ranges = sheet.getRangeRecords();
        CellRangeList rangeList = ranges.findIntersecting(range);
        for (int nCount = 0; nCount < rangeList.size();nCount++){
            list.add((CellRangeRecord)rangeList.get(nCount));
        }
        return list;
    }
    /**
     * Re-evaluates and registers the formula cells in the reference's area as one batch.
     */
    private void recalcReference(SheetModel sheet,AreaRef range) {
        List dependants = collectCellsAt(sheet, range);
        recalcCellBatch(dependants);
    }
    /**
     * Load-time path. The first evaluation failure asks errorHandler whether to go on. Later
     * failures skip that check because recalcFailed latches. A failed formula has its bytes
     * repaired and is evaluated once more; one that fails again is left out of the load.
     */
    private void recalcFormulaCell(int sheetID,CellFormulaRecord record)
    throws FormulaException{
        FormulaItem item = record;
        RecalcResult result = null;
        try {
            // A failure here starts repair; the retry below is made without the extra argument.
            result = formulaDoc.calculateCell(record,true);
        }
        catch (FormulaException ex) {
            if (!recalcFailed){
                if (errorHandler != null && !errorHandler.continueOnError())
                    throw ex;
                recalcFailed = true;
            }
            // The repaired bytes replace the record's formula before the retry, so the record
            // keeps them even when the retry fails.
            record.setFormulaBytes(formulaRepairer.repair(record.getFormulaBytes(),record.getRow(),record.getCol()));
            try{
                result = formulaDoc.calculateCell(record);
            } catch (FormulaException ex2){
                return;
            }
        }
        // Only the anchor of a range formula goes on. The range record found at the anchor cell
        // replaces the cell as the item, and if the range evaluation fails, the cell's own result
        // is kept.
        if (result.isRangeMember()){
            if (!result.isRangeAnchor())
                return;
            CellRangeRecord range = (CellRangeRecord)workbook.getSheet(record.getSheetIndex()).getRangeRecords().findAt(record.getRow(),record.getCol());
            try {
                result = formulaDoc.calculateCellRangeFormula(range);
            } catch (FormulaException ex){}
            item = range;
        }
        if (result.hasNames()){
            List names = result.getNames();
            for (int i=0;i<names.size();i++){
                NamedRangeRecord name = (NamedRangeRecord)names.get(i);
                name.addDependent(item);
            }
        }
        // Pending items are loaded under the sheet's reference index.
        if (result.isPending())
            pendingList.load(sheetID,item);
        // Each item goes one way: chained if its result needs chaining, otherwise volatile if its
        // cell has a volatile function, otherwise into pendingBatch when auto calculation is on.
        if (result.needsChaining()){
            chainManager.addToChain(sheetID,item);
        }else{
            if (record.hasVolatileFunction()){
                chainManager.addVolatile(sheetID,item);
            } else if (workbook.getCalcOptions().isAutoCalc())
                pendingBatch.add(item);
        }
        if (result.isTracked())
            changeTracker.load(sheetID,item);
        // References are stored on the item and registered with code 0, and an item that refers to
        // a multi-sheet range is added to the reference index.
        AreaRef[] newRefs = result.getReferences();
        if (newRefs != null){
            item.setReferences(newRefs);
            boolean bool = false;
            for (int nCount = 0; nCount < newRefs.length;nCount++){
                if (applyToSheets(sheetID,item,newRefs[nCount],nCount,(byte)0,null))
                    bool = true;
            }
            if(bool){
                referenceIndex.add(item);
            }
        }
    }
    /**
     * Types 4 and 5 give the row count of the area and types 6 and 7 its column count, with 4 and
     * 6 negative. Example: type 4 over rows 10..12 gives -3, and type 7 over columns 2..4 gives 3.
     * Any other type gives 0.
     */
    private int rangeShiftDelta(CellArea image,int type){
        int returnVal = 0;
        switch (type){
            case 4:
                returnVal = (image.getLastRow()-image.getFirstRow()+1)*-1;
                break;
            case 5:
                returnVal = image.getLastRow()-image.getFirstRow()+1;
                break;
            case 6:
                returnVal = (image.getLastCol()-image.getFirstCol()+1)*-1;
                break;
            case 7:
                returnVal = image.getLastCol()-image.getFirstCol()+1;
                break;
        }
        return returnVal;
    }

    /**
     * Builds the search reference from type and returns the dependents found in the sheet's
     * reference tree.
     */
    public List collectDepsForRef(AreaRef image,SheetModel sheet,int type){
        RangeReference area = makeRangeRef(image,sheet,type);
        return collectReferenceDeps(sheet,area);
    }
    /**
     * For types 4 and 5 the reference runs from the area's first row down to the tree's last
     * level, keeping the area's columns. For other types it keeps the area's rows and runs from
     * its first column to the sheet's column limit. Example: type 4 with rows 10..12, columns 0..3
     * and last level 200 gives rows 10..200, columns 0..3.
     */
    private RangeReference makeRangeRef(AreaRef area,SheetModel sheet,int type){
        ReferenceTree tree = sheet.getReferenceTree();
        RangeReference returnVal=null;
        if ((isRowOrColumnShift(type))){
            returnVal = workbook.createRangeReference(area.firstRow(),area.firstCol(),tree.getLastLevel(),area.lastCol());
        }else{
            returnVal = workbook.createRangeReference(area.firstRow(),area.firstCol(),area.lastRow(),sheet.getColumnLimit());
        }
        return returnVal;
    }
    /**
     * Same shaping as makeRangeRef, taking the bounds from a CellArea instead of an AreaRef.
     */
    private RangeReference makeRangeRefFromArea(CellArea area,SheetModel sheet,int type){
        ReferenceTree tree = sheet.getReferenceTree();
        RangeReference returnVal=null;
        if ((isRowOrColumnShift(type))){
            returnVal = workbook.createRangeReference(area.getFirstRow(),area.getFirstCol(),tree.getLastLevel(),area.getLastCol());
        }else{
            returnVal = workbook.createRangeReference(area.getFirstRow(),area.getFirstCol(),area.getLastRow(),sheet.getColumnLimit());
        }
        return returnVal;
    }
    /**
     * True only for types 4 and 5, the cases in which rangeShiftDelta uses the row count.
     */
    private boolean isRowOrColumnShift(int type){
        if (type != 4 && type != 5)
            return false;
        return true;
    }
    /**
     * Each dependent is detached by its kind before its references are shifted. All of them are
     * then re-evaluated and registered together, so none is registered under its old references
     * again.
     */
    private void shiftCells(SheetModel sheet, AreaRef ref,RangeReference area, int delta,int type){
        List depList = collectReferenceDeps(sheet,area);
        List array = new ArrayList();
        for (int n=0;n<depList.size();n++){
            FormulaItem node = (FormulaItem)depList.get(n);
            if (node instanceof NamedRangeRecord)
                recalcDependentName((NamedRangeRecord)node);
            else if (node instanceof ChartRecord)
                recalcDependentChart((ChartRecord)node);
            else if (node instanceof CellRangeRecord)
                recalcDependentRange((CellRangeRecord)node);
            else
                recalcDependentCell((CellFormulaRecord)node);
            // ref is copied into a CellArea because shiftReferences takes a CellArea; the last
            // argument is true only for types 4 and 5.
            node.shiftReferences(workbook,sheet.getIndex(),new CellArea(ref.firstRow(),ref.firstCol(),ref.lastRow(),ref.lastCol()),delta,isRowOrColumnShift(type));
            array.add(node);
        }
        recalcCellBatch(array);
    }
    /**
     * Null entries are skipped, so lists with gaps can be marked safely.
     */
    private void setFlags(List list, boolean flag){
        for (int i=0;i<list.size();i++){
            FormulaItem node = (FormulaItem)list.get(i);
            if (node == null)
                continue;
            node.setMarked(flag);
        }
    }
    private void clearFlags(List list){
        setFlags(list,false);
    }
    /**
     * Rewinds the iterator and calculates every formula it yields.
     */
    private void applyToCells(CellRecordIterator iter){
        iter.rewind();
        while (iter.hasMore()){
            FormulaItem node = iter.getFormula();
            node.calculate(workbook);
            iter.moveNext();
        }
    }
    /**
     * Each formula is removed from the reference index before being collected, and named ranges
     * are flagged as changed along the way.
     */
    private void collectIterator(CellRecordIterator iter,List list){
        iter.rewind();
        while (iter.hasMore()){
            FormulaItem node = iter.getFormula();
            referenceIndex.remove(workbook,node);
                if (node instanceof NamedRangeRecord)
                    ((NamedRangeRecord)node).setChanged(true);
                list.add(node);
            iter.moveNext();
        }
    }
    /**
     * A shared reference replaces ID with its own sheet reference index. The result reports
     * whether the entry spans more than one sheet and is computed before any check, so external or
     * invalid entries still report it but register nothing. Example: an entry for sheets 1..3
     * registers node in the trees of sheets 1, 2 and 3 and returns true.
     */
    private boolean applyToSheets(int ID,FormulaItem node, AreaRef area,int index,byte code, DependencyCollector array){
        SheetModel sheet = null;
        if (area instanceof SharedFormulaRef)
            ID = ((SharedFormulaRef)area).getSheetRefIndex();
        SheetRefEntry refEntry = (SheetRefEntry)workbook.getSheetTable().getRefEntry(ID);
        BookRefEntry bookEntry = (BookRefEntry)workbook.getBookTable().getBookEntry(refEntry.getBookIndex());
        boolean bool = refEntry.getFirstSheet() != refEntry.getLastSheet();
        if ( bookEntry.isExternal() || refEntry.isInvalid()){
            return bool;
        }
        for (int i=refEntry.getFirstSheet();i<=refEntry.getLastSheet();i++){
            sheet = (SheetModel)workbook.getSheet(i);
            // The first missing sheet in the span ends registration; sheets after it in the span
            // are not registered.
            if (sheet == null)
                return bool;
            sheet.getReferenceTree().register(node,area,index,ID,code,array);
        }
        return bool;
    }
    /**
     * The list grows while it is being read, so dependents added late are expanded too. Marks keep
     * an item from being added twice, and all are cleared at the end. Charts are marked but not
     * expanded.
     */
    private List expandFormulaDeps(List dependants){
        SheetCellRef item = new SheetCellRef(0,0,0);
        for (int i=0;i<dependants.size();i++){
            FormulaItem ref = (FormulaItem)dependants.get(i);
            if (ref instanceof NamedRangeRecord){
                List list = ((NamedRangeRecord)ref).getDependents();
                for (int nCount = 0; nCount < list.size();nCount++){
                    FormulaItem record = (FormulaItem)list.get(nCount);
                    if (!record.isMarked()){
                        record.setMarked(true);
                        dependants.add(record);
                    }
                }
            } else if (ref instanceof ChartRecord){
                ref.setMarked(true);
            } else if (ref instanceof CellRangeRecord){
                CellRangeRecord node = (CellRangeRecord)ref;
                // A single SheetCellRef probe is reused for every iterator; its sheet and
                // reference index are set again each time before matching.
                short sheetControl = (short)node.getSheetIndex();
                SheetModel sheet = (SheetModel)workbook.getSheet(sheetControl);
                ReferenceTree tree = sheet.getReferenceTree();
                CellArea area = node.getArea();
                // Example: a range over rows 4..5 probes level 4 with row 4 and level 5 with row
                // 5, then the trailing level (at n = 6) with rows 4..5, always over the range's
                // columns.
                int size = area.getLastRow()+1;
                for (int n=area.getFirstRow();n <= size;n++){
                    ReferenceLevel deps = null;
                    if (n == size)
                        deps = tree.getTrailingLevel();
                    else
                        deps = tree.getLevel(n);
                    if (deps == null)
                        continue;
                    List childList = deps.getIterators();
                    for (int n1=0;n1 < childList.size();n1++){
                        CellRecordIterator iter = (CellRecordIterator)childList.get(n1);
                        item.setSheet(node.getSheetIndex());
                        item.setSheetRef(workbook.getSheetTable().toRefIndex(sheetControl));
                        item.setRowSpan(n < size ? n : area.getFirstRow(), Math.min(n, area.getLastRow()));
                        item.setColumns(area.getFirstCol(),area.getLastCol());
                        collectMatchingRecords(item,dependants,sheetControl,iter);
                    }
                }
            } else {
               CellFormulaRecord record = (CellFormulaRecord)ref;
                short sheetControl = (short)record.getSheetIndex();
                SheetModel sheet = (SheetModel)workbook.getSheet(sheetControl);
                ReferenceTree tree = sheet.getReferenceTree();
                // A formula cell is probed at its own row's level and then at the trailing level,
                // with the probe set to the cell's single position.
                for (int n=0;n<=1;n++){
                    ReferenceLevel deps = null;
                    if (n == 1)
                        deps = tree.getTrailingLevel();
                    else
                        deps = tree.getLevel(record.getRow());
                    if (deps == null)
                        continue;
                    List childList = deps.getIterators();
                    for (int n1=0;n1 < childList.size();n1++){
                        CellRecordIterator iter = (CellRecordIterator)childList.get(n1);
                        item.setSheet(record.getSheetIndex());
                        item.setSheetRef(workbook.getSheetTable().toRefIndex(sheetControl));
                        item.moveToRow(record.getRow());
                        item.moveToColumn(record.getCol());
                        collectMatchingRecords(item,dependants,sheetControl,iter);
                    }
                }
            }
        }
        clearFlags(dependants);
        return dependants;
    }
    public void addListener(FormulaListener listener) {
        formulaListeners.add(listener);
    }
    /**
     * Removes the first entry that is the same object as listener (an identity test, not equals);
     * nothing happens if it is absent.
     */
    public void removeListener(FormulaListener listener) {
        for (int i=0;i<formulaListeners.size();i++) {
            if (formulaListeners.get(i) == listener) {
                formulaListeners.remove(i);
                break;
            }
        }
    }
    public void addCellListener(RecalcResultListener listener) {
        cellListeners.add(listener);
    }
    /**
     * Removes the first entry that is the same object as listener, in the same way as
     * removeListener.
     */
    public void removeCellListener(RecalcResultListener listener) {
        for (int i=0;i<cellListeners.size();i++){
            if (cellListeners.get(i) == listener){
                cellListeners.remove(i);
                break;
            }
        }
    }
    /**
     * Calculates the node against the workbook once its result has been applied.
     */
    private void initNode(CalcNode node){
        node.calculate(workbook);
    }
    /**
     * One iterator is made from iterateAll and reset for each area, so the sheet is not asked for
     * a new iterator per area.
     */
    private void markRegionDirty(RangeSelection selection) {
        int sheetID = selection.resolveSheetIndex(workbook);
        CellIterator iter = workbook.getSheet(sheetID).iterateAll(CellEntry.FORMULA);
        CellArea[] areas = selection.getAreas();
        for (int nCount = 0;nCount < areas.length;nCount++){
            CellArea area = areas[nCount];
            markRangeCellsDirtyWith(sheetID,area,iter);
        }
    }
    /**
     * Every formula cell in the region is flagged dirty and added to the chain manager, which
     * holds it for manual calculation.
     */
    private void markRangeCellsDirty(int sheetID,CellArea region){
        SheetCells sheet = workbook.getSheet(sheetID);
        CellIterator iter = sheet.iterateRange(CellEntry.FORMULA,region.getFirstRow(),region.getFirstCol(),region.getLastRow(),region.getLastCol());
        while (iter.hasNext()){
            CellFormulaRecord record =(CellFormulaRecord)iter.next();
            record.setDirty(true);
            chainManager.add(record);
        }
    }
    /**
     * Same as markRangeCellsDirty, except that the iterator passed in is reset to the region
     * instead of a new one being made.
     */
    private void markRangeCellsDirtyWith(int sheetID,CellArea region,CellIterator iterator){
        SheetCells sheet = workbook.getSheet(sheetID);
        sheet.resetIterator(iterator, CellEntry.FORMULA,region.getFirstRow(),region.getFirstCol(),region.getLastRow(),region.getLastCol());
        while (iterator.hasNext()){
            CellFormulaRecord record =(CellFormulaRecord)iterator.next();
            record.setDirty(true);
            chainManager.add(record);
        }
    }
    /**
     * For each area, calculates the formula cells in it and then the range records that intersect
     * it, using one reset iterator; no dependents are collected here.
     */
    private void recalcRegionWithDeps(RangeSelection selection){
        int sheetID = selection.resolveSheetIndex(workbook);
        SheetCells sheet = workbook.getSheet(sheetID);
        CellIterator iterator = sheet.iterateAll(CellEntry.FORMULA);
        CellArea[] areas = selection.getAreas();
        for (int nCount = 0;nCount < areas.length;nCount++){
            CellArea region = areas[nCount];
            updateRangeIter(sheetID,region,iterator);
            applyRangeFormulas(sheet,region);
        }
    }
    /**
     * Calculates each range record that intersects the area.
     */
    private void applyRangeFormulas(SheetCells sheet,CellArea area){
        CellRangeList list = sheet.getRangeRecords().findIntersecting(area);
        for (int nCount = 0;nCount < list.size();nCount++){
            CellRangeRecord record = (CellRangeRecord)list.get(nCount);
            record.calculate(workbook);
        }
    }
    /**
     * Calculates the region's formula cells, then the range records that intersect it.
     */
    private void updateRangeCells(int sheetID,CellArea region){
        SheetCells sheet = workbook.getSheet(sheetID);
        CellIterator iter = sheet.iterateRange(CellEntry.FORMULA,region.getFirstRow(),region.getFirstCol(),region.getLastRow(),region.getLastCol());
        while (iter.hasNext()){
            CellFormulaRecord record =(CellFormulaRecord)iter.next();
            record.calculate(workbook);
        }
        applyRangeFormulas(workbook.getSheet(sheetID),region);
    }
    private void updateRangeIter(int sheetID,CellArea region,CellIterator iterator){
        SheetCells sheet = workbook.getSheet(sheetID);
        sheet.resetIterator(iterator,CellEntry.FORMULA,region.getFirstRow(),region.getFirstCol(),region.getLastRow(),region.getLastCol());
        while (iterator.hasNext()){
            CellFormulaRecord record =(CellFormulaRecord)iterator.next();
            record.calculate(workbook);
        }
    }
    /**
     * With auto calculation the list is ordered and calculated, and then the chain manager does
     * its own processing. With manual calculation the CalcNode items are flagged dirty and the
     * whole list, names and charts included, goes to markDirty. With neither option set, nothing
     * happens.
     */
    private void flushAndRecalc(List array)
    throws RecalcException{
        if (workbook.getCalcOptions().isAutoCalc()){
            recalcFlaggedList(array);
            chainManager.process();
        }else if (workbook.getCalcOptions().isManualCalc()){
            for (int nCount = 0;nCount < array.size();nCount++){
                FormulaItem node = (FormulaItem)array.get(nCount);
                if (node instanceof CalcNode){
                    CalcNode cell = (CalcNode)node;
                    cell.setDirty(true);
                }
            }
            chainManager.markDirty(array);
        }
    }
    /**
     * The iteration setting is read before ordering. With a cycle, the chain is walked without
     * the cycle's members, which were already handed to addCircular during ordering; then this
     * throws with iteration off.
     */
    void recalcFlaggedList(List array) throws RecalcException{
        boolean old = chainManager.isIterationEnabled();
        CalcNode firstItem = orderByDependency(array);
        if (circularRef){
            // The flag is reset before the walk so that the next ordering starts without it.
            circularRef = false;
            flushChainSkippingCycles(firstItem);
            chainManager.releaseReportedCycles();
            if (!old)
                throw new RecalcException();
        } else
            flushChain(firstItem);
    }
    /**
     * Works like recalcFlaggedList but returns whether a cycle was found instead of throwing.
     */
    boolean checkCircular(List array) throws RecalcException{
        boolean returnVal=false;
        CalcNode firstItem = orderByDependency(array);
        if (circularRef){
            circularRef = false;
            returnVal = true;
            flushChainSkippingCycles(firstItem);
            chainManager.releaseReportedCycles();
        } else
            flushChain(firstItem);
        return returnVal;
    }
    /**
     * The node is calculated before the listeners are told, so every FormulaListener sees the
     * updated value.
     */
    protected void notifyListeners(FormulaItem node) {
        node.calculate(workbook);
        if (formulaListeners.size() > 0) {
            for (int i=0;i<formulaListeners.size();i++) {
                ((FormulaListener)formulaListeners.get(i)).onCalculated(node);
           }
        }
    }
    /**
     * Walks the chain from firstEntry, calculating and notifying each node. Each link is cleared
     * as it goes so the node can be chained again later. Pending charts are notified after the
     * walk, so they read the values it computed, and the list is replaced so each chart is
     * notified once per flush.
     */
    private void flushChain(CalcNode firstEntry) {
            // A null or END_OF_CHAIN start means there is no chain to walk, but pending charts are
            // still notified below.
            if (firstEntry != null && firstEntry != CellFormulaRecord.END_OF_CHAIN){
                while(true){
                    notifyListeners(firstEntry);
                    if (firstEntry.isChainEnd()){
                        firstEntry.setNext(null);
                        break;
                    }
                    CalcNode node = firstEntry.getNext();
                    // The next link is read before this link is cleared, or the walk would lose
                    // its place.
                    firstEntry.setNext(null);
                    firstEntry = node;
                }
            }
            for (int i=0;i<pendingCharts.size();i++){
                notifyListeners((ChartRecord)pendingCharts.get(i));
            }
            pendingCharts = new ArrayList();
    }

    /**
     * Same walk as flushChain, except cycle members are skipped rather than calculated. Their
     * links are still cleared so they can be chained again.
     */
    private void flushChainSkippingCycles(CalcNode firstEntry) {
        if (firstEntry != null && firstEntry != CellFormulaRecord.END_OF_CHAIN){
            CalcNode node;
            // Ends when the next link is null, at END_OF_CHAIN or on a non-circular chain end.
            while ((node = firstEntry) != null && node != CellFormulaRecord.END_OF_CHAIN){
                if (!firstEntry.isCircular()){
                    notifyListeners(firstEntry);
                    if (firstEntry.isChainEnd()){
                        firstEntry.setNext(null);
                        break;
                    }
                }
                // The next link is read before node's link is cleared, and node still holds the
                // entry just left.
                firstEntry = firstEntry.getNext();
                node.setNext(null);
            }
        }
        for (int i=0;i<pendingCharts.size();i++){
            notifyListeners((ChartRecord)pendingCharts.get(i));
        }
        pendingCharts = new ArrayList();
    }
    // Builds the calculation chain by a depth-first walk over the dependents; charts are collected separately.
    private CalcNode orderByDependency(List list){
        // An empty list gives null, which both chain walks treat as having no chain.
        if (list.size() ==0)
            return null;
        Stack sList = new Stack();
        pushNodes(list,sList);
        CellArea probe = new CellArea();
        CalcNode firstEntry = CellFormulaRecord.END_OF_CHAIN;
        // A node stays on the stack while its dependents are handled and is linked when it is
        // reached again. Linking prepends, so a node comes before the items that depend on it.
        // Example: with A feeding B and B feeding C, C is linked first, then B, then A, giving A,
        // B, C.
        while (!sList.isEmpty()) {
            CalcNode node = (CalcNode)sList.get(sList.size()-1);
            // A node that reports done is dropped without being linked again.
            if (node.isDone()){
                sList.pop();
                continue;
            }
            if (node.isVisiting() || node.isCircular()){
                node.setVisiting(false);
                sList.pop();
                // Circular nodes are not linked here; the cycle's records reach the chain
                // manager through sendCycleMembers.
                if (!node.isCircular()) {
                    node.setNext(firstEntry);
                    firstEntry = node;
                }
                continue;
            }
            node.setVisiting(true);
            List deps;
            if (node instanceof CellFormulaRecord){
                CellFormulaRecord rec = (CellFormulaRecord)node;
                SheetModel sheet = (SheetModel)workbook.getSheet(rec.getSheetIndex());
                probe.setRow(rec.getRow());
                probe.setCol(rec.getCol());
                // A formula cell's dependents are found by probing the reference tree with the
                // cell's single position; the probe is reused for each node.
                deps = collectReferenceDeps(sheet,probe.toReference(workbook));
            } else if (node instanceof CellRangeRecord){
                CellRangeRecord rec = (CellRangeRecord)node;
                SheetModel sheet = (SheetModel)workbook.getSheet(rec.getSheetIndex());
                CellArea area = rec.getArea();
                probe.setRowSpan(area.getFirstRow(),area.getLastRow());
                probe.setColSpan(area.getFirstCol(),area.getLastCol());
                deps = collectReferenceDeps(sheet,probe.toReference(workbook));
            }
            else{
                NamedRangeRecord name = (NamedRangeRecord)node;
                deps = name.getDependents();
            }
            // A node with no dependents is linked at once and popped, without waiting to be
            // reached a second time.
            if (deps.size() == 0){
                node.setNext(firstEntry);
                firstEntry = node;
                node.setVisiting(false);
                sList.pop();
                continue;
            }
            for (int n = 0;n<deps.size();n++){
                FormulaItem dependent = (FormulaItem)deps.get(n);
                // Charts are never pushed or linked. They collect in pendingCharts, once each
                // (matched by indexOf), and are notified after the chain is walked.
                if (dependent instanceof ChartRecord){
                    if (pendingCharts.indexOf(dependent) == -1)
                        pendingCharts.add(dependent);
                }else{
                    CalcNode item = (CalcNode)dependent;
                    // Reaching a node that is still being visited closes a cycle. That node is not
                    // pushed again; its dependents are marked as cycle members instead.
                    if (item.isVisiting()) {
                        circularRef = true;
                        sendCycleMembers(item);
                    } else
                        sList.push(item);
                }
            }
        }
        return firstEntry;
    }
    /**
     * Every dependent of the cycle-closing node is flagged as a cycle member and handed to the
     * chain manager. One already linked stays in the chain, whose walk skips it and clears its
     * link. Non-CalcNode dependents such as charts are left out.
     */
    private void sendCycleMembers(CalcNode item) {
        // collectFormulaDeps returns item itself first, so the node that closes the cycle is
        // flagged as well.
        List dependants = collectFormulaDeps(item);
        List array = new ArrayList();
        for (int i=0;i<dependants.size();i++){
            FormulaItem node = (FormulaItem)dependants.get(i);
            if (node instanceof CalcNode){
                CalcNode record = (CalcNode)node;
                record.setCycleMember(true);
                array.add(record);
            }
        }
        chainManager.addCircular(array);
    }
    /**
     * Charts go to pendingCharts, with duplicates left out, and every other item is pushed for
     * ordering.
     */
    private void pushNodes(List list, Stack aStack) {
        for (int nCount = 0; nCount < list.size();nCount++){
            FormulaItem node = (FormulaItem)list.get(nCount);
            if (node instanceof ChartRecord){
                if (pendingCharts.indexOf(node) == -1)
                    pendingCharts.add(node);
            }
            else aStack.push(node);
        }
    }
    /**
     * codes holds indexes into the item's reference array; an index past the end of that array is
     * skipped. Example: codes {0, 2} with two references test only refs[0]. A shared reference
     * must also belong to sheetID. Once one index matches, the remaining indexes of the same item
     * are not needed, and the mark keeps the item from being added twice.
     */
    private void collectMatchingRecords(AreaRef arrayRef,List deps, int sheetID, CellRecordIterator iter){
        iter.rewind();
        FormulaItem item = null;
        while (iter.hasMore()){
            byte[] codes = iter.getRefIndexes();
            boolean bool = false;
            item = iter.getFormula();
            AreaRef[] refs = item.getReferences();
            if (refs == null)
                continue;
            for (int nCount = 0; nCount < codes.length;nCount++){
                if (refs.length > codes[nCount]){
                    AreaRef result = refs[codes[nCount]];
                    if (result instanceof SharedFormulaRef){
                        if (((SharedFormulaRef)result).belongsTo(sheetID, workbook) && arrayRef.intersects(result))
                            bool = true;
                    }
                    else if (arrayRef.intersects(result))
                         bool = true;
                    if (bool && !item.isMarked()){
                        deps.add(item);
                        item.setMarked(true);
                    }
                }
            }
            iter.moveNext();
        }
    }
    /**
     * Replaces the chart list, tracker, chain manager and pending batch, clears the load-failure
     * latch and the reference index, and clears the reference tree of every sheet that is not a
     * chart sheet. pendingList, circularRef and the listener lists are left as they are.
     */
    public void resetState(){
        pendingCharts = new ArrayList();
        changeTracker = new ChangeTracker();
        chainManager = new ChainManager(workbook,this);
        pendingBatch = new ArrayList();
        recalcFailed = false;
        referenceIndex.clear();
        for (int n=0;n<workbook.getSheetCount();n++){
            SheetModel sheet = (SheetModel)workbook.getSheet(n);
            if (sheet.getSheetType() == SheetModel.CHART_SHEET)
                continue;
            sheet.getReferenceTree().clear();
        }
    }
    public void setErrorHandler(RecalcListener handler){
        errorHandler = handler;
    }
    /**
     * sheetID arrives as a sheet position and is converted to a reference index before the chain
     * manager, tracker and reference trees use it. Chained CalcNodes are flagged dirty as they are
     * inserted, and references are registered with code 2.
     */
    protected void applyResult(int sheetID,FormulaItem node, RecalcResult result){
        notifyCellListeners(result);
        if (result.hasNames()){
            List names = result.getNames();
            for (int i=0;i<names.size();i++){
                NamedRangeRecord record = (NamedRangeRecord)names.get(i);
                record.addDependent(node);
            }
        }
        sheetID = workbook.getSheetTable().toRefIndex(sheetID);
        if (result.needsChaining()){
            if (node instanceof CalcNode){
                CalcNode item = (CalcNode)node;
                item.setDirty(true);
            }
            chainManager.insert(sheetID,node);
        }
        if (result.isTracked())
            changeTracker.insert(sheetID,node);
        if (result.isPending())
            pendingList.addItem(node);
        AreaRef[] areas = result.getReferences();
        if (areas != null){
            node.setReferences(areas);
            boolean bool = false;
            for (int nCount=0;nCount < areas.length;nCount++){
                if (applyToSheets(sheetID,node,areas[nCount],nCount,(byte)2,null)){
                    bool = true;
                }
            }
            if (bool)
                referenceIndex.add(node);
        }
    }
    /**
     * Each name in the result drops node as a dependent, and the references are passed to the
     * sheet trees with code 1. Node leaves the reference index only when one of them spans more
     * than one sheet.
     */
    protected void updateResult(int sheetID,FormulaItem node, RecalcResult result){
        if (result.hasNames()){
            List names = result.getNames();
            for (int i=0;i<names.size();i++){
                NamedRangeRecord record = (NamedRangeRecord)names.get(i);
                record.removeDependent(node);
            }
        }
        sheetID = workbook.getSheetTable().toRefIndex(sheetID);
        boolean refsChanged = false;
        AreaRef[] areas;
        if ((areas = result.getReferences()) != null){
            for (int nCount = 0;nCount < areas.length;nCount++){
                if (applyToSheets(sheetID,node,areas[nCount],nCount,(byte)1,null))
                    refsChanged = true;
            }
        }
        if (refsChanged){
            referenceIndex.remove(workbook,node);
        }
    }

    /**
     * Each item is evaluated according to its type. Items to chain, to track and to keep pending,
     * and charts, are collected during the loop and handed over after it in one call per list.
     * Every registration shares one DependencyCollector, which is opened before the loop and
     * closed after it.
     */
    private void recalcCellBatch(List list){
        DependencyCollector array = new DependencyCollector();
        array.begin();
        List addArray = new ArrayList();
        List changeArray = new ArrayList();
        List pendingArray = new ArrayList();
        List chartArray = new ArrayList();
        for (int nCount = 0;nCount < list.size();nCount++){
            FormulaItem node = (FormulaItem)list.get(nCount);
            // When evaluation throws, the item keeps this new RecalcResult, and the steps after
            // the type switch read that result instead.
            RecalcResult result = new RecalcResult();
            int sheetID = node.getSheetIndex();
            if (node instanceof ChartRecord){
                ChartRecord record = (ChartRecord)node;
                ArrayList refs = record.getFormulaList();
                if (refs != null && refs.size() > 0) {
                    for (int i = 0; i < refs.size(); i++){
                        Object fbBytes = refs.get(i);
                        RecalcResult resulta;
                        try {
                            resulta = formulaDoc.calculateFormula(106,(byte[]) fbBytes,record.getSheetIndex(), 0, 0);
                            result.merge(resulta);
                        } catch (FormulaException ex) {}
                    }
                }
                // A chart's merged result is registered like any other, and the chart itself is
                // then handed to markDirty with the other charts.
                chartArray.add(record);
            } else if (node instanceof CellRangeRecord){
                CellRangeRecord record = (CellRangeRecord)node;
                try {
                    result = formulaDoc.calculateCellRangeFormula(record);
                    if (chainManager.isIterationEnabled())
                        updateDependents(record,result);
                    if (result.needsChaining())
                        addArray.add(node);
                    if (result.isTracked())
                        changeArray.add(node);
                } catch (FormulaException ex) {}
            } else if (node instanceof CellFormulaRecord){
                CellFormulaRecord record = (CellFormulaRecord)node;
                try {
                    result = formulaDoc.calculateCell(record);
                    if (chainManager.isIterationEnabled())
                        updateDependents(record,result);
                    if (result.needsChaining())
                        addArray.add(node);
                    if (result.isTracked())
                        changeArray.add(node);
                } catch (FormulaException ex) {}
            } else{
                NamedRangeRecord record  = (NamedRangeRecord)node;
                if (record.isGlobal()){
                    // Global names use the same pseudo sheet id as recalcNamedRange.
                    sheetID = 65534;
                }
                try {
                    result = formulaDoc.calculateFormula(105,record.getDefinition(),sheetID, 0, 0);
                } catch (FormulaException ex) {}
            }
            // Evaluation above needs the sheet position, while name links, pending entries and
            // registrations below use the reference index.
            sheetID = workbook.getSheetTable().toRefIndex(sheetID);
            if (result.hasNames()){
                List names = result.getNames();
                for (int i=0;i<names.size();i++){
                    NamedRangeRecord record = (NamedRangeRecord)names.get(i);
                    record.addDependent(node);
                }
            }
            if (result.isPending())
                pendingArray.add(node);
            AreaRef[] newRefs = result.getReferences();
            if (newRefs != null){
                node.setReferences(newRefs);
                boolean bool = false;
                for (int i = 0;i < newRefs.length;i++){
                    if (applyToSheets(sheetID,node,newRefs[i],i,(byte)3,array))
                        bool = true;
                }
                if(bool)
                    referenceIndex.add(node);
            }
        }
        chainManager.addAll(addArray);
        changeTracker.addAll(changeArray);
        pendingList.addAll(pendingArray);
        chainManager.markDirty(chartArray);
        array.end();
    }
    /**
     * One iterator is created for the first area and reset for each later one. Cells and range
     * records are registered with code 3 through a shared collector, and the gathered lists are
     * handed over once after the loop.
     */
    private void recalcSheetRanges(SheetCells sheet,CellArea[] areas){
        DependencyCollector array = new DependencyCollector();
        array.begin();
        ArrayList addArray = new ArrayList();
        ArrayList pendingArray = new ArrayList();
        ArrayList changeArray = new ArrayList();
        ArrayList chartArray = new ArrayList();
        CellIterator iterator = null;
        for (int i=0;i<areas.length;i++){
            if (iterator == null)
                iterator = sheet.iterateRange(CellEntry.FORMULA,areas[i].getFirstRow(),areas[i].getFirstCol(),areas[i].getLastRow(),areas[i].getLastCol());
            else
                sheet.resetIterator(iterator,CellEntry.FORMULA,areas[i].getFirstRow(),areas[i].getFirstCol(),areas[i].getLastRow(),areas[i].getLastCol());
            recalcIterator(iterator,array,addArray,pendingArray,changeArray,chartArray);
            recalcSheetRangeLists(sheet,areas[i],array,addArray,pendingArray,changeArray,chartArray);
        }
        chainManager.addAll(addArray);
        changeTracker.addAll(changeArray);
        pendingList.addAll(pendingArray);
        chainManager.markDirty(chartArray);
        array.end();
    }
    /**
     * The area is re-evaluated and registered first, and its formulas are then calculated; with
     * manual calculation its cells are also flagged dirty and queued.
     */
    public void refreshSheetRange(SheetCells sheet,CellArea cellArea){
        recalcSheetRangeOnly(sheet,cellArea);
        updateRangeCells(sheet.getIndex(),cellArea);
        if (workbook.getCalcOptions().isManualCalc()){
            markRangeCellsDirty(sheet.getIndex(),cellArea);
        }
    }
    /**
     * Single-area form of recalcSheetRanges: evaluate and register the formula cells and
     * intersecting range records, then hand over the gathered lists.
     */
    public void recalcSheetRangeOnly(SheetCells sheet,CellArea area){
        DependencyCollector array = new DependencyCollector();
        array.begin();
        ArrayList addArray = new ArrayList();
        ArrayList pendingArray = new ArrayList();
        ArrayList changeArray = new ArrayList();
        ArrayList chartArray = new ArrayList();
        recalcIterator(sheet.iterateRange(CellEntry.FORMULA,area.getFirstRow(),area.getFirstCol(),area.getLastRow(),area.getLastCol()),array,addArray,pendingArray,changeArray,chartArray);
        recalcSheetRangeLists(sheet,area,array,addArray,pendingArray,changeArray,chartArray);
        chainManager.addAll(addArray);
        changeTracker.addAll(changeArray);
        pendingList.addAll(pendingArray);
        chainManager.markDirty(chartArray);
        array.end();
    }
    /**
     * Range-member cells are skipped once iteration links are made, because recalcSheetRangeLists
     * handles the range records that intersect the same area. A FormulaException skips only the
     * cell that raised it.
     */
    private void recalcIterator(CellIterator iterator,DependencyCollector array,List addArray,List pendingArray,List changeArray,List chartArray){
        while (iterator.hasNext()){
            CellFormulaRecord cell = (CellFormulaRecord)iterator.next();
            int ID = workbook.getSheetTable().toRefIndex(cell.getSheetIndex());
            RecalcResult result;
            try {
                result = formulaDoc.calculateCell(cell);
                if (chainManager.isIterationEnabled())
                    updateDependents(cell,result);
                if (result.isRangeMember())
                    continue;
                if (result.needsChaining()){
                    // A chained cell is flagged dirty here, and it reaches the chain manager later
                    // through addArray.
                    cell.setDirty(true);
                    addArray.add(cell);
                }
                if (result.isTracked())
                    changeArray.add(cell);
                if (result.hasNames()){
                    List names = result.getNames();
                    for (int i=0;i<names.size();i++){
                        NamedRangeRecord record = (NamedRangeRecord)names.get(i);
                        record.addDependent(cell);
                    }
                }
                if (result.isPending())
                    pendingArray.add(cell);
                AreaRef[] newRefs = result.getReferences();
                if (newRefs != null){
                    cell.setReferences(newRefs);
                    boolean bool = false;
                    for (int nCount = 0;nCount < newRefs.length;nCount++){
                        if (applyToSheets(ID,cell,newRefs[nCount],nCount,(byte)3,array))
                            bool = true;
                    }
                    if(bool){
                        referenceIndex.add(cell);
                    }
                }
            } catch (FormulaException ex) {}
        }
    }
    /**
     * Range-record form of recalcIterator, for records that intersect the area. Each record is
     * registered under its own sheet's reference index with code 3.
     */
    private void recalcSheetRangeLists(SheetCells sheet,CellArea area,DependencyCollector array,List addArray,List pendingArray,List changeArray,List chartArray){
        CellRangeRecord range;
        CellRangeList list = sheet.getRangeRecords();
        CellRangeList records = list.findIntersecting(area);
        for (int nCount = 0;nCount < records.size();nCount++){
            range = (CellRangeRecord)records.get(nCount);
            int ID = workbook.getSheetTable().toRefIndex(range.getSheetIndex());
            RecalcResult result;
            try {
                result = formulaDoc.calculateCellRangeFormula(range);
                if (chainManager.isIterationEnabled())
                    updateDependents(range,result);
                if (result.needsChaining()){
                    range.setDirty(true);
                    addArray.add(range);
                }
                if (result.isTracked())
                    changeArray.add(range);
                if (result.hasNames()){
                    List names = result.getNames();
                    for (int i=0;i<names.size();i++){
                        NamedRangeRecord record = (NamedRangeRecord)names.get(i);
                        record.addDependent(range);
                    }
                }
                if (result.isPending())
                    pendingArray.add(range);
                AreaRef[] newRefs = result.getReferences();
                if (newRefs != null){
                    range.setReferences(newRefs);
                    boolean bool = false;
                    for (int i=0;i < newRefs.length;i++){
                        if (applyToSheets(ID,range,newRefs[i],i,(byte)3,array))
                            bool = true;
                    }
                    if(bool)
                        referenceIndex.add(range);
                }
            } catch (FormulaException ex) {}
        }
    }

    /**
     * Each pasted record is worked on through its clone, and the step taken depends on its type. A
     * null list does nothing.
     */
    public void pasteRecords(List list){
        FormulaItem node;
        if (list == null)
            return;
        for (int nCount = 0;nCount < list.size();nCount++){
            node = (FormulaItem)list.get(nCount);
            node = (FormulaItem)node.clone();
            SheetModel sheet  = (SheetModel)workbook.getSheet(node.getSheetIndex());
            if ((node instanceof NamedRangeRecord)){
                DefinedNameStore helper = workbook.getNameTable();
                NamedRangeRecord record = (NamedRangeRecord)node;
                // The stored name found at the pasted name's index gets the pasted definition
                // through the name table.
                int recNum = helper.indexOf(record);
                Object aObj = helper.get(recNum);
                helper.setFormula((NamedRangeRecord)aObj,record.getDefinition());
            }  else if (node instanceof ChartRecord){
                ChartRecord record = (ChartRecord)node;
                // The chart to update is the one held by the sheet shape with the pasted chart's
                // shape id. It is detached first and re-registered only after its series links
                // have been replaced.
                ChartShape shape = (ChartShape)ShapeUtils.findShape(sheet.getShapes(),record.getShapeId());
                ChartRecord old = (ChartRecord)shape.getChartHolder();
                recalcDependentChart(old);
                int seriesCount = old.getSeriesCount();
                // The loop runs over the existing chart's series count and reads the pasted
                // chart's series at the same positions.
                for (int n=0;n<seriesCount;n++){
                    LineChartSeries src = record.getSeries(n);
                    LineChartSeries dest = old.getSeries(n);
                    dest.setTitleLink((ChartLinkRecord)src.getTitleLink().clone());
                    dest.setValuesLink((ChartLinkRecord)src.getValuesLink().clone());
                    dest.setCategoriesLink((ChartLinkRecord)src.getCategoriesLink().clone());
                    dest.setBubbleSizesLink((ChartLinkRecord)src.getBubbleSizesLink().clone());
                }
                recalcChartRecord(old);
                old.refreshSeries();
            } else if (node instanceof CellRangeRecord){
                CellRangeRecord record = (CellRangeRecord)node;
                CellArea area = record.getArea();
                // Whatever is at the anchor, a range record or a formula cell, is detached first,
                // so that the old registrations do not stay alongside the pasted record's.
                CellRangeRecord range = (CellRangeRecord)sheet.getRangeRecords().findAt(area.getFirstRow(),area.getFirstCol());
                if (range != null)
                    recalcDependentRange(range);
                else{
                    CellEntry cell = sheet.getCell(area.getFirstRow(),area.getFirstCol());
                    if (cell instanceof CellFormulaRecord)
                        recalcDependentCell((CellFormulaRecord)cell);
                }
                // The pasted record is relocated to the sheet's range index at its anchor and then
                // evaluated and registered.
                short recNum = sheet.getRangeIndex(area.getFirstRow(),area.getFirstCol());
                record.relocate(workbook,record.getSheetIndex(),recNum);
                recalcRangeRecord(record);
            } else{
                CellFormulaRecord record = (CellFormulaRecord)node;
                CellEntry cell = sheet.getCell(record.getRow(),record.getCol());
                CellRangeRecord range = (CellRangeRecord)sheet.getRangeRecords().findAt(record.getRow(),record.getCol());
                if (range != null)
                    recalcDependentRange(range);
                else if (cell instanceof CellFormulaRecord)
                    recalcDependentCell((CellFormulaRecord)cell);
                // The existing occupant is detached before the pasted record is stored in the
                // cell, and the pasted record is then evaluated in its place.
                sheet.setCell(record.getRow(),record.getCol(),record);
                recalcCellRecord(record);
            }
        }
    }

    /**
     * Appends the area's cells and range records, then marks everything now in array, so that
     * later collections skip those items.
     */
    private void collectMarkedRangeCells(SheetModel sheet,CellArea area,List array){
        array.addAll(collectRangeCells(sheet, area));
        setFlags(array, true);
    }
    /**
     * bool picks which area's own cells seed the list. The dependents of area1 are marked again
     * after collectRangeDeps clears them, so collecting area2 skips items already present; all
     * marks are cleared on return.
     */
    public List computeRangeDependents(SheetModel sheet1, CellArea area1,SheetModel sheet2, CellArea area2, boolean bool){
        List returnList = new ArrayList();
        if (bool)
            collectMarkedRangeCells(sheet2,area2,returnList);
        else
            collectMarkedRangeCells(sheet1,area1,returnList);
        List area1Array = collectRangeDeps(sheet1,area1);
        setFlags(area1Array, true);
        List area2Array = collectRangeDeps(sheet2,area2);
        returnList.addAll(area1Array);
        returnList.addAll(area2Array);
        clearFlags(returnList);
        return returnList;
    }
    /**
     * The name "_FilterDatabase" is passed over. Every other item is detached, has its references
     * moved from area1 on sheet1 to area2 on sheet2, and is then re-evaluated as one batch.
     */
    private void refreshCellsInRange(SheetModel sheet1, CellArea area1, SheetModel sheet2, CellArea area2,List list){
        List array = new ArrayList();
        for (int nCount = 0;nCount < list.size();nCount++){
            FormulaItem node = (FormulaItem)list.get(nCount);
            if ((node instanceof NamedRangeRecord)){
                if ("_FilterDatabase".equals(((NamedRangeRecord)node).getName()))
                    continue;
                recalcDependentName((NamedRangeRecord)node);
            } else if (node instanceof ChartRecord){
                recalcDependentChart((ChartRecord)node);
            } else if (node instanceof CellRangeRecord){
                recalcDependentRange((CellRangeRecord)node);
            } else{
                recalcDependentCell((CellFormulaRecord)node);
            }
            node.moveReferences(workbook,sheet1.getIndex(),area1,sheet2.getIndex(),area2);
            array.add(node);
        }
        recalcCellBatch(array);
    }
    /**
     * Returns clones of the dependents of the area, in the order the reference trees yielded them.
     */
    public List cloneRangeRecords(SheetModel sheet,CellArea area){
        List list = collectRangeDeps(sheet,area);
        List returnList = new ArrayList();
        for (int nCount = 0;nCount < list.size();nCount++){
            FormulaItem node = (FormulaItem)list.get(nCount);
            node = (FormulaItem)node.clone();
            returnList.add(node);
        }
        return returnList;
    }

    /**
     * Clips to getLastColumn, while recalcRangePair and moveRangeBetweenSheets clip to
     * getMaxColumn.
     */
    private CellArea[] clipRangesToSheet(SheetModel sheet, CellArea[] areas) {
        int length = areas.length;
        CellArea[] returnVal = new CellArea[length];
        int maxRow = sheet.getMaxRow();
        int lastColumn = sheet.getLastColumn();
        for (int nCount = 0; nCount < length; nCount++) {
            CellArea area = areas[nCount];
            returnVal[nCount] = clipRange(area,maxRow,lastColumn);
        }
        return returnVal;
    }
    /**
     * Only the last row and column are clamped; the first row and column are kept. Example: rows
     * 5..9000 with maxRow 1000 become rows 5..1000.
     */
    private CellArea clipRange(CellArea area,int maxRow,int maxColumn){
        return new CellArea(area.getFirstRow(),area.getFirstCol(), Math.min(area.getLastRow(),maxRow), Math.min(area.getLastCol(),maxColumn));
    }
    /**
     * Cells and range records of all areas are gathered first and then evaluated and registered as
     * one batch.
     */
    private void recalcCellsInAreas(SheetModel sheet,CellArea[] areas){
        List list = new ArrayList();
        for (int nCount = 0;nCount < areas.length;nCount++){
            list.addAll(collectRangeCells(sheet, areas[nCount]));
        }
        recalcCellBatch(list);
    }
}
