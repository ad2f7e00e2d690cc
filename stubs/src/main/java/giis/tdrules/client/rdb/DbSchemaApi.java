// Small stand-in replacement of an outside library, written from the callers.
package giis.tdrules.client.rdb;

import giis.tdrules.openapi.model.TdAttribute;
import giis.tdrules.openapi.model.TdEntity;
import giis.tdrules.openapi.model.TdSchema;
import giis.tdrules.store.rdb.SchemaColumn;
import giis.tdrules.store.rdb.SchemaException;
import giis.tdrules.store.rdb.SchemaReader;
import giis.tdrules.store.rdb.SchemaTable;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Model of the tables and views that a query uses, read through a schema reader and detached from it
 */
public class DbSchemaApi {
	private SchemaReader reader;

	public DbSchemaApi(SchemaReader reader) {
		this.reader = reader;
	}
	/**
	 * Names as written in the query; those that the database does not have are left out (the rules
	 * of a query on them report the error)
	 */
	public TdSchema getDbSchema(List<String> tableNames) {
		TdSchema schema = new TdSchema();
		for (String name : tableNames) {
			SchemaTable table = reader.readTable(name, false);
			if (table == null || schema.find(table.getGlobalName()) != null)
				continue;
			Set<String> notNull = getNotNullColumns(table);
			TdEntity entity = new TdEntity(table.getName(), table.getGlobalName());
			for (SchemaColumn column : table.getColumns())
				entity.getAttributes().add(new TdAttribute(column.getColName(),
						column.isKey() || notNull.contains(column.getColName())));
			schema.getEntities().add(entity);
		}
		return schema;
	}
	// The reader does not tell the nullability, it is taken from the metadata of an empty query
	private Set<String> getNotNullColumns(SchemaTable table) {
		Set<String> notNull = new HashSet<>();
		ResultSet rs = reader.query("SELECT * FROM " + table.getGlobalName() + " WHERE 1=0");
		try {
			ResultSetMetaData md = rs.getMetaData();
			for (int i = 1; i <= md.getColumnCount(); i++)
				if (md.isNullable(i) == ResultSetMetaData.columnNoNulls)
					notNull.add(md.getColumnName(i));
		} catch (SQLException e) {
			throw new SchemaException("DbSchemaApi.getDbSchema", e);
		} finally {
			reader.closeResultSet(rs);
		}
		return notNull;
	}
}
