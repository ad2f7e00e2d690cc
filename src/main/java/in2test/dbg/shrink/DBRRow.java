package in2test.dbg.shrink;

import giis.tdrules.store.rdb.SchemaForeignKey;

import in2test.util.In2testException;
import in2test.util.Log;
import in2test.util.Str;
import in2test.util.sql.Data;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * represents a record/key of a table
 *   
 */

public class DBRRow {
	/** standard debugging facility */

	static public boolean LOG=false;

	/**
	 * One value per base key column, in key order. A SQL NULL is stored as the text "NULL".
	 */
	private String[] keyValues;
	private int nullCount=0;
	private DBRTable table;
	public DBRTable getTable() {
		return this.table;
	}
	/**
	 * Guards the recursion in ensureReferencedRows. resetRecurseFlags clears it before another
	 * pass.
	 */
	private boolean visited=false;
	
	
	/** Constructs a row with the key values of a row read from a native ResultSet. Column names are alias.
	 * @param table
	 * @param rs
	 * @param exportKeyNames alias for keys to read (when null, it uses the "real" key names).
	 */
	public DBRRow(DBRTable table, ResultSet rs, String[] exportKeyNames) {
		this.table=table;
		// exportKeyNames must have the same length and order as the base keys, since position i is
		// read with key column i's type.
		keyValues=new String[this.table.getBaseKeyNames().length];
		String[] keyNames;
		if (exportKeyNames!=null) keyNames=exportKeyNames ; else keyNames=this.table.getBaseKeyNames();  // get key column names from table
		if (LOG) Log.write("DBRRow.new: Creating row for table "+this.table.getName()+" with rows for keys: "+Str.listToString(keyNames,","));
		for (int i=0;i<keyNames.length;i++) {
			String val=null;
			String debugMsg = "Reading "+this.table.getName()+"."+(this.table.getBaseKeyNames())[i]+" AS "+keyNames[i];
			val = DBRResultSet.getString(rs, keyNames[i], this.table.getKeyCols()[i].getDataTypeCode(), debugMsg);
			if (val!=null) keyValues[i]=table.getKeyValueOfKey(val,i);
			else { keyValues[i]="NULL" ; nullCount++;}
		}
		if (LOG) Log.write("DBRRow.new: Key values: "+Str.listToString(keyValues,","));
	}
	
	/**
	 * Constructs a row with the key values of the current row of a DBRResultSet.
	 * @param table
	 * @param rs
	 * @param exportKeyNames alias for keys to read (when null, it uses the "real" key names).
	 */
	public DBRRow(DBRTable table, DBRResultSet rs,  String[] exportKeyNames) {
		this.table=table;
		keyValues=new String[this.table.getBaseKeyNames().length];
		String[] keyNames;
		if (exportKeyNames!=null) keyNames=exportKeyNames ; else keyNames=this.table.getBaseKeyNames();  // get key column names from table
		if (LOG) Log.write("DBRRow.new: Creating row for table "+this.table.getName()+" with rows for keys: "+Str.listToString(keyNames,","));
		for (int i=0;i<keyNames.length;i++) {
			String val=null;
			String debugMsg = "Reading "+this.table.getName()+"."+(this.table.getBaseKeyNames())[i]+" AS "+keyNames[i];
			// Goes through the cached getString, so repeated reads of the same alias in one row
			// reuse the cached value.
			val = rs.getString(keyNames[i], this.table.getKeyCols()[i].getDataTypeCode(), debugMsg);
			if (val!=null) keyValues[i]=table.getKeyValueOfKey(val,i);
			else { keyValues[i]="NULL"  ; nullCount++; }
		}
		if (LOG) Log.write("DBRRow.new: Key values: "+Str.listToString(keyValues,","));
	}
	
	/** Returns row key as a single string 
	 * @return .. printable key
	 */
	public String getKey() {
		return toString();
	}

	public boolean isOuterIncrement() {
		// A table with no key columns gives 0 == 0, which is true.
		return (keyValues.length==nullCount); // all are null
	}

	/** Returns row as string using a list of attribute names. 
	 * @param keys
	 * @param separator usually "," or " AND "
	 * @return
	 */
	public String toString(String[] keys, String separator) {
		// This local list shadows the field. Values are taken from the field by position, so keys
		// must follow key order and be no longer than keyValues.
		List<String> keyValues = new ArrayList<String>();
		for (int i=0;i<keys.length;i++) {
			keyValues.add(keys[i] + "=" + this.keyValues[i]);
		}
		return Str.listToString(keyValues, separator);
	}

	@Override
	public String toString() {
		return toString(this.table.getBaseKeyNames(),", ");
	}
	
	/** Returns WHERE of row key using attributes of table
	 * @return
	 */
	public String getWhereStringGlobal() {
		return toString(table.getKeyNames(table.table.getGlobalName()), " AND ");
	}

	/** Returns WHERE of row key using attributes of table
	 * @return String WHERE statement (no "WHERE" term) for the row key
	 */
	public String getWhereString() {
		return toString(table.getKeyNames(table.table.getName()), " AND ");
	}

	public String getWhereString(String tabName) {
			return toString(table.getKeyNames(tabName), " AND ");
	}

	/** ensure parent's foreign rows exist. When it does not exists it gets it.
	 * @param dbr
	 * @param level (for debugging only)
	 */
	public void ensureReferencedRows(DBRDataPhysical dbr, int level) {
		// The flag is set before recursing so foreign key cycles terminate.
		if (!(this.visited)) { // only visit a row once
			visited=true;
			if (LOG) Log.write("DBRRow.ensureReferencedRows("+level+"): Source Row: "+table.getName() + " ("+toString()+")");
			for (int i=0;i<table.table.getFKs().size();i++) {
				SchemaForeignKey fk = table.table.getFKs().get(i);
				if (LOG) Log.write("DBRRow.ensureReferencedRows("+level+"): "+table.tableName+" to "+fk.toString());
				DBRTable tab = dbr.get(fk.getToTableFullName());
				String[] tabKeys = tab.getBaseKeyNames();
				// Selects this row's foreign key columns, aliased to the referenced table's key
				// names, so tab.add reads them as that table's keys. E.g. ORDERS.CUST_ID to
				// CUSTOMERS.ID gives SELECT D.CUST_ID AS ID FROM ORDERS D LEFT JOIN CUSTOMERS M ON
				// (D.CUST_ID=M.ID) WHERE ...
				String sql = "SELECT "+Str.listToString(getReferencedSelectList(fk,"D",tabKeys),", ")
					+ " FROM "+fk.getFromTableFullName()+" D LEFT JOIN "+fk.getToTableFullName()+" M ON ("+getOnCondition(fk,"D","M")+")"
					+ " WHERE "+getWhereString("D");
				ResultSet rs = dbr.getSchemaReader().query(sql);
				try {
					List<DBRRow> newRows = new ArrayList<DBRRow>();
					while(rs.next()) {
						DBRRow newRow = tab.add(rs, true, tabKeys);
						if (newRow!=null) newRows.add(newRow);
					}
					// Closed before recursing, so nested queries do not run while this result set
					// is open.
					Data.closeResultSet(rs);
					for (int r=0;r<newRows.size();r++) { // check foreign keys of new rows if any (recursively)
						newRows.get(r).ensureReferencedRows(dbr, level+1);
					}
				} catch (SQLException e) {
					throw new In2testException("DBRRow.ensureReferencedRows", "error getting foreign rows", e);
				}
			}
		}
	}

	private String getOnCondition(SchemaForeignKey fk, String fromTable,
			String toTable) {
		List<String> conditions = new ArrayList<String>();
		for (int i=0;i<fk.getFromColumnNames().size();i++) {
			// From and to column lists are paired by index.
			conditions.add(fromTable+"."+fk.getFromColumnNames().get(i)+"="+toTable+"."+fk.getToColumnNames().get(i));
		}
		return joinElements(conditions," AND ");
	}

	private List<String> getReferencedSelectList(SchemaForeignKey fk, String fromTableName, String[] alias) {
		List<String> selectList = new ArrayList<String>();
		for (int i=0;i<fk.getFromColumnNames().size();i++) {
			// Aliases are paired by position with the foreign key columns.
			selectList.add(fromTableName+"."+fk.getFromColumnNames().get(i)+" AS "+alias[i]);
		}
		return selectList;
	}

	
	private String joinElements(List<String> elements, String separator) {
		StringBuilder sb = new StringBuilder();
		for (int i=0;i<elements.size();i++) {
			sb.append(((i==0)?"":separator)+elements.get(i));
		}
		return sb.toString();
	}

	
	public void resetRecurseFlags() {
		this.visited=false;
	}
	
}
