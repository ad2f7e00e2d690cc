// Small stand-in replacement of an outside library, written from its callers in this project.
package giis.tdrules.store.stypes;

/**
 * Commands and features that depend on the dbms. PostgreSQL gives the real answers; for other
 * dbms only the tests of the kind of dbms are answered, the rest as a generic dbms.
 */
public class StoreType {
	private static final String POSTGRES = "postgres";
	private static final String ORACLE = "oracle";
	private static final String SQLSERVER = "sqlserver";
	private String dbms;

	private StoreType(String dbms) {
		this.dbms = dbms;
	}
	/**
	 * Instance for a product name (DatabaseMetaData.getDatabaseProductName) or short code;
	 * a generic one if null or unknown
	 */
	public static StoreType get(String vendor) {
		String name = vendor == null ? "" : vendor.toLowerCase().replace(" ", "");
		if (name.contains(POSTGRES))
			return new StoreType(POSTGRES);
		else if (name.contains(ORACLE))
			return new StoreType(ORACLE);
		else if (name.contains(SQLSERVER) || name.contains("mssql"))
			return new StoreType(SQLSERVER);
		return new StoreType("");
	}
	private boolean isPostgres() {
		return POSTGRES.equals(dbms);
	}
	public boolean isOracle() {
		return ORACLE.equals(dbms);
	}
	public boolean isSQLServer() {
		return SQLSERVER.equals(dbms);
	}
	/**
	 * Terminator of each command in a script
	 */
	public String getEndSQLQueryChar() {
		return ";";
	}
	/**
	 * Written after a list of commands in a script (none)
	 */
	public String getEndSQLBlockCommand() {
		return "";
	}
	/**
	 * None: PostgreSQL accepts explicit values in serial and identity by default columns
	 */
	public String getEnableIdentityCommand(String qualifiedTable) {
		return "";
	}
	public String getDisableIdentityCommand(String qualifiedTable) {
		return "";
	}
	public boolean canDisableForeignKey() {
		return true;
	}
	/**
	 * PostgreSQL can't disable a single foreign key: the session setting stops the checks of all
	 * foreign keys in the connection that runs it (needs a superuser)
	 */
	public String getDisableForeignKeyCommand(String qualifiedFromTable, String fkName) {
		return isPostgres() ? "SET session_replication_role = replica" : "";
	}
	public String getEnableForeignKeyCommand(String qualifiedFromTable, String fkName) {
		return isPostgres() ? "SET session_replication_role = DEFAULT" : "";
	}
	public String getDisableConstraintsCommand(String table) {
		return "";
	}
	public String getEnableConstraintsCommand(String table) {
		return "";
	}
	/**
	 * Window functions (PARTITION BY)
	 */
	public boolean getSupportsPartitionBy(int majorVersion) {
		return isPostgres() && majorVersion >= 9;
	}
	public boolean getAliasInDerivedTableRequired() {
		return true;
	}
	/**
	 * Text after SELECT [DISTINCT] that limits the rows (none: a LIMIT goes at the end of the query)
	 */
	public String getMaxRowSelectClause(long maxRows) {
		return "";
	}
	/**
	 * Condition that limits the rows of a wrapping select (none)
	 */
	public String getMaxRowCondition(long maxRows) {
		return "";
	}
	public String getRankFunctionInGroup() {
		return "ROW_NUMBER()";
	}
}
