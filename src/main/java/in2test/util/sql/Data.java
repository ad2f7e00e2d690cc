package in2test.util.sql;

import in2test.util.In2testException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * A jdbc connection to a database, opened on construction. Each query uses its own statement,
 * that is closed with the result set (closeResultSet).
 */
public class Data {
	private String name;
	private Connection conn;
	private String dbmsVendor;

	public Data(String name, DataConnection dc) {
		this.name = name;
		dc.loadDriver();
		try {
			conn = DriverManager.getConnection(dc.getUrl(), dc.getUser(), dc.getPassword());
			dbmsVendor = conn.getMetaData().getDatabaseProductName();
		} catch (SQLException e) {
			throw new In2testException("Data", "Can not connect " + name + " to " + dc.getUrl(), e);
		}
	}
	public Connection getJdbcConnection() {
		return conn;
	}
	public String getDbmsVendor() {
		return dbmsVendor;
	}
	public void checkDatabase() {
		try {
			if (conn.isClosed() || !conn.isValid(10))
				throw new In2testException("Data.checkDatabase", "The connection " + name + " is not available");
		} catch (SQLException e) {
			throw new In2testException("Data.checkDatabase", "The connection " + name + " is not available", e);
		}
	}
	public ResultSet query(String sql) {
		return query(sql, null, 0, 0, 0);
	}
	/**
	 * Runs a query whose :name markers are bound to the values of the params map (may be null).
	 * Values less or equal than zero of the timeout (seconds), max rows and fetch size keep the jdbc defaults.
	 */
	public ResultSet query(String sql, Map<String, ?> params, int timeout, int maxRows, int fetchSize) {
		List<String> names = new ArrayList<>();
		String jdbcSql = replaceParameters(sql, params, name -> {
			names.add(name);
			return "?";
		});
		try {
			PreparedStatement stmt = conn.prepareStatement(jdbcSql);
			if (timeout > 0)
				stmt.setQueryTimeout(timeout);
			if (maxRows > 0)
				stmt.setMaxRows(maxRows);
			if (fetchSize > 0)
				stmt.setFetchSize(fetchSize);
			for (int i = 0; i < names.size(); i++) {
				Object value = params.get(names.get(i));
				if (value instanceof String && dbmsVendor.startsWith("PostgreSQL"))
					stmt.setObject(i + 1, value, Types.OTHER); // lets the server infer the type
				else
					stmt.setObject(i + 1, value);
			}
			return stmt.executeQuery();
		} catch (SQLException e) {
			throw new In2testException("Data.query", "Error executing query on " + name + ": " + sql, e);
		}
	}
	public void execute(String sql) {
		try (Statement stmt = conn.createStatement()) {
			stmt.execute(sql);
		} catch (SQLException e) {
			throw new In2testException("Data.execute", "Error executing on " + name + ": " + sql, e);
		}
	}
	/**
	 * Executes each sql in order, stops at the first that fails
	 */
	public void execute(List<String> sqls) {
		for (String sql : sqls)
			execute(sql);
	}
	public static void closeResultSet(ResultSet rs) {
		if (rs == null)
			return;
		try {
			Statement stmt = rs.getStatement();
			rs.close();
			if (stmt != null)
				stmt.close();
		} catch (SQLException e) {
			// nothing to do if already closed
		}
	}
	public void close() {
		try {
			if (conn != null)
				conn.close();
		} catch (SQLException e) {
			// nothing to do if already closed
		}
	}
	/**
	 * Replaces each :name marker whose name is a key of params (outside quoted text and :: casts)
	 * by the text that the replacement function gives for the name.
	 */
	public static String replaceParameters(String sql, Map<String, ?> params, Function<String, String> replacement) {
		if (params == null || params.isEmpty())
			return sql;
		StringBuilder sb = new StringBuilder();
		char quote = 0;
		int i = 0;
		while (i < sql.length()) {
			char c = sql.charAt(i);
			if (quote != 0) {
				if (c == quote)
					quote = 0;
			} else if (c == '\'' || c == '"') {
				quote = c;
			} else if (c == ':' && (i == 0 || sql.charAt(i - 1) != ':')) {
				int end = i + 1;
				while (end < sql.length() && (Character.isLetterOrDigit(sql.charAt(end)) || sql.charAt(end) == '_'))
					end++;
				String name = sql.substring(i + 1, end);
				if (end > i + 1 && params.containsKey(name)) {
					sb.append(replacement.apply(name));
					i = end;
					continue;
				}
			}
			sb.append(c);
			i++;
		}
		return sb.toString();
	}
}
