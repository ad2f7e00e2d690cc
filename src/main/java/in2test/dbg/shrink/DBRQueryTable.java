package in2test.dbg.shrink;

import giis.portable.xml.tiny.XNode;
import giis.tdrules.query.Query;
import giis.tdrules.query.QueryAlias;
import giis.tdrules.query.QueryField;
import giis.tdrules.query.xml.XNodeList;
import giis.tdrules.store.ids.TableIdentifier;

import in2test.util.Str;

import java.util.ArrayList;
import java.util.List;

/**
 * A table as used inside a query structure, holding its definition/use/export names and its base,
 * other and group key sets.
 */
public class DBRQueryTable {

  public static final boolean LOG = false;

  // base table of this query table
  public DBRTable dbrTable=null; 
  // within QueryStructures this can be 1. a base table
  // 2. a base table in a group subquery which forms a group-by table
  // 3. another query table on which a query table is based
  // 4. a table inserted to build from a having clause a join to a base table in order to consolidate conditions
  public List<DBRQueryTable> baseTables=new ArrayList<DBRQueryTable>();

  //defines if this table is a copy of a base table which is a group-by table
  //normally this is case 1 and 2 as defined above
  private boolean isGroupbyTable=false;
  //only valid if isGroupbyTable set
  public boolean isGroupSubqueryTable=false;
  /**
   * The subquery kinds are only read together with isGroupbyTable.
   */
  public boolean isGroupSubqueryScalarTable=false;
  public boolean isGroupSubqueryMinMaxTable=false;
  //defines if this table is a copy of a base table which is based on a table 
  //extracted from a having expression (only indicates)
  //if isGroupByTable is true it is possible that this is true to
  private boolean isHavingTable=false;

  private DBRHavingExpression havingExpression=null;

  // data base query structure to which this table is included
  public DBRQuery dbrQuery=null;

  // stores the original definition, use and export names as text
  // the table name is the same for definition and export
  // the name used for this table e.g in [Table].Column is the alias or table name itself
  public DBRQueryNameSet tableNames=new DBRQueryNameSet();

  // this stores the keys which are used for the table only
  // key names are needed for use and for export where the definition name is not interessting here
  // concat names used where no own primary key exists,then the export names are merged (only useful in export)
  public DBRQueryKeySet baseKeys=new DBRQueryKeySet();

  /** Store all other keys which are defined by having clause 
   * necessary to join with group (base) table. */
  public DBRQueryKeySet otherKeys=new DBRQueryKeySet();

  /** Store group keys (group by statement). */
  public DBRQueryKeySet groupKeys=new DBRQueryKeySet();

  @Override
  public String toString() {
    // Precedence: a physical table name first, then min/max before the other group subquery
    // labels.
    String tableName;
    if (dbrTable != null)
      tableName = dbrTable.getName();
    else if (isGroupbyTable&&isGroupSubqueryMinMaxTable)
      tableName = "group table, subquery min/max";
    else if (isGroupbyTable&&!isGroupSubqueryTable)
      tableName = "groupby table";
    else if (isGroupbyTable)
      tableName = "group table, subquery"+(isGroupSubqueryScalarTable?", scalar":"");
    else if (isHavingTable)
      tableName = "having table: "+(havingExpression!=null?havingExpression.toString():"");
    else
      tableName = "no  physical table";
    return "DBRQueryTable.toString():\n" + "table: " + tableName + "\n    definitionName: " + tableNames.definition + "  Keys: "
        + Str.listToString(baseKeys.getDefinitionNames(), ",") + "\n    useName: " + tableNames.use + "  Keys: "
        + Str.listToString(baseKeys.getUseNames(), ",") + "\n    exportName: " + tableNames.export + "  Keys: "
        + Str.listToString(baseKeys.getExportNames(), ",");
  }

  /**
   * Same condition as isBaseKeyTable.
   */
  public boolean isBaseDerivedOrViewTable() {
    return !isGroupbyTable&&!isHavingTable;
  }

  /**
   * False when there is no physical table behind this entry.
   */
  public boolean isDerivedTable() {
    if (dbrTable!=null)
      return dbrTable.isDerivedTable();
    else
      return false;
  }

  public boolean isView() {
    if (dbrTable!=null)
      return dbrTable.isView();
    else
      return false;
  }

  public boolean isBaseKeyTableold() {
    if (dbrTable!=null)
      return dbrTable.isBaseTable();
    else
      return false;
  }

  /**
   * Looks only at direct base tables, not recursively.
   */
  public boolean containsGroupByTables() {
    for (int i=0;i<baseTables.size();i++)
      if (baseTables.get(i).isGroupByTable())
        return true;
    return false;
  }

  /**
   * @return true if it is a base table which defines base keys
   */
  public boolean isBaseKeyTable() {
    return !isGroupbyTable&&!isHavingTable;
  }

  public boolean isGroupByTable() {
    return isGroupbyTable;
  }

  public boolean isHavingTable() {
    return isHavingTable;
  }

  public DBRHavingExpression getHavingExpression() {
    return havingExpression;
  }

  // INITIALIZING FUNCTIONS
  // ----------------------

  // methods used intern to construct a query table
  // by construction all keys are filled
  private DBRQueryTable() {
  }

  /**
   * for isGroupByTable constructor
   * @param baseKeys
   * @param otherKeys
   * @param containsGroupByKeys
   * @param containsHavingFields
   * @param having
   */
  public DBRQueryTable(DBRQueryKeySet baseKeys, DBRQueryKeySet otherKeys, boolean containsGroupByKeys, boolean containsHavingFields,
      DBRHavingExpression having) {
    // The key set is kept by reference, not copied. A null otherKeys leaves the empty default.
    this.baseKeys=baseKeys;
    if (otherKeys!=null)
      this.otherKeys=otherKeys;
    isGroupbyTable=containsGroupByKeys;
    isHavingTable=containsHavingFields;
    havingExpression=having;
  }

  /**
   * Prepares other keys for join to base table (it also adds an own export column).
   * @param suffix of the base table
   * @param index number appended after the suffix
   * @return the other keys if it is no havingTable, else the other keys moved into the base keys
   */
  public DBRQueryKeySet consolidateHavingKeys(String suffix, int index) {
    // Export names are renamed in place: export "X", suffix "T", index 2 gives "X_T2". otherKeys
    // is then reset, so a repeated call returns an empty set and renames nothing again.
    if (this.isHavingTable()) {
      //prepare other keys for base table
      for (int i=0;i<otherKeys.size();i++)
        otherKeys.get(i).export+="_"+suffix+index;
      //add keys to be included in loop (and for export)
      this.baseKeys.add(otherKeys);
      DBRQueryKeySet retKeys=otherKeys;
      otherKeys=new DBRQueryKeySet();
      return retKeys;
    } else
      return otherKeys;
  }

  // use as first part in queryTable list and for important derived and view tables
  // here all key names are defined, but use and export defined by consolidation later
  public DBRQueryTable(DBRTable table, XNode xTable, String exportName) {
    // Use name is the alias if present, else the definition name.
    dbrTable=table;
    tableNames.definition=xTable.innerText();
    if (QueryField.field(xTable).hasAlias())
      tableNames.use=QueryField.field(xTable).getAlias();
    else
      tableNames.use=tableNames.definition;
    tableNames.export=exportName;
    // The generated alias is written into xTable, so the query itself changes. For export "T3" the
    // alias is "ALIASD_T3".
    if (table.isDerivedTable()&&!QueryField.field(xTable).hasAlias()) {
      //derived tables without alias get a generated one
      String newAlias="ALIASD_"+exportName;
      QueryField.field(xTable).setAlias(false, newAlias);
      tableNames.definition=newAlias;
      tableNames.use=newAlias;
    }
    // Base tables export keys by position ("K1", "K2"...); views and derived tables keep the
    // column name.
    for (int j=0;j<dbrTable.getKeyNames().length;j++) {
      DBRQueryNameSet key=new DBRQueryNameSet();
      key.definition=dbrTable.getKeyNames()[j];
      // Use names are qualified by the use name, e.g. "a.ID".
      key.use=tableNames.use+"."+dbrTable.getKeyNames()[j];
      if (!dbrTable.isView()&&!dbrTable.isDerivedTable())
        key.export=DBRQuery.concatTransformedColumnNames(tableNames.export,"K"+String.valueOf(j+1),j);
      else key.export=DBRQuery.concatTransformedColumnNames(tableNames.export,dbrTable.getKeyNames()[j],j);
      baseKeys.add(key);
    }
    // group keys of the table
    for (int j=0;j<dbrTable.getGroupKeyNames().length;j++) {
      DBRQueryNameSet key=new DBRQueryNameSet();
      key.definition=dbrTable.getGroupKeyNames()[j];
      key.use=tableNames.use+"."+dbrTable.getGroupKeyNames()[j];
      key.export=DBRQuery.concatTransformedColumnNames(tableNames.export,dbrTable.getGroupKeyNames()[j],j);
      groupKeys.add(key);
    }
  }

  // constructor used in query tables and query structures clone
  /**
   * Creates a new table for an existing table and an export name.
   * <li> The new table refers to the same DB table definition (baseKeys are adopted)
   * @param bottom
   * @param exportName
   */
  public DBRQueryTable(DBRQueryTable bottom, String exportName) {
    // Flags, having expression and query structure are shared with bottom, not copied.
    dbrTable=bottom.dbrTable;
    isGroupbyTable=bottom.isGroupbyTable;
    isGroupSubqueryTable=bottom.isGroupSubqueryTable;
    isGroupSubqueryScalarTable=bottom.isGroupSubqueryScalarTable;
    isGroupSubqueryMinMaxTable=bottom.isGroupSubqueryMinMaxTable;
    isHavingTable=bottom.isHavingTable;
    havingExpression=bottom.havingExpression;
    dbrQuery=bottom.dbrQuery;
    // For base key tables all three names become bottom's definition name, dropping any alias.
    // Needs a non-null dbrTable and bottom.baseKeys at least as long as its base key names.
    if (isBaseKeyTable()) {
      tableNames.set(bottom.tableNames.definition,bottom.tableNames.definition,bottom.tableNames.definition);
      for (int j=0;j<dbrTable.getBaseKeyNames().length;j++) {
        DBRQueryNameSet key=new DBRQueryNameSet();
        key.definition=dbrTable.getBaseKeyNames()[j];
        key.use=tableNames.use+"."+dbrTable.getBaseKeyNames()[j];
        key.export=DBRQuery.concatTransformedColumnNames(exportName,bottom.baseKeys.getExportName(j),j);
        baseKeys.add(key);
      }
    } else for (int j=0;j<bottom.baseKeys.size();j++) {
      DBRQueryNameSet key=new DBRQueryNameSet();
      key.definition=bottom.baseKeys.getDefinitionName(j);
      key.use=bottom.baseKeys.getUseName(j);
      key.export=DBRQuery.concatTransformedColumnNames(exportName,bottom.baseKeys.getExportName(j),j);
      baseKeys.add(key);
    }
    // Shared reference: later changes to either table's otherKeys affect both.
    otherKeys=bottom.otherKeys;
  }

  /**
   * to construct the clone of a query structure by the clone of the query table each table has to be cloned
   * explicitly in order to generate the necessary links any additional keys needed for further inclusions are
   * cloned too cloning the base keys in order to assure a link from intern keys (QK_K_99) to extern keys (data
   * table indices) even for joins to the key names of the first causing table a join table is rebuild during
   * building the query in doQuery(... dbQueryStructure) intern keys of a table are the set of keys which feed
   * a join table to a included table the base keys are the keys which is included in the next upper join the
   * export names of the keys are not changeable by the first constructor!
   * @param destSchema schema where the table of the clone is taken from
   * @param shareRows not used
   * @param cloneHavingExpression true if a clone should be created
   */
  public DBRQueryTable clone(DBRDataBase destSchema, boolean shareRows, boolean cloneHavingExpression) {
    // Key sets are cloned, the query structure is shared. The having expression is shared unless
    // cloneHavingExpression is set.
    DBRQueryTable qt=new DBRQueryTable();
    qt.isGroupbyTable=isGroupbyTable;
    qt.isGroupSubqueryTable=isGroupSubqueryTable;
    qt.isGroupSubqueryScalarTable=isGroupSubqueryScalarTable;
    qt.isGroupSubqueryMinMaxTable=isGroupSubqueryMinMaxTable;
    qt.isHavingTable=isHavingTable;
    qt.havingExpression=havingExpression;
    qt.dbrQuery=dbrQuery;//the query structure is shared, not cloned
    if (havingExpression!=null&&cloneHavingExpression)
      qt.havingExpression=havingExpression.cloneHavingExpression();
    qt.tableNames.set(tableNames.definition,tableNames.use,tableNames.export);
    qt.baseKeys=baseKeys.clone("");
    qt.groupKeys=groupKeys.clone("");
    qt.otherKeys=otherKeys.clone("");
    // Only base key tables are relinked, by name, to destSchema; other tables keep a null
    // dbrTable.
    if (qt.isBaseKeyTable())
      qt.dbrTable=destSchema.get(this.dbrTable.tableName);
    return qt;
  }

  /**
   * Replace a virtual table (view) or a table with a catalog/schema by a real DBRTable
   * with key adoption, then set an alias and replace the column names.
   * Keys without own primary keys must be adjusted by the select/exportset
   * @param thisQuery
   * @param xTable
   * @param tableNumber
   */
  public void replaceViewNamesAndSetAlias(Query thisQuery, XNode xTable, int tableNumber) {
    // With an alias only the table text is replaced; column references keep using the alias.
    String oldViewName = xTable.innerText();
    String newViewName = dbrTable.getGlobalName();
    if (QueryField.field(xTable).hasAlias())
      xTable.setInnerText(newViewName);
    else {
      TableIdentifier oldViewId=new TableIdentifier(oldViewName, true);
      // An unqualified old name becomes the alias, so columns like "v.col" still resolve after the
      // rename.
      if ("".equals(oldViewId.getCat()) && "".equals(oldViewId.getSch()))
        QueryAlias.setAlias(xTable,false,oldViewName);
      else {
        //but we need real names and prefer to remove the prefixes
        String newAlias="QKALIAS_T"+tableNumber;
        // Qualified names get a generated alias, e.g. "QKALIAS_T2". "cat.sch.v.c" becomes
        // "QKALIAS_T2.c".
        XNodeList allCols=thisQuery.getAllColumnReferences();
        for (int i=0;i<allCols.size();i++) {
          String oldColName = allCols.get(i).innerText();
          String newColName = replaceNameWithAlias(allCols.get(i).innerText(),oldViewName,newAlias);
          // Only references whose prefix was replaced are written back.
          if (!oldColName.equalsIgnoreCase(newColName))
            allCols.get(i).setInnerText(newColName);
        }
        tableNames.use=newAlias;
        for (int i=0;i<baseKeys.size();i++)
          baseKeys.get(i).use=replaceNameWithAlias(baseKeys.getUseName(i),oldViewName,newAlias);
        oldViewName=newAlias;
        QueryAlias.setAlias(xTable,false,oldViewName);
      }
      xTable.setInnerText(newViewName);
    }
    // Both names are reread from xTable so they reflect the global name and the alias just set.
    tableNames.definition=xTable.innerText();
    tableNames.use=QueryAlias.getAlias(xTable);
  }

  /**
   * Identifies a fieldName which starts with a oldTable-prefix
   * and overwrites this with the aliasName prefix.
   * @param field
   * @param oldTable
   * @param aliasName
   * @return the field name with the alias prefix, or unchanged if it has no oldTable-prefix
   */
  private String replaceNameWithAlias(String field, String oldTable, String aliasName) {
    // The dot is part of the prefix, so "vx.col" does not match table "v". The match is
    // case-insensitive: "V.col" with alias "A" gives "A.col".
    String oldPrefix=oldTable+".";
    if (field.toLowerCase().indexOf(oldPrefix.toLowerCase(),0)==0)
      field=aliasName+"."+field.substring(oldTable.length()+1);
    return field;
  }
}
