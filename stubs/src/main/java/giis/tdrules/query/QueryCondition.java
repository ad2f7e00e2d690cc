// Small stand-in replacement of an outside library, written from the callers.
package giis.tdrules.query;

import giis.portable.xml.tiny.XNode;
import giis.tdrules.query.io.Keyword;
import giis.tdrules.query.xml.XNodeList;

/**
 * A condition of the query tree: a node whose children are the terms and operators, e.g. a where
 * clause or an hpar holding [left, operator, right].
 */
public class QueryCondition {
	protected XNode condNode;

	public QueryCondition(XNode condNode) {
		this.condNode = condNode;
	}
	public static QueryCondition cond(XNode condNode) {
		return new QueryCondition(condNode);
	}

	public XNode getCondNode() {
		return condNode;
	}

	/** Name of the first logical operator (and, or) among the siblings of the node, "" if none. */
	public String getConditionLogicalType() {
		if (condNode == null || condNode.parent() == null)
			return "";
		for (XNode node = condNode.parent().firstChild(); node != null; node = node.nextSibling())
			if (Keyword.key(node).is(Keyword.KW_LOGICAL_OP))
				return node.name();
		return "";
	}
	/** Children that are not logical operators. */
	public XNodeList getTerms() {
		XNodeList terms = new XNodeList();
		for (XNode node = condNode.firstChild(); node != null; node = node.nextSibling())
			if (!Keyword.key(node).is(Keyword.KW_LOGICAL_OP))
				terms.add(node);
		return terms;
	}
	public XNodeList getTermsAndOperators() {
		XNodeList all = new XNodeList();
		for (XNode node = condNode.firstChild(); node != null; node = node.nextSibling())
			all.add(node);
		return all;
	}
	/** Terms and logical operators alternate, with at least one operator. */
	public boolean isAndOrPrimitiveExpression() {
		XNodeList all = getTermsAndOperators();
		if (all.size() < 3 || all.size() % 2 == 0)
			return false;
		for (int i = 0; i < all.size(); i++)
			if (Keyword.key(all.get(i)).is(Keyword.KW_LOGICAL_OP) != (i % 2 == 1))
				return false;
		return true;
	}
	/** Moves down through parentheses that hold a single node. */
	public QueryCondition skipPar() {
		while (Keyword.key(condNode).is("par", "hpar") && condNode.childCount() == 1)
			condNode = condNode.firstChild();
		return this;
	}

	/** Three children with a relational operator in the middle. */
	public boolean isRelational() {
		return isBinary(Keyword.KW_RELATIONAL_OP);
	}
	public boolean isLike() {
		return isBinary("like", "notlike");
	}
	private boolean isBinary(String... operators) {
		return condNode.childCount() == 3 && Keyword.key(getRelationalOperator()).is(operators);
	}
	public boolean isNullPredicate() {
		return Keyword.key(condNode).is(Keyword.KW_NULL_PREDICATE);
	}
	/** A relational condition whose right side is a scalar subquery. */
	public boolean isScalarComparisonCondition() {
		return isRelational() && Keyword.key(getRelationalRight()).is(Keyword.KW_SCALAR_SUBQUERY);
	}
	public XNode getRelationalLeft() {
		return condNode.firstChild();
	}
	public XNode getRelationalOperator() {
		XNode left = getRelationalLeft();
		return left == null ? null : left.nextSibling();
	}
	public XNode getRelationalRight() {
		XNode operator = getRelationalOperator();
		return operator == null ? null : operator.nextSibling();
	}

	/** Subquery nodes in the condition (the node itself included), not looking inside them. */
	public XNodeList getSubqueries() {
		XNodeList subqueries = new XNodeList();
		addSubqueries(condNode, subqueries);
		return subqueries;
	}
	private static void addSubqueries(XNode node, XNodeList subqueries) {
		if (Keyword.key(node).isSubquery()) {
			subqueries.add(node);
			return;
		}
		for (XNode child = node.firstChild(); child != null; child = child.nextSibling())
			addSubqueries(child, subqueries);
	}
}
