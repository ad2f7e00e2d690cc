package in2test.dbg.shrink;

import in2test.util.In2testException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Contains all the columns of a row that are available for having expressions
 * evaluation.
 * 
 *
 */
public class DBRRowMap {

	/**
	 * Row maps added here are kept in insertion order and returned as the same list by getRows.
	 */
	private List<DBRRow> rows = new ArrayList<DBRRow>();
	private Map columns;

	public String toString() {
		StringBuilder r = new StringBuilder();
		r.append("DBRRows: ");
		for (int i = 0; i < rows.size(); i++) {
			r.append((i == 0 ? "" : ",") + rows.get(i).toString());
		}
		r.append("   Columns: " + (this.columns != null ? columns.toString() : "(no columns)"));
		return r.toString();
	}

	public void add(DBRRow row) {
		rows.add(row);
	}

	public void clear() {
		if (columns != null)
			columns.clear();
		rows = new ArrayList<DBRRow>();
	}

	/**
	 * This method sets the column names and values, overriding any previous
	 * column/value.
	 * 
	 * @param columns
	 *            : \map: String->String
	 * 
	 */
	public void setColumnValues(Map columns) {
		// The caller's map is stored itself, not copied, so later changes through either reference
		// are shared.
		this.columns = columns;
	}

	/**
	 * This method adds the column names and values to existing values
	 * 
	 * @param columns
	 *            : \map: String->String
	 * 
	 */
	public void addColumnValues(Map columns) {
		if (this.columns == null) {
			// With no previous columns the given map becomes the stored one, so the putAll below
			// adds its entries onto itself.
			this.columns = columns;
		}
		this.columns.putAll(columns);
	}

	public List getRows() {
		return rows;
	}

	public String getString(String colName) {
		// An absent column throws, but a column present with a null value returns null.
		if (columns.containsKey(colName)) {
			return (String) columns.get(colName);
		}
		throw new In2testException("DBRRowMap.getString", "Column name not found: " + colName);
	}

	public Double getDouble(String colName) {
		String str = getString(colName);
		if (str != null) {
			// Null values give null; text that is not a number makes Double.valueOf throw
			// NumberFormatException.
			return Double.valueOf(str);
		}
		return null;
	}
}
