package in2test.dbg.shrink;

import giis.portable.xml.tiny.XNode;
import giis.tdrules.store.rdb.SchemaReader;

import in2test.application.common.In2testConfig;
import in2test.sql.runner.ContainerXml;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

//Database Rows, general (physical, query).
//Contains DBRTables
//DBRQuery is implicitly a random view of DBRDatabase (It has no permanent rows, all rows are views from its DBRDataPhysical component)
public abstract class DBRDataBase{
	//Given and Global name are necessary because sometimes aliases have the same name as a table
	//given names are uniques across queries. Global names are unique only within a query.
	protected Map tablesGivenName = new LinkedHashMap();
	/**
	 * All three maps are keyed by lowercase names and every lookup lowercases too, so table names
	 * match regardless of case.
	 */
	protected Map tablesGlobalName = new LinkedHashMap();
	//unique names are uniques at physical level
	protected Map tablesUniqueName = new LinkedHashMap();
	protected String sourceSchemaName = "";

	public abstract SchemaReader getSchemaReader();

	protected DBRTable getFromGlobalList(String globalName) {
		if (tablesGlobalName.containsKey(globalName.toLowerCase())) {
			return (DBRTable) tablesGlobalName.get(globalName.toLowerCase());
		}
		return null;
	}
	/**
	 * Lookup order matters: given name first, then the raw name as a global name, and only then a
	 * new table is read.
	 */
	public DBRTable get(String name) {
		String givenName = getNormalizedTableName(name);
		//if there is a givenName it is a view defined in the query.
		//Otherwise, a new table (base o view) should be created, and checked with the globalNames
		if (tablesGivenName.containsKey(givenName.toLowerCase())) {
			return (DBRTable) tablesGivenName.get(givenName.toLowerCase());
		}

		//by globalname is used to find an already defined view or table and reuse it
		if (tablesGlobalName.containsKey(name.toLowerCase())) {
			return (DBRTable) tablesGlobalName.get(name.toLowerCase());
		}

		// If the new table's global name is already known, the new object is dropped and the
		// existing one is reused, with only the given name added as an alias.
		DBRTable newTable = getNewTable(givenName);
		if (tablesGlobalName.containsKey(newTable.getGlobalName()
				.toLowerCase())) {
			newTable = (DBRTable) tablesGlobalName.get(newTable.getGlobalName()
					.toLowerCase());
			tablesGivenName.put(givenName.toLowerCase(), newTable);
		} else {
			if (newTable.isBaseTable()) {
				tablesUniqueName.put(newTable.table.getGlobalName()
						.toLowerCase(), newTable);
				tablesGlobalName.put(newTable.table.getGlobalName()
						.toLowerCase(), newTable);
				tablesGivenName.put(givenName.toLowerCase(), newTable);
			} else {
				// A view is indexed under its original and transformed global names and under its
				// given and own names, so any of them finds the same object. tablesUniqueName gets
				// only the original name, so each view counts once.
				DBRView newView = (DBRView) newTable;
				tablesUniqueName.put(newView.getOriginalGlobalName()
						.toLowerCase(), newTable);
				tablesGlobalName.put(newView.getOriginalGlobalName()
						.toLowerCase(), newTable);
				tablesGlobalName.put(newView.getGlobalName().toLowerCase(),
						newTable);
				tablesGivenName.put(givenName.toLowerCase(), newTable);
				tablesGivenName.put(newView.getName().toLowerCase(), newTable);
			}
		}
		return newTable;
	}

	protected abstract DBRTable getNewTable(String name);

	protected abstract String getNormalizedTableName(String name);

	public void reset() {
		tablesGivenName = new LinkedHashMap();
		tablesGlobalName = new LinkedHashMap();
		tablesUniqueName = new LinkedHashMap();
	}

	/**
	 * Each base table takes its own columns from the same result set; views and derived tables are
	 * skipped.
	 */
	public void add(ResultSet rs) {
		DBRBaseTable[] tables = getBaseTables();
		for (int i = 0; i < tables.length; i++) {
			tables[i].add(rs, false);
		}
	}

	/**
	 * Counts distinct tables, not the aliases pointing at them.
	 */
	public int size() {
		return tablesUniqueName.size();
	}

	public DBRTable[] getTables() {
		return (DBRTable[]) tablesUniqueName.values().toArray(new DBRTable[0]);
	}

	public DBRBaseTable[] getBaseTables() {
		DBRTable[] allTables = (DBRTable[]) tablesUniqueName.values().toArray(
				new DBRTable[0]);
		List allBaseTables = new ArrayList();
		for (int i = 0; i < allTables.length; i++) {
			if (allTables[i].isBaseTable()) {
				allBaseTables.add((DBRBaseTable) allTables[i]);
			}
		}

		return (DBRBaseTable[]) allBaseTables.toArray(new DBRBaseTable[0]);
	}

	public String[] getGivenNames() {
		return (String[]) tablesGivenName.keySet().toArray(new String[0]);
	}

	public String[] getGlobalNames() {
		return (String[]) tablesGlobalName.keySet().toArray(new String[0]);
	}

	public void clear() {
		DBRBaseTable[] tables = getBaseTables();
		for (int i = 0; i < tables.length; i++) {
			tables[i].clearRows();
		}
	}

	public String toString(boolean compact) {
		StringBuilder out = new StringBuilder();
		String lastTableOut = "";
		DBRTable[] allTables = getTables();
		for (int i = 0; i < size(); i++) {
			StringBuilder thisTableOut = new StringBuilder();
			thisTableOut.append("Table: ").append(allTables[i].getName());
			thisTableOut.append(compact ? " - " : "\n").append(
					allTables[i].toString(compact));
			// Only a view printed right after an identical one is hidden; duplicates that are not
			// adjacent still show.
			if (allTables[i].isView()
					&& thisTableOut.toString().equals(lastTableOut))
				thisTableOut = new StringBuilder(); // previene mostrar dos veces
													// la misma vista
			if (!(thisTableOut.length() == 0)) {
				// A newline goes only between entries, never before the first one.
				out.append((out.length() == 0) ? "" : "\n").append(
						thisTableOut.toString());
			}
			lastTableOut = thisTableOut.toString();
		}
		return out.toString();
	}

	public String toString() {
		return toString(false);
	}

	public XNode getXmlSummary() {
		ContainerXml xTables = ContainerXml.getNew("dbrdatabase",
				In2testConfig.getVersion(),
				(!In2testConfig.isProductionEnvironment()));
		XNode root = xTables.addSection("tables", "");
		DBRBaseTable[] tables = getBaseTables();
		for (int i = 0; i < tables.length; i++) {
			XNode tNode = root.appendChild("table");

			tNode.setAttribute("name", tables[i].getName());
			tNode.setAttribute("before", String.valueOf(tables[i]
					.getInitialSize()));
			long nr = tables[i].sizeExcludingForFK();
			// cover is written as an empty string instead of 0 when no rows remain after excluding
			// those added for foreign keys.
			tNode.setAttribute("cover", nr == 0 ? "" : String.valueOf(nr));
			tNode.setAttribute("total", String.valueOf(tables[i].size()));
		}
		return root;
	}
}
