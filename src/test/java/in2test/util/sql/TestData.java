/*
 * Checks Data against the test database, opening a connection before each test and closing it
 * after. Named :param markers are bound from a map, while the same marker inside a string literal
 * and the :: cast are left alone. A failing statement raises In2testException, whose message names
 * Data.execute and the statement.
 */
package in2test.util.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import in2test.TestDb;
import in2test.util.In2testException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TestData {
	private Data db;

	@Before
	public void setUp() {
		db = TestDb.getData();
	}
	@After
	public void tearDown() {
		db.close();
	}
	@Test
	public void testQueryBindsParameterMarkers() throws SQLException {
		Map<String, String> params = new HashMap<>();
		params.put("id", "2");
		// the marker inside the literal and the cast are not parameters
		ResultSet rs = db.query("select name, ':id' as lit, id::text from (values (1,'a'),(2,'b'),(3,'c')) t(id,name) where id >= :id", params, -1, -1, 10);
		assertTrue(rs.next());
		assertEquals("b", rs.getString(1));
		// The literal comes back unchanged, which shows it was not bound.
		assertEquals(":id", rs.getString(2));
		assertTrue(rs.next());
		assertEquals("c", rs.getString(1));
		assertFalse(rs.next());
		// Closes the result set through Data once both rows have been read.
		Data.closeResultSet(rs);
	}
	@Test
	public void testFailingStatementThrowsOwnException() {
		try {
			db.execute("select * from nonexistent_table_xyz");
			fail("exception expected");
		} catch (In2testException e) {
			// The message must name both the Data method and the statement that failed.
			assertTrue(e.getMessage(), e.getMessage().contains("Data.execute") && e.getMessage().contains("nonexistent_table_xyz"));
		}
	}
}
