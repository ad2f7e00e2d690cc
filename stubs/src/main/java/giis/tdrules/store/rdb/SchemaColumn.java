// Small stand-in replacement of an outside library, written from its callers in this project.
package giis.tdrules.store.rdb;

import java.sql.Types;

/**
 * Column of a table as read from the database
 */
public class SchemaColumn {
	private String colName;
	private int dataTypeCode;
	private boolean key;
	private boolean autoIncrement;

	SchemaColumn(String colName, int dataTypeCode, boolean key, boolean autoIncrement) {
		this.colName = colName;
		this.dataTypeCode = dataTypeCode;
		this.key = key;
		this.autoIncrement = autoIncrement;
	}
	public String getColName() {
		return colName;
	}
	/**
	 * Member of the primary key
	 */
	public boolean isKey() {
		return key;
	}
	public boolean isAutoIncrement() {
		return autoIncrement;
	}
	/**
	 * The java.sql.Types code
	 */
	public int getDataTypeCode() {
		return dataTypeCode;
	}
	/**
	 * SQL literal of a value of this column given as text: numbers unquoted, any other type quoted
	 * (PostgreSQL takes quoted text as a boolean or bit value too)
	 */
	public String getAsSqlString(String value) {
		switch (dataTypeCode) {
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
		case Types.BIGINT:
		case Types.REAL:
		case Types.FLOAT:
		case Types.DOUBLE:
		case Types.NUMERIC:
		case Types.DECIMAL:
			return value;
		default:
			return "'" + value.replace("'", "''") + "'";
		}
	}
}
