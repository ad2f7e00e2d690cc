// Small stand-in replacement of an outside library, written from its callers in this project.
package giis.tdrules.store.rdb;

import giis.tdrules.store.ids.TableIdentifier;

import java.util.ArrayList;
import java.util.List;

/**
 * Foreign key from the columns of a table (from) to the key columns of another (to)
 */
public class SchemaForeignKey {
	private String name;
	private SchemaTable fromTable;
	private TableIdentifier fromTableId;
	private TableIdentifier toTableId;
	private List<String> fromColumnNames = new ArrayList<String>();
	private List<String> toColumnNames = new ArrayList<String>();

	/**
	 * Table identifiers hold the names as they are used in sql (see SchemaTable.getGlobalName)
	 */
	SchemaForeignKey(String name, TableIdentifier fromTableId, TableIdentifier toTableId) {
		this.name = name;
		this.fromTableId = fromTableId;
		this.toTableId = toTableId;
	}
	void addColumns(String fromColumn, String toColumn) {
		fromColumnNames.add(fromColumn);
		toColumnNames.add(toColumn);
	}
	/**
	 * Constraint name
	 */
	public String getName() {
		return name;
	}
	/**
	 * The referencing table, may be null if the key was read as an incoming key
	 */
	public SchemaTable getFromTable() {
		return fromTable;
	}
	public void setFromTable(SchemaTable fromTable) {
		this.fromTable = fromTable;
	}
	public TableIdentifier getFromTableIdentifier() {
		return fromTableId;
	}
	public TableIdentifier getToTableIdentifier() {
		return toTableId;
	}
	public String getFromTableShortName() {
		return fromTableId.getTab();
	}
	public String getFromTableFullName() {
		return fromTableId.getFullQualifiedTableName();
	}
	public String getToTableFullName() {
		return toTableId.getFullQualifiedTableName();
	}
	/**
	 * Columns of the referencing table, in key order
	 */
	public List<String> getFromColumnNames() {
		return fromColumnNames;
	}
	/**
	 * Referenced columns, paired by position with the from columns
	 */
	public List<String> getToColumnNames() {
		return toColumnNames;
	}
	@Override
	public String toString() {
		return "FK " + name + ": " + getFromTableFullName() + fromColumnNames + " -> " + getToTableFullName()
				+ toColumnNames;
	}
}
