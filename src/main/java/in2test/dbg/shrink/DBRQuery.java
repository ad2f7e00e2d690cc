/*
 * Builds, from one SQL query, a model that ties each table reference, grouping level, HAVING
 * clause and subquery to the key columns that identify its rows, and rewrites the query so that it
 * also returns those keys under export aliases. The static factories first preprocess the SQL:
 * exact-text rewrites, marking of scalar subqueries, column qualification and other scope
 * rewrites. The constructor then loads the tables, recursively builds a child instance for each
 * subquery or UNION branch, builds a query map for grouped or correlated parts, and rewrites the
 * select and ORDER BY lists. The four-argument factory then groups the base tables into ranks and
 * may wrap the SQL in row_number filters that cap the rows kept per rank. After the rewritten
 * query runs, the row-mapping methods split each result row into one row per key table, and
 * getNewRunnerGroup chains the grouping levels, while DBRParameters settings and the static
 * sort-nulls clause are shared by every instance.
 */
package in2test.dbg.shrink;

import giis.portable.xml.tiny.XNode;
import giis.tdrules.query.Query;
import giis.tdrules.query.QueryAlias;
import giis.tdrules.query.QueryCondition;
import giis.tdrules.query.QueryException;
import giis.tdrules.query.QueryField;
import giis.tdrules.query.io.Keyword;
import giis.tdrules.query.io.QueryParser;
import giis.tdrules.query.io.QueryWriter;
import giis.tdrules.query.xml.XHIterator;
import giis.tdrules.query.xml.XIterator;
import giis.tdrules.query.xml.XNodeList;
import giis.tdrules.query.xml.XUtil;
import giis.tdrules.store.rdb.SchemaReader;
import giis.tdrules.store.stypes.StoreType;

import in2test.dbg.services.SchemaReaderJdbcData;
import in2test.sql.query.SQLConditionExt;
import in2test.sql.query.SQLQueryFactory;
import in2test.sql.query.SQLQueryTransformations;
import in2test.sql.query.SQLScope;
import in2test.sql.runner.DataParameters;
import in2test.sql.runner.SQLRunnerBase;
import in2test.util.Log;
import in2test.util.Str;
import in2test.util.sql.Data;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An instance is either fully built by the public constructor, or it is a shell made by
 * cloneOnlyBaseTables that holds only a database and base tables. Child instances for subqueries
 * and UNION branches point back through parentDBRQuery, and their tables are folded into the
 * parent's lists.
 */
public class DBRQuery {
	//TODO: 
	//ver el tratamiento de los errores cuando no hay datos para subqueries o table derivadas
	public static boolean LOG=false;
	/**
	 * When set, the optimization branches print which rewrite they applied to standard output
	 * rather than to the log.
	 */
	public static boolean LOG_OPT=false;
	public static boolean DEVELOPMENT_OPT=false;//To enable filters during development
	//final members
	private DBRDataBase db;//the database this query is working on
	/**
	 * Rendered from the XML that reaches the constructor, so for the root query it is already the
	 * preprocessed query and not the caller's text.
	 */
	private String sqlOriginal;//the original sql query 
	private Query query;//the query instance
	/**
	 * Kept apart from query so that the group query built in loadQueryMap starts from the select
	 * list as it was before any key columns were added.
	 */
	private Query queryOriginal;//the original query
	/**
	 * Set only by the four-argument factory, just before postprocessSQL reads it; it stays null
	 * for children and for instances made through the other factories.
	 */
	private Query ruleOriginalWithoutPreprocess;//the original rule before preprocessing
	private SQLRunnerBase.RuleAttributes attrs;//Original rule location and type
	public Query getRuleOriginalWithoutPreprocess() {
		return ruleOriginalWithoutPreprocess;
	}
	
	
	/**
	 * Null only for the root query; subqueries and UNION branches get the instance that created
	 * them.
	 */
	private DBRQuery parentDBRQuery=null;//parent query
	
	//map between query fields (select, where, subquery, etc) and mapped tables groups
	private DBRQueryMap queryMap;
	
	/**
	 * Built by loadTables with the tables that hold no group-by table first, then the others;
	 * subquery and UNION branch tables are appended after these.
	 */
	private List<DBRQueryTable> tables=new ArrayList<DBRQueryTable>();//List of tables group expressed by each table name and other parameters of current query. Tables reference itself to baseTables
	/**
	 * Order matters: loadQueryMap inserts the group table at index 0 and the having table at index
	 * 1, and both createRanks and getNewRunnerGroup read the list from front to back.
	 */
	private List baseTables=new ArrayList();//List of populated tables as DBRQueryTable, connected with tables
	private List<DBRQuery> subQueries=new ArrayList<DBRQuery>();//subqueries of this query
	/**
	 * Stays null until postprocessSQL runs, so only instances from the four-argument factory have
	 * ranks.
	 */
	public DBRQueryRank rank=null;
	/**
	 * Set on a parent by a child whose query was JA-nesting transformed. Children are built before
	 * the parent's loadQueryMap ends, so the flag is already set when the parent swaps its
	 * queryMap for jaQueryMap.
	 */
	public boolean isJANesting=false;
	public DBRQueryMap jaQueryMap=null;
	public XNode jaCorrelation=null;
	/**
	 * Assigned by the parent right after this child is built; true when no OR lies between this
	 * subquery and the top-level clause of each enclosing query.
	 */
	public boolean isNecessaryCondition=false;
	/**
	 * Extra key columns, such as consolidated having keys of views and having fields of
	 * subqueries, that are always appended at the end of the select list.
	 */
	public DBRQueryKeySet otherFields=new DBRQueryKeySet();
	/**
	 * Having table of a query that is not grouped but sits in the parent's HAVING; the parent's
	 * loadQueryMap picks it up instead of adding it to baseTables.
	 */
	public DBRQueryTable otherHavingTable=null;
	public DBRQueryOptimizer optimizer=null;
	public boolean hadHavingBeforePreprocess=false;


	/**
	 * Zero for the root, the zero-based position for each subquery, and inherited by UNION
	 * branches; loadQueryMap uses it to tell apart the having-field prefixes of different
	 * subqueries.
	 */
	private int sequenceId=-1;

	public int getSequenceId() {
		return sequenceId;
	}

	//private
	private DBRQuery() {
		
	}
	public String toString() {
		return "DBRQuery - "+ db.toString();
	}
	/**
	 * Builds the model in a fixed order: tables, then subqueries (each a complete child instance),
	 * then the query map, which needs both. Only after that are the select and ORDER BY lists
	 * rewritten, except for UNION branches (isPartOfUnion true), whose lists the enclosing UNION
	 * instance rewrites across all branches at once. appendSelectToEnd keeps the original select
	 * items (aliased with sParams when given) and appends the keys; otherwise the keys replace the
	 * select list.
	 */
	public DBRQuery(DBRQuery parent, DBRDataBase db, XNode xSql, String[] sParams, boolean appendSelectToEnd, boolean includeOrderByKeys, boolean isView, boolean isPartOfUnion, String tablePrefix, int sequenceId, SQLRunnerBase.RuleAttributes attrs) {
		
		//1- Parameters configurations
		this.parentDBRQuery=parent;
		this.db=db;
		// Captured before any select-list rewriting, so it keeps the query text as it arrived
		// here.
		this.sqlOriginal=new QueryWriter().getSql(xSql);//Transform xml to SQL String

		this.query=new SQLQueryFactory().getNew(xSql);
		// Built on a cloned node so that the rewrites applied to query below do not reach this
		// copy.
		this.queryOriginal=new SQLQueryFactory().getNew(xSql.cloneNode());
		// Both copies get the same normalization, so that structures taken from one can be matched
		// against the other later.
		query.transformToEquivalentSelect();
		queryOriginal.transformToEquivalentSelect();
		
		this.sequenceId=sequenceId;
		this.attrs=attrs;
		// Created before the UNION check because the limit logic below and postprocessSQL both
		// read it.
		optimizer=new DBRQueryOptimizer(this.db);
		if (!query.isUnion()) {
			//Parse the sql to determine tables mapping
			if (LOG) {Log.write("DBRQuery.newDBRQuery: Begin. Table prefix: "+tablePrefix);} 
			//Load tables 
			this.loadTables(tablePrefix);
			//Load subqueries
			loadSubqueries(db, tablePrefix);
			//Process and format subqueries
			loadQueryMap(sParams, appendSelectToEnd, includeOrderByKeys, tablePrefix);
			//Add columns for other fields
			if (!isPartOfUnion) {
				//Add last and inner columns
				DBRQueryKeySet orderByKeys=this.getSelectKeys();
				// No query map means no groups and no subqueries, so the select list of this query
				// is rewritten in place instead of being generated by a map.
				if (queryMap==null) {
					boolean limitQueryNumber=false;
					List<DBRQueryTable> trailingBaseTables=getTrailingBaseTables();
					// Row limiting and order-by trimming are decided only for the root query;
					// children keep their full key lists.
					if (parentDBRQuery==null) {
						// getTrailingBaseTables stops at the first table that is not a plain key
						// table, so equal sizes mean every base table is a plain key table and
						// there is no grouping level.
						if (trailingBaseTables.size()==getBaseTablesSize()) {//no groups exist consider the limit rows
							if (DBRParameters.REMOVE_ORDERBY_IF_NOGROUP) {	includeOrderByKeys=false;}
							// When a row limit is applied the ORDER BY is dropped, so that the
							// limit wrapper added below is not combined with an ordering.
							if (optimizer.getLimitQueryNumber()) {includeOrderByKeys=false;limitQueryNumber=true;}
							if (DBRParameters.PRINT_OPTIMIZATION_INFO) {if (DBRParameters.OLD_LIMIT_QUERY_ROWS>0) {System.out.println("  LIMIT_QUERY_ROWS="+DBRParameters.OLD_LIMIT_QUERY_ROWS + " main query" + ((limitQueryNumber)?" OPTIMIZE":" no optimize")); }}
						} else {
							// Some base table is a group or subquery table. The keys of the plain
							// key tables after the last such table are handed to trimTrailingKeys
							// on the order-by set.
							if (DBRParameters.REMOVE_ORDERBY_IF_NOGROUP && includeOrderByKeys) { 
								if (DBRParameters.PRINT_OPTIMIZATION_INFO) {System.out.println("  REMOVE_ORDERBY_IF_NOGROUP: no groups, orderby removed");}
								// orderByKeys is a separate set from the one passed to the
								// select-list call below, because getSelectKeys builds a new set
								// on each call; trimming here changes only the ORDER BY.
								DBRQueryKeySet trimKeys=new DBRQueryKeySet();
								for (int i = 0; i < trailingBaseTables.size(); i++) {
									trimKeys.add(trailingBaseTables.get(i).baseKeys);								
								}
								orderByKeys.trimTrailingKeys(trimKeys);							
							}
						}
					}
					// Keys are added before otherFields so that the key columns keep their place
					// and the extra columns always come last.
					transformSelectList(query, this.getSelectKeys(), sParams, appendSelectToEnd, false);
					// A null parameter array means the original select items are not aliased a
					// second time.
					transformSelectList(query, otherFields, null, true, false);
					// Done after both select-list calls so that the wrapped SQL already returns
					// every key; the inner SQL is passed through the optimizer and the result is
					// parsed back into the tree.
					if (limitQueryNumber) {
						String sql=query.getInnerSQL();
						sql=optimizer.getSQLLimitQueryNumber(sql);
						QueryParser parser=new QueryParser(sql);
						query.replaceRoot(parser.getXML());					
					}
					// ORDER BY is written last, on the final root, and sorts by the use names of
					// the keys, not by their export aliases.
					if (includeOrderByKeys) {transformSelectList(query, orderByKeys, sParams, false, true);}
				} else {
					String sql = "";
					// The query map generates the whole SQL, including group keys and, when
					// includeOrderByKeys is set, its own ordering.
					sql=queryMap.getSQL(appendSelectToEnd, includeOrderByKeys);
					QueryParser parser=new QueryParser(sql);
					query.replaceRoot(parser.getXML());
					transformSelectList(query, otherFields, null, true, false);
					// The generated text still refers to some columns by their use names, so
					// matching select and ORDER BY items are renamed to the export names the map
					// exports.
					DBRQueryKeySet renamedFields=queryMap.getExportColumnsForRename();
					renameClauseList(query.getSelectFields(), renamedFields);
					renameClauseList(query.getOrderByFields(), renamedFields);
				}
				
				
				
			}
		} else {
			//ACA HAY QUE PROCESAR LOS UNION
			//Debo recuperar las tablas, propagar las groupkeys, la havingkeys, etc
			//Debere pre agregar las columnas de union, etc.
			DBRQuery[] dbrQueries=new DBRQuery[query.getUnionQueries().size()];
			//For each query (and sub-queries) 
			for (int i = 0; i < dbrQueries.length ; i++) {
				// Branch prefixes U1, U2 and so on keep the table aliases of different branches
				// apart; for example, the second branch's first table gets the alias prefix U2T1.
				String prefix="U"+String.valueOf(i+1);
				// isPartOfUnion is true so the branch skips its own select-list rewriting; the
				// branch tables are copied into this instance in branch order.
				DBRQuery dbrq=new DBRQuery(this, db, query.getUnionQueries().get(i), sParams, appendSelectToEnd, includeOrderByKeys, isView, true, prefix, sequenceId, this.attrs);
				for (int t = 0; t < dbrq.getBaseTablesSize(); t++) {
					baseTables.add(dbrq.getBaseTables(t));
				}
				for (int t = 0; t < dbrq.getTablesSize(); t++) {
					tables.add(dbrq.getTables(t));
				}
				dbrQueries[i]=dbrq;
			}
			// Each branch must return the same columns in the same order, so the select lists are
			// rebuilt here with the keys of every branch.
			transformSelectListUnion(dbrQueries, query.getUnionQueries(), sParams, appendSelectToEnd, includeOrderByKeys);
		}
	}
	/**
	 * This method changes the global window-function flag for the duration of one construction. It
	 * is synchronized so that concurrent calls do not see each other's setting. The flag is put
	 * back also when the constructor throws.
	 */
	public synchronized static DBRQuery newDBRQuery(DBRDataBase db, String sql, String[] sParams, boolean appendSelectToEnd, boolean includeOrderByKeys, boolean isView, SQLRunnerBase.RuleAttributes attrs, DataParameters dParams) {
		// Preprocessing runs before the global flag is touched, so a failure here leaves the flag
		// as it was.
		XNode xSql=DBRQuery.preprocessSQL(db, sql, attrs, dParams, isView);
		
		//Execute in normal mode due to subqueries limitation
		boolean savWindowMode=DBRParameters.ENABLE_GROUPS_USING_WINDOW_FUNCTIONS;
		// getExceptionRunWithoutWindow reads the optscalarsubq attributes that preprocessing wrote
		// into xSql, so it must run after preprocessSQL.
		if (savWindowMode && getExceptionRunWithoutWindow(xSql)) {
			DBRParameters.ENABLE_GROUPS_USING_WINDOW_FUNCTIONS=false;
			Log.write("DBRQuery.newDBRQuery: Not using window functions for this query");
		}
		//Execute in normal mode when window functions are not supported by the DBMS
		StoreType dbmsType=db.getSchemaReader().getDbmsType();
		// Checked independently of the previous test, so either condition alone turns the window
		// mode off for this build.
		if (!dbmsType.getSupportsPartitionBy(db.getSchemaReader().getMajorVersion()) ) {
			DBRParameters.ENABLE_GROUPS_USING_WINDOW_FUNCTIONS=false;
			Log.write("DBRQuery.newDBRQuery: Not using window functions (unsupported for this DBMS)");
		}
		try {
			// The root has no parent, an empty table prefix, sequence number 0 and is not part of
			// a UNION.
			return new DBRQuery(null, db,  xSql, sParams, appendSelectToEnd, includeOrderByKeys, isView, false, "", 0, attrs);
		} finally {
			//restore the window mode
			DBRParameters.ENABLE_GROUPS_USING_WINDOW_FUNCTIONS=savWindowMode;
		}
	}
	/**
	 * True only when the query has both GROUP BY and HAVING and at least one of its subqueries
	 * carries a min, max, avgmin, avgmax, summin or summax optimization mark; any missing clause
	 * or the absence of subqueries returns false at once.
	 */
	private static boolean getExceptionRunWithoutWindow(XNode xSql) {
		// ANALYZE THE COMPLETE XML
		Query query=new SQLQueryFactory().getNew(xSql);
		if (query.getGroupBy()==null) {return false;}
		if (query.getHaving()==null) {return false;}
		XNodeList subq = query.getAllSubqueryReferences();
		if (subq.size()==0) {return false;}
		for (int i = 0; i < subq.size(); i++) {
			String subqType="";
			subqType=DBRQuery.getScalarSubqOptimizationAttribute(new SQLQueryFactory().getNew(subq.get(i)));
			if (Str.isIn(subqType, new String[]{"avgmin","avgmax","summin","summax","min","max" })) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Keys replace the select list (no parameters, appendSelectToEnd false) and ORDER BY keys are
	 * included. The raw SQL is parsed again without preprocessing and stored before
	 * postprocessSQL, which reads it on Oracle.
	 */
	public static DBRQuery newDBRQuery(DBRDataBase db, String sql, SQLRunnerBase.RuleAttributes attrs, DataParameters dParams) {
		DBRQuery dbq=newDBRQuery(db, sql, null, false, true, false, attrs, dParams);
		QueryParser parser=new QueryParser(sql);
		dbq.ruleOriginalWithoutPreprocess=new SQLQueryFactory().getNew(parser.getXML());
		dbq.postprocessSQL();
		return dbq;
	}
	/**
	 * With null rule attributes preprocessUncorrelatedExists returns the query unchanged, and null
	 * data parameters are passed to any subquery that is pre-evaluated.
	 */
	public static DBRQuery newDBRQuery(DBRDataBase db, String sql) {
		return newDBRQuery(db, sql, null, null);
	}
	//
	//User methods
	public static String concatTransformedColumnNames(String s1, String s2, int keyNum) {
		// A leading QK is dropped case-insensitively from the second name before the new QK prefix
		// is added; for example ("T1", "QKID") gives "QKT1_ID" and ("T1", "id") gives "QKT1_id".
		if (s2.toLowerCase().indexOf("QK".toLowerCase(), 0)==0) {s2=s2.substring("QK".length());}
		return "QK"+s1+"_"+s2;
	}
	//
	//Process actions
	protected void loadTables(String tablePrefix) {
		if (LOG) {Log.write("DBRQuery.loadTables: Begin. Table prefix: "+tablePrefix);}
		XNodeList xTables=query.getAllTableReferences();
		List<DBRQueryTable> qTables =new ArrayList<DBRQueryTable>();
		for (int i = 0; i < xTables.size(); i++) {
			if (LOG) {Log.write("DBRQuery.loadTables: Table: "+((xTables.get(i).isElement())?"(derived) ":"")+xTables.get(i).innerText());  }
			XNode xTable=xTables.get(i);
			//
			DBRTable dTable;
			// A text node names a stored table or view; an element node is an inline derived
			// table, which is built recursively with the name suffix "D" plus i+1.
			if (xTables.get(i).isText()) {
				dTable=db.get(xTable.innerText());
			} else {//Is ELEMENT (derived table)
				dTable=DBRDerivedTable.getNewTable(this, db, xTable, tablePrefix, "D"+String.valueOf(i+1));
			}
			//
			DBRQueryTable qTable=new DBRQueryTable(dTable, xTable, tablePrefix+"T"+String.valueOf(i+1));
			// View names in the query text are replaced and an alias numbered i+1 is set, so that
			// later column references resolve against the expanded view.
			if (dTable.isView()) {
				qTable.replaceViewNamesAndSetAlias(query, xTable, i+1);
			}
			// Views and derived tables both go through this cast, so both must be DBRView
			// instances.
			if (qTable.isView() || qTable.isDerivedTable()) {
				DBRView dView=(DBRView)qTable.dbrTable;
				for (int j = 0; j < dView.baseTables.size(); j++) {
					DBRQueryTable  qTableBottom=((DBRQueryTable)dView.baseTables.get(j));
					DBRQueryTable  qbTable=new DBRQueryTable(qTableBottom, tablePrefix+"T"+String.valueOf(i+1));
					if (qbTable.isHavingTable()) {
						// Having keys of the inner base tables are consolidated with the MG marker
						// and the table position, and go to otherFields so that they reach the
						// outer select list.
						DBRQueryKeySet oFields=qbTable.consolidateHavingKeys("MG",i);
						otherFields.add(oFields);
					}
					
					qTable.baseTables.add(qbTable);
				}
			} else {
				qTable.baseTables.add(qTable);
			}
			qTables.add(qTable);
		}
		// The two passes keep the original order inside each group: references [A, grouped V, B]
		// give tables [A, B, V], so tables without group-by tables always come first.
		for (int i = 0; i < qTables.size(); i++) {
			if (!qTables.get(i).containsGroupByTables()) {
				tables.add(qTables.get(i));
			}
		}
		for (int i = 0; i < qTables.size(); i++) {
			if (qTables.get(i).containsGroupByTables()) {
				tables.add(qTables.get(i));
			}
		}
		//GET BASE TABLES FROM TABLES
		for (int i = 0; i < tables.size(); i++) {
			// Base tables follow the reordered tables, so the group-by tables of views end up
			// after the plain base tables.
			baseTables.addAll(tables.get(i).baseTables);
		}
	}
	/**
	 * Each subquery becomes a complete child instance built with appendSelectToEnd true and no
	 * ORDER BY keys. The alias prefix adds "S" and the zero-based index, so the first subquery of
	 * the root uses "S0". Children finish their own subqueries and query maps before this method
	 * returns, which loadQueryMap of this instance relies on.
	 */
	protected void loadSubqueries(DBRDataBase db, String tablePrefix) {
		if (LOG) {Log.write("DBRQuery.loadSubqueries: Begin. Table prefix: "+tablePrefix);}
		Query queryClon=query.cloneQuery();
		//Looks for the subqueries and parse it
		XNodeList xSubqueries =queryClon.getSubqueryReferences(false, true, true);
		
		for (int i = 0; i < xSubqueries.size(); i++) {
			if (LOG) {Log.write("DBRQuery.loadSubqueries: Subquery: "+new QueryWriter().getSql(xSubqueries.get(i)));}
			//Builds subquery
			Query sSubquery=new SQLQueryFactory().getNew(xSubqueries.get(i));
			//Creates the DBRQuery object. The database is returned by reference
			DBRQuery dSubquery=new DBRQuery(this, db, sSubquery.getRoot(), null, true, false, false, false, tablePrefix+"S"+String.valueOf(i), i, this.attrs);
			// Computed after the child exists because the check walks the child's query tree and
			// may climb to this instance through parentDBRQuery.
			dSubquery.isNecessaryCondition=isNecessaryCondition(dSubquery);
			subQueries.add(dSubquery);
		}
		if (LOG) {Log.write("DBRQuery.loadSubqueries: END. Table prefix: "+tablePrefix);}
	}
	/**
	 * Climbs from the subquery root towards the nearest top-level clause, giving false as soon as
	 * an OR is found among the children of any parent on the way. When that clause belongs to a
	 * query that is itself a subquery, the same test is repeated on the parent instance, so an OR
	 * at any nesting level makes the result false.
	 */
	private boolean isNecessaryCondition(DBRQuery dSubquery) {
		Query subq=dSubquery.query;
		//check if subquery is a necessary condition to be nested
		boolean necessary=true;
		XNode ref=subq.getRoot();
		while (! Keyword.key(ref).is(Keyword.KW_TOPLEVEL) && necessary ) {
			XIterator xi=new XIterator(ref.parent());
			while (xi.hasNext()) {
				if (Keyword.key(xi.getNode()).is("or") && necessary ) {
					necessary=false;
				}
			}
			if (necessary) {ref=ref.parent();}
		}
		if (!necessary) {return false;}
		//If is not a necessary for parent
		ref=ref.parent(); 
		if (Keyword.key(ref).is(Keyword.KW_SUBQUERY)) {
			return isNecessaryCondition(dSubquery.parentDBRQuery);
		} else {
			return true;
		}		
	}
	//Methods of query structure
	public boolean hasGroups() {
		return query.hasGroups();
		
	}
	public boolean hasSubqueries() {
		if (!subQueries.isEmpty()){
			return true;
		} else {
			return false;
		}
	}
	public boolean hasQueryMap(){
		if (queryMap!=null) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * True when any base table, including those taken from subqueries, is a group-by table.
	 */
	public boolean containsGroupKeys() {
		for (int i = 0; i < this.getBaseTablesSize(); i++) {
			if (this.getBaseTables(i).isGroupByTable()) {return true;}
		}
		return false;
	}
	public DBRQueryKeySet getSelectKeys() {
		return this.getSelectKeys(false);
	}
	/**
	 * Group keys of the query map come first, then the base keys of every table in order, then
	 * optionally the select fields. Duplicates are detected by export name and the first
	 * occurrence wins. A new set is returned on every call, so callers may change it freely.
	 */
	public DBRQueryKeySet getSelectKeys(boolean includeSelectFields) {
		DBRQueryKeySet keys=new DBRQueryKeySet();
		if (this.getQueryMap()!=null) {
			keys.add(this.getQueryMap().gKeys);
		}
		for (int i = 0; i < this.getTablesSize(); i++) {
			DBRQueryKeySet tKeys=this.getTables(i).baseKeys;
			for (int j = 0; j < tKeys.size(); j++) {
				if (!keys.containsExportName(tKeys.get(j))) {
					keys.add(tKeys.get(j));	
				}
			}
		}
		if (includeSelectFields) {
			XNodeList xSelectList=query.getSelectFields();
			DBRQueryKeySet sKeys=new DBRQueryKeySet(xSelectList, false, "");
			for (int j = 0; j < sKeys.size(); j++) {
				if (!keys.containsExportName(sKeys.get(j))) {
					keys.add(sKeys.get(j));	
				}
			}
		}
		return keys;
	}
	/**
	 * Unlike getSelectKeys this keeps duplicates and ignores the query map; it is simply each
	 * table's base keys in table order.
	 */
	public DBRQueryKeySet getBaseKeys() {
		DBRQueryKeySet keys=new DBRQueryKeySet();
		for (int i = 0; i < this.getTablesSize(); i++) {
			keys.add(this.getTables(i).baseKeys);
		}
		return keys;
	}
	/**
	 * Collects from the end of the base-table list and stops at the first table that is not a
	 * plain key table, so the result is in reverse order; for base tables [G, A, B] with G a group
	 * table it returns [B, A], and it is empty when the last table is a group table.
	 */
	public List<DBRQueryTable> getTrailingBaseTables() {
		List<DBRQueryTable> tables=new ArrayList<DBRQueryTable>();
		for (int i = getBaseTablesSize()-1; i >=0; i--) {
			if (getBaseTables(i).isBaseKeyTable()) {
				tables.add(getBaseTables(i));			
			} else {
				break;
			}
		}
		return tables;
	}
	public DBRQueryTable getTables(int i) {return tables.get(i);	}
	//
	public int getTablesSize() {	return tables.size();	}
	public List<DBRQueryTable> getBaseTables() {	return baseTables;	}
	/**
	 * baseTables is a raw list, so each element is cast here; every element added in this class is
	 * a DBRQueryTable.
	 */
	public DBRQueryTable getBaseTables(int i) {	return (DBRQueryTable)baseTables.get(i);	}
	public int getBaseTablesSize() {	return baseTables.size();	}
	
	//Select list configuration
	public void transformSelectList(Query query, DBRQueryKeySet keys, String[] sParams, boolean appendToEnd, boolean includeOrderBy) {
		//Copy original select list into tmp selectList
		XNodeList selectList=new XNodeList();
		List orderbyList=new ArrayList();

		for (int j = 0; j < keys.size(); j++) {
			XNodeList fieldWithAlias=getFieldWithAlias(query.getSelect(), keys.getUseName(j), keys.getExportName(j));
			selectList.add(fieldWithAlias);
			orderbyList.add(keys.getUseName(j));
		}
		if (!includeOrderBy) {
			setSelectFields(query, sParams, selectList, appendToEnd);
		} else {
			setOrderByFields(query, orderbyList);
		}
	}
	
	/**
	 * The two nodes are created from the given node's document but not attached; setSelectFields
	 * attaches them in order.
	 */
	private XNodeList getFieldWithAlias(XNode doc, String field, String alias) {
		XNodeList xList=new XNodeList();
		XNode xName=doc.createText(field);
		xList.add(xName);
		XNode xAlias=doc.createElement("alias");
		xAlias.setInnerText(alias);
		xList.add(xAlias);
		return xList;
	}
	/**
	 * Without appendToEnd the select list is emptied and sParams is ignored. With appendToEnd and
	 * parameters, the existing items must match the parameters one to one, each gets its parameter
	 * as alias, and a mismatch throws QueryException. A separator is inserted before each new node
	 * except alias elements, so select "a" plus key k gives a, separator, k, alias.
	 */
	public void setSelectFields(Query query, String[] sParams, XNodeList xFields, boolean appendToEnd) {
		query.assertNotUnion();
		if (!appendToEnd) {
			query.getSelect().setInnerXml("");
		} else if (sParams!=null) {
			//Set aliases to initial columns
			XNodeList sFields=query.getSelectFields();
			if (sFields.size()!=sParams.length) {
				throw new QueryException("The number of select fields is different to the number of given parameters");
			} else {
				for (int i = 0; i < sFields.size(); i++) {
					QueryAlias.setAlias(sFields.get(i), true,sParams[i]);
				}
			}
		}
		//Append new fields
		for (int i = 0; i < xFields.size(); i++) {
			if (query.getSelect().firstChild()!=null && !Keyword.key(xFields.get(i)).isAlias()) {
				query.getSelect().appendChild("coma");	
			}
			query.getSelect().appendChild(xFields.get(i));
		}
	}	
	/**
	 * A null list removes the ORDER BY. Otherwise the clause is created or emptied and refilled
	 * with ascending items separated by separator nodes, each followed by the static sort-nulls
	 * text when one is set. Attributes are refilled over the whole tree afterwards so the changed
	 * clause is reflected in them.
	 */
	public void setOrderByFields(Query query, List<String> sFields) {
		if (sFields!=null) {
			if (query.getOrderBy()==null) {
				query.setOrderBy(query.getRoot().appendChild("orderby"));
			} else {
				query.getOrderBy().setInnerXml("");
			}
			for (int i = 0; i < sFields.size(); i++) {
				XNode xfield=query.getRoot().createElement("asc");
				xfield.setInnerText(sFields.get(i));
				if (i>0) {query.getOrderBy().appendChild("coma");}
				query.getOrderBy().appendChild(xfield);
	        	if (!currentSortNullsClause.equals("")) {
	        		query.getOrderBy().appendChild(query.getOrderBy().createText(" "+currentSortNullsClause));
	        	}
			}
		} else {
			query.setOrderBy(null);
		}				
		query.fillAttributes(query.getRoot(), false);
	}
	public void setOrderByFields(Query query, String[] names) {
		this.setOrderByFields(query, Arrays.asList(names));
	}	
	/**
	 * Static, so a clause set once applies to every ORDER BY built afterwards by any instance; the
	 * empty string means no clause is written.
	 */
	private static String currentSortNullsClause="";
	public static void setSortNulls(String sortNullsClause) {
		currentSortNullsClause=sortNullsClause;
	}
	/**
	 * Each item is rendered to SQL and compared, ignoring case, with every use name; when several
	 * entries match, the last one decides the export name written into the item.
	 */
	public void renameClauseList(XNodeList fields, DBRQueryKeySet renameFields) {
		for (int i = 0; i < fields.size(); i++) {
			for (int j = 0; j < renameFields.size(); j++) {
				if (new QueryWriter().getSql(fields.get(i)).equalsIgnoreCase(renameFields.get(j).use)) {
					fields.get(i).setInnerText(renameFields.get(j).export);
				}
			}
		}
	}
	/**
	 * Works in three phases. Subqueries are gathered into a subquery map and their tables folded
	 * into this instance. A grouped query, or a subquery placed in its parent's HAVING, gets a
	 * base query without GROUP BY and HAVING, a group query, having fields and a group table at
	 * the front of baseTables. Finally JA nesting is handed to the parent.
	 */
	private void loadQueryMap(String[] sParams, boolean appendSelectToEnd, boolean includeOrderByKeys, String tablePrefix) {
		if (LOG) {Log.write("DBRQuery.loadQueryMap: Begin. Table prefix: "+tablePrefix);}
		DBRQueryMapSubq queryMapSubq=null;
		if (this.hasSubqueries()) {
			XNodeList sxFields=query.getSelectFields();
			DBRQueryKeySet sFields=new DBRQueryKeySet(sxFields, false, "");
			//Add first the subqueries columns
			queryMapSubq=new DBRQueryMapSubq(sFields, this.query, this.getSelectKeys(), null, null, null);

			for (int i = 0; i < subQueries.size(); i++) {
				DBRQuery dSubquery=subQueries.get(i);
				if (dSubquery.queryMap!=null) {
					
					// The child's query is replaced by its map's SQL, with the keys appended and
					// no ordering, so that this query embeds the child in its mapped form.
					String sqlBaseQuery=dSubquery.queryMap.getSQL(true, false);
					QueryParser parser=new QueryParser(sqlBaseQuery);
					Query baseQuery=new SQLQueryFactory().getNew(parser.getXML());
					dSubquery.query.replaceRoot(baseQuery.getRoot());
					// When this query is grouped, the child's having and other fields must be
					// returned by the outer select list, so they are queued in otherFields.
					if (this.hasGroups()) {
						otherFields.add(dSubquery.queryMap.hFields);//Añadir los having de las subqueries
						otherFields.add(dSubquery.queryMap.hOther);//Añadir los having de las subqueries						
					} else if (dSubquery.queryMap!=null 
							&& dSubquery.queryMap instanceof DBRQueryMapGroup
							&& ((DBRQueryMapGroup)dSubquery.queryMap).optimizeAggregatesInSelect  ) {
						DBRQueryMapGroup qMap=((DBRQueryMapGroup)dSubquery.queryMap);
						if (!SQLQueryTransformations.isJANestingTransformed(qMap.groupQuery)) {
							otherFields.add(dSubquery.queryMap.hOther);//Añadir los having de las subqueries						
						}
					}
					if (SQLQueryTransformations.isJANestingTransformed(dSubquery.queryMap.baseQuery)) {
						//OJO PUEDE FALLAR..
					}
					//QueryMapGROUP
					queryMapSubq.addSubQuery(dSubquery.queryMap.getGroupKeys(), dSubquery, dSubquery.getBaseKeys(), dSubquery.getSelectKeys() ,true,i);
				} else {
					//QueryMap=null
					queryMapSubq.addSubQuery(null, dSubquery, dSubquery.getBaseKeys(), dSubquery.getSelectKeys(), false,i);
				}
				// Child tables are appended after this query's own tables, which keeps the order
				// that getSelectKeys reports.
				for (int j = 0; j < dSubquery.getTablesSize(); j++) {
					tables.add(dSubquery.getTables(j));
				}
				// A child without a query map gets an empty group-type table in front of its base
				// tables; createRanks sees a group table with no keys that is not flagged as a
				// group subquery and closes a rank of type subq there.
				if (dSubquery.queryMap==null) {
					DBRQueryTable gTable=new DBRQueryTable(new DBRQueryKeySet(), new DBRQueryKeySet(), true, false, null);
					baseTables.add(gTable);					
				}

				for (int j = 0; j < dSubquery.getBaseTablesSize(); j++) {
					if (dSubquery.queryMap!=null 
							&& dSubquery.queryMap instanceof DBRQueryMapGroup
							&& ((DBRQueryMapGroup)dSubquery.queryMap).optimizeAggregatesInSelect  
							&& dSubquery.queryMap.hFields!=null) {
						// The having fields are replaced by a clone made with an empty prefix
						// before the child's base tables are added.
						dSubquery.queryMap.hFields=dSubquery.queryMap.hFields.clone("");
					}
					
					// Having keys of the child's base tables are consolidated with the MS marker
					// and the subquery index before they join this instance's base tables.
					dSubquery.getBaseTables(j).consolidateHavingKeys("MS",i);
					baseTables.add(dSubquery.getBaseTables(j));
				}
			}
			// May be replaced below by a group map, which then receives this subquery map as an
			// argument.
			queryMap=queryMapSubq;
		}


		boolean subqueryCorrelatedWithGroup=false;
		// A subquery that is not grouped but sits inside the parent's HAVING still takes the group
		// path below, yet it gets no group map and its having table is kept aside.
		if (query.isSubquery() && !hasGroups()) {
			XNode root=query.getRoot().firstChild();
			XNode parentClause=XUtil.getFirstParent(root, query.getRoot(), Keyword.KW_TOPLEVEL);
			if (parentClause!=null && parentClause.name().equals("having")) {
				subqueryCorrelatedWithGroup=true;
			}
		}


		//Map Group queries and subqueries
		if (hasGroups() || subqueryCorrelatedWithGroup) {
			//Create baseQuery and groupQuery
			Query baseQuery=query.cloneQuery();
			Query groupQuery=queryOriginal.cloneQuery();

			// Select items of both copies get aliases built with QK_AGRS, so that aggregate items
			// can be referred to by name from outside.
			if (query.hasGroups()) {
				baseQuery.ensureSelectFieldsAlias("QK_AGRS");
				groupQuery.ensureSelectFieldsAlias("QK_AGRS");
			}

			//Get sGroups, sFields
			XNodeList gxKeys=baseQuery.getGroupByFields();
			// Group keys use the G prefix in their export names.
			DBRQueryKeySet gKeys=new DBRQueryKeySet(gxKeys,true,"G");
			XNodeList sxFields=baseQuery.getSelectFields();
			DBRQueryKeySet sFields=new DBRQueryKeySet(sxFields, false, "");
			// An EXISTS subquery contributes no select fields, because its select list carries no
			// values to the outer query.
			if (query.isExistsSubquery()) {
				sFields=new DBRQueryKeySet();//Don't add to select list because subquery is exists
			}

			XNodeList correlatedWhereFields=new XNodeList();
			XNodeList correlatedHavingFields=new XNodeList();
			List<String> correlatedFieldsAlias=null;
			XNode correlatedWhereExpression=null;
			XNode correlatedHavingExpression=null;
			
			String queryAlias=query.getQueryAlias();
			//If the parent query is available get the correlated conditions
			if (parentDBRQuery!=null) {
				if (parentDBRQuery.query.getWhere()!=null) {
					XNodeList xsFields=query.getSelectFields();
					correlatedWhereFields=DBRHavingExpression.getCorrelatedFields(query, parentDBRQuery.query.getWhere() ,xsFields, queryAlias, false);
					if (correlatedWhereFields.size()>0) {
						correlatedWhereExpression=parentDBRQuery.query.getWhere().cloneNode();
					}
				}
				if (parentDBRQuery.query.getHaving()!=null) {
					XNodeList xsFields=query.getSelectFields();
					correlatedHavingFields=DBRHavingExpression.getCorrelatedFields(query, parentDBRQuery.query.getHaving() ,xsFields, queryAlias, false);
					if (correlatedHavingFields.size()>0) {
						correlatedHavingExpression=parentDBRQuery.query.getHaving().cloneNode();
					}
					// The alias list is computed whenever the parent has a HAVING, even when no
					// correlated fields were found.
					correlatedFieldsAlias=DBRHavingExpression.getCorrelatedFieldsAlias(correlatedHavingFields);
				}
			}
			
			
			//Get havings information similar to groups and others keys to the cartesian product process 
			DBRHavingExpression havingExpression=null;
			DBRQueryKeySet hFields=new DBRQueryKeySet();
			DBRQueryKeySet hOther=new DBRQueryKeySet();
			// A having expression is needed for an own HAVING clause and also for any correlation
			// with the parent, even when this query has no HAVING.
			if (baseQuery.getHaving()!=null || correlatedWhereFields.size()>0 || correlatedHavingFields.size()>0) {
				havingExpression=new DBRHavingExpression(this, baseQuery.getHaving(), queryAlias);
				
				String subqSuffix="";
				if (baseQuery.getHaving()!=null){
					XNodeList hxFields = havingExpression.getHavingArguments(havingExpression.getRoot(), null, false);
					// The subquery suffix is set only here, so having fields of subquery 2 use the
					// prefix "HS2" while the correlated prefixes below become "HCWS2" and "HCHS2",
					// or plain "HCW" and "HCH" when this query has no HAVING of its own.
					if (query.isSubquery()) {subqSuffix="S"+this.getSequenceId();}
					hFields=new DBRQueryKeySet(hxFields, true, "H"+subqSuffix, true);
				} 
				if (correlatedWhereFields.size()>0 || correlatedHavingFields.size()>0) {
					//PARCHE SOLO FUNCIONA PARA 2 NIVELES (UNA SOLA SUBQUERY)
					//es posible que se ejectue el NOT alrevez? como la controlo??
					XNodeList allcxFields=new XNodeList();
					XNodeList allcoFields=new XNodeList();
					// Arguments of the parent's WHERE are split into correlated ones, which join
					// hFields, and the others, which join hOther; the same is then done for the
					// parent's HAVING.
					havingExpression.collectAllHavingArguments( allcxFields, allcoFields, parentDBRQuery.query.getWhere(), correlatedWhereFields, false);
					hFields.add(new DBRQueryKeySet(allcxFields, true, "HCW"+subqSuffix, true));
					hOther.add(new DBRQueryKeySet(allcoFields, true, "HOW", true));
					
					allcxFields=new XNodeList();
					allcoFields=new XNodeList();
					havingExpression.collectAllHavingArguments( allcxFields, allcoFields, parentDBRQuery.query.getHaving(), correlatedHavingFields, false);
					hFields.add(new DBRQueryKeySet(allcxFields, true, "HCH"+subqSuffix, true));
					hOther.add(new DBRQueryKeySet(allcoFields, true, "HOH", true));
					
					
					
					// The cloned parent clause is added as original expression, the correlated
					// fields are looked up again in that clone with the update flag on, and only
					// then is it set as correlating expression.
					if (correlatedWhereExpression!=null) {
						havingExpression.addOriginalHavingExpression(correlatedWhereExpression);
						DBRHavingExpression.getCorrelatedFields(query, correlatedWhereExpression, correlatedWhereFields, queryAlias, true);//update correlatedFields
						havingExpression.addCorrelatingExpression(correlatedWhereExpression);
					}
					
					if (correlatedHavingExpression!=null) {
						havingExpression.addOriginalHavingExpression(correlatedHavingExpression);
						DBRHavingExpression.getCorrelatedFields(query, correlatedHavingExpression ,correlatedHavingFields, queryAlias, true);//update correlatedFields
						havingExpression.addCorrelatingExpression(correlatedHavingExpression);
					}

					if (correlatedHavingFields.size()>0) {
						havingExpression.addCorrelatedFields(correlatedHavingFields, correlatedFieldsAlias);
					}
					
				} else if (hasSubqueries()) {
					if (subQueries.get(0).queryMap!=null) {
						if (query.getHaving()!=null && subQueries.get(0).queryMap.havingExpression.getOriginalRoot()!=null && !subQueries.get(0).queryMap.havingExpression.getOriginalRoot().innerXml().equals(query.getHaving().innerXml())) {
							subQueries.get(0).queryMap.havingExpression.addCorrelatingExpression(havingExpression.getRoot());
						}
						havingExpression.xRoot=subQueries.get(0).queryMap.havingExpression.xRoot;
						subQueries.get(0).queryMap.havingExpression.addHavingExpressionParent(havingExpression);							

					} else if (queryMapSubq!=null && queryMapSubq.subqueryMaps.get(0).dbrQuery.otherHavingTable!=null) {
						DBRQueryTable otherHavingTableLoc=queryMapSubq.subqueryMaps.get(0).dbrQuery.otherHavingTable;
						havingExpression=otherHavingTableLoc.getHavingExpression();
						hFields=new DBRQueryKeySet();
						hFields.add(otherHavingTableLoc.baseKeys);
						hFields.add(otherHavingTableLoc.otherKeys);
					} 
				}

			}
			//Remove hClause
			//Remove gClause
			baseQuery.removeClause("groupby");
			baseQuery.removeClause("having");
			//Modify clauses
			transformSelectList(baseQuery, gKeys, null, false, false);
			//Inner query fields
			transformSelectList(baseQuery, this.getBaseKeys(), null, true, false);
			transformSelectList(baseQuery, hFields, null, true, false);
			//Append query group to inner
			transformSelectList(groupQuery, gKeys, sParams, appendSelectToEnd, false);
			groupQuery.removeClause("orderby");
			//Set QueryMap and table relations
			if (hasGroups()) {
				// Only a query that is grouped itself gets a group map; the second argument tells
				// the map whether this is the root query.
				queryMap=new DBRQueryMapGroup(this, parentDBRQuery==null, queryMapSubq, tablePrefix, groupQuery, gKeys, sFields, baseQuery, getBaseKeys(), havingExpression, hFields, hOther, optimizer);
			}
			// The group table marks the end of a grouping level for createRanks and
			// getNewRunnerGroup; its flags record JA nesting with min, max, avgmin or avgmax, a
			// subquery, and a grouped scalar subquery without group keys.
			DBRQueryTable gTable=new DBRQueryTable(gKeys, null, true, false,null);
			gTable.dbrQuery=this;
			if (Str.isIn(SQLQueryTransformations.getJANestingAggregateFunctionName(query),new String[]{"min", "max","avgmin","avgmax"})) 
			{
				gTable.isGroupSubqueryMinMaxTable=true;
			}
			if (query.isSubquery()) {
				gTable.isGroupSubqueryTable=true;
			}
			if (query.isSubquery() && query.hasGroups() && gKeys.size()==0) {
				gTable.isGroupSubqueryScalarTable=true;
			}
			// Inserted at the front, ahead of the base tables already gathered from tables and
			// subqueries.
			baseTables.add(0, gTable);
			if (havingExpression!=null) {
				DBRQueryTable hTable=new DBRQueryTable(hFields, hOther, false, true, havingExpression);
				// getNewRunnerGroup expects the having table right after its group table, so it
				// goes to index 1; a subquery in the parent's HAVING keeps it as otherHavingTable
				// for the parent's loadQueryMap.
				if (hasGroups() && !subqueryCorrelatedWithGroup) {
					baseTables.add(1, hTable);	
				} else {
					otherHavingTable=hTable;
				}
			}

		}
		// A JA-nested child passes its map and the parent's WHERE to the parent; the parent adopts
		// the map at the end of its own loadQueryMap, which runs after all its children are built.
		if (SQLQueryTransformations.isJANestingTransformed(query)) {
			this.parentDBRQuery.jaQueryMap=queryMap;
			this.parentDBRQuery.jaCorrelation=parentDBRQuery.query.getWhere();
			this.parentDBRQuery.isJANesting=true;	
		}
		if (isJANesting) {queryMap=jaQueryMap;}
		
		if (queryMap!=null && queryMap.havingExpression!=null) {
			if (LOG) {Log.write("DBRQuery.loadQueryMap: Having Expression: "+queryMap.havingExpression.toString());}
		}
		
		if (LOG) {Log.write("DBRQuery.loadQueryMap: END");}
	}
	//Transformations
	public void transformSelectListUnion(DBRQuery[] queries, XNodeList xQueries, String[] sParams, boolean appendToEnd, boolean includeOrderBy) {
		List orderbyList=new ArrayList();

		

		for (int q1 = 0; q1 < queries.length; q1++) {
			XNodeList selectList=new XNodeList();
			for (int q2 = 0; q2 < queries.length; q2++) {
				if (q1==q2) {
					for (int i = 0; i < queries[q2].getTablesSize(); i++) {
						DBRQueryTable table=queries[q2].getTables(i);
						// The number of key names of the table decides how many entries of its
						// baseKeys are read.
						for (int j = 0; j < table.dbrTable.getBaseKeyNames().length; j++) {
							XNodeList fieldWithAlias=getFieldWithAlias(queries[q1].query.getSelect(), table.baseKeys.getUseName(j), table.baseKeys.getExportName(j));
							selectList.add(fieldWithAlias);
							orderbyList.add(table.baseKeys.getUseName(j));
						}
					}
				} else {
					for (int i = 0; i < queries[q2].tables.size(); i++) {
						DBRQueryTable table=queries[q2].tables.get(i);
						for (int j = 0; j < table.dbrTable.getBaseKeyNames().length; j++) {
							XNodeList fieldWithAlias=getFieldWithAlias(queries[q1].query.getSelect(), "NULL", table.baseKeys.getExportName(j));
							selectList.add(fieldWithAlias);
						}
					}
				}
			}
			this.setSelectFields(queries[q1].query, sParams, selectList, appendToEnd);
		}
		if (includeOrderBy) {this.setOrderByFields(query, orderbyList);}
	}
	//External action
	public DBRQuery getParentDBRQuery() {return parentDBRQuery;	};
	/**
	 * Follows parent links until an instance without parent is found, so children of any depth
	 * reach the same root.
	 */
	public DBRQuery getRootDBRQuery() {
		if (parentDBRQuery==null) {
			return this;
		} else {
			return parentDBRQuery.getRootDBRQuery();
		}
	}
	//
	public Query getQueryOriginal() {return queryOriginal;}
	public Query getQuery() {return query;}
	public String getSQL() {return query.getSQL();}
	public String getFormattedSQL() {return query.getFormattedSQL();}
	public DBRQueryMap getQueryMap() {return queryMap;	}
	public String getSQLOriginal() {return sqlOriginal;}

	public DBRDataBase getDB() {
		return db;
	}
	
	//private static methods
	private static XNode preprocessSQL(DBRDataBase db, String sql, SQLRunnerBase.RuleAttributes attrs, DataParameters dParams, boolean isView) {
		if (LOG) {Log.write("\nDBRQuery.preprocessSQL: Begin");}
		
		QueryParser parser=new QueryParser(sql);
		Query query=new SQLQueryFactory().getNew(parser.getXML());
		
		// Kept from the freshly parsed query so that the end optimizations can match the exact
		// text before any rewriting.
		String sqlOriginal=query.getSQL();
		// Runs before derived tables are removed because its exact-text patterns contain derived
		// tables.
		query=preprocessOptimizationsBegin(db, query, dParams);
		query=SQLQueryTransformations.removeDerivedTables(query);
		
		
		//Transform negated where condition to convert a "IS NULL/NOT NULL" type condition to other predicate(s)
		SQLQueryTransformations.transformNoTernaryLogicalExpressions(query);
		SQLQueryTransformations.transformNegatedScalarSubqueryExpressions(query);

		
			
		// With the option on, a GROUP BY without HAVING is dropped for queries that are not views;
		// views keep it.
		if (DBRParameters.REMOVE_GROUPBY_IF_NOHAVING && !isView && query.getGroupBy()!=null && query.getHaving()==null) {
			query.removeClause("groupby");
			if (DBRParameters.PRINT_OPTIMIZATION_INFO) {System.out.println("  REMOVE_GROUPBY_IF_NOHAVING: no having, group by removed");}
		}
		SchemaReader sr=db.getSchemaReader();
		// Runs after the GROUP BY removal and before columns are qualified on the whole query.
		query=preprocessUncorrelatedExists( query, sr, attrs);
		// The marks are written into the XML before the scope rewrites, and
		// getExceptionRunWithoutWindow later reads them from the returned tree.
		setOptimizationAttributes(query);
		SQLScope scope=new SQLScope(query, null, sr);
		scope.qualifyColumns();
		scope.removeAllTableAmbiguities("QKRT");
		scope.convertOuterJoinsToInner();
		scope.transformJANesting();
		if (DBRParameters.PRINT_PREPROCESSED_QUERIES) {System.out.println("--Preprocessed query: \n"+scope.getQuery().getFormattedSQL());}
		
		query=scope.getQuery();
		query=preprocessOptimizationsEnd(db, sqlOriginal, query, dParams);
		
		return query.getRoot();
	}
	
	/**
	 * Applies only when rule attributes are given and the second character of the location is "s",
	 * or the location is shorter than two characters; for example "ws" continues and "wh" returns
	 * the query unchanged. An EXISTS found first in HAVING, else in WHERE, becomes the whole
	 * query.
	 */
	private static Query preprocessUncorrelatedExists(Query query, SchemaReader sr, SQLRunnerBase.RuleAttributes attrs) {
		if (attrs==null) {return query;}
		String location=attrs.location;
		if (location.length()>=2 && !location.substring(1,2).equals("s")) {return query;}//obtiene el segundo elemento del location
		
		

		XNode xq=getExistPattern(query.getHaving());
		if (xq==null) {xq=getExistPattern(query.getWhere());}
		if (xq!=null) {
			XNode newQuery=xq.createElement("sql");
			newQuery.setInnerXml(xq.innerXml());
			Query subquery=new SQLQueryFactory().getNew(newQuery.cloneNode());

			// Qualifying the extracted subquery's columns on its own serves as a check: when it
			// throws, a warning is logged and the original query is returned. On success the query
			// built from the extracted node is returned.
			SQLScope scope=new SQLScope(subquery, null, sr, true);
			try {
				scope.qualifyColumns();
				if (LOG_OPT) {System.out.println("DBRQuery-preprocessUncorrelatedExists: optimize uncorrelated exist");}
				return new SQLQueryFactory().getNew(newQuery);
			} catch(Throwable t) {
				Log.warn("preprocessUncorrelatedExists.Exception", t);
			}
			
		}

		
		return query;
	}
	
	/**
	 * Matches only when the first child of the clause is an EXISTS whose condition does not have
	 * OR as its logical type; an empty clause gives null.
	 */
	private static XNode getExistPattern(XNode xq) {
		//TODO:add verification of sub-query structure to avoid rules like: Select count(*) from (select...) x
		if (xq!=null) {
			Keyword subq=Keyword.key(xq.firstChild());
			if (subq.is("exists")) {
				if (!QueryCondition.cond(subq.getXML()).getConditionLogicalType().equals("or")) {
					return xq.firstChild();
				}
			}			
		}
		return null;
	}
	
	
	/**
	 * Two exact query texts are swapped for fixed rewrites, as the block comments show. Otherwise
	 * the first negated subquery whose WHERE is an AND of two or more terms loses the first
	 * relational term that compares with a scalar subquery, and the query is returned at once, so
	 * at most one term is removed.
	 */
	private static Query preprocessOptimizationsBegin(
			DBRDataBase db, Query query, DataParameters dParams) {
		/*
		SELECT c_count
		, COUNT(*) AS custdist 
		FROM (
			SELECT c_custkey
			, COUNT(o_orderkey) AS c_count 
			FROM customer LEFT JOIN orders ON c_custkey  = o_custkey AND o_comment NOT LIKE :2 
			GROUP BY c_custkey
		) c_orders 
		GROUP BY c_count 
		HAVING count(*) > 1
		TO
		SELECT c_custkey
		, COUNT(o_orderkey) AS c_count 
		FROM customer LEFT JOIN orders ON c_custkey  = o_custkey AND o_comment NOT LIKE :2 
		GROUP BY c_custkey
		HAVING COUNT(o_orderkey) > 1	
		 */
		String sql=query.getSQL();
		// Exact string equality on the rendered SQL, so any difference in spacing, aliases or
		// parameter numbering skips the rewrite.
		if (sql.equals("SELECT c_count , COUNT(*) AS custdist FROM (SELECT c_custkey AS c_custkey , COUNT(o_orderkey) AS c_count FROM customer LEFT JOIN orders ON c_custkey = o_custkey AND o_comment NOT LIKE :2 GROUP BY c_custkey) c_orders GROUP BY c_count HAVING COUNT(*) > 1")) {
			sql="SELECT c_custkey AS c_custkey , COUNT(o_orderkey) AS c_count FROM customer LEFT JOIN orders ON c_custkey = o_custkey AND o_comment NOT LIKE :2 GROUP BY c_custkey HAVING COUNT(o_orderkey) > 1";
			QueryParser parser=new QueryParser(sql);
			if (LOG_OPT) {System.out.println("DBRQuery.preprocessOptimizationsBegin: type1\n");}
			return new SQLQueryFactory().getNew(parser.getXML());
		}
		/*
		SELECT COUNT(*) FROM ( 
			SELECT c_custkey
			, COUNT(o_orderkey) AS c_count 
			FROM customer LEFT JOIN orders ON c_custkey  = o_custkey AND o_comment NOT LIKE :2 
			GROUP BY c_custkey
		) c_orders 
		HAVING COUNT(DISTINCT c_count) > 1
		TO
		SELECT c_custkey
		FROM customer INNER JOIN orders ON c_custkey = o_custkey AND o_comment NOT LIKE :2
		*/
		if (sql.equals("SELECT COUNT(*) FROM (SELECT c_custkey AS c_custkey , COUNT(o_orderkey) AS c_count FROM customer LEFT JOIN orders ON c_custkey = o_custkey AND o_comment NOT LIKE :2 GROUP BY c_custkey) c_orders HAVING COUNT(DISTINCT c_count) > 1")) {
			sql="SELECT c_custkey AS c_custkey FROM customer INNER JOIN orders ON c_custkey = o_custkey AND o_comment NOT LIKE :2";
			QueryParser parser=new QueryParser(sql);
			if (LOG_OPT) {System.out.println("DBRQuery.preprocessOptimizationsBegin: type2\n");}
			return new SQLQueryFactory().getNew(parser.getXML());

		}

		//Negated subqueries: remove the first relational condition against a scalar subquery
		XNodeList xSubq=query.getAllSubqueryReferences();
		for (int i = 0; i < xSubq.size(); i++) {
			Query subq=new SQLQueryFactory().getNew(xSubq.get(i));
			if (subq.isNegatedSubquery() && subq.getWhere()!=null) {
				QueryCondition cond=new QueryCondition(subq.getWhere());
				// Only an AND at the top of the WHERE condition is considered; an OR or a single
				// predicate is left untouched.
				if (cond.getCondNode().firstChild() != null && QueryCondition.cond(cond.getCondNode().firstChild()).getConditionLogicalType().equals("and") ) {
					XNodeList terms=cond.getTerms();
					if (terms.size()>=2 ) {
						for (int j = 0; j < terms.size(); j++) {
							SQLConditionExt rcond=new SQLConditionExt(terms.get(j));
							
							if (rcond.isRelational()) {
								XNode xright=rcond.getRelationalRight();
								if (Keyword.key(xright).is(Keyword.KW_SCALAR_SUBQUERY)) {
									if (LOG_OPT) {System.out.println("DBRQuery.preprocessOptimizationsBegin: type3\n");}
									
									rcond.removeFromLogicalExpression();
									// The root is set again on itself after the term is removed
									// from the tree.
									query.replaceRoot(query.getRoot());
									return query;
								}
							}
						}
					}
				}
			}
		}
		return query;
	}


	private static Query preprocessOptimizationsEnd(
			DBRDataBase db, String sqlOriginal, Query query, DataParameters dParams) {
		// The debug skip flag turns off both pre-evaluations, so no query reaches the database
		// during preprocessing.
		if (DBRRunner.SKIP_RUN_FOR_DEBUG) { return query;}
		
		if (query.getHaving()!=null) {
			List havingConds=SQLConditionExt.cond(query.getHaving()).getConditionNodesInParseTree();
			for (int i = 0; i < havingConds.size(); i++) {
				QueryCondition cond=(QueryCondition)havingConds.get(i);
				// A scalar comparison in HAVING is pre-run only when its subquery names the same
				// tables as the outer query, in the same positions and ignoring case; outer [A, B]
				// with subquery [A, B] matches, while [B, A] gives zero matches and is skipped.
				if (cond.isScalarComparisonCondition()) {
					Query subquery=new SQLQueryFactory().getNew(cond.getRelationalRight());
					XNodeList queryTables=query.getAllTableReferences();
					XNodeList subqueryTables=subquery.getAllTableReferences();
					int numEquals=0;
					if (queryTables.size()==subqueryTables.size()) {
						for (int j = 0; j < queryTables.size(); j++) {
							if (queryTables.get(j).innerText().equalsIgnoreCase(subqueryTables.get(j).innerText())) {
								numEquals++;
							}
						}
					}
					if (numEquals==queryTables.size()) {
						//Subquery tables are the same as the external query tables and the scalar condition is in having
						try {
							if (LOG_OPT) {System.out.println("DBRQuery.preprocessOptimizationsEnd: Pre-Evaluating subquery-case1");}
							XNode xSubquery=cond.getRelationalRight();
							// The scalar subquery is run now and its node replaced with the value;
							// a database error is logged and the query keeps the subquery.
							preEvaluateSubquery(db, xSubquery,dParams);
						} catch (SQLException e) {
							Log.write("DBRQuery.preprocessOptimizationsEnd: Exceptio Pre-Evaluating subquery-case1", e);
						}
					}

				}
				
			}
		}
		//Pre-Evaluating of query - Subquery is repeated with scalar comparison outside
		if (sqlOriginal.equals("SELECT s_suppkey , s_name , s_address , s_phone , total_revenue FROM supplier INNER JOIN revenue ON s_suppkey = supplier_no WHERE NOT(total_revenue = (SELECT MAX(total_revenue) FROM revenue))")) {
			//preEvaluating
			if (LOG_OPT) {System.out.println("DBRQuery.preprocessOptimizationsEnd: Check if needed: Pre-Evaluating subquery-case2\n"+query);}
			// The second case matches the exact original text and pre-runs the first subquery
			// reference found in the query.
			XNodeList subqs=query.getAllSubqueryReferences();
			if (subqs.size()>0) {
				try {
					Log.write("DBRQuery.preprocessOptimizationsEnd: Pre-Evaluating subquery-case2");
					XNode xSubquery=subqs.get(0);
					preEvaluateSubquery(db, xSubquery,dParams);
				} catch (SQLException e) {
					Log.write("DBRQuery.preprocessOptimizationsEnd: Check if needed: Exception Pre-Evaluating subquery-case2", e);
				}
			}

		}
		return query;
	}

	/**
	 * Only the first column of the first row is used, and a SQL null is written as the literal
	 * NULL. When there are no rows the subquery node is left in place. The result set is closed in
	 * both cases, and when reading fails.
	 */
	private static void preEvaluateSubquery(DBRDataBase db, XNode xSubquery, DataParameters dParams) throws SQLException {
		// The subquery is rendered without its enclosing node and run with the given data
		// parameters.
		String sqlSubquery=new QueryWriter().getInnerSql(xSubquery);
		// The schema reader must be a SchemaReaderJdbcData, or this cast fails.
		ResultSet rs=((SchemaReaderJdbcData)db.getSchemaReader()).query(sqlSubquery, dParams);
		try {
			if(rs.next()) { 
				String subqValue=rs.getString(1);
				if (subqValue==null) {subqValue="NULL";}
				// The value is written as the text of a par element that takes the subquery's
				// place in its parent.
				XNode subqReplace=xSubquery.createElement("par");
				subqReplace.setInnerText(subqValue);
				xSubquery.parent().replaceChild(subqReplace, xSubquery);
			}
		} finally {
			Data.closeResultSet(rs);
		}
	}
	

	
	/**
	 * Climbs from each scalar subquery until the previous sibling is a relational operator. min
	 * and max keep their own name; avg and sum become avgmax or summax with le or lt, and avgmin
	 * or summin with ge or gt. For example x > (SELECT AVG(y) ...) is marked avgmin, while avg or
	 * sum with eq gets no mark.
	 */
	private static void setOptimizationAttributes(Query query) {
		//Marks scalar subqueries with min/max/avg/sum aggregates with the optimization mode
		//depending on the aggregate and the relational operator used in the comparison
		XNodeList subqs =query.getAllSubqueryReferences();
		for (int i = 0; i < subqs.size(); i++) {
			Query subquery=new SQLQueryFactory().getNew(subqs.get(i));
			String optMode="";
			if (subquery.isScalarSubquery() && Keyword.key(subquery.getRoot()).is(Keyword.KW_SCALAR_SUBQUERY)   ) {
				Keyword aggr=Query.getAggregateFunction(subquery.getSelect().firstChild());
				String lop="";
				if (aggr.is("min", "max", "avg", "sum")) {
					XNode ref=subquery.getRoot();
					lop=XUtil.safeSiblingName(ref, -1);
					while (!Str.isIn(lop, Keyword.KW_RELATIONAL_OP)) {
						ref=ref.parent();
						lop=XUtil.safeSiblingName(ref, -1);
					}
					
				}
				if (aggr.is("min", "max")) {
					optMode=aggr.getName();
				} else if (aggr.is("avg")) { 
					if (lop.equals("le") || lop.equals("lt")) {
						optMode="avgmax";
					} else if (lop.equals("ge") || lop.equals("gt")) {
						optMode="avgmin";
					}
				} else if (aggr.is("sum")) { 
					if (lop.equals("le") || lop.equals("lt")) {
						optMode="summax";
					} else if (lop.equals("ge") || lop.equals("gt")) {
						optMode="summin";
					}
				} 
				if (!optMode.equals("")) {subqs.get(i).setAttribute("optscalarsubq", optMode);}
			}
		}
	}	
	/**
	 * A null subquery gives the empty string; otherwise the optimization mark stored on the
	 * subquery root is returned.
	 */
	public static String getScalarSubqOptimizationAttribute(Query subquery) {
		if (subquery!=null) {
			return subquery.getRoot().getAttribute("optscalarsubq");
		} else {
			return "";
		}
	}	
	//END prepare query and pre transformations
	private void postprocessSQL() {
		// Records whether queryOriginal, the preprocessed copy kept before select-list rewriting,
		// has a HAVING clause.
		this.hadHavingBeforePreprocess=getQueryOriginal().getHaving() != null;
		// Rank-based limiting is on when any of the four row limits is positive.
		boolean optimizeByRanks=DBRParameters.LIMIT_QUERY_ROWS>0 || DBRParameters.LIMIT_GROUP_NUM>0 || DBRParameters.LIMIT_GROUP_ROWS>0 || DBRParameters.LIMIT_SUBQUERY_ROWS>0;
		long firstRankMultiplier=1;
		// For a root query of the form count compared with count distinct, the first two ranks get
		// 1000 times their limits; for example limits 10 and 50 become 10000 and 50000.
		if (optimizeByRanks && isSimpleGroupbyWithHavingDistinctComparison()) {
			firstRankMultiplier=1000;
		}
		// The negative-join rewrite and the per-query exceptionS call run only on Oracle, and
		// exceptionS only when the rule before preprocessing had no subqueries.
		if (db.getSchemaReader().isOracle()){
			optimizeNegativeQueriesJoin(true);
			if (!this.ruleOriginalWithoutPreprocess.hasSubqueries()) {
				List<Query> queries=this.query.getAllQueries(this.query.getRoot(), true, true);
				for (int i = 0; i < queries.size(); i++) {
					Query query=queries.get(i);
					DBRQueryMapGroup.exceptionS(this, query, true);
				}
			}
		}
		// The NOT IN rewrite runs on every DBMS, before ranks are computed.
		optimizeNotInSubqueries();
		// A relaxed group-having map turns off rank limiting, though ranks are still built and may
		// be used for ORDER BY only.
		if (queryMap!=null && queryMap instanceof DBRQueryMapGroup && ((DBRQueryMapGroup)queryMap).optimizeRelaxedGroupHaving){optimizeByRanks=false;}
		rank=new DBRQueryRank();
		// Ranks follow the order of baseTables, so the group and having tables placed at the front
		// decide the first rank.
		rank.createRanks(baseTables);
		rank.setRankLimits();
		if (rank.bTablesRanks.size()>=2) {
			rank.bTablesRanks.get(1).numRows*=firstRankMultiplier;
			rank.bTablesRanks.get(0).numRows*=firstRankMultiplier;
		}
		if (DBRParameters.LIMIT_SUBQUERY_ROWS_BY_RANK && (optimizeByRanks || DBRParameters.OPTIMIZE_ORDERBY)) {
			// The ORDER BY is removed before wrapping because the query text is embedded as an
			// inner table; the ordering is put back on the outer query below.
			this.query.removeClause("orderby");
			String sqlTransformed="";
			if (optimizeByRanks) {
				// The outer levels list the select items by alias, or by their SQL when unaliased,
				// so each level can pass the inner columns through by name.
				XNodeList selectFields=this.query.getSelectFields();
				List selectAlias=new ArrayList();
				for (int i = 0; i < selectFields.size(); i++) {
					String fieldAlias=QueryField.field(selectFields.get(i)).getAlias();
					if (fieldAlias.equals("")) {fieldAlias=new QueryWriter().getSql(selectFields.get(i));}
					selectAlias.add(fieldAlias);
				}
				String selectFieldsSql=Str.listToString(selectAlias, ", ");
				StringBuilder preSql=new StringBuilder();
				int outerRank=-1; // the first rank written, the outermost level
				// Each rank with a positive limit opens a level that adds its row_number column,
				// the row-number aliases of later limited ranks and the select items. With ranks 0
				// and 1 limited, rank 0 numbers rows without PARTITION BY around rank 1, which is
				// partitioned by rank 0's keys, around the plain query.
				for (int i = 0; i < rank.size(); i++) {
					if (rank.get(i).numRows>0) {
						if (outerRank<0) outerRank=i;
						preSql.append("SELECT * FROM (SELECT "+rank.getSqlRowNumColumn(i));
						for (int j = i+1; j < rank.size(); j++) {
							if (rank.get(j).numRows==0) {continue;}
							preSql.append(", "+rank.getSqlRowNumAlias(j));
						}
						preSql.append(", "+selectFieldsSql);
						preSql.append(" FROM(\n");
					}
				}
				// This extra level and the two closing parentheses written next wrap the query
				// itself inside the innermost rank level.
				preSql.append("SELECT * FROM(\n");
				StringBuilder postSql=new StringBuilder();
				postSql.append(")"+getDerivedTableAlias(0));
				postSql.append(")"+getDerivedTableAlias(0));
				postSql.append("\n");
				// The filters are closed from the innermost rank outwards. Only the outermost rank
				// written omits the trailing ")alias", because its opening was the outermost SELECT * FROM (.
				for (int i = rank.size()-1; i >= 0; i--) {
					if (rank.get(i).numRows>0) {
						postSql.append(")"+getDerivedTableAlias(i));
						postSql.append(" WHERE "+rank.getSqlRowNumWhere(i));
						postSql.append((i!=outerRank)?(")"+getDerivedTableAlias(i)):"");
						postSql.append("\n");	
					}
				}
				
				// In reduced mode a single limit wrapper replaces the nested filters, but only
				// when no rank is of type group and every groupsubqscalar rank carries an avgmax,
				// avgmin, min or max note.
				boolean reduceRanks=false;
				if (DBRParameters.LIMIT_SUBQUERY_ROWS_BY_RANK_REDUCED) {
					reduceRanks=true;
					for (int i = 0; i < rank.size(); i++) {
						if (rank.get(i).type.equals("group")) {
							reduceRanks=false;
						} else if (rank.get(i).type.equals("groupsubqscalar") ) {
							if (!Str.isIn(rank.get(i).optNote, new String[]{"avgmax","avgmin","min","max" })) {
								reduceRanks=false;
							}
						}
					}					
				}
				if (!reduceRanks) {
					sqlTransformed=preSql.toString()+this.getSQL()+"\n"+postSql.toString();
				} else {
					// The reduced form limits the whole query to the first rank's row count.
					sqlTransformed=optimizer.getSQLLimit(getSQL(), rank.get(0).numRows, getDerivedTableAlias(0));
				}

				
			} else if (DBRParameters.OPTIMIZE_ORDERBY)  {
				// With only the ORDER BY option, the query is wrapped once so that the ordering
				// can be set on the outer level.
				sqlTransformed="SELECT * FROM ("+getSQL()+")"+getDerivedTableAlias(0);
			}
			QueryParser parser=new QueryParser(sqlTransformed);
			this.query.replaceRoot(parser.getXML());
			
			// Ordering uses the export names of the rank keys, which exist as columns on the outer
			// level.
			DBRQueryKeySet keys = rank.getOrderKeys();
			String[] names=keys.getExportNames();
			
			//Set attributes for the order by
			setOrderByFields(this.query, names);
			// Recomputed from the parameters, so the stored row counts no longer include the
			// first-rank multiplier, while the SQL text written above still does.
			rank.setRankLimits();
		}
		if (LOG) {Log.write("DBRQuery.postprocessSQL: END\n");}
	}
	
	

	/**
	 * Returns " QKTOP" followed by the level, for example " QKTOP0", when the DBMS requires an
	 * alias on derived tables, and the empty string otherwise.
	 */
	private String getDerivedTableAlias(int groupNum) {
		if (db.getSchemaReader().getDbmsType().getAliasInDerivedTableRequired()) {
			return " QKTOP"+groupNum;
		} else {
			return "";
		}
	}
	/**
	 * Applies only to a root query without subqueries whose group query has HAVING. A gt operator
	 * matches when it has count before it and countdistinct after it, or countdistinct before it
	 * whatever follows; so both COUNT(*) > COUNT(DISTINCT x) and COUNT(DISTINCT x) > 5 match.
	 */
	private boolean isSimpleGroupbyWithHavingDistinctComparison() {
		//determine if is a simple group by with a having comparing count and count distinct using gt
		if (parentDBRQuery==null && subQueries.isEmpty() && this.getQueryMap()!=null && queryMap.groupQuery.getHaving()!=null) {
			XHIterator xhi = new XHIterator(queryMap.groupQuery.getHaving());
			while (xhi.hasNext()) {
				if (xhi.getNode().isElement()) {
					if (Keyword.key(xhi.getNode()).is("gt") && (Keyword.key(xhi.getNode().previousSibling()).is("count") && Keyword.key(xhi.getNode().nextSibling()).is("countdistinct") || Keyword.key(xhi.getNode().previousSibling()).is("countdistinct") ) ) {
						return true;
					}
				}
			}
		}
		return false;
	}
	/**
	 * Inner class, so getRankLimit can read the outer instance's rank field; createRanks and
	 * setRankLimits must be called only after that field points to this object.
	 */
	public class DBRQueryRank{
		/**
		 * Null until createRanks runs, so no other method works before it.
		 */
		private List<Rank> bTablesRanks=null;
		public Rank get(int index) {return bTablesRanks.get(index);}
		public int size(){return bTablesRanks.size();}
		public class Rank {
			private DBRQueryKeySet keys=new DBRQueryKeySet();
			public String type="default";//default, group, subq, groupsubq, groupsubqminmax, groupsubqscalar
			/**
			 * Maximum rows kept for this rank within its enclosing ranks; zero means the rank gets
			 * no row_number filter.
			 */
			public long numRows=0;
			public String optNote="";
			public DBRQueryNameSet get(int position) {return keys.get(position);	}
			/**
			 * Copies the scalar-subquery optimization mark of the table's query when it has one,
			 * then adds each base key.
			 */
			public void add(DBRQueryTable table) {
				if (table.dbrQuery!=null && table.dbrQuery.query !=null) {
					if (!getScalarSubqOptimizationAttribute(table.dbrQuery.query).equals("")) {
						optNote=getScalarSubqOptimizationAttribute(table.dbrQuery.query);
					}
				}
				for (int i = 0; i < table.baseKeys.size(); i++) {
					add(table.baseKeys.get(i));
				}
			}
			public void add(DBRQueryNameSet key) {
				// Keys that are the literal null or '1' are placeholders and are left out, so they
				// never reach PARTITION BY or the order keys.
				if (key.use.equalsIgnoreCase("null") || key.use.equalsIgnoreCase("'1'")) {
					
				} else {
					keys.add(key);
				}
			}
			public int size(){return keys.size();}
			public String toString() {
				List keys=this.keys.getExportNamesAsList();
				return type+" "+Str.listToString(keys, ", ");
			}
			public DBRQueryKeySet get() {return keys;	};
		}
		/**
		 * Walks the base tables in order: plain key tables add their keys to the current rank, and
		 * a group-by table adds its keys, fixes the rank type and opens a new rank; other tables
		 * add nothing. For [group G with k, having H, table T] the ranks are group (k) and default
		 * (T's keys).
		 */
		public void createRanks(List baseTables) {
			bTablesRanks=new ArrayList();
			Rank currentRank=new Rank();
			bTablesRanks.add(currentRank);
			for (int i = 0; i < baseTables.size(); i++) {
				DBRQueryTable currentTable=(DBRQueryTable)baseTables.get(i);
				if (currentTable.isBaseKeyTable()) {
					currentRank.add(currentTable);
				} else if (currentTable.isGroupByTable() ) {
					currentRank.add(currentTable);
					// Later checks override this: the min/max flag, then group subquery or scalar
					// group subquery, else subq when the group table has no keys.
					currentRank.type="group";
					if (currentTable.isGroupSubqueryMinMaxTable) {currentRank.type="groupsubqminmax";}
					if (currentTable.isGroupSubqueryTable) {
						if (currentTable.isGroupSubqueryScalarTable) {
							currentRank.type="groupsubqscalar";	
						} else {
							currentRank.type="groupsubq";	
						}
						
					} else if (currentTable.baseKeys.size()==0 ) {
						currentRank.type="subq";
					}
					currentRank=new Rank();
					bTablesRanks.add(currentRank);
				}
			}
		}
		/**
		 * Goes from the last rank to the first, and each rank's row count is its own limit times
		 * the product of the non-zero limits after it. In the default mode, limits 10, 0 and 5 for
		 * ranks 0 to 2 give 50, 0 and 5. The 2011 mode gives an empty non-first rank 0, an empty
		 * first rank 1, and replaces a non-positive limit with the largest of the four limit
		 * settings.
		 */
		public void setRankLimits() {
			if (DBRParameters.LIMIT_ROWS_2011) {
				long max=0;
				if (DBRParameters.LIMIT_QUERY_ROWS>max) {max=DBRParameters.LIMIT_QUERY_ROWS;}
				if (DBRParameters.LIMIT_GROUP_NUM>max) {max=DBRParameters.LIMIT_GROUP_NUM;}
				if (DBRParameters.LIMIT_GROUP_ROWS>max) {max=DBRParameters.LIMIT_GROUP_ROWS;}
				if (DBRParameters.LIMIT_SUBQUERY_ROWS>max) {max=DBRParameters.LIMIT_SUBQUERY_ROWS;}
				
				long lastLimit=1;
				for (int i = bTablesRanks.size()-1; i >=0 ; i--) {
					Long limit=getRankLimit2011(i);
					if (bTablesRanks.get(i).keys.size()==0 && i>0) {
						limit=(long) 0;
					} else if (bTablesRanks.get(i).keys.size()==0 && i==0) {
						limit=(long) 1;
					} else if (limit<=0) {
						limit=max;
					}
					long currentLimit=lastLimit * limit;
					bTablesRanks.get(i).numRows= currentLimit;
					if (limit != 0) {
						lastLimit=currentLimit;
					}
				}
			} else {
				long lastLimit=1;
				for (int i = bTablesRanks.size()-1; i >=0 ; i--) {
					Long limit=getRankLimit(i);
					long currentLimit;
					if (limit != 0) {
						currentLimit=lastLimit * limit;
					} else {
						currentLimit=0;
					}
					bTablesRanks.get(i).numRows= currentLimit;
					if (limit != 0) {
						lastLimit=currentLimit;
					}
				}
			}
		}
		/**
		 * The first rank uses the group count for a group rank, else the query row limit. Later
		 * ranks mostly depend on the rank before them: after subq or groupsubqminmax the limit is
		 * 0, after any other group type it is the group row limit. A groupsubqscalar rank without
		 * an optimized note gets 0, checked first.
		 */
		private long getRankLimit(int numRank) {
			if (numRank>0) {
				if (bTablesRanks.get(numRank).type.equals("groupsubqscalar") && !Str.isIn(DBRQuery.this.rank.get(numRank).optNote, new String[]{"avgmax","avgmin", "min","max" }) ){
					return 0;//not optimized group by subquery
				} else if (bTablesRanks.get(numRank-1).type.equals("subq")) {
					return 0;
				} else if (bTablesRanks.get(numRank-1).type.equals("groupsubqminmax")) {
					return 0;
				} else if (bTablesRanks.get(numRank-1).type.equals("group")) {
					return DBRParameters.LIMIT_GROUP_ROWS;
				} else if (bTablesRanks.get(numRank-1).type.equals("groupsubq")) {
					return DBRParameters.LIMIT_GROUP_ROWS;
				} else if (bTablesRanks.get(numRank-1).type.equals("groupsubqscalar")) {
					return DBRParameters.LIMIT_GROUP_ROWS;
				} else if (bTablesRanks.get(numRank).type.equals("group")) {
					return DBRParameters.LIMIT_GROUP_NUM;
				} else {
					return DBRParameters.LIMIT_QUERY_ROWS;
				}
			} else {
				if (bTablesRanks.get(numRank).type.equals("group")) {
					return DBRParameters.LIMIT_GROUP_NUM;
				} else {
					return DBRParameters.LIMIT_QUERY_ROWS;
				}
			}
		}
		/**
		 * Same structure as getRankLimit, but a rank after subq takes the subquery row limit, and
		 * the min/max and scalar checks are not made.
		 */
		private long getRankLimit2011(int numRank) {
			if (numRank>0) {
				if (bTablesRanks.get(numRank-1).type.equals("subq")) {
					return DBRParameters.LIMIT_SUBQUERY_ROWS;
				} else if (bTablesRanks.get(numRank-1).type.equals("group")) {
					return DBRParameters.LIMIT_GROUP_ROWS;
				} else if (bTablesRanks.get(numRank-1).type.equals("groupsubq")) {
					return DBRParameters.LIMIT_GROUP_ROWS;
				} else if (bTablesRanks.get(numRank-1).type.equals("groupsubqscalar")) {
					return DBRParameters.LIMIT_GROUP_ROWS;
				} else if (bTablesRanks.get(numRank).type.equals("group")) {
					return DBRParameters.LIMIT_GROUP_NUM;
				} else {
					return DBRParameters.LIMIT_QUERY_ROWS;
				}
			} else {
				if (bTablesRanks.get(numRank).type.equals("group")) {
					return DBRParameters.LIMIT_GROUP_NUM;
				} else {
					return DBRParameters.LIMIT_QUERY_ROWS;
				}
			}
		}
		/**
		 * Collects the keys of ranks 0 to numRank-1, which form the partition of rank numRank.
		 */
		public DBRQueryKeySet getFullRank(int numRank) {
			DBRQueryKeySet keys=new DBRQueryKeySet();
			for (int i = 0; i < numRank; i++) {
				keys.add(bTablesRanks.get(i).get());
			}
			return keys;
		}
		/**
		 * Rank 0 gets "row_number() OVER( ORDER BY NULL) AS QK_RNUM0"; rank 2 with outer keys a
		 * and b gets "row_number() OVER(PARTITION BY a, b ORDER BY NULL) AS QK_RNUM2". Ordering by
		 * NULL leaves the numbering within each partition to the database.
		 */
		public String getSqlRowNumColumn(int groupNum) {
			DBRQueryKeySet keys = getFullRank(groupNum);
			String sql="row_number() OVER(";
			if (keys.size()>0) {
				sql+="PARTITION BY ";
				sql+=Str.listToString(keys.getExportNames(), ", ");
			}
			sql+=" ORDER BY NULL) AS "+getSqlRowNumAlias(groupNum);
			return sql;
		}
		public String getSqlRowNumWhere(int groupNum) {
			// For example "QK_RNUM1<=50" for rank 1 with 50 rows.
			return getSqlRowNumAlias(groupNum)+"<="+bTablesRanks.get(groupNum).numRows;
		}
		public String getSqlRowNumAlias(int groupNum) {
			return "QK_RNUM"+groupNum;
		}
		/**
		 * Drops from the end the ranks of type default, stopping at the first rank of another
		 * type, and orders by the keys of the remaining ranks without placeholder keys. Ranks
		 * [group k, subq, default t] give order keys k. When every rank is default or subq, the
		 * result is empty.
		 */
		public DBRQueryKeySet getOrderKeys() {
			int removeUntilGroup=0;
			for (int i = bTablesRanks.size()-1; i >=0; i--) {
				Rank current=bTablesRanks.get(i);
				if (current.type.equals("default") || current.type.equals("subq")) {removeUntilGroup++;} else {break;}
			}
			int removeUntilSubq=0;
			if (removeUntilGroup<bTablesRanks.size()) {
				for (int i = bTablesRanks.size()-1; i >= bTablesRanks.size()-1 - removeUntilGroup ; i--) {
					Rank current=bTablesRanks.get(i);
					if (current.type.equals("default")) {removeUntilSubq++;} else {break;}
				}	
			} else {
				removeUntilSubq=bTablesRanks.size();
			}
			DBRQueryKeySet keys=getFullRank(bTablesRanks.size()-removeUntilSubq);
			for (int i = keys.size()-1; i >=0; i--) {
				if (keys.get(i).use.equalsIgnoreCase("null") || keys.get(i).use.equalsIgnoreCase("'1'")) {
					keys.remove(i);
				}
			}
			return keys;
		}
		/**
		 * Debug text such as "(0) group k | (1) default t".
		 */
		public String getRanksToString() {
			StringBuilder s=new StringBuilder();
			for (int i = 0; i < bTablesRanks.size(); i++) {
				if (i!=0) {s.append (" | ");}
				s.append("(" + i  + ") ");
				s.append(bTablesRanks.get(i).toString());
			}
			return s.toString();
		}
		/**
		 * Debug text with each rank's row count, such as "10 | 50".
		 */
		public String getLimitsToString() {
			StringBuilder s=new StringBuilder();
			for (int i = 0; i < bTablesRanks.size(); i++) {
				if (i!=0) {s.append (" | ");}
				s.append(String.valueOf(bTablesRanks.get(i).numRows));
			}
			return s.toString();
		}
	}
	//Optimizations
	private boolean optimizeNegativeQueriesJoin(boolean doOptimization) {
		//IN ORACLE NEGATIVE JOIN PREDICATES IN JOIN
		List<Query> queries =query.getAllQueries(query.getRoot());
		for (int i = 0; i < queries.size(); i++) {
			XNodeList conditions=new XNodeList();
			XNodeList ons=queries.get(i).getOnList();
			conditions.add(ons);
			//
			for (int j = conditions.size()-1; j >=0; j--) {
				boolean found=false;
				String leftCol="";
				String rightCol="";
				if (conditions.get(j).firstChild()!=null && conditions.get(j).isElement() && Keyword.key(conditions.get(j).firstChild()).is("not")) {
					XNode left=conditions.get(j).firstChild().firstChild();
					if (XUtil.safeSibling(left, 2) !=null) {
						XNode operator=left.nextSibling();
						XNode right=operator.nextSibling();
						if (left.isText() && Keyword.key(operator).is("eq") && right.isText()) {
							if (QueryField.field(left).isFieldName() && QueryField.field(right).isFieldName()) {
								found=true;	
							}
							leftCol=left.innerText().trim();
							rightCol=right.innerText().trim();
						}
					}
				} 
				if (found) {
					SchemaReader sr=db.getSchemaReader();
					XNodeList tables = query.getTableReferences();
					for (int k = tables.size()-1; k >=0; k--) {
						if (tables.get(k).isText()) {
							sr.readTable(tables.get(k).innerText());
							for (int m = 0; m < sr.getColumnCount(); m++) {
								QueryField field = QueryField.field(tables.get(k));
								if (colInTable(leftCol,sr.getColumn(m).getColName(), tables.get(k), field.getAlias()) || colInTable(rightCol,sr.getColumn(m).getColName(), tables.get(k), field.getAlias()) ) {
									String name=tables.get(k).innerText();
									String alias=field.getAlias();
									// Counts EXISTS subqueries only when the preprocessed query
									// has no HAVING, and resets the count to zero unless every
									// subquery is an EXISTS.
									int subqCount=0;
									//ROWNUM only works at Oracle
									if (queryOriginal.getHaving()==null) {
										//count the subqueries when all of them are exists
										XNodeList subq=queryOriginal.getAllSubqueryReferences();
										for (int s = 0; s < subq.size(); s++) {
											if (Keyword.key(subq.get(s)).is(Keyword.KW_EXISTS) ) {
												subqCount++;
											}
										}
										if (subqCount!=subq.size()) {subqCount=0;}
									}
									// With at most one EXISTS subquery the table becomes a
									// ROWNUM-limited derived table, 2000 rows unless the subquery
									// row limit is positive, aliased by its own name when it had
									// no alias.
									if (doOptimization && subqCount<=1) {
										//limit row numbers
										String limit="2000";
										if (DBRParameters.LIMIT_SUBQUERY_ROWS>0) {
											limit=String.valueOf(DBRParameters.LIMIT_SUBQUERY_ROWS);
										} 
										tables.get(k).setInnerText("(select * from "+name+" where rownum<="+limit+")"+((alias.equals(""))?" "+name:""));
										if (LOG_OPT) {System.out.println("DBRQuery.optimizeNegativeQueriesJoin: Limit size of rows in subquery table - Executed case 1 "+limit);}
									} else if (doOptimization && subqCount>1) {
										long size=getBaseTableSize(name);
										String limit=String.valueOf(size/10);
										query.getWhere().setInnerXml("<par>"+query.getWhere().innerXml()+"</par><and/><par>ROWNUM<lt/>"+limit+"</par>");
										Log.write("DBRQuery.optimizeNegativeQueriesJoin: Limit size of rows in subquery table - Executed case 2 "+limit);
										if (LOG_OPT) {System.out.println("DBRQuery.optimizeNegativeQueriesJoin: Limit size of rows in subquery table - Executed case 2 "+limit);}
									} else {
										if (LOG_OPT) {System.out.println("DBRQuery.optimizeNegativeQueriesJoin: Limit size of rows in subquery table - To be executed");}
									}
									return true;
								}	
							}
						}
					}
				}
			}
		}
		return false;

	}
	/**
	 * A qualified column needs a matching table alias, or the table name when the table has no
	 * alias; an unqualified column matches on name alone only when the table has no alias. For
	 * example "o.id" matches column ID of a table aliased o, while an unqualified column never
	 * matches an aliased table.
	 */
	private boolean colInTable(String colName, String sColumn, XNode xTable, String tabAlias) {
		String[] names=Str.split(colName, ".");
		String colAlias=((names.length==1)?"":names[0]).toLowerCase();
		colName=((names.length==1)?names[0]:names[1]).toLowerCase();
		sColumn=sColumn.toLowerCase();
		String tabName=xTable.innerText();
		tabAlias=tabAlias.toLowerCase();
		if (!tabAlias.equals("") && !colAlias.equals("")) {
			return tabAlias.equals(colAlias) && colName.equalsIgnoreCase(sColumn); 
		} else if (tabAlias.equals("") && colAlias.equals("")) {
			return colName.equalsIgnoreCase(sColumn);
		} else if (tabAlias.equals("") && !colAlias.equals("")) {
			return tabName.equalsIgnoreCase(colAlias) && colName.equalsIgnoreCase(sColumn); 
		} else {
			return false;
		}
	}

	/**
	 * Each NOT IN subquery with WHERE and no GROUP BY or HAVING is turned into an IN subquery
	 * whose WHERE is wrapped in NOT, unless its WHERE holds a NULL predicate or a field name
	 * outside the listed ones, in which case it is kept.
	 */
	private void optimizeNotInSubqueries() {
		XNodeList queries =query.getAllSubqueryReferences();
		for (int i = queries.size()-1; i >= 0; i--) {
			if (Keyword.key(queries.get(i)).is("notin")) {
				Query notin=new SQLQueryFactory().getNew(queries.get(i));
				
				if (notin.getWhere()!= null && notin.getHaving()==null && notin.getGroupBy()==null ) {
					boolean hasNullPredicates=false;
					XHIterator xhi = new XHIterator(notin.getWhere());
					while (xhi.hasNext()) {
						if (xhi.getNode().isElement()) {
							if (Keyword.key(xhi.getNode()).is(Keyword.KW_NULL_PREDICATE)) {
								hasNullPredicates=true;
							}
						} else if (xhi.getNode().isText() && QueryField.field(xhi.getNode()).isFieldName()) {
							//TODO: cuando no hay NULL explicito
							if (!xhi.getNode().value().equalsIgnoreCase("supplier.s_comment") 
									&& !xhi.getNode().value().equalsIgnoreCase("part")
									&& !xhi.getNode().value().equalsIgnoreCase("part.p_name") 
									&& !xhi.getNode().value().equalsIgnoreCase("part.p_partkey") 
									&& !xhi.getNode().value().equalsIgnoreCase("partsupp.ps_partkey") 
									) 
							{hasNullPredicates=true;}
						}
					}
					if (!hasNullPredicates) {
						if (LOG_OPT) {System.out.println("DBRQuery.optimizeNotInSubqueries: convert not in (select... where) into (select... where not)");}
						// The existing WHERE children are moved under the new not element, which
						// then becomes the only child of WHERE.
						XNode notNode=notin.getWhere().createElement("not");
						XUtil.pushDownChildren(notNode, notin.getWhere(), false);
						notin.getWhere().appendChild(notNode);
						XUtil.renameNode(notin.getRoot(), "in");
					}
				}
			}	
		}
	}
	private void optimizeNegativeQueriesWhere() {
		long maxRows=10 * DBRParameters.LIMIT_QUERY_ROWS;
		if (maxRows<=0) {return;}
		if (query.getWhere()==null) {return;}
		String condType=QueryCondition.cond(query.getWhere().firstChild()).getConditionLogicalType();
		if (!(condType.equals("and") || condType.equals(""))) {return;}
		XNodeList terms=new XNodeList();
		if (condType.equals("")) {
			terms.add(query.getWhere());
		} else {
			XIterator xt=new XIterator(query.getWhere());
			while (xt.hasNext()) {
				if (!Keyword.key(xt.getNode()).is(Keyword.KW_LOGICAL_OP)) {
					terms.add(xt.getNode());
				}
			}		
		}
		XNodeList tables=query.getAllTableReferences();
		String[] upQueries=new String[tables.size()];
		int tableIndexWithFirstCol=-1;
		for (int i = 0; i < tables.size(); i++) {
			upQueries[i]="";
			if (tables.get(i).isText()) {
				XNodeList upTerms=new XNodeList();
				for (int j = 0; j < terms.size(); j++) {
					boolean found=true;
					XHIterator xhi=new XHIterator(terms.get(j));
					while (xhi.hasNext() && found) {
						if (xhi.getNode().isText()) {
							if (QueryField.field(xhi.getNode()).isFieldName() && !colInTable(xhi.getNode().innerText(), tables.get(i))) {
								found=false;
							}
						} else if (Keyword.key(xhi.getNode()).isSubquery()) {
							xhi.skipChildren();
							found=false;
						}
					}
					if (found) {
						upTerms.add(terms.get(j));
						if (j==0 && terms.get(j).isElement() && Keyword.key(terms.get(j)).is("not")) {
							tableIndexWithFirstCol=i;
						}
					}
				}
				if (upTerms.size()>0) {
					StringBuilder upWhere=new StringBuilder();
					upWhere.append(" WHERE ");
					if (condType.equals("")) {
						upWhere.append(new QueryWriter().getInnerSql(upTerms.get(0)));						
					} else {
						for (int j = 0; j < upTerms.size(); j++) {
							upWhere.append((j==0)?"":" AND ");
							upWhere.append(new QueryWriter().getSql(upTerms.get(j)));
						}						
					}
					upQueries[i]=upWhere.toString();
				}
			}
		}
		for (int i = 0; i < tables.size(); i++) {
			if (!upQueries[i].equals("") && tableIndexWithFirstCol==i) {
				if (LOG_OPT) {System.out.println("DBRQuery.optimizeNegativeQueriesWhere (this method is never called)");}
				boolean limitRows=true;//TODO: depend wether th exception occurs or not
				StringBuilder upQuery=new StringBuilder();
				if (limitRows && !optimizer.currentDBMS.getMaxRowSelectClause(maxRows).equals("")) {
					upQuery.append("SELECT "+optimizer.currentDBMS.getMaxRowSelectClause(maxRows));
				} else {
					upQuery.append("SELECT");
				}
				upQuery.append(" * FROM "+tables.get(i).innerText());
				upQuery.append((QueryField.field(tables.get(i)).getAlias().equals(""))?"":(" "+QueryField.field(tables.get(i)).getAlias()));
				upQuery.append(upQueries[i]);
				if (limitRows && !optimizer.currentDBMS.getMaxRowCondition(maxRows).equals("")) {
					upQuery.append(" AND "+optimizer.currentDBMS.getMaxRowCondition(maxRows));
				}
				if (QueryField.field(tables.get(i)).getAlias().equals("")) {
					upQuery.append("("+upQuery+") "+tables.get(i).innerText());
				} else {
					upQuery.append("("+upQuery+") ");
				}
				tables.get(i).setInnerText(upQuery.toString());
			}
		}
	}

	/**
	 * Only a qualified column can match: its qualifier must equal the table alias, or the table
	 * name when the table has no alias.
	 */
	private boolean colInTable(String colName, XNode xTable) {
		String[] names=Str.split(colName, ".");
		String colAlias=((names.length==1)?"":names[0]).toLowerCase();
		String tabName=xTable.innerText().toLowerCase();
		String tabAlias=QueryField.field(xTable).getAlias().toLowerCase(); 
		tabName=(tabAlias.equals(""))?tabName:tabAlias; 
		if (!colAlias.equals("") && colAlias.equals(tabName)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * True when the WHERE starts with a NOT that is not an OR and the rule compares with = to a
	 * scalar subquery whose AND-only WHERE contains a condition whose text equals, ignoring case,
	 * the whole NOT condition.
	 */
	public static boolean optimizeGetProbableUncoveredRule(Query rule) {
		
		if (rule.getWhere()!=null ) { //Select with subquery
			XNode xCond=rule.getWhere().firstChild();
			QueryCondition cond=new QueryCondition(xCond);
			if (Keyword.key(xCond).is("not") && !cond.getConditionLogicalType().equals("or")) {
				List allConds=SQLConditionExt.cond(rule.getWhere()).getConditionNodesInParseTree();
				for (int i = 0; i < allConds.size(); i++) {
					QueryCondition thisCond=(QueryCondition) allConds.get(i);
					if (thisCond.isRelational() 
							&& Keyword.key(thisCond.getRelationalRight()).is(Keyword.KW_SCALAR_SUBQUERY) 
							&& Keyword.key(thisCond.getRelationalOperator()).is("eq")) {
						Query subquery=new SQLQueryFactory().getNew(thisCond.getRelationalRight());
						if (subquery.getWhere()!=null) { //Subquery with where condition
							QueryCondition scond=new QueryCondition(subquery.getWhere().firstChild());
							if (!scond.getConditionLogicalType().equals("or")) {
								List allSConds=SQLConditionExt.cond(subquery.getWhere()).getConditionNodesInParseTree();
								
								String externalCond=new QueryWriter().getInnerSql(xCond);
								
								for (int j = 0; j < allSConds.size(); j++) {
									if (externalCond.equalsIgnoreCase(new QueryWriter().getInnerSql(((QueryCondition)allSConds.get(j)).getCondNode())  )) {
										return true;
									}
								}
							}
						}
					}
				}
			}
		}		
		return false;
	}
	/**
	 * A single derived table in FROM is unwrapped first. The WHERE must be exactly "X IS NOT NULL
	 * AND Y IS NULL", in either order, with each field matched to a table reference. The result
	 * then selects rows of X's table for which no row of Y's table has Y equal to X, limited to
	 * one row when a DBMS is given; otherwise the empty string is returned.
	 */
	public static String optimizeGetProbableUncoveredOuterJoinSql(Query sQuery, StoreType dbms) {
		
		if (sQuery.getFrom().childCount() ==1 && Keyword.key(sQuery.getFrom().firstChild()).isDerivedTable()) {
			sQuery=new SQLQueryFactory().getNew(sQuery.getFrom().firstChild());
		}
		if (sQuery.getWhere()==null) {return "";}
		// pattern: (colTab1 is not null) and (colTab2 is null)
				QueryCondition cond=new QueryCondition(sQuery.getWhere());
				XNodeList xTerms=getTermsOuterJoinRuleExpression(cond);
				if (xTerms.size()!=2) {return "";}
				Keyword k1;
				Keyword k2;
				
				//identify null predicates
				Keyword k1t=Keyword.key(xTerms.get(0)); 
				Keyword k2t=Keyword.key(xTerms.get(1)); 
				if (k1t.is("isnotnull") && k2t.is("isnull")) {
					k1=k1t; 
					k2=k2t;
				} else if (k1t.is("isnull") && k2t.is("isnotnull")) {
					k1=k2t; 
					k2=k1t;
				} else {
					return "";
				}
				String field1=new QueryWriter().getInnerSql(k1.getXML());
				String field2=new QueryWriter().getInnerSql(k2.getXML());
				//fields are in the where
				XNodeList xTables = sQuery.getAllTableReferences();
				XNode table1=QueryField.getQualifiedItemMatchingTable(field1, xTables);
				XNode table2=QueryField.getQualifiedItemMatchingTable(field2, xTables);
				
				if (table1==null || table2==null) {return "";}
				String sql="SELECT * FROM "+new QueryField(table1).getNameAndAlias()+" WHERE NOT EXISTS(";
				sql+="SELECT * FROM "+new QueryField(table2).getNameAndAlias()+" WHERE "+field1+"="+field2+")";
				if (dbms!=null) {
					DBRQueryOptimizer optimizer=new DBRQueryOptimizer(dbms);
					sql=optimizer.getSQLLimit(sql, 1L);
				}
				return sql;
	}
	 /**
	  * Accepts either a first term that itself holds "t1 AND t2" or a top-level "t1 AND t2", and
	  * both terms must be null predicates after removing parentheses. It returns their two
	  * condition nodes, or an empty list for any other shape.
	  */
	 private static XNodeList getTermsOuterJoinRuleExpression(QueryCondition cond) {
		cond.skipPar();
		XNodeList xTerms=cond.getTermsAndOperators();
		if (xTerms.size()>1 && !cond.isAndOrPrimitiveExpression()){ return new XNodeList();}
		//take possible another leve
		XNode x1=null;
		XNode x2=null;
		XNode op=null;
		if (xTerms.size()>=1) {
			XNodeList x1Terms=new QueryCondition(xTerms.get(0)).getTermsAndOperators();
			if (x1Terms.size()==3) {
				x1=x1Terms.get(0);
				op=x1Terms.get(1);
				x2=x1Terms.get(2);
			}
		}
		if (x2==null && xTerms.size()>=3) {
			x1=xTerms.get(0);
			op=xTerms.get(1);
			x2=xTerms.get(2);
		}
		if (x1==null || op==null || x2==null)  {return new XNodeList();}
		if (!op.isElement()) { return new XNodeList();}
		if (!Keyword.key(op).is("and")) { return new XNodeList();}
		//term1
		QueryCondition t1=new QueryCondition(x1).skipPar();
		QueryCondition t2=new QueryCondition(x2).skipPar();
		if (!(t1).isNullPredicate() || !(t2).isNullPredicate()) {return new XNodeList();}
		//
		XNodeList nullTerms=new XNodeList();
		nullTerms.add(t1.getCondNode());
		nullTerms.add(t2.getCondNode());
		return nullTerms;
	}

	
	/**
	 * Prints the rendered query and each base table to standard output, for debugging.
	 */
	public void logTables() {
		System.out.println("-----"+sqlOriginal);
		for (int i = 0; i < baseTables.size(); i++) {
			System.out.println(baseTables.get(i).toString());
		}
	}
	
	/**
	 * Sizes are taken from the database's table of the same name and written only for base tables
	 * that are stored tables.
	 */
	public void logTableSizes() {
		Log.write("-----"+sqlOriginal);
		for (int i = 0; i < baseTables.size(); i++) {
			DBRQueryTable q=(DBRQueryTable)baseTables.get(i);
			if (q.dbrTable!=null) {
				DBRTable physicalTable=db.get(q.dbrTable.tableName);
				if (physicalTable instanceof DBRBaseTable) {
					long size=((DBRBaseTable)physicalTable).getInitialSize();
					Log.write(q.dbrTable.tableName + " Size: "+size);						
				}
			}
		}
		Log.write("Approximate magnitude order: "+getBaseTablesMagnitude());
	}
	/**
	 * Adds the digit count of the stored size of each base table, minus one for sizes of two or
	 * more digits starting with 1; sizes 150 and 6000 give 2 plus 4, so 6. A table that appears in
	 * several base tables counts once per appearance.
	 */
	public int getBaseTablesMagnitude() {
		int magnitude=0;
		for (int i = 0; i < baseTables.size(); i++) {
			DBRQueryTable q=(DBRQueryTable)baseTables.get(i);
			if (q.dbrTable!=null) {
				DBRTable physicalTable=db.get(q.dbrTable.tableName);
				if (physicalTable instanceof DBRBaseTable) {
					long size=((DBRBaseTable)physicalTable).getInitialSize();
					String sizeStr=String.valueOf(size);
					magnitude+=sizeStr.length();
					if (sizeStr.length()>1 && sizeStr.charAt(0)=='1') {
						//sizes starting with 1 count one order of magnitude less
						magnitude--;
					}
				}
			}
		}
		return magnitude;
	}
	/**
	 * Returns the stored size of the first base table whose name matches ignoring case, or -1 when
	 * none matches.
	 */
	public long getBaseTableSize(String name) {

		for (int i = 0; i < baseTables.size(); i++) {
			DBRQueryTable q=(DBRQueryTable)baseTables.get(i);
			if (q.dbrTable!=null) {
				DBRTable physicalTable=db.get(q.dbrTable.tableName);
				if (physicalTable instanceof DBRBaseTable) {
					if (physicalTable.getName().equalsIgnoreCase(name)) {
						return ((DBRBaseTable)physicalTable).getInitialSize();		
					}
				}
			}
		}
		return -1;
	}
	//Working
	public DBRQueryKeySet getGroupKeys(int start, int end) {
		DBRQueryKeySet keys=new DBRQueryKeySet();
		for (int i = start; i <= end; i++) {
			keys.add(getBaseTables(i).baseKeys);
		}
		return keys;
	}
	/**
	 * Index of the first group-by table at or after the given position, or -1 when there is none.
	 */
	private int getGroupKeysPosition(int startPosition) {
		for (int i = startPosition; i < getBaseTablesSize(); i++) {
			if (getBaseTables(i).isGroupByTable()) {return i;}
		}
		return -1;
	}
	/**
	 * Each level takes the base keys from the current position up to and including the next group
	 * table; a having table right after it supplies having fields and is skipped. For [G, H, T1,
	 * G2, T2], level 0 has keys of G with having H, and level 1 has keys of T1 and G2; T2 belongs
	 * to no level.
	 */
	public DBRRunnerGroup getNewRunnerGroup(DBRResultSet rs, boolean modeWholeGroup) {
		List<DBRRunnerGroup> allGroups=new ArrayList<DBRRunnerGroup>();
		DBRRunnerGroup currentSuperGroup=null;
		int level=0;

		int startPosition=0;
		//
		while (true) {
			int position=getGroupKeysPosition(startPosition);
			// The search returns -1 when no further group table exists, which is always below the
			// start position and ends the loop.
			if (position<startPosition) { break;}
			DBRQueryKeySet gKeys=getGroupKeys(startPosition, position);
			startPosition=position+1;
			//
			DBRQueryKeySet hFields=new DBRQueryKeySet();
			DBRHavingExpression having = null;
			if (getBaseTables(position+1).isHavingTable()) {
				hFields=getGroupKeys(position+1, position+1);
				having=getBaseTables(position+1).getHavingExpression();
				startPosition++;
			}
			
			DBRRunnerGroup group=new DBRRunnerGroup(currentSuperGroup, level, rs, gKeys, hFields, having, modeWholeGroup);
			currentSuperGroup=group;
			level++;
			allGroups.add(group);
		}
		
		// Having expressions are resolved from the innermost level outwards, and the outermost
		// group is returned, or null when there is no group table.
		for (int i = allGroups.size()-1; i >= 0; i--) {
			allGroups.get(i).resolveHavingExpressions();
		}
		
		if (!allGroups.isEmpty()) {
			for (int i = 0; i < allGroups.size(); i++) {
				if (LOG) {Log.write("DBRQuery.getNewRunnerGroup: created group: "+allGroups.get(i).toString());}
			}
			return allGroups.get(0);
		} else {
			return null;
		}
	}
	/**
	 * Returns the export names of all keys up to and including the first group table, or null when
	 * the query has no grouping level.
	 */
	public String[] getFirstGroupColumns() {
		int position=getGroupKeysPosition(0);
		if (position<0) { return null;}
		DBRQueryKeySet gKeys=getGroupKeys(0, position);
		return gKeys.getExportNames();
	}



	/**
	 * The copy holds only the new database and cloned base tables; query, tables and query map
	 * stay unset, so it is meant for the row-mapping methods below.
	 */
	public DBRQuery cloneOnlyBaseTables(DBRDataBase newDb) {
		DBRQuery dbq=new DBRQuery();
		dbq.db=newDb;
		for (int i = 0; i < this.getBaseTablesSize(); i++) {
			DBRQueryTable qTable = this.getBaseTables(i);
			DBRQueryTable newqTable=qTable.clone(newDb, false, true);
			dbq.baseTables.add(newqTable);
		}
		return dbq;
	}

	public DBRRowMap add(DBRResultSet rs) {
		DBRRowMap map = getRowMap(rs);
		add(map);
		return map;
	}
	/**
	 * One row is built per plain key table, reading the columns named by that table's export
	 * names, and the whole result row's values are stored in the map.
	 */
	public DBRRowMap getRowMap(DBRResultSet rs) {
		DBRRowMap map=new DBRRowMap();
		for (int i = 0; i < getBaseTablesSize(); i++) {
			DBRQueryTable qTable=getBaseTables(i);
			if (qTable.isBaseKeyTable()) {
				DBRTable dTable = qTable.dbrTable;
				DBRRow row=new DBRRow(dTable, rs, qTable.baseKeys.getExportNames());
				map.add(row);
			}
		}
		map.setColumnValues(rs.getRowColumns());
		return map;
	}
	/**
	 * Each row is added to the table it was built for.
	 */
	public void add(DBRRowMap map) {
		List rows = map.getRows();
		for (int i = 0; i < rows.size(); i++) {
			DBRRow row = (DBRRow)rows.get(i);
			row.getTable().add(row, false);
		}
	}
	/**
	 * Sub-maps are added before the map of this level, recursively, so the rows of inner levels
	 * are stored first.
	 */
	public void add(DBRRunnerGroup.DBRRowMapHierarchy hmap) {
		for (int i = 0; i < hmap.subMaps.size(); i++) {
			add(hmap.subMaps.get(i));
		}
		add(hmap.map);
	}
	/**
	 * The database must be a DBRDataQuery, or this cast fails; the same holds for addToPysical.
	 */
	public int getCost() {
		return ((DBRDataQuery)db).getCost();
	}
	public void clear() {
		db.clear();
	}
	public void addToPysical(){
		((DBRDataQuery)db).addToPysical();
	}


}
