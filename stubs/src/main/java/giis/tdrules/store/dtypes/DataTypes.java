// Small stand-in replacement of an outside library, written from the callers.
package giis.tdrules.store.dtypes;

/**
 * Names of the SQL data types (only the generic set is used).
 */
public class DataTypes {
	private static final String[] TYPES = {"int", "integer", "smallint", "bigint", "decimal", "numeric", "real", "float",
			"double", "char", "character", "varchar", "text", "date", "time", "timestamp", "interval", "boolean"};

	/** Types of the dbms; only "" (generic) is asked for. */
	public static DataTypes get(String dbms) {
		return new DataTypes();
	}
	public String[] getAll() {
		return TYPES.clone();
	}
}
