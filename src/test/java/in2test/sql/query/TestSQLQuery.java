/*
 * Checks that SQL goes from text through the XML of QueryParser into a Query built by
 * SQLQueryFactory, and back to text via getSQL, and checks the rewrites made by
 * SQLQueryTransformations. Every statement takes the same path through the parse helper: parser,
 * then XML, then factory. The round-trip test runs transformToEquivalentSelect before writing. It
 * then parses the written text again, so the written form must reproduce itself. The
 * transformation tests change the Query in place and check its written SQL. The JA nesting test
 * reaches into a subquery and then into the derived table that the rewrite creates.
 */
package in2test.sql.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import giis.tdrules.query.Query;
import giis.tdrules.query.QueryAlias;
import giis.tdrules.query.QueryCondition;
import giis.tdrules.query.QueryException;
import giis.tdrules.query.io.Keyword;
import giis.tdrules.query.io.QueryParser;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Parsing SQL into the query model, writing it back, and the transformations of SQLQueryTransformations
 */
public class TestSQLQuery {
	// The strings that DBRQuery and DBRQueryMapGroup compare with the written SQL
	private static final String SQL_COUNT = "SELECT c_count , COUNT(*) AS custdist FROM (SELECT c_custkey AS c_custkey , COUNT(o_orderkey) AS c_count"
			+ " FROM customer LEFT JOIN orders ON c_custkey = o_custkey AND o_comment NOT LIKE :2 GROUP BY c_custkey) c_orders"
			+ " GROUP BY c_count HAVING COUNT(*) > 1";
	/**
	 * Expected written form of the second round-trip case: the column list (c_custkey, c_count) of
	 * the derived table has become AS aliases in its select list.
	 */
	private static final String SQL_COUNT_DISTINCT = "SELECT COUNT(*) FROM (SELECT c_custkey AS c_custkey , COUNT(o_orderkey) AS c_count"
			+ " FROM customer LEFT JOIN orders ON c_custkey = o_custkey AND o_comment NOT LIKE :2 GROUP BY c_custkey) c_orders"
			+ " HAVING COUNT(DISTINCT c_count) > 1";
	/**
	 * Input of the negated scalar subquery rewrite, and the expected written form of the third
	 * round-trip case, where a bare NOT gains parentheses and JOIN becomes INNER JOIN.
	 */
	private static final String SQL_NOT_SCALAR = "SELECT s_suppkey , s_name , s_address , s_phone , total_revenue"
			+ " FROM supplier INNER JOIN revenue ON s_suppkey = supplier_no WHERE NOT(total_revenue = (SELECT MAX(total_revenue) FROM revenue))";
	/**
	 * The view case compares against this text only after both aliases are lowercased, so they
	 * match the column list given in CREATE VIEW.
	 */
	private static final String SQL_VIEW = "SELECT l_suppkey AS SUPPLIER_NO , SUM(l_extendedprice * (1 - l_discount)) AS TOTAL_REVENUE"
			+ " FROM lineitem WHERE l_shipdate >= date '1995-07-01' AND l_shipdate < date '1995-07-01' + interval '3' month GROUP BY lineitem.l_suppkey";

	/**
	 * A statement that cannot be parsed fails in the QueryParser constructor with a
	 * QueryException, before the factory is reached.
	 */
	private Query parse(String sql) {
		return new SQLQueryFactory().getNew(new QueryParser(sql).getXML());
	}

	@Test
	public void testParseAndWrite() {
		// Each pair holds an input and its expected written text. The pairs show the writer's
		// normal form: uppercase keywords and functions, a space on both sides of each comma, LEFT
		// OUTER JOIN written as LEFT JOIN, JOIN as INNER JOIN, AS added to bare aliases, and no
		// space before the parenthesis of IN, EXISTS and ANY.
		String[][] cases = {
				{ "SELECT c_count, COUNT(*) AS custdist FROM (SELECT c_custkey AS c_custkey, COUNT(o_orderkey) AS c_count\n"
						+ "FROM customer LEFT OUTER JOIN orders ON c_custkey = o_custkey AND o_comment NOT LIKE :2 GROUP BY c_custkey) c_orders\n"
						+ "GROUP BY c_count HAVING count(*) > 1", SQL_COUNT },
				// derived table column list becomes the aliases of its select list
				{ "select count(*) from (select c_custkey, count(o_orderkey) from customer left outer join orders"
						+ " on c_custkey = o_custkey and o_comment not like :2 group by c_custkey) as c_orders (c_custkey, c_count)"
						+ " having count(distinct c_count) > 1", SQL_COUNT_DISTINCT },
				{ "SELECT s_suppkey, s_name, s_address, s_phone, total_revenue FROM supplier JOIN revenue ON s_suppkey = supplier_no"
						+ " WHERE NOT total_revenue = (SELECT max(total_revenue) FROM revenue)", SQL_NOT_SCALAR },
				// view with column list, written as its select
				{ "CREATE VIEW revenue (supplier_no, total_revenue) AS SELECT l_suppkey, SUM(l_extendedprice * (1 - l_discount)) FROM lineitem"
						+ " WHERE l_shipdate >= date '1995-07-01' AND l_shipdate < date '1995-07-01' + interval '3' month"
						+ " GROUP BY lineitem.l_suppkey", SQL_VIEW.replace("SUPPLIER_NO", "supplier_no").replace("TOTAL_REVENUE", "total_revenue") },
				{ "SELECT a FROM t WHERE a = 1 OR b IN (SELECT c FROM u WHERE u.d = t.d) AND NOT EXISTS (SELECT * FROM v) AND c IS NOT NULL",
						"SELECT a FROM t WHERE a = 1 OR b IN(SELECT c FROM u WHERE u.d = t.d) AND NOT EXISTS(SELECT * FROM v) AND c IS NOT NULL" },
				{ "SELECT x, CASE WHEN y > 0 THEN 1 ELSE 0 END AS f, row_number() OVER (PARTITION BY x ORDER BY y DESC) AS rn FROM t"
						+ " UNION ALL SELECT x, 0, 0 FROM u ORDER BY x",
						"SELECT x , CASE WHEN y > 0 THEN 1 ELSE 0 END AS f , row_number() OVER (PARTITION BY x ORDER BY y DESC) AS rn FROM t"
						+ " UNION ALL SELECT x , 0 , 0 FROM u ORDER BY x" },
				{ "select t.g, sum(t.x) s from t right outer join u uu on t.a = uu.a, w where t.x > any (select y from w) and t.z not in (1, 2)"
						+ " group by t.g having sum(t.x) > 5 order by t.g desc",
						"SELECT t.g , SUM(t.x) AS s FROM t RIGHT JOIN u uu ON t.a = uu.a , w WHERE t.x > ANY(SELECT y FROM w) AND t.z NOT IN(1 , 2)"
						+ " GROUP BY t.g HAVING SUM(t.x) > 5 ORDER BY t.g DESC" } };
		for (String[] c : cases) {
			Query query = parse(c[0]);
			// For the CREATE VIEW case this leaves only the view's select, with the view's column
			// names as aliases.
			query.transformToEquivalentSelect(); // as the program does with every statement
			assertEquals(c[1], query.getSQL());
			// writing is stable: the written text gives the same text again
			assertEquals(c[1], parse(c[1]).getSQL());
		}
	}
	@Test
	public void testTransformations() {
		// Both the IN and the NOT IN lists are expanded.
		Query query = parse("SELECT a FROM t WHERE x IN (1, 2) AND y NOT IN (3)");
		SQLQueryTransformations.transformNoTernaryLogicalExpressions(query);
		// x IN (1, 2) becomes an OR of equalities, and y NOT IN (3) becomes an AND of
		// inequalities; each comparison and each group is wrapped in parentheses.
		assertEquals("SELECT a FROM t WHERE ((x = 1) OR (x = 2)) AND ((y <> 3))", query.getSQL());

		query = parse(SQL_NOT_SCALAR);
		SQLQueryTransformations.transformNegatedScalarSubqueryExpressions(query);
		// Only the negated comparison changes: NOT(a = (subquery)) is written as a <> (subquery),
		// and the rest of the statement stays as it was.
		assertEquals(SQL_NOT_SCALAR.replace("NOT(total_revenue = (SELECT MAX(total_revenue) FROM revenue))",
				"total_revenue <> (SELECT MAX(total_revenue) FROM revenue)"), query.getSQL());

		query = parse("SELECT a FROM t WHERE EXISTS (SELECT * FROM u WHERE u.a = t.a AND NOT EXISTS (SELECT b FROM v))");
		SQLQueryTransformations.transformExistSubqueries(query);
		// EXISTS becomes 0 < a count and NOT EXISTS becomes 0 = a count, also in the nested
		// subquery; the select list of each subquery is replaced by COUNT(*), even where it was
		// SELECT b.
		assertEquals("SELECT a FROM t WHERE 0 < (SELECT COUNT(*) FROM u WHERE u.a = t.a AND 0 = (SELECT COUNT(*) FROM v))", query.getSQL());

		// the derived table goes, its columns replace the outer ones and only the count is selected
		query = parse("SELECT c FROM (SELECT a AS c, b FROM t) d GROUP BY c HAVING COUNT(*) > 1");
		// The method returns the same Query object it changed, not a copy; here c is a, so GROUP
		// BY c becomes GROUP BY a.
		assertTrue(query == SQLQueryTransformations.removeDerivedTables(query));
		assertEquals("SELECT COUNT(*) FROM t GROUP BY a HAVING COUNT(*) > 1", query.getSQL());
		query = parse("SELECT c FROM (SELECT a AS c FROM t) d WHERE c > 1 GROUP BY c");
		SQLQueryTransformations.removeDerivedTables(query);
		// With a WHERE on the derived column, the query is written exactly as it was given.
		assertEquals("SELECT c FROM (SELECT a AS c FROM t) d WHERE c > 1 GROUP BY c", query.getSQL());
	}
	@Test
	public void testTransformJANesting() {
		Query query = parse("SELECT a FROM t WHERE t.x = (SELECT MAX(b.c) FROM b WHERE t.a = b.a AND b.d = 1)");
		// The rewrite is checked through the outer query, so this Query made from the subquery
		// node works on the same tree.
		Query subquery = new SQLQueryFactory().getNew(query.getAllSubqueryReferences().get(0));
		// the correlation clause, outer column at the left
		List<QueryCondition> clauses = new ArrayList<>();
		// get(0) takes t.a = b.a because it comes first in the WHERE, and b.d = 1 stays a local
		// predicate.
		clauses.add(new QueryCondition(subquery.getClauseRelationalExpressions(subquery.getWhere(), Keyword.KW_RELATIONAL_OP).get(0)));
		SQLQueryTransformations.transformJANesting(subquery, clauses);
		// The aggregate moves into the derived table JATEMP, grouped by the inner correlation
		// column b.a under the alias RjCn. The local predicate b.d = 1 moves with it, and the
		// outer correlation now compares t.a with JATEMP.RjCn.
		assertEquals("SELECT a FROM t WHERE t.x = (SELECT JATEMP.AGG FROM (SELECT b.a AS RjCn , MAX(b.c) AS AGG FROM b WHERE b.d = 1"
				+ " GROUP BY b.a) JATEMP WHERE t.a = JATEMP.RjCn)", query.getSQL());
		// After the rewrite, the first table reference of the subquery is the JATEMP derived
		// table.
		Query derived = new SQLQueryFactory().getNew(subquery.getTableReferences(true, false).get(0));
		assertTrue(SQLQueryTransformations.isJANestingTransformed(derived));
		assertEquals("AGG", QueryAlias.getAlias(SQLQueryTransformations.getJANestingAggregateField(derived)));
	}

	@Test
	public void testUnparseableSqlGivesQueryException() {
		// The doubled = makes the statement unparseable.
		String sql = "SELECT a FROM t WHERE a = = 1";
		try {
			new QueryParser(sql);
			fail("exception expected");
		} catch (QueryException e) {
			// The exception message must carry the whole statement text.
			assertTrue(e.getMessage(), e.getMessage().contains(sql));
		}
	}
}
