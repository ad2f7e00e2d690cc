package in2test.dbg.shrink;

import static org.junit.Assert.assertEquals;

import giis.tdrules.store.rdb.SchemaReader;

import in2test.TestDb;
import in2test.application.qashrink.QAShrink;
import in2test.dbg.services.RulesService;
import in2test.dbg.services.SchemaReaderJdbcData;
import in2test.dbg.services.SchemaService;
import in2test.sql.runner.DataParameters;
import in2test.sql.runner.DataPool;
import in2test.sql.runner.SQLRuleXml;
import in2test.sql.runner.SQLRunner;
import in2test.util.sql.Data;
import in2test.util.sql.DataConnection;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Reduction of the sample database qsshop into qsshop_red following the steps of the reduction process
 */
public class TestShrink {
	private Data db;
	private boolean paralellEvaluation = false; // of the sequential runner, with the rows fetched in the background

	@Before
	public void setUp() {
		TestDb.loadSample();
		db = connect("qsshop");
	}
	@After
	public void tearDown() {
		db.close();
	}
	private static Data connect(String user) {
		return new Data(user, new DataConnection("", TestDb.URL, user, TestDb.PASSWORD));
	}
	private SchemaReader reader() {
		SchemaReader sr = new SchemaReaderJdbcData(db, "", "qsshop");
		sr.setUseCache(true);
		return sr;
	}
	private String rules(String sql) {
		return new RulesService("").getRulesXml(sql, new SchemaService().getSchemaModel(reader(), sql), "formatquery noboundaries");
	}
	/**
	 * Reduces with the sequential runner, copies the rows into qsshop_red and checks that the reduced
	 * database covers every rule that the original covers
	 */
	private DBRDataPhysical shrink(String sql, boolean threaded) {
		return shrinkRules(rules(sql), threaded);
	}
	private DBRDataPhysical shrinkRules(String rules, boolean threaded) {
		DBRDataPhysical dbp = new DBRDataPhysical(reader());
		if (threaded) {
			DBRRunnerParalellProcessor processor = new DBRRunnerParalellProcessor("test", 3, 6, true);
			DataPool pool = new DataPool(() -> connect("qsshop"));
			DBRRunnerThreaded runner = new DBRRunnerThreaded(new SQLRuleXml(rules).toXNode(), dbp);
			runner.setParalellEvaluation(false, false, 0); // evaluation in order, as the sequential runner
			runner.run(pool, processor, true, new DataParameters(new ArrayList<>()), () -> connect("qsshop"));
			processor.mainGetFinalResult();
			processor.shutdown();
			pool.close();
		} else {
			DBRRunner runner = new DBRRunner(new SQLRuleXml(rules).toXNode(), dbp);
			runner.setParalellEvaluation(paralellEvaluation, paralellEvaluation, 2);
			runner.run(db, true, new DataParameters(new ArrayList<>()), () -> connect("qsshop"));
			DBRRunner.shutdown();
			assertEquals("rules with errors", 0, runner.getRulesWithError().size());
		}
		dbp.ensureReferencedRows();
		Data destDb = connect("qsshop_red");
		DBRCommandWriter writer = QAShrink.generateCommandWriter(null, null, dbp, destDb, "qsshop_red");
		writer.runCommands(db);
		// coverage before and after
		SQLRunner before = new SQLRunner(rules);
		before.run(db, true, new DataParameters(new ArrayList<>()), null);
		SQLRunner after = new SQLRunner(rules);
		after.run(destDb, true, new DataParameters(new ArrayList<>()), null);
		destDb.close();
		assertEquals("loss of coverage: " + after.compareTo(before), 0, after.getLoss());
		return dbp;
	}
	private String keys(String table) throws SQLException {
		ResultSet rs = db.query("select * from qsshop_red." + table + " order by 1,2");
		StringBuilder sb = new StringBuilder();
		while (rs.next())
			sb.append(sb.length() == 0 ? "" : " ").append(rs.getString(1));
		Data.closeResultSet(rs);
		return sb.toString();
	}
	private static final String JOIN_QUERY = "select c.name, o.total from customer c inner join orders o on c.id = o.cust_id where o.total > 100 and c.country = 'ES'";

	@Test
	public void testJoinWithWhereConditions() throws SQLException {
		DBRDataPhysical dbp = shrink(JOIN_QUERY, false);
		// one row pair per rule: ES customer 1 with orders 1 (>100) and 2 (<=100), customer 3 with a null total,
		// UK customer 2 and customer 4 with a null country (>100) and customer 5 without orders
		assertEquals("<tables><table name=\"customer\" before=\"8\" cover=\"5\" total=\"5\"/><table name=\"orders\" before=\"11\" cover=\"5\" total=\"5\"/></tables>",
				dbp.getXmlSummary().outerXml());
		assertEquals("1 2 3 4 5", keys("customer"));
		assertEquals("1 2 3 4 5", keys("orders"));
	}
	// a rule that fails while its query is built does not stop the rules after it
	@Test(timeout = 60000)
	public void testThreadedRunnerSelectsTheSameRows() throws SQLException {
		shrinkRules(rules(JOIN_QUERY).replace("<fpcrules>", "<fpcrules><fpcrule id=\"0\" category=\"S\" type=\"T\" subtype=\"W\" location=\"wm\">"
				+ "<sql>SELECT x FROM nosuchtable WHERE x = 1</sql></fpcrule>"), true);
		assertEquals("1 2 3 4 5", keys("customer"));
		assertEquals("1 2 3 4 5", keys("orders"));
	}
	private static final String GROUP_QUERY = "select o.cust_id, sum(l.qty) from orders o inner join orderline l on o.id = l.order_id group by o.cust_id having sum(l.qty) > 5";
	@Test
	public void testGroupByHaving() throws SQLException {
		DBRDataPhysical dbp = shrink(GROUP_QUERY, false);
		// true: line 11/1 (qty 6) alone keeps customer 8 over 5 (customer 6 needs three lines);
		// false: line 1/1 (qty 2) of customer 1, the first group; every order has lines (join rules not covered)
		assertEquals("<tables><table name=\"orders\" before=\"11\" cover=\"2\" total=\"2\"/><table name=\"orderline\" before=\"13\" cover=\"2\" total=\"2\"/>"
				+ "<table name=\"customer\" before=\"8\" cover=\"\" total=\"2\"/><table name=\"product\" before=\"6\" cover=\"\" total=\"2\"/></tables>",
				dbp.getXmlSummary().outerXml());
		assertEquals("1 11", keys("orderline"));
		assertEquals("1 11", keys("orders"));
		assertEquals("1 8", keys("customer"));
		assertEquals("1 2", keys("product"));
		// the groups evaluated in parallel, and the rows of each group limited alone, keep the coverage
		paralellEvaluation = true;
		shrink(GROUP_QUERY, false);
		paralellEvaluation = false;
		DBRParameters.LIMIT_GROUP_ROWS = 10;
		try {
			shrink(GROUP_QUERY, false);
		} finally {
			DBRParameters.LIMIT_GROUP_ROWS = 0;
		}
	}
	// moving to the next group skips every row of the current group, also after an earlier move
	@Test
	public void testResultSetGroups() {
		DBRResultSet rs = new DBRResultSet(db.query("select v, n from (values ('a', 1), ('b', 2), ('b', 3), ('c', 4)) t (v, n) order by n"));
		rs.setGroupColumns(new String[] { "V" });
		rs.moveNextGroup();
		assertEquals("b", rs.getString("V"));
		rs.moveNextGroup();
		assertEquals("c", rs.getString("V"));
		rs.close();
	}
	@Test
	public void testSubquery() throws SQLException {
		DBRDataPhysical dbp = shrink("select p.name from product p where p.price < 100 and p.id in (select l.product_id from orderline l where l.qty > 3)", false);
		// in: product 5 with line 4/1 (qty 4); not in: product 3 alone (no line over 3);
		// no product of 100 or more has such a line and the product without price has no lines
		assertEquals("<tables><table name=\"product\" before=\"6\" cover=\"2\" total=\"2\"/><table name=\"orderline\" before=\"13\" cover=\"1\" total=\"1\"/>"
				+ "<table name=\"orders\" before=\"11\" cover=\"\" total=\"1\"/><table name=\"customer\" before=\"8\" cover=\"\" total=\"1\"/></tables>",
				dbp.getXmlSummary().outerXml());
		assertEquals("3 5", keys("product"));
		assertEquals("4", keys("orderline"));
		assertEquals("4", keys("orders"));
		assertEquals("3", keys("customer"));
	}
	// the alias of an aggregate in a subquery is read after its over element, as the _ARG column needs
	@Test
	public void testAggregateSubquery() throws SQLException {
		DBRDataPhysical dbp = shrink("select p.name from product p where p.price = (select max(price) from product)", false);
		assertEquals("<tables><table name=\"product\" before=\"6\" cover=\"3\" total=\"3\"/></tables>", dbp.getXmlSummary().outerXml());
		// the dearest product 4, the first cheaper one 1, and product 6 without price
		assertEquals("1 4 6", keys("product"));
	}
}
