package in2test.sql.query;

import static org.junit.Assert.assertEquals;

import giis.tdrules.query.io.QueryParser;
import giis.tdrules.store.rdb.SchemaReader;

import in2test.TestDb;
import in2test.dbg.services.SchemaReaderJdbcData;
import in2test.util.sql.Data;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Transformations of SQLScope, that need the columns of the tables (sample database qsshop)
 */
public class TestSQLScope {
	private static Data db;

	@BeforeClass
	public static void setUp() {
		TestDb.loadSample();
		db = TestDb.getData();
	}
	@AfterClass
	public static void tearDown() {
		db.close();
	}
	private SQLScope scope(String sql) {
		SchemaReader sr = new SchemaReaderJdbcData(db, "", "qsshop");
		return new SQLScope(new SQLQueryFactory().getNew(new QueryParser(sql).getXML()), null, sr);
	}
	@Test
	public void testQualifyColumns() {
		SQLScope scope = scope("select name from customer where country = 'ES' and id in (select cust_id from orders where total > 100)");
		scope.qualifyColumns();
		assertEquals("SELECT name FROM customer WHERE customer.country = 'ES' AND customer.id IN(SELECT orders.cust_id FROM orders WHERE orders.total > 100)",
				scope.getQuery().getSQL());
	}
	// the table of the subquery that is also in the main query is renamed with its columns
	@Test
	public void testRemoveTableAmbiguities() {
		SQLScope scope = scope("select name from customer where id in (select customer.id from customer, orders where customer.id = cust_id)");
		scope.qualifyColumns();
		scope.removeAllTableAmbiguities("QKRT");
		assertEquals("SELECT name FROM customer WHERE customer.id IN(SELECT QKRT0.id FROM customer QKRT0 , orders WHERE QKRT0.id = orders.cust_id)",
				scope.getQuery().getSQL());
	}
	// the left join whose ON compares a column of the outer side with a literal becomes inner
	@Test
	public void testConvertOuterJoinsToInner() {
		SQLScope scope = scope("select c.name from customer c left join orders o on c.id = o.cust_id and o.total = 10 left join orderline l on o.id = l.order_id");
		scope.convertOuterJoinsToInner();
		assertEquals("SELECT c.name FROM customer c INNER JOIN orders o ON c.id = o.cust_id AND o.total = 10 LEFT JOIN orderline l ON o.id = l.order_id",
				scope.getQuery().getSQL());
	}
	// the correlated aggregate becomes a grouped derived table joined by the correlation
	@Test
	public void testJANesting() {
		SQLScope scope = scope("select c.name from customer c where 100 < (select sum(o.total) from orders o where o.cust_id = c.id)");
		scope.qualifyColumns();
		scope.transformJANesting();
		assertEquals("SELECT c.name FROM customer c WHERE 100 < (SELECT JATEMP.AGG FROM (SELECT o.cust_id AS RjCn , SUM(o.total) AS AGG FROM orders o GROUP BY o.cust_id) JATEMP WHERE c.id = JATEMP.RjCn)",
				scope.getQuery().getSQL());
	}
}
