// Small stand-in replacement of an outside library, written from the callers.
package giis.tdrules.query.io;

import giis.portable.xml.tiny.XNode;
import giis.tdrules.query.QueryException;

/**
 * Name of a node of the query tree (element name, "#text" for text) and the groups of element names
 * that the code tests with is(...). Instances are made only by the key(...) factories.
 */
public class Keyword {
	public static final String[] KW_RELATIONAL_OP = {"eq", "ne", "lt", "le", "gt", "ge"};
	public static final String[] KW_LOGICAL_OP = {"and", "or"};
	public static final String[] KW_ARITHMETIC_OP = {"plus", "minus", "times", "div", "concat", "mod"};
	public static final String[] KW_AGGREGATE = {"count", "countx", "countdistinct", "sum", "sumdistinct", "avg", "avgdistinct", "min", "max"};
	public static final String[] KW_AGGREGATE_DISTINCT = {"countdistinct", "sumdistinct", "avgdistinct"};
	public static final String[] KW_NULL_PREDICATE = {"isnull", "isnotnull"};
	public static final String[] KW_IN = {"in", "notin"};
	public static final String[] KW_EXISTS = {"exists", "notexists"};
	public static final String[] KW_SCALAR_SUBQUERY = {"scalarsubquery"};
	public static final String[] KW_QUANTIFIED_SUBQUERY = {"any", "some", "all"};
	public static final String[] KW_SUBQUERY = {"in", "notin", "exists", "notexists", "scalarsubquery", "any", "some", "all"};
	public static final String[] KW_SELECT = {"select"};
	public static final String[] KW_TOPLEVEL = {"select", "from", "where", "groupby", "having", "orderby"};
	public static final String[] KW_NESTING_KEYWORDS = {"par", "hpar", "not"};

	private final XNode node;
	private final String name; // "" for an empty keyword, "#text" for a text node

	private Keyword(XNode node, String name) {
		this.node = node;
		this.name = name;
	}

	/** Keyword of the node; an empty keyword (no name, no node) when the node is null. */
	public static Keyword key(XNode node) {
		return node == null ? new Keyword(null, "") : new Keyword(node, node.name());
	}
	/** Keyword with this name and no node. */
	public static Keyword key(String name) {
		return new Keyword(null, name == null ? "" : name);
	}

	/** True if the name equals one of the names, ignoring case; text nodes and empty keywords never match. */
	public boolean is(String... names) {
		if (isText() || "".equals(name))
			return false;
		for (String candidate : names)
			if (name.equalsIgnoreCase(candidate))
				return true;
		return false;
	}
	public boolean is(Keyword other) {
		return other != null && is(other.name);
	}

	public String getName() {return name;}
	public XNode getXML() {return node;}
	@Override
	public String toString() {return name;}

	public boolean isText() {return node != null && node.isText();}
	public boolean isAlias() {return is("alias");}
	public boolean isDerivedTable() {return is("derivedtable");}
	public boolean isAggregateFunction() {return is(KW_AGGREGATE);}
	/** Subquery node; an in/notin only when it holds a select or a union (a value list is not a subquery). */
	public boolean isSubquery() {
		if (!is(KW_SUBQUERY))
			return false;
		if (is(KW_IN))
			return node != null && key(node.firstChild()).is("select", "sql");
		return true;
	}

	/** Operator op' such that NOT(a op b) is a op' b. */
	public String getInverseOperator() {
		switch (name.toLowerCase()) {
		case "eq": return "ne";
		case "ne": return "eq";
		case "lt": return "ge";
		case "ge": return "lt";
		case "gt": return "le";
		case "le": return "gt";
		default: throw new QueryException("Keyword.getInverseOperator: no inverse operator for " + name);
		}
	}
}
