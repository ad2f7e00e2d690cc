package in2test.dbg.shrink;

import giis.portable.xml.tiny.XNode;
import giis.tdrules.query.Query;
import giis.tdrules.query.QueryField;
import giis.tdrules.query.io.QueryWriter;
import giis.tdrules.query.xml.XHIterator;
import giis.tdrules.query.xml.XNodeList;
import giis.tdrules.store.ids.ColumnIdentifier;
import giis.tdrules.store.stypes.StoreType;

import in2test.sql.query.SQLQueryFactory;

/**
 * Implementation of several SQL query optimizations.
 */
public class DBRQueryOptimizer {
	
  /**
   * Dialect of the target store; every limit clause and rank function below is taken from it.
   */
  public StoreType currentDBMS;
	
	
  public DBRQueryOptimizer(DBRDataBase db) {
    currentDBMS=db.getSchemaReader().getDbmsType();
  }
  public DBRQueryOptimizer(StoreType dbms) {
    currentDBMS=dbms;
  }
	
  //-----------------------------------------------------------------------------------------
  
  /**
   * Insert SQL-LIMIT clause into sql query
   * @param sql the Query to send to the server
   * @param maxRows number of rows in result, needs to be > 0
   * @param alias Alias of the subselect (only needed for the subselect approach)
   * @return the enhanced query
   * @see #getSQLLimit(String,long)
   * @see #getMaxRowCondition(long)
   * @see #getMaxRowSelectClause(long)
   */
  public String getSQLLimit(String sql, long maxRows, String alias) {
    // Both forms are fetched up front. The select-clause form wins when both exist; the subselect
    // condition is only a fallback.
    String maxRowsSelect=currentDBMS.getMaxRowSelectClause(maxRows);
    String maxRowsCondition=currentDBMS.getMaxRowCondition(maxRows);

    // Trimmed so the SELECT prefix test sees the keyword at position 0. The trimmed text is
    // returned even when nothing is inserted.
    sql=sql.trim();
    // DISTINCT must be tested before plain SELECT, or the option would land between SELECT and
    // DISTINCT. With option X, "select distinct a from t" becomes "SELECT DISTINCT X a from t".
    // Text not starting with SELECT is left unchanged, as is any query when maxRows<=0.
    if (maxRows>0 && !maxRowsSelect.equals("")) { //LIMIT clause in select
      //first select
      if (sql.length()>=15 && sql.substring(0,15).equalsIgnoreCase("SELECT DISTINCT"))
        sql="SELECT DISTINCT "+maxRowsSelect+sql.substring(15,sql.length());
      else if (sql.length()>=6 && sql.substring(0,6).equalsIgnoreCase("SELECT"))
        sql="SELECT "+maxRowsSelect+sql.substring(6,sql.length());
    } else if (maxRows>0 && !maxRowsCondition.equals("")) {
      //Subselect for all other dbms types
      sql="SELECT * FROM (\n "+sql+"\n )";
      // The alias must not be null; an empty alias wraps the query without naming the derived
      // table.
      sql+=!alias.equals("")?" "+alias.trim():"";
      sql+=" WHERE "+maxRowsCondition;
    }
    return sql;
  }
  /**
   * Insert SQL-LIMIT clause into sql query, using the alias QKTOP for the subselect.
   * @param sql the Query to send to the server
   * @param maxRows number of rows in result
   * @return the enhanced query
   * @see #getSQLLimit(String,long,String)
   */
  public String getSQLLimit(String sql, long maxRows) {
    // QKTOP is the fixed alias for the wrapping subselect.
    return getSQLLimit(sql,maxRows,"QKTOP");
  }
  /**
   * Get condition for limit rows after a completed query. Used for SQL-Servers which do
   * not support the limit in the select-clause.
   * @param maxRows number of allowed rows
   * @return sql-condition. Empty when no replacement found.
   * @see StoreType#getMaxRowCondition(long)
   */
  public String getMaxRowCondition(long maxRows) {
    return currentDBMS.getMaxRowCondition(maxRows);
  }
  /**
   * Get select-Option for limit rows, placed directly in the select clause.
   * Other SQLServer need later subselect (@see {@link #getSQLLimit(String, long)})
   * @param maxRows number of allowed rows
   * @return sql-select-option. Empty when no replacement found.
   * @see StoreType#getMaxRowSelectClause(long)
   */
  public String getMaxRowSelectClause(long maxRows) {
	  return currentDBMS.getMaxRowSelectClause(maxRows);
  }
  /**
   * Check if the current SQL-Server supports and the parameter-options are set.
   * @return true when active, else false
   */
  public boolean getLimitGroupNumber() {
    // Active only when the parameter is positive and the dialect yields at least one limit form
    // for it.
    return DBRParameters.LIMIT_GROUP_NUM > 0 && 
		(!currentDBMS.getMaxRowCondition(DBRParameters.LIMIT_GROUP_NUM).equals("") || !currentDBMS.getMaxRowSelectClause(DBRParameters.LIMIT_GROUP_NUM).equals(""));
  }
  /**
   * Wrapper function for SQL limit. Uses parameter LIMIT_GROUP_NUM
   * @param sql
   * @return Updated query as SQL, plain text
   * @see #getSQLLimit(String, long)
   */
  public String getSQLLimitGroupNumber(String sql) {
    return getSQLLimit(sql,DBRParameters.LIMIT_GROUP_NUM);  
  }
 
  /**
   * Wrapper function for SQL limit. Uses the given limit
   * @param sql
   * @param limit
   * @return Updated query as SQL, plain text
   * @see #getSQLLimit(String, long)
   */
  public String getSQLLimitGroupNumber(String sql,long limit) {
    return getSQLLimit(sql,limit);  
  }  
  /**
   * Check if the current SQL-Server supports and the parameter-options are set.
   * @return true when active, else false
   */
  public boolean getLimitQueryNumber() {
    return DBRParameters.OLD_LIMIT_QUERY_ROWS > 0 && 
    (!currentDBMS.getMaxRowCondition(DBRParameters.OLD_LIMIT_QUERY_ROWS).equals("") || !currentDBMS.getMaxRowSelectClause(DBRParameters.OLD_LIMIT_QUERY_ROWS).equals(""));
  }
  /**
   * Wrapper function for SQL limit. Uses parameter OLD_LIMIT_QUERY_ROWS
   * @param sql
   * @return Updated query as SQL, plain text
   * @see #getSQLLimit(String, long)
   */
  public String getSQLLimitQueryNumber(String sql) {
    return getSQLLimit(sql, DBRParameters.OLD_LIMIT_QUERY_ROWS);
  }
  /**
   * Check if the current SQL-Server supports and the parameter-options are set.
   * @return true when active, else false
   */
  public boolean getLimitRowsInGroup() {
    // Needs a positive parameter and a rank function from the dialect.
    return DBRParameters.OLD_LIMIT_GROUP_ROWS > 0 && !currentDBMS.getRankFunctionInGroup().equals("");
  }
  /**
   * Fetch the SQL command to restrict 'output-rows per group' from the SQL-interface to a smaller number.
   * This approach is only useful when a groupby-operation follows later in the query. Only useful for
   * SQL limit number > 1.
   * @param groupCols Named group columns with "," as separator
   * @param orderCols Named order columns with "," as separator. The text "DESC" can be added behind the name of a column.
   * @param alias Name of the new column
   * @return sql column name or empty string when the option is disabled or not supported by the SQL-server
   * @see #getSQLColumnLimitRowsInGroup(String, String, String)
   */
  public String getSQLColumnLimitRowsInGroupOld(String groupCols, String orderCols, String alias) {
	// Example: groups "a,b", order "c DESC", alias "R" gives "<rank> OVER (PARTITION BY a,b ORDER
	// BY c DESC) AS R". Empty groups omit PARTITION BY.
	if (getLimitRowsInGroup())
		return currentDBMS.getRankFunctionInGroup()+" OVER ("+(groupCols.equals("")?"":"PARTITION BY "+groupCols+" ")+"ORDER BY "+orderCols+") AS "+alias;
	return "";
  }
/**
 * Fetch the SQL command to restrict 'output-rows per group' from the SQL-interface to a smaller number.
 * @param groupCols Named group columns with "," as separator
 * @param orderCols Named order columns with "," as separator. The text "DESC" can be added behind the name of a column.
 * @param alias Name of the new column
 * @return sql column built with the rank function of the SQL-server
 */
public String getSQLColumnLimitRowsInGroup(String groupCols, String orderCols, String alias) {
	// Unlike the Old variant, this builds the column without checking the parameters or rank
	// support.
	return currentDBMS.getRankFunctionInGroup()+" OVER ("+(groupCols.equals("")?"":"PARTITION BY "+groupCols+" ")+"ORDER BY "+orderCols+") AS "+alias;
}
/**
 * Returns SQL-condition to limit the output (limit is defined in the parameters). 
 * The method should be used seldom, e.g. once for one final select statement.
 * @param column Name of the sql column
 * @return sql condition (e.g. "col1<=2") or empty string if the SQL-Server does not support this limit
 */
public String getQueryConditionLimitRowsInGroup(String column) {
	// With column "R" and OLD_LIMIT_GROUP_ROWS 3 this yields "R<=3".
	if (getLimitRowsInGroup())
		return column+"<="+DBRParameters.OLD_LIMIT_GROUP_ROWS;
	return "";
}
/**
 * Limit the output rows of a query (not a group) to the number defined in the parameters.
 * @param sql Sql query without any group-by statement
 * @return A sql query with a limit clause (depends on paramters and support of the SQL-Backend)
 * @see DBRParameters#OLD_LIMIT_GROUP_ROWS
 * @see #getMaxRowCondition(long)
 * @see #getMaxRowSelectClause(long)
 */
public String getQueryConditionLimitRowsInGroupWithoutGroupby(String sql) {
	// Without any dialect limit form the query is returned untouched and untrimmed.
	if (currentDBMS.getMaxRowCondition(DBRParameters.OLD_LIMIT_GROUP_ROWS).equals("") 
			&& currentDBMS.getMaxRowSelectClause(DBRParameters.OLD_LIMIT_GROUP_ROWS).equals(""))
		return sql;
	return getSQLLimit(sql, DBRParameters.OLD_LIMIT_GROUP_ROWS);
}
/**
 * Replace the table <code>xTable</code> (table name or alias)
 * with a new sql query (using the rownum condition).
 * @param xQuery Original non-clone query
 * @param xTable Reference to mutable table xelement
 * @param limit Limit value
 * @return Replacement Sql query
 */
public static String getSQLForTableReplacement(XNode xQuery, XNode xTable, long limit) {
	// Static, so it ignores currentDBMS and always writes a ROWNUM condition. The query is
	// rendered from a clone, so xQuery stays unchanged.
	Query queryClon = new SQLQueryFactory().getNew(xQuery.cloneNode());
	String sql = "(SELECT * FROM "+new QueryWriter().getInnerSql(queryClon.getFrom());
	if (queryClon.getWhere()==null)
		sql+=" WHERE ROWNUM<="+limit;
	else
		sql+=" WHERE ("+new QueryWriter().getInnerSql(queryClon.getWhere())+") AND ROWNUM<="+limit;
	sql+=")";

	String tabName = xTable.innerText();
	// Falls back to the table name as alias so outer references to the table still resolve.
	String tabAlias= QueryField.field(xTable).getAlias();
	if (tabAlias.equals(""))
  	  tabAlias=tabName;
	sql+=" "+tabAlias;
	return sql;
}

/**
 * Replace the unique table <code>xTable</code> (table name or alias)
 * with a new sql query, which selects only 'limit' records.
 * Subqueries have 2 limitation: table correlation or multiple tables.
 * @param query Original non-clone query
 * @param checkCorrelatedFields true: prohibits (correlated) subqueries
 * which refere to tabe names which are not members.
 * @param limit Limit value
 * @return Replacement Sql query. Empty (when no replacement found)
 */
public String getSQLForTableReplacement(Query query, boolean checkCorrelatedFields, long limit) {
	// Each check below returns "" as soon as the table cannot be replaced.
	String sql=""; 
	XNodeList tableRefs = query.getTableReferences(true, true);
	if (limit<=0)
		return "";
	//only for 1 table
	if (tableRefs.size()!=1)
		return "";
	//avoid subqueries or derived tables
	if (!tableRefs.get(0).isText())
		return "";
	if (checkCorrelatedFields && query.getWhere()!=null) {
		//avoid cross correlated subqueries (refere not only its own table)
		String tableName=tableRefs.get(0).value();
		XHIterator xhi = new XHIterator(query.getWhere());
		while (xhi.hasNext()) {
			if (xhi.getNode().isText()) {
				// Only table-qualified names are compared, case-sensitively; unqualified columns
				// never reject the replacement.
				ColumnIdentifier field=new ColumnIdentifier("", "", xhi.getNode().value(), true);
				if (field.isQualifiedByTable() && !field.getTabId().getTab().equals(tableName))
					return "";
			}
		}
	}
	//SQL-Server with special option
	String maxRowsSelect=currentDBMS.getMaxRowSelectClause(limit);
	String maxRowsCondition=currentDBMS.getMaxRowCondition(limit);
	// Neither limit form exists in this dialect, so no replacement is possible.
	if (maxRowsSelect.equals("") && maxRowsCondition.equals(""))
		return "";
	//Clone of Query needed
	Query queryClon = new SQLQueryFactory().getNew(query.getRoot().cloneNode());
	//limit directly in the select clause if supported, else use a rownum condition
	if (!maxRowsSelect.equals("")) {
		// The select-clause form needs no extra condition. The WHERE is copied unparenthesised
		// because nothing is appended to it.
		sql = "(SELECT "+maxRowsSelect+" * FROM "+new QueryWriter().getInnerSql(queryClon.getFrom());
		if (queryClon.getWhere()!=null)
			sql+=" WHERE "+new QueryWriter().getInnerSql(queryClon.getWhere());
		sql+=")";
	} else if (!maxRowsCondition.equals("")) {
		// Only checks that a condition exists; ROWNUM is then written literally, not the dialect's
		// condition text.
		sql = "(SELECT * FROM "+new QueryWriter().getInnerSql(queryClon.getFrom());
		if (queryClon.getWhere()==null)
			sql+=" WHERE ROWNUM<="+limit;
		else
			sql+=" WHERE ("+new QueryWriter().getInnerSql(queryClon.getWhere())+") AND ROWNUM<="+limit;
		sql+=")";
	}
	// The only table reference, validated above, supplies the alias of the replacement.
	XNode xTable = tableRefs.get(0);
	String tabName = xTable.innerText();
	String tabAlias= QueryField.field(xTable).getAlias();
	if (tabAlias.equals(""))
		tabAlias=tabName;
	sql+=" "+tabAlias;
	return sql;
}

}
