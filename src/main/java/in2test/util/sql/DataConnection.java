package in2test.util.sql;

import in2test.util.In2testException;

/**
 * Parameters of a jdbc connection (driver, url, user, password)
 */
public class DataConnection {
	private String driver;
	private String url;
	private String user;
	private String password;

	public DataConnection(String driver, String url, String user, String password) {
		this.driver = driver;
		this.url = url;
		this.user = user;
		this.password = password;
	}
	/**
	 * Loads the driver class if given (else relies on the jdbc drivers in the classpath)
	 */
	void loadDriver() {
		if (driver != null && !driver.equals("")) {
			try {
				Class.forName(driver);
			} catch (ClassNotFoundException e) {
				throw new In2testException("DataConnection.loadDriver", "Can not load driver " + driver, e);
			}
		}
	}
	String getUrl() {
		return url;
	}
	String getUser() {
		return user;
	}
	String getPassword() {
		return password;
	}
}
