/*
 * Serves as the abstract base for maps that join a grouped query to its base query through
 * matching key sets, plus select fields and a having expression. Subclasses produce the SQL, field
 * names and renamed export columns, while this class supplies helpers that turn key sets into
 * lists of column strings. These helpers prefix names with an alias, use plain use names, or
 * substitute names taken from another set. getExportColumnsForRename(DBRQueryMapSubq) collects
 * columns from each subquery map and then, recursively, from each nested map's own override.
 */
package in2test.dbg.shrink;

import giis.tdrules.query.Query;

import in2test.sql.query.SQLQueryTransformations;
import in2test.util.Str;

import java.util.ArrayList;
import java.util.List;

//Base class of the query maps: relates a group query and a base query
//through their keys, select fields and having expression
public abstract class DBRQueryMap {
	/**
	 * Mirrors the logging switch of DBRQuery so both classes log together.
	 */
	public static final boolean LOG=DBRQuery.LOG;
	/**
	 * Default alias for the group query side; it is a field so subclasses can change it, unlike
	 * the fixed base alias.
	 */
	protected String groupAlias="QKAG";
	
	protected Query groupQuery;					//group query (input parameter)
	protected Query baseQuery;					//base query (input parameter)
	protected DBRHavingExpression havingExpression; //Having expression
	protected DBRQueryKeySet gKeys = new DBRQueryKeySet();//keys used in the group query
	protected DBRQueryKeySet bKeys = new DBRQueryKeySet();//keys used in the base query
	protected DBRQueryKeySet oFields = new DBRQueryKeySet();
	protected DBRQueryKeySet hFields = new DBRQueryKeySet();
	protected DBRQueryKeySet hOther = new DBRQueryKeySet();

	public boolean hasGroups() {
		// A map without a group query has no groups; the constructor stores whatever group query
		// is passed, including null.
		return groupQuery!=null;
	}
	
	public abstract List<DBRQueryMapSubq.SubqueryInMap> getSubqueryMaps();
	public DBRQueryMap(Query groupSql, DBRQueryKeySet gKeys, DBRQueryKeySet oFields, Query baseQuery, DBRQueryKeySet bKeys, 
    		DBRHavingExpression having, DBRQueryKeySet hFields, DBRQueryKeySet hOther) {
		this.groupQuery=groupSql;
		// Only the base query is cloned, so later changes to it do not affect the caller's query,
		// while the group query and all key sets are kept as shared references.
		this.baseQuery=baseQuery.cloneQuery();
		this.havingExpression=having;
		this.gKeys=gKeys;
		this.bKeys=bKeys;
		this.oFields=oFields;
		this.hFields = hFields;
		this.hOther = hOther;
	}
	
	public abstract String getSQL(boolean includeOriginalSelectFields, boolean includeOrderByKeys);
	
	//True if the subquery uses the summin/summax scalar subquery optimization
	public boolean isSumSubqueryOptimized(Query query) {
		// All four conditions must hold: a query is present, LIMIT_GROUP_ROWS is positive, the
		// query has no JA nesting transformation, and its scalar subquery optimization attribute
		// is summin or summax.
		if (query!=null && DBRParameters.LIMIT_GROUP_ROWS>0
				&& !SQLQueryTransformations.isJANestingTransformed(query)
				&& Str.isIn(DBRQuery.getScalarSubqOptimizationAttribute(query), new String[]{"summin", "summax"}))
			return true;
		return false;
	}
	public boolean isNoScalarSubqueryOptimized(Query query) {
		if (query!=null && DBRParameters.LIMIT_SUBQUERY_ROWS>0 && query.isExistsSubquery())
			return false;
		return false;
	}
	
	protected DBRQueryKeySet getExportColumnsForRename(DBRQueryMapSubq queryMapSubq) {
		DBRQueryKeySet keys=new DBRQueryKeySet();
		if (queryMapSubq==null)
			return keys;
		for (int i=0;i<queryMapSubq.subqueryMaps.size();i++) {
			DBRQueryMapSubq.SubqueryInMap sMap=queryMapSubq.subqueryMaps.get(i);
			// For sum-optimized subqueries that have a map and no JA nesting, the columns to
			// rename are the select fields of that map's base query.
			if (isSumSubqueryOptimized(sMap.dbrQuery.getQuery()) && sMap.dbrQuery.getQueryMap()!=null
					&& !sMap.dbrQuery.isJANesting) {
				Query base=sMap.dbrQuery.getQueryMap().baseQuery;
				keys.addFromSelectList(base.getSelectFields());
			}
			if (isNoScalarSubqueryOptimized(sMap.dbrQuery.getQuery()) && sMap.dbrQuery.getQueryMap()==null) {
				Query base=sMap.dbrQuery.getQuery();
				keys.addFromSelectList(base.getSelectFields());
			}
			// Group maps that optimize aggregates in the select contribute both their base keys
			// and their having fields.
			if (sMap.dbrQuery.getQueryMap() instanceof DBRQueryMapGroup
					&& ((DBRQueryMapGroup)sMap.dbrQuery.getQueryMap()).optimizeAggregatesInSelect) {
				DBRQueryMapGroup sMapGroup=(DBRQueryMapGroup)sMap.dbrQuery.getQueryMap();
				keys.add(sMapGroup.bKeys);
				keys.add(sMapGroup.hFields);
			}
		}
		//columns of the nested maps
		for (int i=0;i<queryMapSubq.subqueryMaps.size();i++) {
			DBRQueryMapSubq.SubqueryInMap sMap=queryMapSubq.subqueryMaps.get(i);
			// Second pass adds each nested map's own rename columns, after all direct columns, so
			// the nesting is walked recursively.
			if (sMap.dbrQuery.getQueryMap()!=null)
				keys.add(sMap.dbrQuery.getQueryMap().getExportColumnsForRename());
		}
		return keys;
	}
	
	public DBRQueryKeySet getGroupKeys() {
		// Returns a new set holding the same name set objects, so adding or removing on the result
		// leaves gKeys unchanged but editing an entry does not.
		DBRQueryKeySet keys=new DBRQueryKeySet();
		keys.add(gKeys);
		return keys;		
	}
	
	protected String getBaseAlias() {//Base alias is fixed
		return "QKAB";
	}
	protected String getGroupAlias() {
		return groupAlias;
	}
	
	public abstract String[] getFieldNames(boolean insideSubquery, boolean qualify, boolean esc);
	
	protected List getSelectFieldNames(boolean includeAlias) {
		return getNamesByExportName(getGroupAlias(),oFields,includeAlias);
	}
	//Keys whose export name is in keysByUseName (if passed) are named by their use name
	protected List getNamesByExportName(String tablePrefix, DBRQueryKeySet keys, DBRQueryKeySet keysByUseName, boolean includeAlias) {
		List names=new ArrayList();
		for (int i=0;i<keys.size();i++) {
			boolean useExport=true;
			if (keysByUseName!=null)
				if (keysByUseName.containsExportName(keys.get(i)))
					useExport=false;
			if (useExport) {
				// A use name of "null" (any case) yields literal NULL instead of a qualified
				// column. With includeAlias, export "c" gives "NULL AS c", while a normal key with
				// prefix "QKAB" gives "QKAB.c AS c".
				if (!keys.getUseName(i).equalsIgnoreCase("null"))
    				names.add((tablePrefix.equals("")?
    					"":tablePrefix+".") + keys.getExportName(i)
    					+(includeAlias?" AS "+keys.getExportName(i):""));
    			else
    				names.add("NULL" + (includeAlias?" AS "+keys.getExportName(i):""));
			}
			else
				names.add(keys.getUseName(i)+(includeAlias?" AS "+keys.getExportName(i):""));
		}
		return names;
	}
	protected List getNamesByExportName(String tablePrefix, DBRQueryKeySet keys, boolean includeAlias) {
		return getNamesByExportName(tablePrefix, keys, null, includeAlias);
	}
	protected List getNamesByUseName(String tablePrefix, DBRQueryKeySet keys, boolean includeAlias) {
		return getNamesByUseName(tablePrefix, keys, includeAlias, new DBRQueryKeySet());
	}
	protected List getNamesByUseName(String tablePrefix, DBRQueryKeySet keys, boolean includeAlias, DBRQueryKeySet namesAsExport) {
		List names=new ArrayList();
		// If a key's use name is found in namesAsExport, that entry's raw export string is output
		// instead; with the default empty set every key keeps its use name.
		for (int i=0;i<keys.size();i++)
			if (namesAsExport.containsUseNamePosition(keys.get(i))<0)
				names.add(keys.getUseName(i)+(includeAlias?" AS "+keys.getExportName(i):""));
			else
				names.add(namesAsExport.get(namesAsExport.containsUseNamePosition(keys.get(i))).export + (includeAlias?" AS "+keys.getExportName(i):""));
		return names;
	}
	protected List getNamesByXName(boolean useExportName, String tablePrefix, DBRQueryKeySet keys, boolean includeAlias) {
		if (useExportName)
			return getNamesByExportName(tablePrefix, keys, includeAlias);
		else {
			// Same output as getNamesByUseName with an empty substitution set: use name,
			// optionally aliased by normalized export name.
			List names=new ArrayList();
			for (int i=0;i<keys.size();i++)
				names.add(keys.getUseName(i)+(includeAlias?" AS "+keys.getExportName(i):""));
			return names;
		}
	}
	//Columns exported by this map that must be renamed
	public abstract DBRQueryKeySet getExportColumnsForRename();
	
	public String toString() {
		String s="Group query: "+(groupQuery==null?"(no sql)":groupQuery.getFormattedSQL());
		s+="\nBase query: "+(baseQuery==null?"(no sql)":baseQuery.getFormattedSQL());
		s+="\nGroup keys: "+gKeys;
		s+="\nBase keys:  "+bKeys;
		s+="\nSelect fields:  "+oFields;
		return s;
		
	}
}
