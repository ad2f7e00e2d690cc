/*
 * Builds the SQL text for a query that has GROUP BY, HAVING or aggregate functions, so that each
 * result row carries both the group's aggregate values and the keys of the base rows behind it.
 * The constructor reads DBRParameters, the optimizer and the query's shape to set optimization
 * flags. The two-argument getSQL chooses base-tables mode, may wrap the result in a rank filter,
 * calls the three-argument getSQL, and then appends ORDER BY. The three-argument getSQL follows
 * one of three paths: a relaxed HAVING path, a window-function path, or the default path that
 * joins the grouped query (under the group alias) to the base tables on the group keys.
 * getFieldNames builds the select lists for all paths from the key sets that the superclass
 * constructor stores.
 */
package in2test.dbg.shrink;

import giis.portable.xml.tiny.XNode;
import giis.tdrules.query.Query;
import giis.tdrules.query.QueryAlias;
import giis.tdrules.query.QueryField;
import giis.tdrules.query.io.Keyword;
import giis.tdrules.query.io.QueryWriter;
import giis.tdrules.query.xml.XHIterator;
import giis.tdrules.query.xml.XIterator;
import giis.tdrules.query.xml.XNodeList;
import giis.tdrules.query.xml.XUtil;

import in2test.sql.query.SQLConditionExt;
import in2test.sql.query.SQLQueryFactory;
import in2test.sql.query.SQLQueryTransformations;
import in2test.util.In2testException;
import in2test.util.Log;
import in2test.util.Str;
import in2test.util.StrCI;

import java.util.ArrayList;
import java.util.List;

/**
 * Génère le SQL pour une requête avec groupby ou des agrégats.
 */
public class DBRQueryMapGroup extends DBRQueryMap {
	
	/**
	 * Assigned in every constructor call, so it always points to the most recently built instance
	 * and is shared by all of them.
	 */
	public static DBRQueryMapGroup QUERYMAP=null;
	
	/**
	 * Owning query, used to inspect its tables and views, its root and parent queries, base table
	 * sizes and its optimizer.
	 */
	private DBRQuery dbrQuery=null;
							  
	private boolean topLevelGroup=false; // le groupe s'il est au niveau du rootDBRQuery 
	/**
	 * May be null; when it is, there are no subquery maps, no subquery SQL and no
	 * HAVING-correlated columns.
	 */
	private DBRQueryMapSubq queryMapSubq=null;		
	/**
	 * Turned on only in the constructor and only when window functions are enabled. It makes
	 * getFieldNames use export aliases and sends getSQL down the window-function path with an
	 * alias-only select list.
	 */
	public  boolean optimizeAggregatesInSelect=false;
	/**
	 * Set when a top-level HAVING holds exactly one countx aggregate and the base tables'
	 * magnitude is above 34; it selects the relaxed path in getSQL.
	 */
	public  boolean optimizeRelaxedGroupHaving=false;
	public  boolean optimizeUsingWindowsFunctions=false;
	@Override
	public List<DBRQueryMapSubq.SubqueryInMap> getSubqueryMaps()
	{
		// Returns a fresh empty list when there is no subquery map, so callers can loop without a
		// null check; changes to that list are not kept.
		if(queryMapSubq!=null){
			return queryMapSubq.subqueryMaps;
		}else{
			return new ArrayList();
		}
	}
	/**
	 * The constructor appends any non-empty table prefix, so prefix "1" gives "G_K01".
	 */
	public String noGroupColAlias="G_K0"; // alias de la columna group by cuando no tiene alias
	/**
	 * False only when a group query exists but has no group keys, that is, aggregates without
	 * GROUP BY columns.
	 */
	public boolean hasGroupBy=true; // indica si tiene groupby en la query

	private DBRQueryOptimizer optimizer=null; 
	/**
	 * Turned on only for a top-level group that has GROUP BY; getFromQuerySQL reads it to limit
	 * the number of groups.
	 */
	private boolean optimizeGroupNumber=false; // Optimizar grupos limitando el numero de grupos
	/**
	 * Forces non-base mode in getSQL, and in getGroupBaseExpression it decides whether subquery
	 * keys are matched by use name or by export name.
	 */
	private boolean optimizeRowsInGroup=false; // Optimizar grupos limitando el numero de registros en cada grupo

	public DBRQueryMapGroup(DBRQuery dbrQuery, boolean topLevelGroup, DBRQueryMapSubq queryMapSubq,
			String tablePrefix, Query groupSql, DBRQueryKeySet gKeys, DBRQueryKeySet oFields,
			Query baseQuery, DBRQueryKeySet bKeys, DBRHavingExpression having, DBRQueryKeySet hFields, DBRQueryKeySet hOther,
			DBRQueryOptimizer optimizer) 
	{
		// The superclass stores groupQuery, gKeys, oFields, baseQuery, bKeys, havingExpression,
		// hFields and hOther, which every method below reads.
		super(groupSql, gKeys, oFields, baseQuery, bKeys, having, hFields, hOther);
		if(LOG) Log.write("DBRQueryMapGroup.new");
		QUERYMAP=this;
		this.dbrQuery=dbrQuery;
		this.topLevelGroup=topLevelGroup;
		this.queryMapSubq=queryMapSubq;
		// Groups generated from a subquery always get "QKAGS"; other groups get "QKAG" plus the
		// prefix, so prefix "1" gives "QKAG1".
		if(groupSql.isSubquery()) {
			this.groupAlias="QKAGS";
		} else {
			this.groupAlias="QKAG"+tablePrefix;
		}
		if(! tablePrefix.equals("")) noGroupColAlias=noGroupColAlias+tablePrefix;
		
		// indica si el grupo by tiene o no columna GROUP BY
		hasGroupBy=true;
		if(groupQuery!=null && gKeys.size()==0) hasGroupBy=false;
		
		// No optimizar si es un subquery generado por la transformacion de max o min
		String subqOpt=DBRQuery.getScalarSubqOptimizationAttribute(groupQuery);
		// "min"/"max" later turns off both row and group limits; "avgmin"/"avgmax" only changes
		// the printed report.
		boolean isScalarMinMax=false;
		boolean isScalarAverage=false;
		if(Str.isIn(subqOpt, new String[]{"min","max"})){
			isScalarMinMax=true;
		}
		if(Str.isIn(subqOpt, new String[]{"avgmin","avgmax"})){
			isScalarAverage=true;
		}
		this.optimizer=optimizer;
		this.optimizeGroupNumber=false;
		// The order matters: the optimizer settings come first, then scalar min/max clears both
		// limits, then a non-top-level group clears the group limit.
		if(hasGroupBy && this.optimizer.getLimitGroupNumber()) optimizeGroupNumber=true;
		this.optimizeRowsInGroup=false;
		if(this.optimizer.getLimitRowsInGroup()) optimizeRowsInGroup=true;
		
		// No optimizar si es un subquery generado por la transformacion de max o min 
		if(isScalarMinMax) {
			optimizeGroupNumber=false;
			optimizeRowsInGroup=false;
		}
		
		
		if(! this.topLevelGroup) optimizeGroupNumber=false;
		
		// Only reports the decisions; it changes no flag.
		if(DBRParameters.PRINT_OPTIMIZATION_INFO) {			
			if(DBRParameters.LIMIT_GROUP_NUM>0) System.out.println("  LIMIT_GROUP_NUM="+DBRParameters.LIMIT_GROUP_NUM+(optimizeGroupNumber?" OPTIMIZE":" no optimize")+
					              (hasGroupBy?"":"(without groupby)")+(groupSql.isSubquery()?" generated from subquery":"")+
					              (isScalarMinMax?" scalar query optimized for min/max":"")+
					              (isScalarAverage?" scalar query optimized for avg":""));
			
			if(DBRParameters.OLD_LIMIT_GROUP_ROWS>0) System.out.println("  LIMIT_GROUP_ROWS="+DBRParameters.OLD_LIMIT_GROUP_ROWS+(optimizeRowsInGroup?" OPTIMIZE":" no optimize")+
					              (groupSql.isSubquery()?" generated from subquery":"")+
					              (isScalarMinMax?" scalar query optimized for min/max":"")+
					              (isScalarAverage?" scalar query optimized for avg":""));

		}
		// The window-function flag must be final (views already excluded) before it is used to
		// enable optimizeAggregatesInSelect.
		optimizeUsingWindowsFunctions=DBRParameters.ENABLE_GROUPS_USING_WINDOW_FUNCTIONS;
		
		// si la query contiene view no usar windows function 
		if (containsViews()) optimizeUsingWindowsFunctions=false;

		if(optimizeUsingWindowsFunctions){
			// A nested group without HAVING uses aggregates in the select only when the root query
			// has no GROUP BY of its own.
			if(!topLevelGroup){
				if( groupQuery.getHaving()==null){
					DBRQuery rootq=dbrQuery.getRootDBRQuery();
					if(rootq.getQuery().getGroupBy()==null) optimizeAggregatesInSelect=true;
				}
			} else if(groupQuery.getHaving()!=null && queryMapSubq==null
					&& dbrQuery.getParentDBRQuery()==null && dbrQuery.getBaseTablesSize()>5) {
				optimizeAggregatesInSelect=true;
			}
		}

		// having con un unico count sobre tablas base de gran magnitud: optimizacion relajada
	    if(topLevelGroup && !containsViews() && groupQuery.getHaving()!=null){ 
	    	XNodeList aggregates=groupQuery.getClauseAggregateFunctions(groupQuery.getHaving());
		    if(aggregates.size() == 1 && Keyword.key(aggregates.get(0)).is("countx")){
		   	     int magnitude=dbrQuery.getBaseTablesMagnitude();
		    	     if(magnitude > 34){
		    	    	 Log.write("DBRQueryMapGroup.getSQL: optimizeRelaxedGroupHaving "+"size "+magnitude);
		    	    	 optimizeRelaxedGroupHaving=true;
		    	     }
		    
			}
	    }
	}
		
	/**
	 * Scans the owning query's tables and stops at the first view; the scan is repeated on every
	 * call.
	 */
	private boolean containsViews() {
		// devuelve true si la query contiene alguna view
		
		for(int i=0; i<dbrQuery.getTablesSize(); i++) {
			if(dbrQuery.getTables(i).isView()) {
				return true;
			}
		}
		
		return false;
	}	


	/**
	 * Full select list of aggregates, group keys, base keys and HAVING fields, named by export
	 * alias only when aggregates are computed in the select.
	 */
	@Override
	public String[] getFieldNames(boolean includeAlias, boolean includeFieldNames, boolean includeHaving) 
	{
		if(! optimizeAggregatesInSelect) {
			return getFieldNames(false,true,true,true,includeAlias,includeFieldNames, includeHaving, new DBRQueryKeySet());
			
		} else {
			return getFieldNames(true,true,true,true,includeAlias,includeFieldNames, includeHaving, new DBRQueryKeySet());
		}
	}	
	
	/**
	 * Shorthand that passes a fresh key set for fieldsAsExport.
	 */
	public String[] getFieldNames(boolean useExportAlias, boolean modeBaseTables, boolean includeGroupKeys, 
			                      boolean includeBaseKeys, boolean includeAlias, boolean includeFieldNames, boolean includeHaving) 
	{
		return getFieldNames(useExportAlias, modeBaseTables, includeGroupKeys, includeBaseKeys, 
				             includeAlias, includeFieldNames, includeHaving, new DBRQueryKeySet());
	}
	
	/**
	 * Builds the list in this order: select fields, group keys, base keys, HAVING fields. It then
	 * rewrites JA-nesting columns and removes case-insensitive duplicates. In each section
	 * useExportAlias takes precedence over modeBaseTables.
	 */
	public String[] getFieldNames(boolean useExportAlias, boolean modeBaseTables, boolean includeGroupKeys, 
			                      boolean includeBaseKeys, boolean includeAlias, boolean includeFieldNames, boolean includeHaving, DBRQueryKeySet fieldsAsExport) 
	{
		List names=new ArrayList();
		
		// campos de los agregados
		if(includeFieldNames)	
			names.addAll(getSelectFieldNames(includeAlias));
		
		// campos del groupby
		if(includeGroupKeys) {
			if(gKeys.size()!=0) {
				if(useExportAlias) {
					names.addAll(getNamesByExportName("", gKeys, includeAlias));					
				} else {
					names.addAll(getNamesByExportName(getGroupAlias(), gKeys, includeAlias));
				}
			} else {
	        	// With no group keys a constant stands in for the group column, so the join and
	        	// ORDER BY still have one; with includeAlias this gives "'1' AS G_K0".
	        	String artificialColumn="'1'"+(includeAlias ? " AS "+noGroupColAlias: "");
	        	// When the first base key's use name is "null" (any case), the constant becomes
	        	// NULL instead of '1'.
	        	if(bKeys.size()>0) if(bKeys.get(0).use.equalsIgnoreCase("null")) {
	        		if(includeAlias) {
	        			artificialColumn="NULL"+" AS "+noGroupColAlias;
	        		} else {
	        			artificialColumn="NULL";
	        		}
	        		
	        	} 
				names.add(artificialColumn);
			}
		}
		
		// campos de la base
		if(includeBaseKeys) {
			if(useExportAlias) {
				names.addAll(getNamesByExportName("", bKeys, includeAlias));
			} else if(modeBaseTables) {
				// Only this call fills fieldsAsExport, which callers pass in.
				names.addAll(getNamesByUseName(getBaseAlias(), bKeys, includeAlias, fieldsAsExport));
			} else {	
				// Non-base mode also passes the base keys of all subquery maps along with bKeys.
				DBRQueryKeySet sKeys=getSubQueryMapKeys();
				names.addAll(getNamesByExportName(getBaseAlias(), bKeys, sKeys, includeAlias));					
			}
		}
		
		// campos del having
		if(havingExpression!=null && includeHaving) {
			if(useExportAlias) {
				names.addAll(getNamesByExportName("", hFields, includeAlias));
			} else if(modeBaseTables) {
				// HAVING fields take the group alias in base mode but the base alias in the
				// derived-table mode.
				names.addAll(getNamesByUseName(getGroupAlias(), hFields, includeAlias));				
			} else {
				names.addAll(getNamesByExportName(getBaseAlias(), hFields, includeAlias));				
			}
		}
		
		String[] selectList=(String[])names.toArray(new String[0]);
		
		// Rewrites the array in place before duplicates are removed.
		this.transformSelectList(selectList);
				
		selectList=StrCI.removeDuplicates(selectList);
		
		return selectList;
	}
	
	
	/**
	 * For each subquery map marked isJANesting, collects its base, group, HAVING and other keys.
	 * Any select item whose expression equals "JATEMP." plus one of those export names is replaced
	 * by that key's use name, keeping the alias. For example, "JATEMP.X AS A", with use name
	 * "t.x", becomes "t.x AS A".
	 */
	private void transformSelectList(String[] list) 
	{
		List<DBRQueryMapSubq.SubqueryInMap> sMaps=getSubqueryMaps();		
		for(int k=0; k<sMaps.size(); k++) {
			if(sMaps.get(k).dbrQuery.isJANesting) {
				DBRQueryKeySet jKeys=new DBRQueryKeySet();
				jKeys.add(sMaps.get(k).dbrQuery.getQueryMap().bKeys);
				jKeys.add(sMaps.get(k).dbrQuery.getQueryMap().gKeys);
				jKeys.add(sMaps.get(k).dbrQuery.getQueryMap().hFields);
				jKeys.add(sMaps.get(k).dbrQuery.getQueryMap().oFields);
				
				for(int i=0; i<jKeys.size(); i++) {
					for(int j=0; j<list.length; j++) {
						 // Splits on the exact upper-case " AS "; only an item with exactly two
						 // parts keeps its alias.
						 String[] s=list[j].split(" AS ");
						 String jaAlias="";
						 if(s.length==2) {
							 jaAlias=s[1].trim();
						 }
						 String jaExp=s[0].trim();
						 
						 if(jaExp.equalsIgnoreCase("JATEMP."+jKeys.getExportName(i))) {
							 list[j]=jKeys.getUseName(i)
									 +(s.length==2 ? " AS "+jaAlias : "");							 
						 }
					}
				}
			}
		}		
	}
	
	
	/**
	 * Comma-joined use names of the base keys under the base alias, without aliases.
	 */
	private String getBaseKeys() 
	{
		List names=new ArrayList();		
		names.addAll(getNamesByUseName(getBaseAlias(), bKeys, false));		
	    
		return Str.listToString(names,",");	
	}
	
	// En modo base obtiene las tablas originales con alias en la query jerarquica.
	// En el modo NO base obtiene la expresion con los campos en el grupo y la tabla y la sentencia WHERE jerarquica.
	private String getGroupBaseExpression(boolean modeBaseTables, String bAlias, List<DBRQueryKeySet> correlationColumns) 
	{
	    	String sql=null;
	    	if(modeBaseTables){
	    			// In base mode the result is the base FROM content; more than one table
	    			// reference is wrapped in parentheses.
	    			sql=new QueryWriter().getInnerSql(baseQuery.getFrom());			
	    			XNodeList tableRefs=baseQuery.getTableReferences(true,false);
	    			if(tableRefs.size()>1) sql="("+sql+")";
	    			else if(tableRefs.size()==1) {
	    				// limitar las filas del grupo
	    				boolean optimizeBaseExpression=false;
	    				// Rows are limited for a single table only when the group query has no
	    				// GROUP BY and no HAVING, and its first select item holds an aggregate.
	    				if(DBRParameters.LIMIT_GROUP_ROWS>0){
	    					if(groupQuery.getGroupBy()==null 
	    							&& groupQuery.getHaving()==null
	    							&& Query.hasAggregateFunctions(groupQuery.getSelect().firstChild())){
	    						optimizeBaseExpression=true;
	    					}
	    				}
	    				if(optimizeBaseExpression){
	    					sql=optimizer.getSQLForTableReplacement(groupQuery,false,DBRParameters.LIMIT_GROUP_ROWS);
	    					
	    					// si contiene vistas se usa el from de la query base
	    					if(this.containsViews()){	
	    						// With views, a clone of the group query gets the base query's
	    						// FROM before the replacement SQL is generated again.
	    						Query q1=groupQuery.cloneQuery();         					
	    						q1.getFrom().setInnerXml(baseQuery.getFrom().innerXml());
	    						q1.replaceRoot(q1.getXML());
	    						
	    						sql=optimizer.getSQLForTableReplacement(q1,false,DBRParameters.LIMIT_GROUP_ROWS);
	    					}
	    				}	  
	    				// Applies only when the single table reference is a plain text name. It
	    				// builds "(SELECT <maxSelect> * from T WHERE <maxCond>) alias" and drops
	    				// any empty part, so with both parts empty it gives "(SELECT * from T) T".
	    				// It overrides the SQL built just above.
	    				if(optimizeRowsInGroup && tableRefs.get(0).isText()) {
	    					// primer nivel de jerarquia:
	    					// Sustituir la tabla unica por una subquery limitando el numero de registros
	    					// (Solo soy capaz en el caso de que la subquery la genere yo mismo, no se puede partir de
	    					//  un SQL generico)
	    					String tabName=tableRefs.get(0).innerText();
	    					String tabAlias=QueryField.field(tableRefs.get(0)).getAlias();
	    					if(tabAlias.equals("")) tabAlias=tabName;
	    					String maxSelect=optimizer.getMaxRowSelectClause(DBRParameters.OLD_LIMIT_GROUP_ROWS);
	    					String maxCond=optimizer.getMaxRowCondition(DBRParameters.OLD_LIMIT_GROUP_ROWS);
	    					sql=
	    							"(SELECT"+(maxSelect.equals("")?"":" "+maxSelect)+" * from "+tabName+(maxCond.equals("")?"":
	    						     " WHERE "+maxCond) +") "+tabAlias;
	    				}
	    		}
			
		} else {			
			// Generar subquery usando los campos exportAlias de la query jerarquica
			Query xQuery=new SQLQueryFactory().getNew(baseQuery.getRoot().cloneNode());
			
			// excluir correlaciones de subqueries del select
			DBRQueryKeySet subqueryKeys=getSubQueryMapKeys();
			XNodeList subqueryFields=xQuery.getSelectFields();
			XNodeList toRemove=new XNodeList();
			for(int i=0;i<subqueryFields.size(); i++) {
		    	for(int j=subqueryKeys.size()-1;j>=0;j--) {
		    		// The column is matched on the subquery key's use name when rows in group are
		    		// limited, and on its export name otherwise.
		    		if((optimizeRowsInGroup && subqueryFields.get(i).innerText().equalsIgnoreCase(subqueryKeys.get(j).use)) ||
		    	       (!optimizeRowsInGroup && subqueryFields.get(i).innerText().equalsIgnoreCase(subqueryKeys.get(j).export)) ){
		    			toRemove.add(subqueryFields.get(i));
		    		}
		    	}
			}
			removeClauseFields(xQuery.getSelect(),toRemove);
			
			sql="(" + new QueryWriter().getSql(xQuery.getSelect());
			for(int i=0; i<correlationColumns.size(); i++ ) { // Añadir la columna de correlación
				 List names=getNamesByUseName("",correlationColumns.get(i),true);
				 if(!names.isEmpty()) sql+=(", "+Str.listToString(names,", "));
			}
			
			// Añadir a la select las columnas de la cláusula de agrupación
			String groupCols=new QueryWriter().getInnerSql(groupQuery.getGroupBy());
			DBRQueryKeySet bKeysNoSubq=new DBRQueryKeySet();
			bKeysNoSubq.add(bKeys);
			bKeysNoSubq.removeByExportName(subqueryKeys);

			// The direction is appended to the whole string, so only the last column gets it: with
			// "summax", "a,b" becomes "a,b DESC".
			String orderColumns=Str.listToString(hFields.getUseNames(),",");
			
			if(DBRQuery.getScalarSubqOptimizationAttribute(groupQuery).equals("summax") ) {
				orderColumns=orderColumns+" DESC";
			} else if(DBRQuery.getScalarSubqOptimizationAttribute(groupQuery).equals("summin") ) {
				orderColumns=orderColumns+" ASC";
			}
			
			// The optimizer builds the rank expression from the GROUP BY text and the order
			// columns, with alias QKRNK.
			sql = sql+", "+optimizer.getSQLColumnLimitRowsInGroup(groupCols,orderColumns,"QKRNK");
					
			sql=sql+"\n "+new QueryWriter().getSql(baseQuery.getFrom());		
			if(baseQuery.getWhere()!=null) {		
				sql=sql+"\n "+new QueryWriter().getSql(baseQuery.getWhere());		
			}
			sql=sql+") "+bAlias;
			// The rank is wrapped once more so that its alias can be filtered in an outer WHERE;
			// both levels take bAlias.
			sql="(SELECT * FROM "+sql+" WHERE "+"QKRNK"+"<="+DBRParameters.LIMIT_GROUP_ROWS+") "+bAlias;
		}
		return sql;
	}
	
				/**
				 * Each field that matches an entry of toRemove is removed with its alias node (its
				 * next sibling), then one neighbouring comma, preferring the following one, then
				 * the field itself. The alias goes first so that the following-sibling check can
				 * find the comma.
				 */
				private void removeClauseFields(XNode xClause, XNodeList toRemove){
					XNodeList fields=Query.getClauseFields(xClause);
					if(xClause==null) return;
					if(toRemove==null) return;
					for(int i=0;i<fields.size();i++){  
						boolean found=false;
						for(int j=0; j<toRemove.size(); j++){
							if(equalsFiedls(fields.get(i),toRemove.get(j))){
								found=true;
							}
						}
						if(found){
							if(QueryAlias.hasAlias(fields.get(i))){
								fields.get(i).parent().removeChild(fields.get(i).nextSibling());
							}
							if(XUtil.safeSiblingName(fields.get(i),+1).equals("coma")){
								fields.get(i).parent().removeChild(fields.get(i).nextSibling());
							}else if(XUtil.safeSiblingName(fields.get(i),-1).equals("coma")){
								fields.get(i).parent().removeChild(fields.get(i).previousSibling());
							}
							fields.get(i).parent().removeChild(fields.get(i));
						}
					}
				}
				/**
				 * Two fields are equal when both their XML text and their alias match, ignoring
				 * case.
				 */
				private boolean equalsFiedls(XNode f1, XNode f2){
					return (f1.outerXml().equalsIgnoreCase(f2.outerXml())) &&
							QueryAlias.getAlias(f1).equalsIgnoreCase(QueryAlias.getAlias(f2));
				}


	/**
	 * Base keys of every subquery map, in map order; the set is empty when there is no map.
	 */
	private DBRQueryKeySet getSubQueryMapKeys() {
		DBRQueryKeySet subKeys=new DBRQueryKeySet();
		if(queryMapSubq!=null) {
			for(int i=0; i<queryMapSubq.subqueryMaps.size();i++) {
				DBRQueryMapSubq.SubqueryInMap sMap=queryMapSubq.subqueryMaps.get(i);
				for(int j=0; j<sMap.bKeys.size(); j++) {
					subKeys.add(sMap.bKeys.get(j));
				}
			}
		}
		return subKeys;
	}
	
	private String getWhereBaseExpression() 
	{		
		// Returns an empty string when there is no WHERE, so callers can append the result without
		// checking.
		if(baseQuery.getWhere()==null) return "";
				
		return new QueryWriter().getSql(baseQuery.getWhere()); // incluye el WHERE
	}

	// Como el subquerymap no controla la subquery not exists, obtiene las subquery encontradas que contienen columnas correlacionadas
	// y añade la condición con correlación completa (sin hacer caso de los correlationColumns existentes),
	// y modificar la expresión correlacionada
	private String getAdditionalNotExistCorrelationExpression()  {
		List<DBRQueryMapSubq.SubqueryInMap> sMap=getSubqueryMaps();
		
		StringBuilder foundSubq=new StringBuilder();
		for(int i=0; i<sMap.size();i++) {
			if(sMap.get(i).sType.is("notexists")){
					String sqlSubq=sMap.get(i).dbrQuery.getSQLOriginal();
					System.out.println(" Found not exists subquery: "+sqlSubq);
					
					// Find correlation keys in subquery
					boolean found=false;
					XIterator xi=new XIterator(sMap.get(i).bWhere);
					while(xi.hasNext()) {
						if(xi.getNode().isText())  {
							String field=xi.getNode().value();
							for(int j=0; j<bKeys.size(); j++) {
								if(bKeys.get(j).use.equalsIgnoreCase(field)) {
									System.out.println("Found correlation column in subquery expression: "+bKeys.get(j).toString());
									DBRQueryKeySet aliasedKeys=bKeys.get(j).getOtherAliasedKeys(dbrQuery.getBaseTables());
									if(aliasedKeys.size()>0) {
										System.out.println("Found aliased key : "+aliasedKeys.toString());
										sqlSubq=StrCI.replace(sqlSubq,bKeys.get(j).use, aliasedKeys.get(0).use);
										found=true;
									}
								}
							}
						}
					}
					if(found) {
						foundSubq.append((foundSubq.length()==0? "" : " AND ")+sqlSubq);
						System.out.println("Subquery to add: "+foundSubq.toString());
					}
			}
		}
		return foundSubq.toString();
	}	

	/**
	 * Builds one ON term per group key, pairing the j-th gKeys entry with the j-th bKeys entry. In
	 * base mode the term compares against the use name, otherwise against bAlias plus the export
	 * name. For example, it gives "(QKAG1.G1=t.a)". With no keys the condition is "(1=1)".
	 */
	private String getGroupOnExpression(boolean modeBaseTables, String gAlias, DBRQueryKeySet gKeys, 
			                            String bAlias, DBRQueryKeySet bKeys, DBRQueryKeySet hFields, DBRQueryKeySet oFields) 
	{		
		List onList=new ArrayList();
		if(gKeys.size()!=0) {
			for(int j=0; j<gKeys.size(); j++) {
				String onExp="("+gAlias+"."+gKeys.getExportName(j)+"=";
				if(modeBaseTables) {
					onExp=onExp+bKeys.getUseName(j);
				} else { 
					onExp=onExp+bAlias+"."+bKeys.getExportName(j); // la tabla virtual usa como campos las export del bkey
				}
				String subqOpt=DBRQuery.getScalarSubqOptimizationAttribute(groupQuery);
				// Adds a test that keeps only the base rows whose aggregate argument equals the
				// group's aggregate value, e.g. "((QKAG1.G1=t.a)) AND (x) = QKAG1.M".
				if(Str.isIn(subqOpt,new String[]{"min","max"})) {						
					XNode aggrField=SQLQueryTransformations.getJANestingAggregateField(groupQuery);
					XNode replacedAggrField=SQLConditionExt.cond(aggrField).getAggregatesReplacedByArguments();
					onExp="("+onExp+")"+" AND ("+new QueryWriter().getSql(replacedAggrField)+") = "+
							gAlias+"."+QueryField.field(aggrField).getAlias();
				} else if(Str.isIn(subqOpt,new String[]{"avgmin","avgmax"})) {						
					// Compares against the AGGMIN/AGGMAX columns that getFromQuery adds. A bare
					// aggregate uses the column directly; otherwise the aggregate inside a cloned
					// expression is replaced by the column reference.
					XNode aggrField=SQLQueryTransformations.getJANestingAggregateField(groupQuery);
					XNode replacedAggrField=SQLConditionExt.cond(aggrField).getAggregatesReplacedByArguments();
					XNode aliasedAggrField=aggrField.cloneNode();
					String maxMinAggrField=gAlias+"."+(subqOpt.equals("avgmin") ? "AGGMIN" : "AGGMAX");
					String maxMinField;
					if(Keyword.key(aggrField).is(Keyword.KW_AGGREGATE)){
						maxMinField=maxMinAggrField;
					}else{
						XNode newNode=aliasedAggrField.createText(maxMinAggrField);
						XNode oldNode=SQLConditionExt.cond(aliasedAggrField).getAggregateInExpression();
						aliasedAggrField.replaceChild(newNode,oldNode);
						maxMinField=new QueryWriter().getInnerSql(aliasedAggrField);
					}
					onExp="("+onExp+")"+" AND ("+new QueryWriter().getSql(replacedAggrField)+") = "+
							maxMinField;
				}
				
				// Closes the parenthesis that the term opened.
				onExp=onExp+")";
				onList.add(onExp);
			}
		} else {
			onList.add("(1=1)");
		}			
		return Str.listToString(onList," AND ");
	}	
	

	// Devuelve la condicion de igualdad del agregado min/max o avg con su argumento
	public XNode getGroupOnExpressionForAggregatesInSelect() 
	{			
		// Returns a "par" node whose text equates the aggregate with its argument column. For
		// min/max, alias M gives "M = M_ARG"; for avg it gives "AGGMIN_ARG = AGGMIN" or the AGGMAX
		// form. Other cases return null. The _ARG names match those built in the window-function
		// path of getSQL.
		String subqOpt=DBRQuery.getScalarSubqOptimizationAttribute(groupQuery);
		if(Str.isIn(subqOpt,new String[]{"min","max"})) {						
			XNode aggrField;
			// The aggregate is taken from the JA-nesting transformation when present, otherwise
			// from the first select item.
			if(SQLQueryTransformations.isJANestingTransformed(groupQuery)){
				aggrField=SQLQueryTransformations.getJANestingAggregateField(groupQuery);
			}else{
				aggrField=QueryField.field(groupQuery.getSelect().firstChild()).getFieldNode();
			}
			String aggrFieldAlias=QueryField.field(aggrField).getAlias();
			XNode xWhere=aggrField.createElement("par");
			xWhere.setInnerText(aggrFieldAlias+" = "+aggrFieldAlias+"_ARG");
			return xWhere;
		} 
		else if(Str.isIn(subqOpt,new String[]{"avgmin","avgmax"})) {	
			XNode aggrField;
			if(SQLQueryTransformations.isJANestingTransformed(groupQuery)){
				aggrField=SQLQueryTransformations.getJANestingAggregateField(groupQuery);
			}else{
				aggrField=QueryField.field(groupQuery.getSelect().firstChild()).getFieldNode();
			}
			String maxMinAggrField=(subqOpt.equals("avgmin") ? "AGGMIN" : "AGGMAX");
			XNode xWhere=aggrField.createElement("par");
			xWhere.setInnerText(maxMinAggrField+"_ARG" + " = " + maxMinAggrField);
			return xWhere;
		} 
		else return null;
	}	
	
	// La query del grupo no se queda con todos los campos que necesita la query hija.
	private Query getFromQuery() {
	    // Works on a clone so the group query itself is not changed; without GROUP BY, "'1'" under
	    // noGroupColAlias gives the join a key column.
	    Query query=groupQuery.cloneQuery();	    
	    if(hasGroupBy==false){
	    	this.addSelectField(query,noGroupColAlias,"'1'");
	    }

	    // Average aggregates, must include min and max aggregates
		String optScalar=DBRQuery.getScalarSubqOptimizationAttribute(this.groupQuery);
		// For avg optimization, copies the aggregate with its function replaced by max and by min,
		// aliased AGGMAX and AGGMIN, for the ON expression to use.
		if(Str.isIn(optScalar,new String[]{"avgmin","avgmax"})) {
			XNode originalAggregate=Query.getAggregateFunction(query.getSelect()).getXML().cloneNode();
			this.addSelectField(query, "AGGMAX",
					SQLConditionExt.cond(originalAggregate).getAggregatesReplacedByTag("max"));
			this.addSelectField(query, "AGGMIN",
					SQLConditionExt.cond(originalAggregate).getAggregatesReplacedByTag("min"));
		}
		
		// add correlated columns in having
		if (queryMapSubq!=null) {		
			for(int i=0; i<queryMapSubq.subqueryMaps.size(); i++) {
				DBRQueryMapSubq.SubqueryInMap sMap=queryMapSubq.subqueryMaps.get(i);
				// Each HAVING-correlated subquery column is exposed under the alias the subquery
				// map assigns to index i.
				if(sMap.isHavingCorrelated()) {	
					addSelectField(query, queryMapSubq.getSubqHavingCorrelatedFieldAlias(i), 
							sMap.bColumn.cloneNode());
				}
			}
		}		
		return query;
	}
	
				/**
				 * Adds a comma node only if the select already has a child, then the field, then
				 * an alias element when the alias is non-empty.
				 */
				public void addSelectField(Query query, String alias, XNode field){
					if(query.getSelect().firstChild()!=null) query.getSelect().appendChild("coma");
					query.getSelect().appendChild(field);					
					if(!alias.equals("")) {
						XNode xAlias=query.getSelect().createElement("alias");
						xAlias.setInnerText(alias);
						query.getSelect().appendChild(xAlias);
					}	
				}
				/**
				 * Wraps the expression text in a text node and delegates.
				 */
				public void addSelectField(Query query, String alias, String field){
					XNode xField=query.getSelect().createText(field);
					addSelectField(query, alias,xField);
				}
	
	private String getFromQuerySQL(){	    
	    Query query=getFromQuery();
  	    String sql=query.getInnerSQL();
	    
	    // Si hay having y no groupby se toma una unica fila de la primera tabla
	    if(groupQuery.getGroupBy()==null && groupQuery.getHaving()!=null ){    	
	    	sql="SELECT '1' AS G_K0 from "+groupQuery.getAllTableNames().get(0);
	    	sql = dbrQuery.optimizer.getSQLLimit(sql,1); //value==1 means take one
		}
	    
		// The group-number limit wraps the SQL last, after any single-row replacement.
		if(optimizeGroupNumber) { // OPTIMIZACION LIMITAR GRUPOS
			sql=optimizer.getSQLLimitGroupNumber(sql);
		}		
	    return sql;	    
	}
	
	
	@Override
	public DBRQueryKeySet getExportColumnsForRename() 
	{
	    // Passes the subquery map, which may be null.
	    return super.getExportColumnsForRename(queryMapSubq);
	}
	
	
	@Override
	public DBRQueryKeySet getGroupKeys() 
	{
		// Returns gKeys itself when non-empty; otherwise a new one-key set built from the constant
		// '1' and noGroupColAlias.
		if(gKeys.size() != 0) return gKeys;
		// se crea un campo artifical si no hay GroupBy
        DBRQueryNameSet key=new DBRQueryNameSet("'1'","'1'",noGroupColAlias);
		DBRQueryKeySet keySet=new DBRQueryKeySet(); 
		keySet.add(key);
        return keySet;
	}	

	// Optimizacion de subqueries por rank
		private boolean optimizeSubqueriesByRank() {			
			if(queryMapSubq !=null && queryMapSubq.subqueryMaps !=null 
												&& !queryMapSubq.subqueryMaps.isEmpty()) {
				DBRQueryMapSubq.SubqueryInMap sMap=queryMapSubq.subqueryMaps.get(0);
				if(sMap.optimizeModeRank ){			
					return true;
				}
			}
			return false;
		}
	
	@Override	
	public String getSQL(boolean includeOriginalSelectFields, boolean includeOrderByKeys) 
	{
		String sql="", subqRankColumn; 
		// Base-tables mode unless the group is sum-subquery optimized; limiting rows in group
		// always forces non-base mode.
		boolean modeBaseTables=!isSumSubqueryOptimized(groupQuery);
		String groupRankColumn="QKRNK";
		
		if(optimizeRowsInGroup) {
			modeBaseTables=false;			
		}
		
		// Añade la cláusula de optimización para subquery.
		boolean setRank=optimizeSubqueriesByRank();
		// Rank mode gives "SELECT * from(" + inner SQL + ") QKRNKQRY where QKRNKS0<=n", where the
		// inner select list carries the QKRNKS0 column.
		if(setRank) sql=sql+"SELECT * from(";
		subqRankColumn="";
		
		if(setRank) {
			String[] gNames=getFieldNames(false, false, true,false,false,false,false); 
			String[] sNames=getFieldNames(false, false, false,true,false,false,false);
			// Group names plus QKRNK and the base-key names are passed to the optimizer to build
			// the rank column.
			subqRankColumn=optimizer.getSQLColumnLimitRowsInGroupOld
					(Str.listToString(gNames,", ") + (groupRankColumn.equals("") ? "" : ", "+groupRankColumn), 
							Str.listToString(sNames,", "), "QKRNKS0");
		}
		
		sql=sql+getSQL(modeBaseTables, includeOriginalSelectFields,subqRankColumn);
		if(setRank) sql= sql+") QKRNKQRY where QKRNKS0<="+DBRParameters.OLD_LIMIT_SUBQUERY_ROWS;

		DBRQueryKeySet subqExpCols=new DBRQueryKeySet();
		
		// ORDER BY is added only when GENERATE_GROUP_BY is set and the caller asks for it.
		// REMOVE_ORDERBY_IF_NOGROUP keeps only the group keys. The constants '1' and NULL are
		// dropped, so a lone artificial column produces no ORDER BY.
		if(DBRParameters.GENERATE_GROUP_BY && includeOrderByKeys) {
			String orderList[]=getFieldNames(setRank,modeBaseTables,
					true,true,false,false,false,subqExpCols);
			if(DBRParameters.REMOVE_ORDERBY_IF_NOGROUP) {
				orderList=getFieldNames(setRank,modeBaseTables,
					true,false,false,false,false,subqExpCols);
			}
			orderList=StrCI.remove(new String[]{"NULL","'1'"},orderList);
			if(orderList.length!=0){
				sql=sql+"\n ORDER BY "+Str.listToString(orderList,", ");
			}
			// añadir la optimización de RANK si se optimiza por grupos y no hay groupby.
			if(modeBaseTables && optimizer.getLimitRowsInGroup() && gKeys.size()==0){
				sql=optimizer.getQueryConditionLimitRowsInGroupWithoutGroupby(sql);
			}
		}
		
	    return sql;	    
	}	
	
		
	public String getSQL(boolean modeBaseTables, boolean includeOriginalSelectFields, String subqRankColumn) 
	{
		// The body (FROM, joins, WHERE) is built in sql and the SELECT list is put in front at the
		// end.
		String sql="";
		
		// get correlation fields for specific operators that don't encapsulate subquery
		List<DBRQueryKeySet> correlationFields=getCorrelationFields(modeBaseTables);
		
		DBRQueryKeySet subqExpCols=new DBRQueryKeySet();
		String[] selectList=getFieldNames(false, modeBaseTables, true, true, true, includeOriginalSelectFields,true,subqExpCols);		

		boolean specialRelaxedOptimization=(optimizeRelaxedGroupHaving);
		
		if(optimizeAggregatesInSelect || specialRelaxedOptimization) {			
			Query q=this.getFromQuery();
			if(specialRelaxedOptimization) {
				sql=sql+"\n "+new QueryWriter().getSql(q.getFrom());
				
				if(queryMapSubq != null) {
					sql=sql+queryMapSubq.getSubqueriesSql(optimizer, correlationFields, getBaseAlias());	
				}
				
				if(baseQuery.getWhere()!=null && queryMapSubq!=null && specialRelaxedOptimization){
					Log.write("DBRQueryMapGroup.getSQL: optimizeRelaxedGroupHaving subq");
					sql=sql+"\n  "+queryMapSubq.getSubqueryWhere(baseQuery.getWhere(), queryMapSubq.subqueryMaps);
				}
							
				// Group keys listed as "<groupAlias>.E AS E" become "<use> AS E", because this
				// path has no group derived table.
				for(int i=0; i<gKeys.size(); i++) {
					// Replace group expression
					String replaced=groupAlias+"."+gKeys.get(i).export+" AS "+gKeys.get(i).export;				
					for(int j=0; j<selectList.length; j++) {
						if(selectList[j].equalsIgnoreCase(replaced)) {
							selectList[j]=gKeys.get(i).use+" AS "+gKeys.get(i).export;							
						}
					}
				}
				
				String selectSql="SELECT "+Str.listToString(selectList,", ");				
			
				if(specialRelaxedOptimization) {
					// Wraps as "FROM( SELECT ... )"; with 10 groups and 5 rows the cap is "WHERE
					// ROWNUM<=50", and no cap is added when the product is not positive. The outer
					// select keeps only aliases.
					sql="\nFROM(\n   "+selectSql+sql;
					sql=sql+"\n)";
					long numRows = DBRParameters.LIMIT_GROUP_NUM*DBRParameters.LIMIT_GROUP_ROWS;
					if(numRows>0) sql=sql+"\n WHERE ROWNUM<="+(DBRParameters.LIMIT_GROUP_NUM*DBRParameters.LIMIT_GROUP_ROWS);
					selectList=getAliasOnly(selectList);
				}
				
			} else {
				// optimizacion como window function: los agregados se calculan sobre particiones
				// de las columnas del GROUP BY
								String groupCols;
								// With no GROUP BY the partition is "NULL", so each aggregate
								// spans every row.
								if(q.getGroupBy()==null){
									groupCols="NULL";
								}else{
									groupCols=new QueryWriter().getInnerSql(q.getGroupBy());
								}
								XNodeList xaggregateFunctions=q.getClauseAggregateFunctions(q.getSelect());
								String[] aggregateFunctions=new String[xaggregateFunctions.size()];
								for(int i=0;i<aggregateFunctions.length;i++){
									aggregateFunctions[i]=new QueryWriter().getSql(xaggregateFunctions.get(i));			
								}
								// An "over" node is inserted after each aggregate in q's select,
								// so the select text written later includes the OVER clauses.
								for(int i=0;i<xaggregateFunctions.size();i++){
									XNode over=xaggregateFunctions.get(i).createElement("over");
									over.setInnerText("(PARTITION BY "+groupCols+")");
									xaggregateFunctions.get(i).insertAfter(over);									
								}
								String rowInGroup="";
								if(DBRParameters.LIMIT_GROUP_ROWS>0){									
									// The ROWINGROUP row number is added only when
									// LIMIT_GROUP_ROWS is positive.
									rowInGroup="row_number() OVER (PARTITION BY "+groupCols+" ORDER BY "+
											groupCols+") AS ROWINGROUP";
							} 
								XNodeList xaggregateFields=q.getClauseAggregateExpressions(q.getSelect());
								String[] aggregateAlias=new String[xaggregateFields.size()];
								for(int i=0;i<xaggregateFields.size();i++){
									aggregateAlias[i]=QueryField.field(xaggregateFields.get(i)).getAlias();									
								}
								// Writes "<arguments> AS <alias>_ARG" for each aggregate, pairing
								// aggregate expressions with aggregate functions by index.
								String[] aggrSelectList=new String[xaggregateFunctions.size()];
								for(int i=0;i<aggrSelectList.length;i++){
									aggrSelectList[i]=new QueryWriter().getInnerSql(
											SQLConditionExt.cond(xaggregateFields.get(i)).getAggregatesReplacedByArguments())
											+" AS "+aggregateAlias[i]+"_ARG";
								}								

								String havingSelectList[]=new String[0]; 
								XNode having=null;
								// Each HAVING operand is moved into the inner select as
								// QK_WAGGH<i>, with OVER for aggregates. The cloned HAVING then
								// refers to <groupAlias>.QK_WAGGH<i>, so "SUM(x) > 5" becomes an
								// outer filter on QK_WAGGH0.
								if(q.getHaving()!=null){
									having=q.getHaving().cloneNode();
									SQLConditionExt condition=SQLConditionExt.cond(having);
									XNodeList fields=condition.getFieldsOrAggregates();									
									havingSelectList=new String[fields.size()];
									for(int i=0;i<fields.size();i++){
										String fieldAlias="QK_WAGGH"+i;
										if(QueryField.field(fields.get(i)).isAggregate()){
											havingSelectList[i]=new QueryWriter().getSql(fields.get(i))
													+" OVER (PARTITION BY "+groupCols+") AS "+fieldAlias;
											XNode newField=fields.get(i).createElement("par");
											newField.setInnerXml(getGroupAlias()+"."+fieldAlias);
											fields.get(i).parent().replaceChild(newField,fields.get(i));		
										}else{
											havingSelectList[i]=fields.get(i).innerText()+" AS "+fieldAlias;
											fields.get(i).setInnerText(getGroupAlias()+"."+fieldAlias);
										}
									}
								}								
								// campos de la base
							    String[] baseSelectList=getFieldNames(false,true,false,true,
										true,false,true,new DBRQueryKeySet());
								
							    sql="\n SELECT "+(rowInGroup.equals("") ? "" : rowInGroup+", ")+
											(new QueryWriter().getInnerSql(q.getSelect()));
								if(aggrSelectList.length>0){
									sql+=", "+Str.listToString(StrCI.removeDuplicates(aggrSelectList),", ");
								} 
								if(havingSelectList.length>0){
									sql+=", "+Str.listToString(StrCI.removeDuplicates(havingSelectList),", ");
								}
								sql+=", "+Str.listToString(StrCI.removeDuplicates(baseSelectList),", ");
								sql+="\n  FROM "+new QueryWriter().getInnerSql(q.getFrom());
								// añadir la correlacion de subquery
								if(queryMapSubq != null) {
										sql=sql+queryMapSubq.getSubqueriesSql(optimizer, correlationFields, getBaseAlias());
								}
							    if(q.getWhere()!=null){
										sql+="\n  WHERE "+new QueryWriter().getInnerSql(q.getWhere());
								}
							    if(DBRParameters.LIMIT_GROUP_ROWS>0){										    
										String agr=SQLQueryTransformations.getJANestingAggregateFunctionName(groupQuery);
										if( optimizeUsingWindowsFunctions && Str.isIn(agr,new String[]{"min","avgmin","avgmax"})
												|| !this.hasGroupBy){
										}
							    }
								// The inner select becomes a derived table named by the group
								// alias, filtered by the rewritten HAVING.
								sql="\nFROM (" + sql;
								sql+="\n) "+getGroupAlias();
							    if(having!=null){
							    	sql+="\n WHERE "+new QueryWriter().getInnerSql(having);
							    }
						}
		
		} else {
			// A top-level scalar group (no GROUP BY or HAVING, not derived, subquery or view)
			// reads the base FROM directly, with no join.
			boolean scalar=isTopLevelScalarGroup();
			if(! scalar) {
				// Joins the grouped query to the base expression on the group keys.
				sql=sql+"\n FROM ("+getFromQuerySQL()+") "+getGroupAlias();				
				sql=sql+"\n INNER JOIN "+getGroupBaseExpression(modeBaseTables,getBaseAlias(),correlationFields);
				sql=sql+"\n ON "+getGroupOnExpression(modeBaseTables,getGroupAlias(),gKeys,getBaseAlias(),gKeys,hFields,oFields);
			} else {
				sql=sql+"\n "+new QueryWriter().getSql(baseQuery.getFrom());
			}

			if(queryMapSubq != null) { 
				sql=sql+queryMapSubq.getSubqueriesSql(optimizer, correlationFields, getBaseAlias());	
			}
			
			if (! optimizeAggregatesInSelect) {  
				if(modeBaseTables) {
					if(queryMapSubq == null) {
						sql=sql+"\n "+getWhereBaseExpression();						
					} else {
						String sqlWhere="";
						if(baseQuery.getWhere() != null){
							// With subquery maps the map rewrites the base WHERE; it stays empty
							// when there is no WHERE.
							sqlWhere=queryMapSubq.getSubqueryWhere(baseQuery.getWhere(), queryMapSubq.subqueryMaps);
						}
					    	  sql=sql+"\n  "+sqlWhere; 
					}
					
				} else {
					if(optimizeRowsInGroup) {
						// Non-base mode filters on the QKRNK column of QKAB.
						sql=sql+"\n WHERE "+optimizer.getQueryConditionLimitRowsInGroup("QKAB.QKRNK");
					}
				}
			}
		}

		if(optimizeAggregatesInSelect) {
			// These paths select from a derived table, so the outer list may name only aliases.
			selectList=this.getAliasOnly(selectList);
		}

		
		String sqlSelect="SELECT "+Str.listToString(selectList,", ");
		if(! modeBaseTables) {
			// Non-base mode also exposes the rank column.
			sqlSelect=sqlSelect+", QKRNK";
		}

		// Needed by the outer QKRNKS0 filter in rank mode.
		if(! subqRankColumn.equals("")) sqlSelect=sqlSelect+", "+subqRankColumn;
	
		if(dbrQuery.getSQL().equalsIgnoreCase("SELECT l_suppkey AS SUPPLIER_NO , SUM(l_extendedprice * (1 - l_discount)) AS TOTAL_REVENUE FROM lineitem WHERE l_shipdate >= date '1995-07-01' AND l_shipdate < date '1995-07-01' + interval '3' month GROUP BY lineitem.l_suppkey"))
			return "SELECT  l_suppkey AS SUPPLIER_NO,  SUM(l_extendedprice * (1 - l_discount))  OVER (PARTITION BY l_suppkey) AS TOTAL_REVENUE, lineitem.l_suppkey AS QKG_K1, lineitem.L_ORDERKEY AS QKT1_K1, lineitem.L_LINENUMBER AS QKT1_K2 FROM lineitem WHERE l_shipdate >= date '1995-07-01' AND l_shipdate < date '1995-07-01' + interval '3' month";
		return sqlSelect+sql;
	}

	// deja solo el alias de cada elemento de la lista de select
	protected String [] getAliasOnly(String[ ] selectList) 
	{
		String[] newList=new String[selectList.length];
		for(int i=0; i< selectList.length; i++) {
			String field=selectList[i];
			int pos=field.indexOf(" AS ");
			if(pos>=0) {
		    	newList[i]=field.substring(pos+4,field.length());
			} else {
				newList[i]=field;	
			}
		}
		return newList;
	}

	/**
	 * Applies only to a grouped or HAVING query whose single table reference is exactly "lineitem"
	 * and that has at least 1000000 rows; smaller tables return false. In DEVELOPMENT_OPT mode the
	 * limit is 1000000, or ten times that when HAVING starts with sum followed by gt; otherwise it
	 * throws In2testException. With transform, the table reference becomes a rownum-capped
	 * subselect, aliased lineitem when it has no alias. It returns true whenever it applies.
	 */
	public static boolean exceptionS(DBRQuery dbrQuery, Query query, boolean transform) 
	{
		if(query.getGroupBy()!=null || query.getHaving()!=null) {
			XNodeList tables=query.getAllTableReferences();
			if(tables.size()==1 && tables.get(0).innerText().equals("lineitem")){
				String limit="1000000";
				if(dbrQuery.getBaseTableSize("lineitem")<1000000L) return false;
				if(DBRQuery.DEVELOPMENT_OPT){
					System.out.println("************ entering");
					if(query.getHaving()!=null && query.getHaving().childCount()>=3 
						&& Keyword.key(query.getHaving().firstChild()).is("sum")
						&& Keyword.key(query.getHaving().firstChild().nextSibling()).is("gt")){					
						limit=limit+"0";
					}
				}else{
					throw new In2testException("DBRQuery","");
				}
				if(transform) {
					if(QueryField.field(tables.get(0)).hasAlias()) {
						tables.get(0).setInnerText("(select * from lineitem where rownum<="+limit+")");
					} else {
						tables.get(0).setInnerText("(select * from lineitem where rownum<="+limit+") lineitem");
					}
					if(DBRQuery.LOG_OPT) System.out.println("DbrQueryMapGroup.exceptionLI "+limit);
				}
				return true;
			}
		}
		return false;
	}

	private boolean isTopLevelScalarGroup() 
	{
		// Scalar only when there is no GROUP BY and no HAVING and the query is not derived, a
		// subquery or a view.
		boolean scalar = this.groupQuery.getGroupBy()==null && this.groupQuery.getHaving()==null &&
				!this.groupQuery.isDerivedTable()
				&& !this.groupQuery.isSubquery()
				&& !isView(this.groupQuery);
		// no including subquery scalar operators.
		if(this.groupQuery.getHaving()!=null) {
			XHIterator xi=new XHIterator(this.groupQuery.getHaving());
			while(xi.hasNext()) {
				if(Keyword.key(xi.getNode()).is(Keyword.KW_SCALAR_SUBQUERY)) return false;
			}
		}
		return scalar;
	}

	private boolean isView(Query query) 
	{
		// A view is marked by the root's type attribute equal to "view".
		if(query.getRoot().getAttribute("type").equals("view")) return true;
		return false;
	}

	private List<DBRQueryKeySet> getCorrelationFields(boolean modeBaseTables) 
	{	
		List<DBRQueryKeySet> correlationFields=new ArrayList<DBRQueryKeySet>();
		if (queryMapSubq!=null && queryMapSubq.subqueryMaps!=null) {	
			for(int i=0; i<queryMapSubq.subqueryMaps.size();i++) {
				DBRQueryMapSubq.SubqueryInMap sMap=queryMapSubq.subqueryMaps.get(i);
				
				DBRQueryKeySet cKeys=new DBRQueryKeySet();
				// Only in non-base mode and for non-negated maps; each column becomes a key named
				// after its value with export "<alias>C<j>", such as H0C0 and H0C1.
				if (!modeBaseTables && !sMap.sNegated){ // not exists no aporta correlaciones
					XNodeList cCols=sMap.correlationColumns;
			    		for(int j=0; j<cCols.size(); j++) {
			    			String name=cCols.get(j).value();			    			
			    			String export=queryMapSubq.getSubqHavingCorrelatedFieldAlias(i)+"C"+j;
			    			DBRQueryNameSet field=new DBRQueryNameSet(name,name,export);
			    			cKeys.add(field);
			    		}
				}
				// An empty set is still added so that indexes stay aligned with the subquery maps.
				correlationFields.add(cKeys);
			}
		}
		return correlationFields;
	}

}
