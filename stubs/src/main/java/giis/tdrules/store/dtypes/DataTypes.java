// Small stand-in replacement of an outside library, written from its callers in this project.
package giis.tdrules.store.dtypes;

/**
 * Names of the SQL data types
 */
public class DataTypes {
	private static final String[] ALL = new String[] { "int", "integer", "smallint", "bigint", "decimal", "numeric",
			"real", "float", "double", "char", "character", "varchar", "text", "date", "time", "timestamp", "interval",
			"boolean" };

	/**
	 * The generic type names, the same for any dbms
	 */
	public static DataTypes get(String dbms) {
		return new DataTypes();
	}
	public String[] getAll() {
		return ALL.clone();
	}
}
