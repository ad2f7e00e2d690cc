/*
 * Reads tables and a view of qsschema_src through SchemaReaderJdbc, with the schema given in upper
 * case. It checks names, keys, JDBC type codes, outgoing and incoming foreign keys, the query of a
 * view, and what happens when a table is missing. Before each test, setUp runs the schema script
 * and builds one reader over the same connection, which tearDown closes afterwards. isTable and
 * getCurrentTable are read after a readTable call and describe what that call read.
 */
package in2test.dbg.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import giis.tdrules.store.rdb.SchemaColumn;
import giis.tdrules.store.rdb.SchemaException;
import giis.tdrules.store.rdb.SchemaForeignKey;
import giis.tdrules.store.rdb.SchemaReaderJdbc;
import giis.tdrules.store.rdb.SchemaTable;

import in2test.TestDb;
import in2test.util.Fil;
import in2test.util.sql.Data;

import java.sql.Types;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Schema reading on PostgreSQL (schema in src/test/resources/schema/schema.sql)
 */
public class TestSchemaReader {
	private Data db;
	/**
	 * Reader shared by every test of the class, built over db's connection.
	 */
	private SchemaReaderJdbc sr;

	@Before
	public void setUp() {
		db = TestDb.getData();
		db.execute(Fil.readUTF8("src/test/resources/schema/schema.sql", true));
		// schema written in upper case, as the program does with the destination
		sr = new SchemaReaderJdbc(db.getJdbcConnection(), "", "QSSCHEMA_SRC");
	}
	@After
	public void tearDown() {
		db.close();
	}
	@Test
	public void testReadTableColumnsKeysAndForeignKeys() {
		// Set before readTable, so the incoming foreign keys of the table read next are collected.
		sr.setUseIncomingFKs(true);
		SchemaTable orders = sr.readTable("ORDERS");
		assertTrue(sr.isTable());
		// The short name comes back in lower case, while the global name keeps the schema as given
		// to the reader.
		assertEquals("orders", orders.getName());
		assertEquals("QSSCHEMA_SRC.orders", orders.getGlobalName());
		assertEquals("[id, cust_id, total]", Arrays.toString(orders.getColumnNames()));
		SchemaColumn id = orders.getColumns().get(0);
		SchemaColumn total = orders.getColumns().get(2);
		assertTrue(id.isKey());
		assertFalse(total.isKey());
		// Codes of java.sql.Types: id is an integer, total a numeric.
		assertEquals(Types.INTEGER, id.getDataTypeCode());
		assertEquals(Types.NUMERIC, total.getDataTypeCode());

		assertEquals(1, orders.getFKs().size());
		SchemaForeignKey out = orders.getFKs().get(0);
		assertEquals("fk_orders_customer", out.getName());
		assertEquals("QSSCHEMA_SRC.orders", out.getFromTableFullName());
		assertEquals("QSSCHEMA_SRC.customer", out.getToTableFullName());
		// Column lists print as "[cust_id]->[id]".
		assertEquals("[cust_id]->[id]", out.getFromColumnNames() + "->" + out.getToColumnNames());

		assertEquals(1, orders.getIncomingFKs().size());
		SchemaForeignKey in = orders.getIncomingFKs().get(0);
		assertEquals("fk_item_orders", in.getName());
		assertEquals("item", in.getFromTableShortName());
		assertEquals("orders", in.getToTableIdentifier().getTab());
		assertEquals("[order_id]->[id]", in.getFromColumnNames() + "->" + in.getToColumnNames());

		// qualified name in other case, composite key
		SchemaTable item = sr.readTable("qsschema_src.Item");
		// A qualified name in lower and mixed case finds the same table, and the global name still
		// uses the reader's schema.
		assertEquals("QSSCHEMA_SRC.item", item.getGlobalName());
		assertTrue(item.getColumns().get(0).isKey() && item.getColumns().get(1).isKey());
		assertFalse(item.getColumns().get(2).isKey());
	}
	@Test
	public void testReadView() {
		SchemaTable view = sr.readTable("big_orders");
		assertFalse(sr.isTable());
		assertEquals("[id, total]", Arrays.toString(view.getColumnNames()));
		// Whitespace is collapsed to single spaces, so the checks do not depend on how PostgreSQL
		// lays out the view definition.
		String sql = sr.getQuery(view).replaceAll("\\s+", " ");
		assertTrue(sql, sql.startsWith("SELECT ") && sql.contains(" FROM qsschema_src.orders WHERE "));
		assertFalse(sql, sql.endsWith(";"));
	}
	@Test
	public void testReadTableNotFound() {
		try {
			// By default a missing table raises a SchemaException whose message names it.
			sr.readTable("qsschema_src.nonexistent");
			fail("exception expected");
		} catch (SchemaException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("qsschema_src.nonexistent"));
		}
		// With false, a missing table gives null instead of an exception, and the current table is
		// cleared to null.
		assertNull(sr.readTable("nonexistent", false));
		assertNull(sr.getCurrentTable());
	}
}
