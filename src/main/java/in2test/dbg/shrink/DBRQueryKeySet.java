/*
 * Holds an ordered list of name sets, each with the three strings a key needs: its definition, the
 * text used in SQL, and the exported column name. The list is built from query XML nodes or select
 * lists, or combined from other sets. Other code reads it back by position or as name arrays.
 * Lookups and removals match names case-insensitively. Positions matter: a null key node keeps a
 * null slot, and trimming only removes entries from the end.
 */
package in2test.dbg.shrink;

import giis.portable.xml.tiny.XNode;
import giis.tdrules.query.QueryField;
import giis.tdrules.query.io.Keyword;
import giis.tdrules.query.io.QueryWriter;
import giis.tdrules.query.xml.XNodeList;
import giis.tdrules.store.ids.ColumnIdentifier;

import in2test.util.StrCI;

import java.util.ArrayList;
import java.util.List;

//List of keys, each one with its definition, use (e.g. in join conditions)
//and export (e.g. aliases) names
public class DBRQueryKeySet {
	private List<DBRQueryNameSet> keyList = new ArrayList<DBRQueryNameSet>();
	public DBRQueryKeySet() {
	}
	public DBRQueryKeySet(XNodeList keys, boolean setAlias, String exportName) {
		this(keys, setAlias, exportName, false);
	}
	//@param keys: the list of columns or expressions that will be transformed into keys
	//@param setAlias: true to build the export names from exportName
	//@param exportName: the name used to build the export names
	public DBRQueryKeySet(XNodeList keys, boolean setAlias, String exportName, boolean useInnerSQL) {
		this();
		// A null node still adds a null entry, so entry j always matches node j, and alias
		// numbering uses the original position.
		for (int j=0;j<keys.size();j++) {
			if (keys.get(j)!=null) {
				String keyName;
				if (useInnerSQL)
					keyName = getInnerSQL(keys.get(j));
				else
					keyName=new QueryWriter().getSql(keys.get(j));
				DBRQueryNameSet key = new DBRQueryNameSet();
				key.definition = keyName;
				key.use = keyName;
				
				if (setAlias) {
					// Aliases are numbered from 1 by position, so the key at j=2 gets the suffix
					// "K3" whatever came before it.
					key.export = DBRQuery.concatTransformedColumnNames(exportName, "K"+String.valueOf(j+1), j);
				}
				else {
				    // Without generated aliases, the export name is the node's own alias if it has
				    // one, otherwise the SQL text of the key.
				    if ( QueryField.field(keys.get(j)).hasAlias())
				    	key.export=QueryField.field(keys.get(j)).getAlias();
					else
						key.export=keyName;
				}

			    if (keys.get(j).isElement()) {
					// Marked boolean keys make the name set wrap their definition and use text in
					// CASE WHEN ... THEN 1 ELSE 0 END.
					if (keys.get(j).getAttribute("boolean").equals("true"))
						key.isBoolean = true;
			    }
			    keyList.add(key);
			}
			else
				keyList.add(null);
		}
	}
	
	/**
	 * Converts a single node through the full constructor and returns entry 0, which is null when
	 * the node is null.
	 */
	public static DBRQueryNameSet getNameSet(XNode key, boolean setAlias, String exportName)
	{
		XNodeList keys = new XNodeList();
		keys.add(key);
		DBRQueryKeySet keySet = new DBRQueryKeySet(keys, setAlias, exportName);
		return keySet.get(0);
	}
	public DBRQueryKeySet(DBRQueryKeySet k1, DBRQueryKeySet k2) {
		this();
		add(k1);
		add(k2);
	}
	public static String getInnerSQL(XNode node) {
		Keyword key=Keyword.key(node);
		String sql;
		// Aggregate functions, null predicates, nesting keywords other than "not", and top-level
		// keywords are written with getInnerSql; every other node is written with getSql.
		if (key.isAggregateFunction() || key.is(Keyword.KW_NULL_PREDICATE) ||
				(key.is(Keyword.KW_NESTING_KEYWORDS) && !key.is("not")) ||
				key.is(Keyword.KW_TOPLEVEL))
			sql = new QueryWriter().getInnerSql(node);
		else
			sql = new QueryWriter().getSql(node);
		return sql;
	}

	public void trimTrailingKeys(DBRQueryKeySet trimKeys) {
		String[] trimNames = trimKeys.getExportNames();
		int i=size()-1;
		// Stops at the first trailing entry whose normalized export name is not among trimKeys'
		// raw export names, so matching keys earlier in the list are kept.
		while (i>=0 && StrCI.isIn(getExportName(i), trimNames)) {
			keyList.remove(i);
			i--;
		}
	}
	public DBRQueryKeySet clone(String exportSuffix) {
		DBRQueryKeySet newKey=new DBRQueryKeySet();
		for (int i=0;i<keyList.size();i++) {
			DBRQueryNameSet actName=keyList.get(i);
			// Definition and use are copied unchanged and only the export gets the suffix, so the
			// clone's entries are new objects sharing nothing mutable with the source.
			DBRQueryNameSet newName=
				new DBRQueryNameSet(actName.definition, actName.use,
					actName.export+exportSuffix);
			newName.isBoolean = actName.isBoolean;
			newKey.add(newName);
		}
		return newKey;
	}
	public DBRQueryNameSet get(int index) {
		return keyList.get(index);
	}
	public int size() {
		return keyList.size();
	}
	public void add(DBRQueryNameSet key) {
		keyList.add(key);
	}
	public void add(DBRQueryKeySet keys) {
		for (int i=0;i<keys.size();i++)
			add(keys.get(i));
	}
	public void addFromSelectList(XNodeList selectList) {
		// Unlike the key constructor, these fields are never marked boolean and never get
		// generated aliases.
		for (int i=0;i<selectList.size();i++) {
			DBRQueryNameSet field = new DBRQueryNameSet();
			String fieldName = new QueryWriter().getSql(selectList.get(i));
			field.definition = fieldName;
			field.use = fieldName;
			if (QueryField.field(selectList.get(i)).hasAlias())
				field.export = QueryField.field(selectList.get(i)).getAlias();
		    else
			    field.export = fieldName;
			
			add(field);
		}
	}
	public String toString() {
		StringBuilder set=new StringBuilder();
		for (int i=0;i<size();i++)
			set.append(i!=0?"\n":"").append("[").append(get(i).toString()).append("] ");
		return set.toString();
	}
	public boolean containsExportName(DBRQueryNameSet key) {
		for (int i=0;i<size();i++)
			if (getExportName(i).equalsIgnoreCase(key.export))
				return true;
		return false;
	}
	public int containsUseNamePosition(DBRQueryNameSet key) {
		for (int i=0;i<size();i++)
			if (getUseName(i).equalsIgnoreCase(key.use))
				return i;
		return -1;
	}
	public int containsDefinitionNamePosition(DBRQueryNameSet key) {
		for (int i=0;i<size();i++)
			if (getDefinitionName(i).equalsIgnoreCase(key.definition))
				return i;
		return -1;
	}
	public void remove(int index) {
		keyList.remove(index);
	}
	public void removeByExportName(DBRQueryNameSet key) {
		// Walks backwards so removing an entry does not shift the indexes still to be checked, and
		// every match is removed, not just the first.
		for (int i=size()-1;i>=0;i--)
			if (getExportName(i).equalsIgnoreCase(key.export))
				keyList.remove(i);
	}
	public void removeByExportName(DBRQueryKeySet key) {
		for (int i=0;i<key.size();i++)
			removeByExportName(key.get(i));
	}
	
	public String getDefinitionName(int index) {
		// For boolean keys this returns the CASE-wrapped form, while getDefinitionNames returns
		// the raw field.
		return get(index).getDefinitionNameStr();
	}
	public String getUseName(int index) {
		return get(index).getUseNameStr();
	}
	public String getExportName(int index) {
		//Process column names "table.column", "column" and other expressions
		String exportName = get(index).export;
		ColumnIdentifier col=new ColumnIdentifier("","",exportName, true);
		return col.getCol();
	}
	public String[] getDefinitionNames() {
		String[] s=new String[size()];
		for (int i=0;i<size();i++)
			s[i]=get(i).definition;
		return s;
	}
	public String[] getUseNames() {
		String[] s=new String[size()];
		for (int i=0;i<size();i++)
			s[i]=get(i).use;
		return s;
	}
	public String[] getExportNames() {
		String[] s=new String[size()];
		for (int i=0;i<size();i++)
			s[i]=get(i).export;
		return s;
	}
	public List getExportNamesAsList() {
		List s=new ArrayList();
		for (int i=0;i<size();i++)
			s.add(get(i).export);
		return s;
	}
	public String getExportNameForDefinition(String def)
	{
		// Matches the argument against the use name (the CASE-wrapped form for boolean keys) and
		// returns the normalized export name of the first match, or null.
		for (int i = 0; i < keyList.size(); i++)
		{
			if (getUseName(i).equalsIgnoreCase(def))
				return getExportName(i);
		}
		return null;
	}
}
