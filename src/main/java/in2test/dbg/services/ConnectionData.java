package in2test.dbg.services;

import in2test.util.sql.Data;
import in2test.util.sql.DataConnection;

/**
 * Parameters to connect to a database, each getData returns a new open connection
 */
public class ConnectionData {
	private DataConnection conn;

	public ConnectionData(String driver, String url, String user, String password) {
		conn = new DataConnection(driver, url, user, password);
	}
	public Data getData() {
		return new Data("schema", conn);
	}
}
