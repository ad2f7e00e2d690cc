package in2test.sql.query;

import giis.portable.xml.tiny.XNode;
import giis.tdrules.query.Query;
import giis.tdrules.query.QueryAlias;
import giis.tdrules.query.QueryCondition;
import giis.tdrules.query.QueryJoin;
import giis.tdrules.query.io.Keyword;
import giis.tdrules.query.xml.XIterator;
import giis.tdrules.query.xml.XNodeList;
import giis.tdrules.query.xml.XUtil;
import giis.tdrules.store.ids.ColumnIdentifier;
import giis.tdrules.store.ids.Quotation;
import giis.tdrules.store.rdb.SchemaReader;
import giis.tdrules.store.rdb.SchemaTable;

import in2test.util.In2testException;
import in2test.util.Str;
import in2test.util.StrCI;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Creates the scopes of a query (and subqueries) and resolves column ambiguities 
 * within the current scope.
 * This class requires to reference the schema, since it may need to find non-qualified
 * columns within a table.
 * <p>
 * Additionally, since it can detect the right scope of all columns, it also performs 
 * other query transformations that require some of the scope behavior be executed.
 * <p>
 * The scope in a query (select subquery) depends on the actual query nesting.
 * For example, the following query has a single scope
 * select color
 * from boxes
 * where size = 5
 * However, this one has two scopes since there are two blocks
 * select color
 * from boxes
 * where size > any (select size from boxes2 where color='red')
 */
public class SQLScope {
	private static final boolean LOG_ON=false;
	private Query query;
	private SQLScope parentScope; 
	private SchemaReader schema;
	
	/**
	 * Auxiliary class to store a table name and the fields belonging to that table.
	 * The table also could be referred some alias if used in the query
	 */
	public class ScopeTable{
		private String name="";
		private HashSet<String> fields;
		
		public ScopeTable(XNode xTable, SchemaReader sr){
			fields=new HashSet<String>();
			String alias=QueryAlias.getAlias(xTable);
			if(xTable.isText()){// a table
				String tabName=xTable.innerText();
				// An alias, when present, replaces the table name for qualification, while the
				// columns are still read from the schema under the real table name.
				name="".equals(alias)?tabName:alias;
				SchemaTable t=sr.readTable(tabName, true);
				for(int j=0;j<t.getColumns().size();j++)
					addColumn(t.getColumns().get(j).getColName());
			}else{// a derived table
				Query derivedTable=new SQLQueryFactory().getNew(xTable);
				name=alias;
				XNodeList xFields=derivedTable.getSelectFields();
				// Each select item contributes its alias if it has one, or else its plain column
				// text. An unaliased expression adds no column.
				for(int j=0;j<xFields.size();j++){// multiple fields
					// get its label
					String fieldAlias=QueryAlias.getAlias(xFields.get(j));
					if(!fieldAlias.equals("")) // direct alias
						addColumn(fieldAlias);
					else if(xFields.get(j).isText()){ // get column name from subquery
						// TODO there are many more cases
						ColumnIdentifier id=new ColumnIdentifier("", "", xFields.get(j).value(), true);// assume not quoted
						addColumn(id.getCol());
					}
				}
			}
		}
		
		public String getName(){
			return name;
		}
		public void setName(String name){
			this.name=name;
		}
		@Override
		public String toString(){
			return name+": "+fields.toString();
		}
		public void addColumn(String column){
			this.fields.add(column);
		}
		/**
		 * Tests if the table contains a column
		 * @param column
		 * @param includeNotQualified true if the table can be compared without qualifying the column name (i.e. column)
		 * @param includeQualified true if the table can be compared qualifying the column name with the table name (i.e. tab.column)
		 * @return
		 */
		public boolean contains(String column, boolean includeNotQualified, boolean includeQualified){
			// Unqualified matching ignores case. Qualified matching lowercases both sides, so with
			// name "A" and field "x", the reference "a.X" matches.
			String[] aFields=fields.toArray(new String[0]);
			String lColumn=column.toLowerCase();
			for(int i=0;i<aFields.length;i++)
				if(includeNotQualified && lColumn.equalsIgnoreCase(aFields[i]))
					return true;
				else if(includeQualified &&	lColumn.equals(this.name.toLowerCase()+"."+aFields[i].toLowerCase()))
					return true;
			return false;
		}
	}
	
	private ArrayList<ScopeTable> tables;
	private ArrayList<SQLScope> subScopes;
	private boolean checkAll=false;
	
	/**
	 * Constructor that parse the current query by creating its scope and the scope of 
	 * the subqueries also.
	 * 
	 * @param query query to scope
	 * @param parentScope parent scope (if it's a subquery of this scope)
	 * @param schema database schema
	 * @param checkQualifiedNames 
	 */
	public SQLScope(Query query, SQLScope parentScope, SchemaReader schema, boolean checkQualifiedNames){
		tables=new ArrayList<ScopeTable>();
		subScopes=new ArrayList<SQLScope>();
		this.query=query;
		this.schema=schema;
		this.parentScope=parentScope;
		checkAll=checkQualifiedNames;
		
		if(this.query.isUnion()){
			for(int i=0;i<this.query.getUnionQueries().size();i++){// create the scope of each union branch
				// Union branches get this scope's parent, not this scope, because a union has no
				// tables of its own to resolve columns against.
				SQLScope scope=new SQLScope(new SQLQueryFactory().getNew(this.query.getUnionQueries().get(i)),this.parentScope,this.schema,checkAll);
				subScopes.add(scope);
			}
		}else{// a single query
			// we scope the current query first
			XNodeList xTables=this.query.getTableReferences(true,false);
			for(int i=0;i<xTables.size();i++){
				ScopeTable table=new ScopeTable(xTables.get(i), this.schema);
				tables.add(table);
				if(!xTables.get(i).isText()){// derived tables in the FROM clause get their own scope, without parent
					Query derivedTable=new SQLQueryFactory().getNew(xTables.get(i));
					// With a null parent, a column of a derived table that is not found in its own
					// FROM throws instead of resolving to the outer query.
					SQLScope scope=new SQLScope(derivedTable,null,this.schema,checkAll);
					subScopes.add(scope);
				}
			}
			// now we create all subscopes of the subqueries in the query
			XNodeList xSubqueries=this.query.getSubqueryReferences(true, true, true);
			for(int i=0;i<xSubqueries.size();i++){
				Query subquery=new SQLQueryFactory().getNew(xSubqueries.get(i));
				SQLScope scope=new SQLScope(subquery,this,this.schema,checkAll);
				subScopes.add(scope);
			}
		}
	}
	
	public SQLScope(Query query, SQLScope parentScope, SchemaReader schema){
		this(query,parentScope,schema,false);
	}

	public Query getQuery() {
		return query;
	}
	
	/**
	 * Returns the amount of subqueries in the query managed by this scope
	 * @return
	 */
	private int getSubqueryCount(){
		// Union branches are not counted here.
		int cnt=0;
		for(int i=0;i<subScopes.size();i++)
			if(subScopes.get(i).query.isSubquery())// only subqueries here because there are no unions
				cnt++;
		return cnt;
	}

	/**
	 * Calling this function requires to do the previous call of the constructor in order
	 * to create the scopes of the query and its subqueries.
	 * Qualifies all columns in the query using the table names
	 */
	public void qualifyColumns(){
		qualifyColumns(true);
	}
	private void qualifyColumns(boolean isMain){
		// Union branches are qualified as main queries, and subqueries as non-main.
		for(int i=0;i<subScopes.size();i++)
			if(subScopes.get(i).query.isSubquery())
				subScopes.get(i).qualifyColumns(false);// it's a subquery, 
			else
				subScopes.get(i).qualifyColumns(true);// it's a union, consider it secondary query not subquery
		// A main query with no subqueries and no checkAll has only one scope, so only its GROUP BY
		// is qualified, by the call below.
		if(getSubqueryCount()>0 || !isMain || checkAll){
			// The SELECT list of the main query is left as written unless checkAll is set.
			if(query.isSubquery() || query.isDerivedTable() || checkAll) // check only columns of these queries
				qualifyColumnClause(query.getSelect());			
			qualifyColumnClause(query.getFrom());
			qualifyColumnClause(query.getWhere());
			qualifyColumnClause(query.getHaving());
			qualifyColumnClause(query.getGroupBy());
			qualifyColumnClause(query.getOrderBy());
		}
		// This runs in every case, so GROUP BY columns are always qualified, even when the block
		// above already did it.
		qualifyColumnClause(query.getGroupBy());
	}
	/**
	 * Qualify all columns in a given expression using the table names. 
	 * Doesn't affect literal values because the are quoted.
	 * @param xClause
	 */
	private void qualifyColumnClause(XNode xClause){
		if(xClause==null)
			return;	
		XNodeList allColumns=query.getClauseColumns(xClause);
		for(int i=0;i<allColumns.size();i++){
			String currentName=allColumns.get(i).value();
			String newName=getQualifiedColumnName(currentName);
			// The comparison ignores case, so names that differ only in case are not rewritten.
			if(!currentName.equalsIgnoreCase(newName))
				allColumns.get(i).setInnerText(newName);
		}
	}
	/**
	 * Gets the name of potential ambiguous columns found on the current scope qualifying them
	 * 
	 * @param name raw column name that could be ambiguous without a reference 
	 * @return the qualified name of the column; names that do not begin with a character are returned unchanged.
	 * If the scope can't be determined an exception is thrown
	 */
	private String getQualifiedColumnName(String name){
		// Names that do not begin with a character are treated as literals and returned unchanged.
		if(Str.beginsWithChar(name)){
			boolean isQualified=name.contains(".");
			// Without checkAll, qualified names are kept as written. With checkAll, the qualifier
			// and column are verified against this scope and its parents.
			if(isQualified && !checkAll)
				return name;
			if( !isQualified ){// not qualified, use any of the scope tables
				// The first scope table that has the column wins, so FROM order decides. A column
				// present in two tables raises no error here.
				for(int i=0;i<tables.size();i++)
					if(tables.get(i).contains(name, true, false))
						return tables.get(i).getName()+"."+name;
			}else{ // qualified column reference
				String aliasAndColumn[]=Quotation.splitQuotedRight(name, '"', '"', '.', 2);
				for(int i=0;i<tables.size();i++)
					if(tables.get(i).getName().equalsIgnoreCase(aliasAndColumn[0]) && tables.get(i).contains(aliasAndColumn[1],true,false))
						return name;
			}
			// The returned name uses the parent's table name, so a correlated column in this query
			// is rewritten with the outer qualifier.
			if(parentScope!=null)// search in the parent scope, but don't modify it because ambiguity is on the current scope only
				return parentScope.getQualifiedColumnName(name);
			else
				throw new In2testException("SQLScope.getQualifiedColumnName","Can't determine the scope ".concat(" of column ").concat(name));
		}
		return name;// literal value e.g. 1
	}
	
	private static int renamedTableId=0;
	
	
	/**
	 * Removes all identical table name issues on the query. For example, a query
	 * like this
	 * 		select A.x from ta A, tb B 
	 * 			where A.x = B.x 
	 * 			and A.z = (select max(A.z) from ta A)
	 * can lead to ambiguous queries when the same table name is referenced
	 * more than once in the query or its subqueries.
	 * 
	 * This method will alter the query to remove ambiguous cases
	 * by renaming the tables.
	 * The renamed tables will be identified by the parametrized prefix plus a counter
	 * 
	 * This process will be performed recursively on all query branches
	 * @param newTablePrefix prefix to be used for renaming ambiguous tables
	 */
	public void removeAllTableAmbiguities(String newTablePrefix){
		// The counter is static and shared by all instances. It is reset here so that the names in
		// one call run prefix0, prefix1, and so on.
		renamedTableId=0;// data across recursion
		removeTableAmbiguities(newTablePrefix);
	}
	private void removeTableAmbiguities(String newTablePrefix){
		// Subscopes are processed bottom-up, so their renaming is done before this scope counts
		// its own tables. If "ta" appears in the outer query and in one subquery, the subquery
		// sees 2 references and renames its table to prefix0. The outer query then counts only 1
		// and keeps "ta".
		for(int i=subScopes.size()-1;i>=0;i--)
			subScopes.get(i).removeTableAmbiguities(newTablePrefix);// bottom-up processing
		for(int i=0;i<tables.size();i++){
			// The count starts at the root scope and descends only into subqueries, so union
			// branches are not counted.
			int numRefs=getUpDownTableReferencesCount(tables.get(i).getName());
			// ambiguity appears when the same table name appears twice or more in the scope and its ancestors/offspring
			if(numRefs>1){// there is more than one reference for this table name!
				// TODO if the table already has an alias, we could use this alias instead
				// first all the renamed column names for this table
				renameTableAndColumns(query.getSelect(), tables.get(i), newTablePrefix+renamedTableId);
				renameTableAndColumns(query.getFrom(), tables.get(i), newTablePrefix+renamedTableId);
				renameTableAndColumns(query.getWhere(), tables.get(i), newTablePrefix+renamedTableId);
				renameTableAndColumns(query.getHaving(), tables.get(i), newTablePrefix+renamedTableId);
				renameTableAndColumns(query.getGroupBy(), tables.get(i), newTablePrefix+renamedTableId);
				renameTableAndColumns(query.getOrderBy(), tables.get(i), newTablePrefix+renamedTableId);
				// then each reference in the FROM clause
				XNodeList xTables=query.getTableReferences(true, false);
				for(int j=0;j<xTables.size();j++){
					String tableName=Query.getTableName(xTables.get(j));
					if(tables.get(i).getName().equalsIgnoreCase(tableName))
						QueryAlias.setAlias(xTables.get(i),  false, newTablePrefix+renamedTableId);
				}
				// From here on, later lookups in this scope and its parents see the new name.
				tables.get(i).setName(newTablePrefix+renamedTableId);
				query.fillAttributes(query.getRoot(), true);// required for finding columns
				renamedTableId++;
			}
		}
	}
	/**
	 * Computes the number of references a table has 
	 * searching all ascendant and descendant scopes 
	 * @param tableName table name to be looked for
	 * @return number of references found
	 */
	private int getUpDownTableReferencesCount(String tableName){
		SQLScope rootScope=this;
		while(rootScope.parentScope!=null)
			rootScope=rootScope.parentScope;
		return rootScope.getDownTableReferencesCount(tableName);
	}
	
	private int getDownTableReferencesCount(String tableName){
		int count=0;
		for(int i=0;i<subScopes.size();i++)
			if(subScopes.get(i).query.isSubquery())// only subqueries here, this does not apply to unions
				count+=subScopes.get(i).getDownTableReferencesCount(tableName);
		for(int i=0;i<tables.size();i++)
			if(tables.get(i).getName().equalsIgnoreCase(tableName))
				count++;
		return count;
	}
	
	/**
	 * Renames a table name and all of its qualified columns in a given clause xClause
	 * @param xClause clause where the renaming will take effect
	 * @param table table to be renamed
	 * @param newTableName the new name for the table. The column names must have this new name too
	 */
	private void renameTableAndColumns(XNode xClause, ScopeTable table, String newTableName){
		XNodeList allColumns=query.getClauseColumns(xClause);
		for(int i=0;i<allColumns.size();i++){
			String colName=allColumns.get(i).value();// get each candidate column name
			// Only references qualified with this table's name match, so unqualified columns stay
			// untouched.
			if(table.contains(colName, false, true)){// if it's qualified contains the table name
				String newName=StrCI.replace(colName, table.getName()+".", newTableName+".");// then replace by newTableName
				allColumns.get(i).setInnerText(newName);
			}
		}
	}
	
	/**
	 * Converts the outer joins to inner joins if the ON clause is a conjunction that
	 * compares a column of the outer side table with a literal value.
	 */
	public void convertOuterJoinsToInner(){
		List<Query> allq=query.getAllQueries(query.getRoot(),true /*deep*/,true /*impliedJoin*/);
		for(int i=0;i<allq.size();i++)
			for(int j=0;j<allq.get(i).getJoinsAll().size();j++){
				XNode xJoin=allq.get(i).getJoinsAll().get(j);
				Keyword kJoin=Keyword.key(xJoin);
				if(kJoin.is("leftjoin","rightjoin")){
					boolean convert=false;
					if(QueryJoin.hasOnClause(xJoin)){//union join has no on clause
						XNode lTable=QueryJoin.getLeftTable(xJoin);
						XNode rTable=QueryJoin.getRightTable(xJoin);
						XNode jOn=QueryJoin.getOnClause(xJoin);
						// Only ON clauses whose top condition is an AND are examined, so an ON
						// clause with a single comparison never converts.
						if(QueryCondition.cond(jOn.firstChild()).getConditionLogicalType().equals("and")){
							//the conditions of the on clause have to be searched
							QueryCondition cond=new QueryCondition(jOn);
							XNodeList terms=cond.getTerms();
							for(int k=0;k<terms.size();k++){
								QueryCondition term=new QueryCondition(terms.get(k));
								if(term.isRelational() || term.isLike()){// relational or like comparisons
									XNode tLeft=term.getRelationalLeft();
									XNode tRight=term.getRelationalRight();
									if(tLeft.isText() && tRight.isText()){// only simple terms
										// A right-hand term that does not start with a letter is
										// taken as a literal, such as 5 or 'red'. For a left join,
										// the column must belong to the right-side table.
										if(!Character.isLetter(tRight.innerText().charAt(0)) && kJoin.is("leftjoin")){// it's not a column but a literal value inside right hs with leftjoin
											ScopeTable srTable=new ScopeTable(rTable, schema);// no aliases here
											if(srTable.contains(tLeft.innerText(), true, true))// is in the join
												convert=true;
										}else if(!Character.isLetter(tLeft.innerText().charAt(0)) && kJoin.is("rightjoin")){// it's not a column but a literal value
											ScopeTable slTable=new ScopeTable(lTable, schema);// no aliases here
											if(slTable.contains(tRight.innerText(), true, true))// is in the join
												convert=true;
										}
									}
								}
							}
						}
					}
					if(convert){
						XUtil.renameNode(xJoin,"innerjoin");
						// Re-setting the root refreshes the node attributes after the join node is
						// renamed.
						query.replaceRoot(query.getRoot());// to update attributes
					}
				}
			}
	}
	
	/**
	 * Performs removal of apply correlation. The process is applied to the scope where
	 * the correlation was found, not in those to which the correlation applies. The method
	 * uses the subscope of the query from which the correlation was found
	 */
	public void transformJANesting(){
		// Children are transformed first, so nested subqueries are rewritten before the query that
		// contains them.
		for(int i=0;i<subScopes.size();i++)
			subScopes.get(i).transformJANesting();
		if(!query.isSubquery())
			return;
		// Only subqueries with groups get here. The main query, and subqueries without groups, are
		// left unchanged.
		if(!query.hasGroups())// only subqueries with groups are transformed
			return;	
		// identify correlation clauses
		XNodeList xClauses=query.getClauseRelationalExpressions(query.getWhere(),Keyword.KW_RELATIONAL_OP);
		List<QueryCondition> allClauses=new ArrayList<QueryCondition>();
		for(int i=0;i<xClauses.size();i++)
			allClauses.add(new QueryCondition(xClauses.get(i)));
		List<QueryCondition> correlationClauses=new ArrayList<QueryCondition>();
		XNode correlating=null,correlated=null;
		for(int i=0;i<allClauses.size();i++){
			XNode left=allClauses.get(i).getRelationalLeft();
			XNode right=allClauses.get(i).getRelationalRight();
			// A comparison is a correlation only when exactly one side belongs to this scope.
			// After this loop, every correlation clause has the outer term at the left.
			if(!isInScope(left) && isInScope(right))// ok, "normal" order 
				correlationClauses.add(allClauses.get(i));// not belonging to me but parent >correlated case!
			
			if(!isInScope(right) && isInScope(left)){// exchange terms to keep the outer term at the left
				exchangeRelationalTerms(allClauses.get(i));
				correlationClauses.add(allClauses.get(i));// not belonging to me but parent >correlated case!
			}
		}
		if(correlationClauses.isEmpty())
			return;
		// A non-equality correlation throws only after the earlier loop has exchanged terms, so
		// the query may already be changed when this exception is raised.
		for(int i=0;i<correlationClauses.size();i++)// filter not =
			if(!Keyword.key(correlationClauses.get(i).getRelationalOperator()).is("eq"))
				throw new In2testException("SQLScope.transformJANesting","Only the = operator es allowed");
		// do the transformation
		SQLQueryTransformations.transformJANesting(query, correlationClauses);
	}
	/**
	 * In the query, exchange the terms of a relational expression of the form (left relop right)
	 * to this (right relop left); the operator is not inverted
	 * @param cond
	 */
	public void exchangeRelationalTerms(QueryCondition cond){
		// Appending a node that is already a child moves it to the end, so [L, op, R] becomes [L,
		// R, op] and then [R, op, L].
		cond.getCondNode().appendChild(cond.getRelationalOperator());// as move to last position
		cond.getCondNode().appendChild(cond.getRelationalLeft());
	}
	/**
	 * Tests if a column or an expression is in the scope
	 * @param xTerm
	 * @return
	 */
	private boolean isInScope(XNode xTerm){
		// An expression is in scope only if every node in it is. A single outside node makes the
		// whole expression outside.
		if(xTerm.isText())
			return isInThisScope(xTerm.value());
		XIterator xi=new XIterator(xTerm);
		while(xi.hasNext()){// an expression, test all nodes
			boolean inScope=isInScope(xi.getNode());
			if(!inScope)// one node, then the expression is not in current scope!
				return false;
		}
		return true;// all nodes are in current scope
	}
	/**
	 * Tests if a column (qualified or not) is in the scope. 
	 * Since the test is performed on correlations with parent, a column
	 * not found in the current scope is considered in scope unless it is found in a parent scope.
	 * @param column
	 * @return
	 */
	private boolean isInThisScope(String column){
		if(isInScope(column))
			return true;
		// A name found neither here nor in any parent also counts as in scope, so literals such as
		// 5 never mark a correlation.
		return !isInParentScope(column);
	}
	/**
	 * Tests if a column (qualified or not) is in any of its parent scopes recursively
	 * @param column
	 * @return
	 */
	private boolean isInParentScope(String column){
		if(parentScope==null)
			return false;
		if(parentScope.isInScope(column))
			return true;
		return parentScope.isInParentScope(column);
	}
	/**
	 * Tests if a column (qualified or not) is in the tables of this scope, not recursively.
	 * @param column
	 * @return
	 */
	private boolean isInScope(String column){
		for(int i=0;i<tables.size();i++)
			if(tables.get(i).contains(column, true, true))// qualified or not
				return true;
		return false;
	}
}
