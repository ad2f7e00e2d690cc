// Small stand-in replacement of an outside library, written from its callers in this project.
package giis.tdrules.store.rdb;

import giis.tdrules.store.ids.TableIdentifier;
import giis.tdrules.store.stypes.StoreType;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the metadata of tables and views. The last table read is the current table,
 * that the other methods use.
 */
public abstract class SchemaReader {
	String catalog = "";
	String schema = "";
	StoreType dbmsType = StoreType.get("");
	int majorVersion = 0;
	String platformInfo = "";
	private SchemaTable currentTable = null;
	private boolean useCache = false;
	private Map<String, SchemaTable> cache = new HashMap<String, SchemaTable>();

	/**
	 * Reads a table or view from the database, null if it does not exist
	 * @param name [[cat.]sch.]table, with optional quoted parts
	 */
	protected abstract SchemaTable readTableFromStore(String name);

	/**
	 * Runs a query, the result set must be closed with closeResultSet
	 */
	public abstract ResultSet query(String sql);

	public abstract void closeResultSet(ResultSet rs);

	/**
	 * Runs a command that does not return rows
	 */
	protected abstract void executeInStore(String sql);

	/**
	 * Reads a table or view and makes it the current table; throws SchemaException if not found
	 */
	public SchemaTable readTable(String name) {
		return readTable(name, true);
	}
	/**
	 * Reads a table or view and makes it the current table; if not found throws SchemaException
	 * or returns null (then there is no current table)
	 */
	public synchronized SchemaTable readTable(String name, boolean throwIfNotFound) {
		String key = new TableIdentifier(catalog, schema, name, true).getDefaultQualifiedTableName(catalog, schema)
				.toLowerCase();
		currentTable = useCache ? cache.get(key) : null;
		if (currentTable == null)
			currentTable = readTableFromStore(name);
		if (currentTable == null) {
			if (throwIfNotFound)
				throw new SchemaException("SchemaReader.readTable", "Can't find table or view " + name);
			return null;
		}
		if (useCache)
			cache.put(key, currentTable);
		return currentTable;
	}
	/**
	 * Runs a command; the cached tables are dropped, as the command may change them
	 */
	public synchronized void execute(String sql) {
		cache.clear();
		executeInStore(sql);
	}
	public void setUseCache(boolean use) {
		useCache = use;
	}
	public SchemaTable getCurrentTable() {
		return currentTable;
	}
	/**
	 * The current table is a base table (not a view)
	 */
	public boolean isTable() {
		return !currentTable.isView();
	}
	/**
	 * Name of the current table to use in sql (the global name)
	 */
	public String getTableName() {
		return getGlobalName();
	}
	public String getGlobalName() {
		return currentTable.getGlobalName();
	}
	public int getColumnCount() {
		return currentTable.getColumns().size();
	}
	public SchemaColumn getColumn(int index) {
		return currentTable.getColumns().get(index);
	}
	/**
	 * The catalog given to the reader, empty if none
	 */
	public String getCatalog() {
		return catalog;
	}
	/**
	 * The schema given to the reader, empty if none
	 */
	public String getSchema() {
		return schema;
	}
	public StoreType getDbmsType() {
		return dbmsType;
	}
	public int getMajorVersion() {
		return majorVersion;
	}
	public boolean isOracle() {
		return dbmsType.isOracle();
	}
	/**
	 * Product and driver names and versions
	 */
	public String getPlatformInfo() {
		return platformInfo;
	}
}
