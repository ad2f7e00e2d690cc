/*
 * Generates FPC coverage rules and mutants for queries over the qsrules schema, which is loaded
 * before each test, and checks their kinds, order and SQL. getModel reads the schema through a
 * JDBC reader and gives SchemaService the query to build a model. RulesService or MutationService
 * then turns the query, model and options into XML, which is parsed into an XNode. kinds reduces a
 * list of rules or mutants to one string, so a whole list is compared in one assertion. One test
 * also runs every rule query on the loaded data to see which ones are covered.
 */
package in2test.dbg.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import giis.portable.xml.tiny.XNode;
import giis.tdrules.store.rdb.SchemaReaderJdbc;

import in2test.TestDb;
import in2test.util.Fil;
import in2test.util.sql.Data;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Coverage rules and mutants of queries over a schema read from PostgreSQL
 * (src/test/resources/rules/schema.sql: name is NOT NULL, country and total are nullable)
 */
public class TestRulesService {
	private Data db;

	@Before
	public void setUp() {
		db = TestDb.getData();
		db.execute(Fil.readUTF8("src/test/resources/rules/schema.sql", true));
	}
	@After
	public void tearDown() {
		db.close();
	}
	private SchemaModel getModel(String sql) {
		// Empty catalog and schema qsrules; the model is built for the tables the query uses.
		return new SchemaService().getSchemaModel(new SchemaReaderJdbc(db.getJdbcConnection(), "", "qsrules"), sql);
	}
	/**
	 * Each entry gives category, type and subtype run together, separated by spaces. For example,
	 * category S, type T and subtype W give "STW"; an empty list gives "".
	 */
	private String kinds(List<XNode> rules) {
		StringBuilder sb = new StringBuilder();
		for (XNode rule : rules)
			sb.append(sb.length() == 0 ? "" : " ").append(rule.getAttribute("category")).append(rule.getAttribute("type"))
					.append(rule.getAttribute("subtype"));
		return sb.toString();
	}
	@Test
	public void testRulesOfJoinWithTwoConditions() throws SQLException {
		String sql = "SELECT c.name, o.total FROM qsrules.customer c INNER JOIN qsrules.orders o ON c.id = o.cust_id"
				+ " WHERE o.total > 100 AND c.name <> 'carl'";
		XNode xml = new XNode(new RulesService("").getRulesXml(sql, getModel(sql), "formatquery noboundaries"));
		assertEquals("sqlfpc", xml.name());
		assertEquals(sql, xml.getElementAtribute("sql"));
		// The rules are the fpcrule children of the first fpcrules element.
		List<XNode> rules = xml.getChildren("fpcrules").get(0).getChildren("fpcrule");
		// total: true, false, null; name (not null): false (its true rule is the first one);
		// rows of each side of the join without match
		assertEquals("STW SFW SNW SFW JLO JRO", kinds(rules));
		// The fifth rule (JLO); its id is "5", matching its position counted from 1.
		XNode outer = rules.get(4);
		assertEquals("5", outer.getAttribute("id"));
		assertEquals("fm", outer.getAttribute("location"));
		// The rule for customers without orders turns the inner join into a left join and keeps
		// only the rows whose order side is null.
		assertEquals("SELECT c.name, o.total FROM qsrules.customer c LEFT JOIN qsrules.orders o ON c.id = o.cust_id"
				+ " WHERE (c.id IS NOT NULL) AND (o.cust_id IS NULL)", outer.getElementAtribute("sql"));
		// each rule runs and is covered by the data as its situation says
		StringBuilder covered = new StringBuilder();
		// A rule counts as covered when its query returns at least one row. For example, "111010"
		// covers the total rules and JLO, but not the name-false rule or JRO.
		for (XNode rule : rules) {
			ResultSet rs = db.query(rule.getElementAtribute("sql"));
			covered.append(rs.next() ? "1" : "0");
			Data.closeResultSet(rs);
		}
		assertEquals("111010", covered.toString());
	}
	@Test
	public void testRulesOfJoinCondition() {
		String sql = "SELECT c.name FROM qsrules.customer c INNER JOIN qsrules.orders o ON c.id = o.cust_id AND o.total > 100";
		XNode xml = new XNode(new RulesService("").getRulesXml(sql, getModel(sql), "noboundaries"));
		List<XNode> rules = xml.getChildren("fpcrules").get(0).getChildren("fpcrule");
		// the condition of the join (not the join predicate) is true, false and null, keeping the join predicate
		assertEquals("STJ SFJ SNJ JLO JRO", kinds(rules));
		// The second rule (SFJ) negates only the extra condition and keeps the join predicate,
		// both in parentheses.
		assertEquals("SELECT c.name FROM qsrules.customer c INNER JOIN qsrules.orders o ON (c.id = o.cust_id) AND NOT (o.total > 100)",
				rules.get(1).getElementAtribute("sql"));
	}
	@Test
	public void testMutantsOfQuery() {
		String sql = "SELECT c.name FROM qsrules.customer c LEFT JOIN qsrules.orders o ON c.id = o.cust_id"
				+ " WHERE c.country IS NULL OR o.total >= 100";
		XNode xml = new XNode(new MutationService("").getMutantsXml(sql, getModel(sql), ""));
		assertEquals("sqlmutation", xml.name());
		List<XNode> mutants = xml.getChildren("mutants").get(0).getChildren("mutant");
		assertEquals("WROREQ WRORNE WRORLT WRORLE WRORGT WLCRAND WNLFNOTNULL JJOIINNER SDSTADD", kinds(mutants));
		// The seventh mutant (WNLFNOTNULL) turns IS NULL into IS NOT NULL.
		assertEquals("SELECT c.name FROM qsrules.customer c LEFT JOIN qsrules.orders o ON c.id = o.cust_id"
				+ " WHERE c.country IS NOT NULL OR o.total >= 100", mutants.get(6).getElementAtribute("sql"));
	}
	@Test
	public void testRulesOfMissingTableGiveErrorSection() {
		String sql = "SELECT * FROM qsrules.nosuch WHERE id = 1";
		// For a missing table, the service returns XML with an error naming the table and an empty
		// fpcrules element, rather than throwing.
		XNode xml = new XNode(new RulesService("").getRulesXml(sql, getModel(sql), "noboundaries"));
		String error = xml.getElementAtribute("error");
		assertTrue(error, error.contains("qsrules.nosuch"));
		assertEquals(0, xml.getChildren("fpcrules").get(0).childCount());
	}
}
