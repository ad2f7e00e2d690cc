package in2test;

import in2test.util.Fil;
import in2test.util.sql.Data;
import in2test.util.sql.DataConnection;

/**
 * Connection to the test database (local PostgreSQL, set by the system properties test.db.*)
 */
public class TestDb {
	public static final String URL = System.getProperty("test.db.url", "jdbc:postgresql://127.0.0.1:5432/test");
	public static final String USER = System.getProperty("test.db.user", "postgres");
	public static final String PASSWORD = System.getProperty("test.db.password", "");

	public static Data getData() {
		return new Data("test", new DataConnection("", URL, USER, PASSWORD));
	}
	/**
	 * Creates the sample database of the reduction: schemas and roles qsshop (source) and qsshop_red (reduced)
	 */
	public static void loadSample() {
		Data admin = getData();
		admin.execute(Fil.readUTF8("src/test/resources/qsshop.sql", true));
		admin.close();
	}
}
