// Small stand-in replacement of an outside library, written from its callers in this project.
package giis.tdrules.store.rdb;

import giis.tdrules.store.ids.Quotation;
import giis.tdrules.store.ids.TableIdentifier;
import giis.tdrules.store.stypes.StoreType;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reads the schema through the JDBC metadata of a connection.
 * Unquoted names are folded to the case that the dbms stores, quoted ones are kept exact.
 */
public class SchemaReaderJdbc extends SchemaReader {
	private static final String[] TABLE_TYPES = new String[] { "TABLE", "PARTITIONED TABLE", "VIEW", "MATERIALIZED VIEW" };
	protected Connection conn;
	private boolean useIncomingFKs = false;
	private boolean storesLower = false;
	private boolean storesUpper = false;
	private String searchEscape = "";

	protected SchemaReaderJdbc() {
	}
	public SchemaReaderJdbc(Connection conn, String catalog, String schema) {
		this.conn = conn;
		initializeMetaData();
		initializeCatalogSchema(catalog, schema);
	}
	/**
	 * Reads the dbms and driver information of the connection
	 */
	protected void initializeMetaData() {
		try {
			DatabaseMetaData md = conn.getMetaData();
			dbmsType = StoreType.get(md.getDatabaseProductName());
			majorVersion = md.getDatabaseMajorVersion();
			platformInfo = md.getDatabaseProductName() + " " + md.getDatabaseProductVersion() + " - "
					+ md.getDriverName() + " " + md.getDriverVersion();
			storesLower = md.storesLowerCaseIdentifiers();
			storesUpper = md.storesUpperCaseIdentifiers();
			searchEscape = md.getSearchStringEscape();
		} catch (SQLException e) {
			throw new SchemaException("SchemaReaderJdbc.initializeMetaData", e);
		}
	}
	/**
	 * Catalog and schema where unqualified tables are read and that qualify their global names
	 */
	protected void initializeCatalogSchema(String catalog, String schema) {
		this.catalog = catalog == null ? "" : catalog.trim();
		this.schema = schema == null ? "" : schema.trim();
	}
	/**
	 * Incoming foreign keys are read too (SchemaTable.getIncomingFKs)
	 */
	public void setUseIncomingFKs(boolean use) {
		useIncomingFKs = use;
	}

	@Override
	protected SchemaTable readTableFromStore(String name) {
		String[] parts = Quotation.splitQuotedRight(name.trim(), '"', '"', '.', 3);
		String cat = toStoreName(parts[0] == null ? catalog : parts[0]);
		String sch = toStoreName(parts[1] == null ? schema : parts[1]);
		String tab = toStoreName(parts[2]);
		try {
			String defaultSchema = conn.getSchema();
			if ("".equals(sch))
				sch = defaultSchema;
			String storeCat = "".equals(cat) ? null : cat;
			DatabaseMetaData md = conn.getMetaData();
			SchemaTable table = null;
			try (ResultSet rs = md.getTables(storeCat, escape(sch), escape(tab), TABLE_TYPES)) {
				if (rs.next()) {
					String storeSchema = rs.getString("TABLE_SCHEM");
					String storeName = rs.getString("TABLE_NAME");
					boolean view = rs.getString("TABLE_TYPE").contains("VIEW");
					table = new SchemaTable(this, getGlobalId(storeSchema, storeName, defaultSchema), catalog,
							"".equals(schema) ? storeSchema : schema, storeSchema, storeName, view);
				}
			}
			if (table == null)
				return null;
			List<String> keys = new ArrayList<String>();
			try (ResultSet rs = md.getPrimaryKeys(storeCat, table.getStoreSchema(), table.getName())) {
				while (rs.next())
					keys.add(rs.getString("COLUMN_NAME"));
			}
			try (ResultSet rs = md.getColumns(storeCat, escape(table.getStoreSchema()), escape(table.getName()), "%")) {
				while (rs.next()) {
					String col = rs.getString("COLUMN_NAME");
					table.getColumns().add(new SchemaColumn(col, rs.getInt("DATA_TYPE"), keys.contains(col),
							"YES".equals(rs.getString("IS_AUTOINCREMENT"))));
				}
			}
			try (ResultSet rs = md.getImportedKeys(storeCat, table.getStoreSchema(), table.getName())) {
				table.getFKs().addAll(readForeignKeys(rs, defaultSchema));
			}
			for (SchemaForeignKey fk : table.getFKs())
				fk.setFromTable(table);
			if (useIncomingFKs)
				try (ResultSet rs = md.getExportedKeys(storeCat, table.getStoreSchema(), table.getName())) {
					table.getIncomingFKs().addAll(readForeignKeys(rs, defaultSchema));
				}
			return table;
		} catch (SQLException e) {
			throw new SchemaException("SchemaReaderJdbc.readTable", e);
		}
	}
	/**
	 * Foreign keys of a getImportedKeys or getExportedKeys result, columns in key order
	 */
	private List<SchemaForeignKey> readForeignKeys(ResultSet rs, String defaultSchema) throws SQLException {
		Map<String, SchemaForeignKey> fks = new LinkedHashMap<String, SchemaForeignKey>();
		Map<String, TreeMap<Integer, String[]>> columns = new LinkedHashMap<String, TreeMap<Integer, String[]>>();
		while (rs.next()) {
			String fkName = rs.getString("FK_NAME");
			if (!fks.containsKey(fkName)) {
				fks.put(fkName, new SchemaForeignKey(fkName,
						getGlobalId(rs.getString("FKTABLE_SCHEM"), rs.getString("FKTABLE_NAME"), defaultSchema),
						getGlobalId(rs.getString("PKTABLE_SCHEM"), rs.getString("PKTABLE_NAME"), defaultSchema)));
				columns.put(fkName, new TreeMap<Integer, String[]>());
			}
			columns.get(fkName).put(rs.getInt("KEY_SEQ"),
					new String[] { rs.getString("FKCOLUMN_NAME"), rs.getString("PKCOLUMN_NAME") });
		}
		for (String fkName : fks.keySet())
			for (String[] pair : columns.get(fkName).values())
				fks.get(fkName).addColumns(pair[0], pair[1]);
		return new ArrayList<SchemaForeignKey>(fks.values());
	}
	/**
	 * Name to use in sql of a table stored in a schema: qualified by the catalog and schema given to
	 * the reader when it is in that schema (unqualified if none was given and it is in the default
	 * schema), else by the schema where it is stored
	 */
	private TableIdentifier getGlobalId(String storeSchema, String name, String defaultSchema) {
		String sch = storeSchema;
		if (!"".equals(schema) && toStoreName(schema).equals(storeSchema))
			sch = schema;
		else if ("".equals(schema) && storeSchema.equals(defaultSchema))
			sch = "";
		return new TableIdentifier(catalog, sch, name, true);
	}
	/**
	 * Name part as stored: quoted ones are unquoted, others folded to the case that the dbms stores
	 */
	private String toStoreName(String name) {
		name = name.trim();
		if (name.length() >= 2 && name.startsWith("\"") && name.endsWith("\""))
			return name.substring(1, name.length() - 1).replace("\"\"", "\"");
		if (storesLower)
			return name.toLowerCase();
		if (storesUpper)
			return name.toUpperCase();
		return name;
	}
	/**
	 * Exact name as a metadata search pattern
	 */
	private String escape(String name) {
		return name.replace(searchEscape, searchEscape + searchEscape).replace("_", searchEscape + "_")
				.replace("%", searchEscape + "%");
	}
	/**
	 * Select statement of a view definition (PostgreSQL)
	 */
	public String getQuery(SchemaTable view) {
		String sql = "SELECT pg_get_viewdef(c.oid, true) FROM pg_class c JOIN pg_namespace n ON n.oid = c.relnamespace"
				+ " WHERE n.nspname = ? AND c.relname = ?";
		try (PreparedStatement stmt = conn.prepareStatement(sql)) {
			stmt.setString(1, view.getStoreSchema());
			stmt.setString(2, view.getName());
			try (ResultSet rs = stmt.executeQuery()) {
				if (!rs.next())
					throw new SchemaException("SchemaReaderJdbc.getQuery", "Can't find view " + view.getGlobalName());
				String query = rs.getString(1).trim();
				return query.endsWith(";") ? query.substring(0, query.length() - 1).trim() : query;
			}
		} catch (SQLException e) {
			throw new SchemaException("SchemaReaderJdbc.getQuery", e);
		}
	}
	@Override
	public ResultSet query(String sql) {
		try {
			Statement stmt = conn.createStatement();
			return stmt.executeQuery(sql);
		} catch (SQLException e) {
			throw new SchemaException("SchemaReaderJdbc.query", e);
		}
	}
	@Override
	public void closeResultSet(ResultSet rs) {
		if (rs == null)
			return;
		try {
			Statement stmt = rs.getStatement();
			rs.close();
			if (stmt != null)
				stmt.close();
		} catch (SQLException e) {
			// already closed
		}
	}
	@Override
	protected void executeInStore(String sql) {
		try (Statement stmt = conn.createStatement()) {
			stmt.execute(sql);
		} catch (SQLException e) {
			throw new SchemaException("SchemaReaderJdbc.execute", e);
		}
	}
}

