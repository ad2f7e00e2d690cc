/*
 * Checks that DataCleanInsert builds a script that turns the foreign keys off, deletes the
 * previous rows of every table added, copies the selected rows from qsschema_src into qsschema_red
 * and turns the keys on again, and that running this script leaves exactly those rows with the
 * keys enforced. Before each test, setUp runs the schema script and opens a second connection as
 * the reduced-schema user. After each test, tearDown closes both connections. Tables go in through
 * addTable as item, orders, customer, and the expected delete and insert sections keep that order.
 */
package in2test.dbg.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import in2test.TestDb;
import in2test.util.Fil;
import in2test.util.In2testException;
import in2test.util.sql.Data;
import in2test.util.sql.DataConnection;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Copy of the selected rows into the reduced schema (src/test/resources/schema/schema.sql)
 */
public class TestDataCleanInsert {
	/**
	 * Connection used to run the schema script and the generated commands, and to read the copied
	 * rows back.
	 */
	private Data db;
	/**
	 * Only its JDBC connection is handed to DataCleanInsert; no command of this test runs on it.
	 */
	private Data dbRed;

	@Before
	public void setUp() {
		db = TestDb.getData();
		// The schema script runs before each test on the same connection that later runs the
		// generated commands.
		db.execute(Fil.readUTF8("src/test/resources/schema/schema.sql", true));
		// the program connects to the reduced schema with its name as user
		dbRed = new Data("reduced", new DataConnection("", TestDb.URL, "qsschema_red", TestDb.PASSWORD));
	}
	@After
	public void tearDown() {
		dbRed.close();
		db.close();
	}
	@Test
	public void testCopyToReducedSchema() throws SQLException {
		// Built with the destination schema name and the reduced connection.
		DataCleanInsert dci = new DataCleanInsert("qsschema_red", dbRed.getJdbcConnection(), null);
		// children before parents: only possible with the foreign keys off
		addTable(dci, "item", "order_id, line, product", "order_id=11 AND line=1");
		// Parents are added after their children, so the inserts into item run before the rows
		// they reference exist.
		addTable(dci, "orders", "id, cust_id, total", "id=11");
		addTable(dci, "customer", "id, name", "id=2");
		// Template of one expected insert: %1$s is the table, %2$s the columns, used both as the
		// target list and the select list, and %3$s the condition. For example, item gives INSERT
		// INTO qsschema_red.item (order_id, line, product) SELECT order_id, line, product FROM
		// qsschema_src.item WHERE order_id=11 AND line=1;
		String insert = "\nINSERT INTO qsschema_red.%1$s (%2$s) SELECT %2$s FROM qsschema_src.%1$s WHERE %3$s;";
		// Each insert follows the "--Table x" comment from writeComment, and the deletes list the
		// tables in the order they were added.
		assertEquals("-------- SQL Commands to populate the destination database ---------"
				+ "\n\n-------- Temporarily disabling foreign keys ---------"
				+ "\nSET session_replication_role = replica;"
				+ "\nSET session_replication_role = replica;"
				+ "\n\n-------- Deleting previous contents in destination database ---------"
				+ "\nDELETE FROM qsschema_red.item;"
				+ "\nDELETE FROM qsschema_red.orders;"
				+ "\nDELETE FROM qsschema_red.customer;"
				+ "\n\n-------- Inserting into destination database ---------"
				+ "\n--Table item" + String.format(insert, "item", "order_id, line, product", "order_id=11 AND line=1")
				+ "\n--Table orders" + String.format(insert, "orders", "id, cust_id, total", "id=11")
				+ "\n--Table customer" + String.format(insert, "customer", "id, name", "id=2")
				+ "\n\n-------- Re-Enabling foreign keys ---------"
				+ "\nSET session_replication_role = DEFAULT;"
				+ "\nSET session_replication_role = DEFAULT;", dci.toString());

		// as the program, the commands run on the source connection (a superuser)
		dci.runCommands(db.getJdbcConnection());
		assertEquals("2", rows("customer", "id"));
		assertEquals("11-2", rows("orders", "id || '-' || cust_id"));
		assertEquals("11-1-book", rows("item", "order_id || '-' || line || '-' || product"));
		// foreign keys are on again
		try {
			// Order 12 is not among the copied orders, so this item row must be rejected; 23503 is
			// the PostgreSQL foreign_key_violation state.
			db.execute("INSERT INTO qsschema_red.item VALUES (12, 1, 'desk')");
			fail("foreign key violation expected");
		} catch (In2testException e) {
			// The SQLException carrying the state is the cause of the In2testException thrown by
			// execute.
			assertEquals("23503", ((SQLException) e.getCause()).getSQLState());
		}
	}
	/**
	 * Writes a comment, opens the table, adds its copy command and closes it, in that order for
	 * each table.
	 */
	private void addTable(DataCleanInsert dci, String table, String columns, String where) {
		dci.writeComment("Table " + table);
		dci.addTableBegin(table);
		dci.addTableCommand("INSERT INTO qsschema_red." + table + " (" + columns + ") SELECT " + columns
				+ " FROM qsschema_src." + table + " WHERE " + where);
		dci.addTableEnd(table);
	}
	/**
	 * Joins the first column of every row, ordered by it, with commas; it gives an empty string
	 * when the table has no rows.
	 */
	private String rows(String table, String expression) throws SQLException {
		ResultSet rs = db.query("SELECT " + expression + " FROM qsschema_red." + table + " ORDER BY 1");
		StringBuilder sb = new StringBuilder();
		while (rs.next())
			sb.append(sb.length() == 0 ? "" : ",").append(rs.getString(1));
		Data.closeResultSet(rs);
		return sb.toString();
	}
}
