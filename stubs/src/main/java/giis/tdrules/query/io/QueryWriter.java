// Small stand-in replacement of an outside library, written from the callers.
package giis.tdrules.query.io;

import java.util.HashMap;
import java.util.Map;

import giis.portable.xml.tiny.XNode;

/**
 * Writes a query tree (or any of its nodes) as SQL text. Pieces are joined by one space, with no
 * space after an opening or before a closing parenthesis; keywords in upper case, text nodes and
 * function names as they are. The output of a node does not depend on where it is, except for an
 * alias, that is written with AS only in the select list. The formatted output puts each clause on
 * a new line and indents subqueries.
 */
public class QueryWriter {
	// Written as: prefix + inner + suffix
	private static final Map<String, String[]> FORMS = new HashMap<>();
	static {
		String[][] forms = {
				{"view", "CREATE VIEW ", " AS"}, {"from", "FROM ", ""}, {"where", "WHERE ", ""}, {"having", "HAVING ", ""},
				{"groupby", "GROUP BY ", ""}, {"orderby", "ORDER BY ", ""}, {"partitionby", "PARTITION BY ", ""},
				{"on", "ON ", ""}, {"over", "OVER ", ""}, {"when", "WHEN ", ""}, {"then", "THEN ", ""}, {"else", "ELSE ", ""},
				{"case", "CASE ", " END"}, {"asc", "", " ASC"}, {"desc", "", " DESC"},
				{"innerjoin", "INNER JOIN ", ""}, {"leftjoin", "LEFT JOIN ", ""}, {"rightjoin", "RIGHT JOIN ", ""},
				{"fulljoin", "FULL JOIN ", ""}, {"crossjoin", "CROSS JOIN ", ""},
				{"par", "(", ")"}, {"derivedtable", "(", ")"}, {"scalarsubquery", "(", ")"},
				{"not", "NOT(", ")"}, {"in", "IN(", ")"}, {"notin", "NOT IN(", ")"},
				{"exists", "EXISTS(", ")"}, {"notexists", "NOT EXISTS(", ")"},
				{"any", "ANY(", ")"}, {"some", "SOME(", ")"}, {"all", "ALL(", ")"},
				{"between", "BETWEEN ", ""}, {"notbetween", "NOT BETWEEN ", ""},
				{"isnull", "", " IS NULL"}, {"isnotnull", "", " IS NOT NULL"}, {"uminus", "-", ""},
				{"count", "COUNT(", ")"}, {"sum", "SUM(", ")"}, {"avg", "AVG(", ")"}, {"min", "MIN(", ")"}, {"max", "MAX(", ")"},
				{"countdistinct", "COUNT(DISTINCT ", ")"}, {"sumdistinct", "SUM(DISTINCT ", ")"},
				{"avgdistinct", "AVG(DISTINCT ", ")"},
				// no content
				{"coma", ",", ""}, {"asterisk", "*", ""}, {"countx", "COUNT(*)", ""}, {"and", "AND", ""}, {"or", "OR", ""},
				{"eq", "=", ""}, {"ne", "<>", ""}, {"lt", "<", ""}, {"le", "<=", ""}, {"gt", ">", ""}, {"ge", ">=", ""},
				{"like", "LIKE", ""}, {"notlike", "NOT LIKE", ""},
				{"plus", "+", ""}, {"minus", "-", ""}, {"times", "*", ""}, {"div", "/", ""}, {"concat", "||", ""}, {"mod", "%", ""},
				{"union", "UNION", ""}, {"unionall", "UNION ALL", ""}, {"intersect", "INTERSECT", ""}, {"except", "EXCEPT", ""} };
		for (String[] form : forms)
			FORMS.put(form[0], new String[] {form[1], form[2]});
	}
	// Formatted output: these start a new line
	private static final String[] NEW_LINE = {"from", "where", "groupby", "having", "orderby", "limit",
			"innerjoin", "leftjoin", "rightjoin", "fulljoin", "crossjoin", "union", "unionall", "intersect", "except"};
	// Formatted output: the content of these is indented
	private static final String[] BLOCKS = {"derivedtable", "scalarsubquery", "in", "notin", "exists", "notexists", "any", "some", "all"};

	private final boolean formatted;

	/** Writer of single-line SQL */
	public QueryWriter() {
		this(false);
	}
	/** Writer of single-line or formatted SQL */
	public QueryWriter(boolean formatted) {
		this.formatted = formatted;
	}

	/** SQL of the node with its own syntax (a clause with its keyword, a subquery in parentheses...) */
	public String getSql(XNode node) {
		return sql(node, 0);
	}
	/** SQL of the children of the node only (the content of a clause, the argument of a function...) */
	public String getInnerSql(XNode node) {
		return node.isText() ? node.value() : inner(node, 0);
	}

	private String sql(XNode node, int depth) {
		if (node.isText())
			return node.value();
		String name = node.name();
		if (Keyword.key(node).is(BLOCKS))
			depth++;
		String inner = inner(node, depth);
		if ("select".equals(name)) {
			String prefix = "SELECT";
			if ("true".equals(node.getAttribute("distinct")))
				prefix += " DISTINCT";
			if (!"".equals(node.getAttribute("top")))
				prefix += " TOP " + node.getAttribute("top");
			return join(prefix, inner);
		} else if ("alias".equals(name)) {
			return node.parent() != null && "select".equals(node.parent().name()) ? join("AS", inner) : inner;
		} else if ("function".equals(name)) {
			return node.getAttribute("name") + "(" + inner + ")";
		}
		String[] form = FORMS.get(name);
		if (form == null) // sql, hpar, limit and others: only the content
			return inner;
		return (inner.isEmpty() ? form[0].trim() : form[0]) + inner + (inner.isEmpty() ? form[1].trim() : form[1]);
	}
	private String inner(XNode node, int depth) {
		StringBuilder sb = new StringBuilder();
		XNode previous = null;
		for (XNode child = node.firstChild(); child != null; child = child.nextSibling()) {
			String sql = sql(child, depth);
			if (!sql.isEmpty()) {
				if (sb.length() > 0)
					sb.append(formatted && newLine(child, previous) ? "\n" + "    ".repeat(depth) : " ");
				sb.append(sql);
			}
			previous = child;
		}
		return sb.toString();
	}
	private boolean newLine(XNode node, XNode previous) {
		return Keyword.key(node).is(NEW_LINE) || Keyword.key(node).is("sql") && Keyword.key(previous).is(NEW_LINE);
	}
	private String join(String prefix, String inner) {
		return inner.isEmpty() ? prefix : prefix + " " + inner;
	}
}
