/*
 * Runs SQLRunner rule files against schema qsrunner, which is built once and holds four customers,
 * each with one order. A copy, qsrunner_red, lacks Dan's order. Each test connects with
 * search_path set to one schema, so the same rule file runs unchanged against either schema.
 * Coverage is read back from the attributes dead, countt and errorcount of each rule. The
 * single-threaded and threaded runners must give the same figures, and comparing the reduced run
 * with the original gives the gain and loss.
 */
package in2test.sql.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import giis.portable.xml.tiny.XNode;

import in2test.TestDb;
import in2test.util.Fil;
import in2test.util.sql.Data;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class TestSQLRunner {
	// per rule: id:dead/countt/errorcount
	private static final String FPC_RESULTS = "1:1/2/0 2:1/1/0 3:0/2/0 4:0/1/1 5:1/2/0 6:0/2/0";
	private Data db;

	@BeforeClass
	public static void setUpClass() {
		// The setup uses its own connection and closes it, because the db field is opened per
		// test.
		Data db = TestDb.getData();
		db.execute(List.of("drop schema if exists qsrunner cascade", "create schema qsrunner",
				"create table qsrunner.customer (id int primary key, name varchar(16) not null, country varchar(16))",
				"create table qsrunner.orders (id int primary key, cust_id int, total numeric(10,2))",
				"insert into qsrunner.customer values (1,'Ann','ES'),(2,'Bob','ES'),(3,'Cid','FR'),(4,'Dan',null)",
				"insert into qsrunner.orders values (1,1,150),(2,2,50),(3,3,200),(4,4,300)",
				// reduced copy without the order of Dan
				"drop schema if exists qsrunner_red cascade", "create schema qsrunner_red",
				"create table qsrunner_red.customer as select * from qsrunner.customer",
				"create table qsrunner_red.orders as select * from qsrunner.orders where cust_id <> 4"));
		db.close();
	}
	@Before
	public void setUp() {
		db = connect("qsrunner");
	}
	@After
	public void tearDown() {
		db.close();
	}
	private static Data connect(String schema) {
		Data db = TestDb.getData();
		// Unqualified table names in the rules resolve to this schema.
		db.execute("set search_path to " + schema);
		return db;
	}
	private static String rules(String name) {
		return Fil.readUTF8("src/test/resources/runner/" + name, true);
	}
	// the first parameter set covers no rule with :min, the second does
	private static DataParameters params() {
		return new DataParameters(List.of(Map.of("min", "500"), Map.of("min", "100")));
	}
	private static String ruleResults(SQLRunner runner) {
		StringBuilder sb = new StringBuilder();
		// Visits the rules in document order and joins them as id:dead/countt/errorcount,
		// separated by single spaces.
		for (XNode rule = runner.getRulesRoot().firstChild(); rule != null; rule = rule.nextSibling())
			sb.append(sb.length() == 0 ? "" : " ").append(rule.getAttribute("id")).append(":").append(rule.getAttribute("dead"))
					.append("/").append(rule.getAttribute("countt")).append("/").append(rule.getAttribute("errorcount"));
		return sb.toString();
	}
	private static void assertFpcResults(SQLRunner runner) {
		assertEquals(FPC_RESULTS, ruleResults(runner));
		// The figures follow from FPC_RESULTS: 6 rules, dead 1+1+0+0+1+0 = 3, one error in rule 4,
		// and countt 2+1+2+1+2+2 = 10 in the summary.
		assertEquals(6, runner.getCount());
		assertEquals(3, runner.getDead());
		assertEquals(1, runner.getErrorCount());
		assertEquals("10", runner.getSummarySection().getAttribute("countt"));
		// The error of rule 4 is the database error for an unknown column, prefixed with the rule
		// id.
		assertTrue(runner.getAllErrorsToString(), runner.getAllErrorsToString().matches("Rule 4: ERROR: column .*nosuchcolumn.* does not exist"));
	}
	@Test
	public void testFpcCoverageWithParametersAndRuleError() {
		SQLRunner runner = new SQLRunner(rules("fpc.xml"));
		runner.run(db, true, params(), null);
		assertFpcResults(runner);
		assertEquals("", runner.getErrorSectionText());
	}
	@Test
	public void testMutantKilledWhenRowsDiffer() {
		SQLRunner runner = new SQLRunner(rules("mutants.xml"));
		runner.run(db, false, null, null);
		assertEquals("1:1/1/0 2:0/1/0", ruleResults(runner)); // the second gives the same rows in other order
		assertEquals(2, runner.getCount());
		assertEquals(1, runner.getDead());
	}
	@Test
	public void testThreadedGivesSameCoverage() {
		// Every pooled connection comes from the same supplier, so each one uses the qsrunner
		// search path.
		DataPool pool = new DataPool(() -> connect("qsrunner"));
		ThreadPoolExecutor taskPool = ParalellProcessor.getTaskPool(3);
		try {
			SQLRunnerThreaded runner = new SQLRunnerThreaded(rules("fpc.xml"));
			runner.run(pool, taskPool, 3, true, params(), () -> connect("qsrunner"));
			assertFpcResults(runner);
		} finally {
			// In finally, so the pool threads and the connections are released even when an
			// assertion fails.
			taskPool.shutdownNow();
			pool.close();
		}
	}
	@Test
	public void testCompareReducedWithOriginal() {
		SQLRunner before = new SQLRunner(rules("fpc.xml"));
		before.run(db, true, params(), null);
		// The same rules and parameters run against the reduced schema.
		Data reduced = connect("qsrunner_red");
		SQLRunner after = new SQLRunner(rules("fpc.xml"));
		after.run(reduced, true, params(), null);
		reduced.close();
		// without the order of Dan, his customer has no orders (rule 6) and no total (rule 5)
		assertEquals("gain: 6, loss: 5", after.compareTo(before));
		// Rule 6 is gained and rule 5 is lost, one of each.
		assertEquals(1, after.getGain());
		assertEquals(1, after.getLoss());
	}
}
