// Small stand-in replacement of an outside library, written from its callers in this project.
package giis.tdrules.store.rdb;

import giis.tdrules.store.ids.TableIdentifier;

import java.util.ArrayList;
import java.util.List;

/**
 * Table or view as read from the database
 */
public class SchemaTable {
	private SchemaReader schemaReader;
	private TableIdentifier globalId;
	private String catalog;
	private String schema;
	private String storeSchema;
	private String name;
	private boolean view;
	private List<SchemaColumn> columns = new ArrayList<SchemaColumn>();
	private List<SchemaForeignKey> fks = new ArrayList<SchemaForeignKey>();
	private List<SchemaForeignKey> incomingFKs = new ArrayList<SchemaForeignKey>();

	/**
	 * @param globalId name as used in sql
	 * @param catalog catalog configured in the reader
	 * @param schema schema configured in the reader, or the schema where the table was found
	 * @param storeSchema schema where the table was found, as stored
	 * @param name name as stored
	 */
	SchemaTable(SchemaReader schemaReader, TableIdentifier globalId, String catalog, String schema,
			String storeSchema, String name, boolean view) {
		this.schemaReader = schemaReader;
		this.globalId = globalId;
		this.catalog = catalog;
		this.schema = schema;
		this.storeSchema = storeSchema;
		this.name = name;
		this.view = view;
	}
	public SchemaReader getSchemaReader() {
		return schemaReader;
	}
	/**
	 * Name as stored in the database, unqualified
	 */
	public String getName() {
		return name;
	}
	/**
	 * Name qualified by the catalog and schema of the reader, as used in sql
	 */
	public String getGlobalName() {
		return globalId.getFullQualifiedTableName();
	}
	public TableIdentifier getGlobalId() {
		return globalId;
	}
	public String getCatalog() {
		return catalog;
	}
	public String getSchema() {
		return schema;
	}
	String getStoreSchema() {
		return storeSchema;
	}
	public boolean isView() {
		return view;
	}
	public List<SchemaColumn> getColumns() {
		return columns;
	}
	public String[] getColumnNames() {
		String[] names = new String[columns.size()];
		for (int i = 0; i < columns.size(); i++)
			names[i] = columns.get(i).getColName();
		return names;
	}
	/**
	 * Foreign keys of this table that reference other tables
	 */
	public List<SchemaForeignKey> getFKs() {
		return fks;
	}
	/**
	 * Foreign keys of other tables that reference this one (only if the reader is told to read them)
	 */
	public List<SchemaForeignKey> getIncomingFKs() {
		return incomingFKs;
	}
}
