package in2test.dbg.shrink;

import giis.portable.xml.tiny.XNode;
import giis.tdrules.query.io.Keyword;
import giis.tdrules.query.xml.XHIterator;
import giis.tdrules.query.xml.XNodeList;

import in2test.util.Log;
import in2test.util.VirtualMemory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * 
 * This class is instantiated for every GROUP-BY evaluation. It is a recursive
 * class: if there are multiple GROUP-BYs, a DBRRunnerGroup will be recursively
 * instantiated for the level below, 0..N
 */
public class DBRRunnerGroup {

  public static boolean LOG = false;

  DBRResultSet rs;

  /**
   * this class stores the current map for this groupDepth
   * 
   */
  DBRRowMap currentRowMap = null;

  /**
   * This is the query object. The only function of this class in the
   * DBRRunnerGroup is to provide and manipulate the rows available as rowMaps
   * for having expressions evaluation.
   */
  DBRQuery dbq;

  /**
   * instance of the DBRRunner for the next subgroup level. It is null if the
   * current group is the lowest one
   */
  DBRRunnerGroup subGroup = null;

  /**
   * instance of the DBRRunner for the superGroup level. It is null if the
   * current group is the main group
   */

  DBRRunnerGroup superGroup = null;

  /**
   * the group depth
   * 
   */
  int groupDepth = 0;

  /**
   * number of rows evaluated for the current group (subgroup)
   */
  int rowInGroup = 0;

  /**
   * this stores a list of rows submaps representing a subset of a group that
   * evaluates TRUE for the having expression (to display in the results)
   */
  ArrayList<DBRRowMapHierarchy> rowSetSelected = new ArrayList<DBRRowMapHierarchy>();

  /**
   * this stores a list of rows submaps evaluated along the current subset.
   * Note: This would not be necessary for HAVING expressions that include only
   * aggregate functions. However it is required when the aggregate functions
   * are combined with normal fields, to allow displaying more than one snapshot
   * row when necessary.
   */
  LinkedList<DBRRowMapHierarchy> rowSetScrapped = new LinkedList<DBRRowMapHierarchy>();

  /**
   * A level moves EVALUATING -> TRIGGER when its HAVING turns true at a row end, then TRIGGER ->
   * EVALUATED at the next row begin; only beginGroup returns it to EVALUATING.
   */
  final int S_EVALUATING = 1;
  final int S_TRIGGER = 2;
  final int S_EVALUATED = 3;
  int evaluationState;

  /**
   * logic flag to evaluate one (true) sequence of group
   */
  boolean evaluationTrue = false;

  /**
   * this boolean flag is marks that this is the last row of the current group
   * (this is calculated at the row begin and evaluated at the row end)
   */
  boolean endOfSubgroup = true;

  /**
   * flag to check the having expression at the final group only not at every
   * row. It is triggered when the Having expression does not have fields at
   * all, neither aggregates nor standard fields
   */
  boolean modeWholeGroup = false;

  /**
   * cost to migrate from the current row (or subgroup) to the TRUE state,
   * currently used only at the lowest level of group.
   */
  int bestCost = Integer.MAX_VALUE;

  /**
   * this variable is a PRIVATE REFERENCE to the query's groupKeys; it is used
   * to detect the beginning and end of just this specific group, i.e. when the
   * key itself changes.
   */
  DBRQueryKeySet groupKeys = null;

  /**
   * fields referenced in the having clause. The field name can be different
   * from the name resulting in the query so it needs to be adjusted.
   */
  DBRQueryKeySet havingFields = null;

  /**
   * list of aggregate distinct column names found
   */
  List aggregateDistinctArguments = new ArrayList();

  /**
   * the having expression that is evaluated for a particular group (subgroup)
   * at the highest possible level.
   */
  DBRHavingExpression havingExpression = null;

  /**
   * keeps the key value for the current group. This is used to compare mapRow
   * to be evaluated including the group key field values, against the group
   * when the group key is available at a higher level it is necessary to have a
   * local copy of the values found at the group's row1
   */
  String[] currentGroup = null;

  @Override
  public String toString() {
    // groupKeys and havingFields must be set, as both are dereferenced here.
    return
      "DBRRunnerGroup, depth: " +
        groupDepth +
        ", Having Expression: " + (havingExpression == null ? "(null)" : this.havingExpression.toString()) +
        "\n***GroupKeys: " + this.groupKeys.toString() +
        "\n***HavingFields: " + this.havingFields.toString();
  }

  public String toString(boolean recursive) {
    if (!recursive) return this.toString();

    StringBuilder allGroups = new StringBuilder();
    allGroups.append(toString());
    DBRRunnerGroup thisGroup = this;
    while (thisGroup.subGroup != null) {
      allGroups.append("\n\n" + thisGroup.subGroup.toString());
      thisGroup = thisGroup.subGroup;
    }
    return allGroups.toString();
  }

  /**
   * constructor
   * 
   * @param currentSuperGroup
   *          instance of the DBRRunnerGroup corresponding to the GROUP-BY one
   *          level above the current group
   * @param level
   *          the group depth
   * @param rs
   *          the current result set
   * @param groups
   *          the fields used in this group-by
   * @param fields
   *          the fields used in the having expression
   * @param having
   *          the having expression, if any
   * @param modeWholeGroup
   *          it is true if there are no fields to process at this level, so the
   *          evaluation can be moved to the end of the group only
   */

  public DBRRunnerGroup(DBRRunnerGroup currentSuperGroup, int level, DBRResultSet rs, DBRQueryKeySet groups, DBRQueryKeySet fields,
    DBRHavingExpression having, boolean modeWholeGroup) {
    if (LOG) Log.write("DBRRunnerGroup.new: group level " + level);
    this.rs = rs;
    this.evaluationState = S_EVALUATING;
    this.modeWholeGroup = modeWholeGroup;
    this.groupKeys = groups;
    this.havingFields = fields;
    this.havingExpression = having;
    this.groupDepth = level;
    this.superGroup = currentSuperGroup;
    // Building levels top-down with the previous level as super group links the chain both ways,
    // so recursion can walk subGroup from the main group.
    if (this.superGroup != null) this.superGroup.subGroup = this;
    if (this.havingExpression != null) {
      // A HAVING without a root, or with an empty root, counts as no HAVING, so hasHaving skips it
      // and evaluation takes the no-having path.
      if (this.havingExpression.getRoot() == null) this.havingExpression = null;
      else if (this.havingExpression.getRoot().firstChild() == null) this.havingExpression = null;
    }

  }

  /**
   * apply the field transformation to fields used in the having expression. It
   * also adjust the correlated fields taking into account mapping of columns
   * and table alias.
   */
  public void resolveHavingExpressions() {
    if (LOG) Log.write("DBRRunnerGroup.resolveHavingExpressions: group level " + groupDepth);
    if (havingExpression != null) {
      if (LOG) Log.write("DBRRunnerGroup.resolveHavingExpressions: Having expression (before transform): " + havingExpression.toString());
      if (LOG)
        Log.write("DBRRunnerGroup.resolveHavingExpressions: Correlated Fields (before transform): " + havingExpression.getCorrelatedFields().toString());
      // Names are transformed before the DISTINCT arguments are collected, so the names saved
      // below are the ones looked up later in the row maps.
      havingExpression.transformHavingFieldNames(this.havingFields);
      havingExpression.transformCorrelatedFieldNames(this.havingFields);

      // now check the arguments of the DISTINCT aggregates in the expression
      XNodeList aggrDistinct = havingExpression.getAllHavingArguments(havingExpression.getRoot(), havingExpression.getCorrelatedFields(), true);
      // save names of distinct arguments
      for (int i = 0; i < aggrDistinct.size(); i++) {
        // Each DISTINCT argument is kept once even if several aggregates use it.
        if (!this.aggregateDistinctArguments.contains(aggrDistinct.get(i).innerText())) this.aggregateDistinctArguments.add(aggrDistinct.get(i).innerText());
      }

    }
    // substitute all EXISTS with TRUE (1=1) so it will pass any upper groups.
    if (havingExpression != null) {
      XHIterator xhi = new XHIterator(havingExpression.getRoot());
      while (xhi.hasNext()) {
        if (Keyword.key(xhi.getNode()).is(Keyword.KW_EXISTS)) {
          // The EXISTS node becomes a parenthesis holding 1=1, and its new children are skipped so
          // the iterator does not walk into the replacement.
          xhi.getNode().setInnerXml("1<eq/>1");
          xhi.renameNode("par");
          xhi.skipChildren();
        }
      }
      if (LOG) Log.write("DBRRunnerGroup.resolveHavingExpressions: Having expression: " + havingExpression.toString());
    }
    if (LOG) Log.write("DBRRunnerGroup.resolveHavingExpressions: Group Keys:   " + groupKeys.toString());
    if (LOG) Log.write("DBRRunnerGroup.resolveHavingExpressions: HavingFields: " + havingFields.toString());
  }

  /**
   * get the result set
   * 
   * @return the currently used result set instance
   */
  public DBRResultSet getResultSet() {
    return rs;
  }

  /**
   * set the result set
   * 
   * @param rs
   *          result set instance
   */
  public void setResultSet(DBRResultSet rs) {
    this.rs = rs;
    // Every level must read the same result set, since group ends are detected by comparing keys
    // on it.
    if (subGroup != null) {
      subGroup.setResultSet(rs);
    }
  }

  /**
   * This method is invoked by the application in order to go to the next valid
   * TRUE group. It resets the data structures so that the new group can be
   * processed.
   * 
   * @param dbq
   *          instance of the DBRQuery
   * 
   */
  public void beginGroup(DBRQuery dbq) {
    if (LOG) Log.write("DBRRunnerGroup.beginGroup: group depth " + groupDepth);
    evaluationState = S_EVALUATING;
    endOfSubgroup = false;
    bestCost = Integer.MAX_VALUE;
    this.dbq = dbq;
    // The key of the group's first row; evaluateEndOfSubGroup compares the following rows against
    // it.
    this.currentGroup = rs.getRow(groupKeys.getExportNames());
    rowInGroup = 0;
    // New lists instead of clearing, because hierarchies built earlier may hold the old
    // rowSetSelected as their subMaps.
    this.rowSetSelected = new ArrayList<DBRRowMapHierarchy>();
    this.rowSetScrapped = new LinkedList<DBRRowMapHierarchy>();
    this.evaluationTrue = false;
    if (havingExpression != null) havingExpression.reset();
    // Resets every lower level as well, so a new upper group always starts fresh subgroups.
    if (subGroup != null) subGroup.beginGroup(dbq);
  }

  /**
   * method invoked by DBRRunner when the desired number of group has been
   * processed
   */
  public void endGroup() {
    // After this, rows cannot be processed until beginGroup creates the lists again.
    this.rowSetSelected = null;
    this.rowSetScrapped = null;
    if (subGroup != null) subGroup.endGroup();
  }

  /**
   * Returns true if any of the groups still have something to evaluate with the
   * Having expression.
   */
  public boolean hasHaving() {
    if (havingExpression != null) return true;
    else if (subGroup != null) return subGroup.hasHaving(); // try recursive
    else return false;

  }

  /**
   * Process the row begin for a selected group row. This method basically
   * creates the rowMap instances and then invoke the method recursively for
   * every row mapped found.
   * 
   * @param rowNum
   *          the current row number
   * @return true if a one group found as TRUE
   */
  public boolean processRowBegin(int rowNum) {
    if (LOG) Log.write("DBRRunnerGroup.processRowBegin: row number " + rowNum);

    // dbq is only set by beginGroup, so beginGroup must have run before the first row.
    DBRRowMap map = dbq.getRowMap(rs);
    this.processCurrentRow(map);
    return this.evaluationTrue;
  }

  /**
   * process a given group row level (recursively). The method stores the mapped
   * rows for comparison.
   * 
   * @param map
   *          \DBRRowMap: map of currently processing row
   */
  public void processCurrentRow(DBRRowMap map) {
    // if this is the BEGINNING or a new group, reset it first.
    if (endOfSubgroup) this.beginGroup(this.dbq);

    // at the highest level or when the EXISTS is processed at the
    // lowest level, force the
    // state to EVALUATED so it will flag it to the parent group IF
    // TRUE.
    if (evaluationState == S_TRIGGER) {
      // A level that turned true stops collecting rows for the rest of its group; the parent sees
      // TRIGGER during the row end that set it, not afterwards.
      evaluationState = S_EVALUATED;
    }
    // nothing to do if this branch was already True
    if (evaluationState == S_EVALUATING) {
      // store this row for the construction of the main group.

      // store the current row number and "current row" state
      rowInGroup++;
      if (LOG) Log.write("DBRRunnerGroup.processCurrentRow: group depth " + groupDepth + " row number " + rowInGroup);
      // The subgroup receives the same map instance, so column values added to it are seen at
      // every level.
      currentRowMap = map;

      // now add all the hierarchy to the submaps (pre-order) recursively. If
      // there is no subGroup, add the map as-is.
      if (this.subGroup != null) {
        this.subGroup.processCurrentRow(currentRowMap);
      }
    }

  }

  /**
   * mark the row as evaluated. This is used to recall what has been evaluated
   * for the next iteration.
   */
  public void processRowEnd() {
    // mark this row as evaluated for this group (subgroup)
    evaluateEndOfSubGroup(false);
  }

  /**
   * Evaluate if this row was the last row of its group. A group is considered
   * "ended" if the end of dataset is reached or the one of the key fields of
   * the current group occurs. (A group key is the set of fields, with the same
   * value, that eventually will be used for grouping before their respective
   * aggregates are applied). This logic is applied at every level of the group
   * independently.
   * 
   * @param forceGroupChange
   *          true if this is the end of a subgroup of the current level,
   *          therefore making this an end of group
   * 
   */
  public void evaluateEndOfSubGroup(boolean forceGroupChange) {
    if (LOG) Log.write("DBRRunnerGroup.evaluateEndOfSubGroup: group depth " + groupDepth + " row number " + rowInGroup);
    // compares "next" group with current group

    if (this.rs.hasNext()) {
      // Key of the row read from the result set, compared element by element with the current
      // group key.
      String[] nextGroup = rs.getRow(groupKeys.getExportNames());
      if (forceGroupChange) {
        // When the upper level ends its group, this level ends too, whatever its own key says.
        this.endOfSubgroup = true;
      }
      else {
        // get the group key on the current row.
        if (!Arrays.equals(this.currentGroup, nextGroup)) {
          // at the end of subgroup, evaluate the state wrt Having and
          // as it was not true, reset the state.
          this.endOfSubgroup = true;
        }
        else {
          this.endOfSubgroup = false;
        }
      }

    }
    else {
      // set to true if the upper level is not forced to change
      this.endOfSubgroup = true;
    }
    // avoid processing of end of group if the group is false.
    if (this.subGroup != null) {
      // Lower levels are evaluated first, so their state and end flag are current when this level
      // checks them below.
      this.subGroup.evaluateEndOfSubGroup(endOfSubgroup);
    }
    if (this.subGroup == null) {
      // trigger the evaluation of the current row only if the row is at
      // the end of group
      if (evaluationState == S_EVALUATING) {
        // The lowest level evaluates every row while still evaluating, not only at the group end.
        this.evaluateCurrentRowSubGroup();
        if (evaluationTrue) {
          this.evaluationState = S_TRIGGER;
        }
      }
    }
    else {
      // capture the condition where a sub group is TRUE but the
      // current group will change with the next row, so the evaluation
      // must be executed NOW for the current group-by.
      if (evaluationState == S_EVALUATING) {
        // trigger if a subgroup has been evaluated as true OR if it is
        // at the end and the last evaluation was false
        if ((this.subGroup.evaluationState == S_TRIGGER) || ((this.subGroup.evaluationState == S_EVALUATING) && this.subGroup.endOfSubgroup)) {
          // An upper level evaluates only when its subgroup has just turned true, or has ended
          // while still false.
          this.evaluateCurrentRowSubGroup();
          if (this.evaluationTrue) this.evaluationState = S_TRIGGER;
        }
      }
    }

  }

  /**
   * this method execute the evaluation of the current row for the having
   * expression
   */
  public void evaluateCurrentRowSubGroup() {

    // if the lower group was evaluated as TRUE or any of its children, no
    // more changes are done.
    if (evaluationTrue) return;

    if (LOG) Log.write("DBRRunnerGroup.evaluateCurrentRowSubGroup: group depth " + groupDepth + " row number " + rowInGroup);

    // preliminary evaluation to see if thereis something to evaluate
    // now create the hierarchy (parent + children)
    List<DBRRowMapHierarchy> rowSetAdded = new ArrayList<DBRRowMapHierarchy>();

    boolean hasHaving = this.havingExpression != null;
    boolean needsRowSetScrapped = false;

    // A HAVING whose root is missing is handled as no HAVING.
    if (hasHaving && this.havingExpression.getRoot() == null) hasHaving = false;

    if (!hasHaving) {

      // Every row is selected and the level becomes true only at the group end, so the whole group
      // is kept.
      if (this.modeWholeGroup) {
        // just add this row to the selected rowSet an do nothing
        // more until going to the next group.
        this.rowSetSelected.add(new DBRRowMapHierarchy(currentRowMap, this, this.subGroup));
        if (endOfSubgroup) {
          this.evaluationTrue = true; // force evaluation to true
        }
        return;

      }
      // if no Having, then need to find the lowest cost.
      // !!!this code is NOT fully correct. The problem is
      // how to find a way to detect what
      // rowSetSelected has the lowest cost and is NOT already a complete set
      // (or has no common columns). If doing this, then the function
      // dbq.getCost could be moved inside the dbq.add() (and rename to
      // dbq.add(row,autoremove,lowerCost) to know if a new cost better than the
      // best has been added.
      // There is another problem on calling "Having" at the end when the group
      // is not true yet, as the added rows should be removed at some point.

      // create HERARCHY for subgroup
      DBRRowMapHierarchy rowSetCandidate = new DBRRowMapHierarchy(currentRowMap, this, this.subGroup);

      // transform the MAIN (temporary) values into a DBRRowMapHierarchy
      // instance and check/add if

      this.dbq.clear();
      // dbq holds only this candidate, so the cost measured is for this single row on its own.
      this.dbq.add(rowSetCandidate);

      int currentCost = this.dbq.getCost();
      // A strictly lower cost is needed, so among equal costs the earliest row stays selected;
      // cost 0 ends the search at once.
      if (currentCost < this.bestCost) {
        this.bestCost = currentCost;
        this.rowSetSelected.clear();
        this.rowSetSelected.add(rowSetCandidate);
      }
      // check if the end of the group has been reached, in that case, set
      // evaluate as true
      if (this.endOfSubgroup || (this.bestCost == 0)) {
        this.evaluationTrue = true; // force evaluation to true
      }

      return;

      /*
       * In order to find the lowest cost selection that can generate the group,
       * it is necessary to process different combinations. one way is to try
       * adding the current row to the selected set and compare the cost is
       * improved or not. The newest cost os stored in the best cost and set the
       * evaluation nextDeleted to TRUE if 0 is reached.
       */

    }
    else {
      // first: check if there is at least one distinct aggregate. If
      // there is no such thing but we
      // need to add one and later we found a duplicated. Then we
      // rollback to the state before the deleted row started.
      if (aggregateDistinctArguments.isEmpty()) { //

        // we are assuming we never duplicate a row even if there is no
        // distinct aggregate

        DBRRowMapHierarchy hmap = new DBRRowMapHierarchy(currentRowMap, this, this.subGroup);
        rowSetAdded.add(hmap);

      }
      else {
        // this is the case where we have a distinct aggregate. We
        // need to check if we have dups.
        needsRowSetScrapped = true; // flag as what needs to do to save the
                                    // scrapped options in case we need to roll
                                    // back
        // now check if we had a dup

        // store the original row.
        rowSetAdded.add(new DBRRowMapHierarchy(currentRowMap, this, this.subGroup));

        // For each DISTINCT argument at most one scrapped row with the same value is rescued,
        // searching from the newest scrapped entry back.
        for (int i = 0; i < aggregateDistinctArguments.size(); i++) {
          // check if the value is duplicated with a value in the save
          // rowSet
          String colName = (String) aggregateDistinctArguments.get(i);
          // Throws if the argument column is not in the row map.
          String targetValue = currentRowMap.getString(colName);
          ListIterator<DBRRowMapHierarchy> scrappedIterator = rowSetScrapped.listIterator(rowSetScrapped.size());
          while (scrappedIterator.hasPrevious()) {
            DBRRowMapHierarchy scrapped = scrappedIterator.previous();
            DBRRowMap argMap = scrapped.map;
            String argValue = argMap.getString(colName);

            if (targetValue.equals(argValue)) {
              // dup, so we need to rescue it and remove it from
              // the saved values.
              rowSetAdded.add(scrapped.cloneMapHierarchy());
              if (LOG) Log.write("DBRRunnerGroup.evaluateCurrentRowSubGroup: Rescue duplicate column " + colName + "=" + argValue);
              scrapped.clear();
              scrappedIterator.remove();
              break;
            }
          }
        }

      }
      // add all
      rowSetSelected.addAll(rowSetAdded);
      for (int i = 0; i < rowSetSelected.size(); i++) {
        if (LOG) Log.write("Adding rowset[" + i + "]: " + rowSetSelected.get(i).toString());
      }
      // evaluate the Having. We must pass the array of nextDeleted
      // hierarchies to the having evaluation.
      DBRHavingExpression.FValue val = this.havingExpression.eval(this, this.getMainRowMaps(this.rowSetSelected));
      if (LOG) Log.write("    Current fitness: " + val.fitness + "   Current value: " + val.value);

      if (val.isTrue()) {
        if (LOG) Log.write("DBRRunnerGroup.evaluateCurrentRowSubGroup: Having is true, group depth " + groupDepth + " found at row " + rowInGroup + " (group size: " + this.rowSetSelected.size() + ")");
        // remove redundant rows 
        removeRedundantRows(needsRowSetScrapped);
        // tell the other subgroups to not continue with the evaluation
        this.evaluationTrue = true;
        return;
      }
      // not true, remove the added rows (do the check by size)
      if (LOG)
        Log.write(
          "DBRRunnerGroup.processCurrentRow: Having evaluation group depth " + groupDepth +
            " for row " + rowInGroup + " (group size: " + this.rowSetSelected.size() + ")" +
            ", fitness=" + val.fitness);
      // With positive fitness the added rows stay selected for the next rows; only fitness 0 or
      // less rolls them back.
      if (val.fitness > 0) return;

      for (int i = 0; i < rowSetAdded.size(); i++) {
        // The added rows were appended last, so they are removed from the end; for example 2 added
        // rows of 5 selected removes indexes 4 and then 3.
        int rowSetIndex = rowSetSelected.size() - 1;
        // if we need the row_set, do not delete the row just yet (move
        // to scrap list). This option works in all cases even when using
        // StatementQuery when the previo rows can't be updated.
        if (needsRowSetScrapped) {
          // add and "copy " to the scrapped list of rows
          DBRRowMapHierarchy oldMap = rowSetSelected.get(rowSetIndex);
          rowSetScrapped.add(oldMap.cloneMapHierarchy());
        }
        rowSetSelected.get(rowSetIndex).clear();
        rowSetSelected.remove(rowSetIndex);
      }

      if (needsRowSetScrapped) {
        // Runs only when rows were moved to the scrapped list.
        this.checkMemoryAndReduceScrapped();
      }

    }
  }

  /**
   * blockSize is 1000. maxMemory is MAX_MEMORY squared over 100, e.g. 80 gives 80*80/100 = 64,
   * compared against the used memory reported by VirtualMemory.
   */
  private void checkMemoryAndReduceScrapped() {
    // check every 1000 rows in norder to check memory and remove some
    // scrapped (those not required for possible changes)
    int blockSize = 10000 / 10;
    // convert to current maxMemory in bytes
    int maxMemory = DBRParameters.MAX_MEMORY * DBRParameters.MAX_MEMORY / 100;

    long currentSize = rowSetScrapped.size();

    // Checks only when the size is a multiple of 1000 and at least MIN_SCRAPPED_ROWS + 1000; e.g.
    // with a minimum of 5000, first at 6000.
    if (currentSize % blockSize == 0 && currentSize >= DBRParameters.MIN_SCRAPPED_ROWS + blockSize) {
      // run the memory check only if the current size is above the limit or
      // the modulo is 0, i.e. process it every 1k entries
      // if this fails, do nothing, continue and report some message at
      // the end
      VirtualMemory vm = new VirtualMemory();

      if (vm.getMemoryUsed() >= maxMemory) {
        Log.writeAlways("Shrinking rowSetScrapped. Current size: " + currentSize);
        // remove 1k
        ListIterator<DBRRowMapHierarchy> scrappedIterator = rowSetScrapped.listIterator();
        // Drops up to 1000 of the oldest scrapped rows from the head, keeping the newest ones that
        // duplicate rescue searches first.
        for (int i = 0; scrappedIterator.hasNext() && i < blockSize; i++) {
          DBRRowMapHierarchy scrapped = scrappedIterator.next();
          scrapped.clear();
          scrappedIterator.remove();
        }
      }
    }
  }

  /**
   * This method iterates on the rows of rowSetSelected and generates all
   * possible combinations of the set, removing duplicates.
   * 
   * @param needsRowSetScrapped
   *          boolean ::: true if data must be retained in a scrapped list as it
   *          might be needed later
   */
  private void removeRedundantRows(boolean needsRowSetScrapped) {

    // extract duplicates. This is done by getting to a true condition by
    // removing, one at a time, all elements in the set that can be taken out.
    int initialSize = rowSetSelected.size();
    // One row or none cannot be reduced further.
    if (initialSize <= 1) return; // no other list to check against so return
    for (int i = 0; i < initialSize; i++) {
      // Evaluated with index i; when still true, the row at i is dropped.
      DBRHavingExpression.FValue val = this.havingExpression.eval(this, this.getMainRowMaps(this.rowSetSelected), i);
      if (val.isTrue()) {
        // if we need the row_set, do not delete the row just yet (move to
        // scrap list). This option works in all cases even when using
        // StatementQuery when the previo rows can't be updated.
        if (needsRowSetScrapped) rowSetScrapped.add(rowSetSelected.get(i).cloneMapHierarchy());
        // this element is redundant, remove it to be sure the new set is
        // cleaned up
        rowSetSelected.get(i).clear();
        rowSetSelected.remove(i);
        // At most one row is removed per pass, so indexes stay valid; the recursive call below
        // starts again on the smaller set.
        break; // the loop
      }
    }
    // run again if something is removed
    if (rowSetSelected.size() != initialSize) removeRedundantRows(needsRowSetScrapped);

  }

  /**
   * adjust the main map from hierarchy maps
   * 
   * @param hmaps
   *          list of DBRRowMapHierarchy objects
   * @return list of DBRRowMap that can be passed to the DBRHavingExpression
   */
  private List<DBRRowMap> getMainRowMaps(List<DBRRowMapHierarchy> hmaps) {
    List<DBRRowMap> maps = new ArrayList<DBRRowMap>();
    for (int i = 0; i < hmaps.size(); i++) {
      maps.add(hmaps.get(i).map);
    }
    return maps;
  }

  /**
   * This class stores a hierarchy of RowMaps. On each level of the hierarchy
   * the available fields depends on the group. One level of hierarchy could be
   * just one level of groups, i.e. not considering the submaps, or it can be
   * one level with all the subsets (subgroups), i.e. recursively from a single
   * group to the lowest one.
   * 
   *
   */
  public class DBRRowMapHierarchy {
    /**
     * map associated to this hierarchy level
     */
    public DBRRowMap map = null;

    /**
     * list of maps associated to the subgroups
     */
    public List<DBRRowMapHierarchy> subMaps = new ArrayList<DBRRowMapHierarchy>();

    /**
     * constructor
     * 
     * @param map
     *          \DBRRowMap: associated map for the current level
     * @param group
     *          DBRRunnerGroup: the corresponding group instance associated to
     *          the subgroups
     */
    public DBRRowMapHierarchy(DBRRowMap map, DBRRunnerGroup group) {
      this.map = map;
      // The group's rowSetSelected list is shared, not copied.
      if (group != null) this.subMaps = group.rowSetSelected;
    }

    /**
     * constructor a hierarchy map with the available maps including the
     * correlated fields.
     * 
     * @param map
     *          \DBRRowMap: associated map for the current level
     * @param mainGroup
     *          DBRRunnerGroup: the parent group
     * @param subGroup
     *          DBRRunnerGroup: the subGroup to be transformed into the hierarchy
     *          levels. If the list of subMaps have only one element, the map is
     *          this element
     */
    public DBRRowMapHierarchy(DBRRowMap map, DBRRunnerGroup mainGroup, DBRRunnerGroup subGroup) {
      this.map = new DBRRowMap();
      if (subGroup != null) {
        // Kept only when either level has no HAVING; both other paths below replace this map.
        if (subGroup.rowSetSelected.size() == 1) {
          this.map = subGroup.rowSetSelected.get(0).map;
        }
      }

      this.subMaps = new ArrayList<DBRRowMapHierarchy>();
      if (subGroup == null) {
        this.map = map;
      }
      else {
        // find correlated elements :
        //
        if (mainGroup.havingExpression != null && subGroup.havingExpression != null) {
          // The subgroup's selected list is shared, so it must not be cleared while this hierarchy
          // is in use.
          this.subMaps = subGroup.rowSetSelected;
          // execute the correlated list to the override list
          // since it is fed from correlated fields.
          Map correlatedMap = new HashMap();
          for (int i = 0; i < subGroup.havingExpression.getCorrelatedFields().size(); i++) {
            XNode correlatedField = subGroup.havingExpression.getCorrelatedFields().get(i);
            String correlatedFieldAlias = subGroup.havingExpression.getCorrelatedFieldsAlias().get(i);
            if (LOG)
              Log.write(
                "DBRRowMapHierarchy: Evaluating correlated field: " + correlatedField.toString() +
                  " alias " + correlatedFieldAlias);
            // The correlated field's alias is turned into the super group's export name, the key
            // the parent HAVING reads.
            String superGroupField = subGroup.superGroup.havingFields.getExportNameForDefinition(correlatedFieldAlias);
            if (LOG) Log.write("DBRRowMapHierarchy: Evaluating mapped to: " + superGroupField);
            // The correlated field is computed over the subgroup's selected rows only.
            DBRHavingExpression.FValue val = subGroup.havingExpression.evalNoLogical(correlatedField, getMainRowMaps(subGroup.rowSetSelected));
            if (LOG) Log.write("DBRRowMapHierarchy: computed value: " + val.toString());
            // Stored as text, since DBRRowMap.getString casts column values to String.
            correlatedMap.put(superGroupField, val.value.toString());
          }
          this.map = map;
          // The passed map is changed in place, so the correlated values also appear in the
          // caller's current row map.
          this.map.addColumnValues(correlatedMap);
        }
        else {
          this.subMaps = subGroup.rowSetSelected;
        }

      }
    }

    public DBRRowMapHierarchy cloneMapHierarchy() {
      // Returns this instance, so lists holding a "clone" share one object.
      return this;

    }

    /**
     * Does nothing, so a hierarchy removed from one list stays usable where it is still held.
     */
    public void clear() {

    }

    /**
     * return the number of submaps
     * 
     * @return number of submaps
     */
    public int getSubMapsCount() {
      if (this.subMaps == null) return 0;
      else return this.subMaps.size();
    }

    public String toString() {
      StringBuilder str = new StringBuilder();
      str.append(this.map.toString());
      for (int i = 0; i < this.subMaps.size(); i++) {
        str.append("\n  " + "Submap " + i + " " + this.subMaps.get(i).toString());
      }
      return str.toString();
    }

  }

}
