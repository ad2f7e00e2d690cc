// Small stand-in replacement of an outside library, written from the callers.
package giis.tdrules.query;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import giis.portable.xml.tiny.XNode;
import giis.tdrules.query.io.Keyword;
import giis.tdrules.query.io.QueryWriter;
import giis.tdrules.query.xml.XHIterator;
import giis.tdrules.query.xml.XNodeList;

/**
 * A query block over its root node of the xml tree (a statement, union branch, derived table or
 * subquery). It keeps no state but the root: every getter reads the tree.
 */
public class Query {
	private XNode root;
	private String[] dataTypes; // type names, never taken as columns

	public Query(XNode root, String[] dataTypes) {
		this.root = root;
		this.dataTypes = dataTypes;
	}

	public XNode getRoot() {
		return root;
	}
	public XNode getXML() {
		return root;
	}
	/** Keeps the root element (name, attributes, place) and replaces its children by those of newRoot. */
	public void replaceRoot(XNode newRoot) {
		if (newRoot == root)
			return;
		while (root.firstChild() != null)
			root.removeChild(root.firstChild());
		while (newRoot.firstChild() != null)
			root.appendChild(newRoot.firstChild());
	}
	/** Nothing is cached from the tree, so there is nothing to refresh after it changes. */
	public void fillAttributes(XNode root, boolean b) {
		// no cached state
	}
	public Query cloneQuery() {
		return new Query(root.cloneNode(), dataTypes);
	}

	public XNode getSelect() {
		return getClause("select");
	}
	public XNode getFrom() {
		return getClause("from");
	}
	public XNode getWhere() {
		return getClause("where");
	}
	public XNode getGroupBy() {
		return getClause("groupby");
	}
	public XNode getHaving() {
		return getClause("having");
	}
	public XNode getOrderBy() {
		return getClause("orderby");
	}
	public XNode getView() {
		return getClause("view");
	}
	private XNode getClause(String name) {
		List<XNode> clauses = root.getChildren(name);
		return clauses.isEmpty() ? null : clauses.get(0);
	}
	/** Makes the node the order by clause (null removes it). */
	public void setOrderBy(XNode orderBy) {
		if (orderBy != null && orderBy.parent() == root)
			return;
		removeClause("orderby");
		if (orderBy != null)
			root.appendChild(orderBy);
	}
	public void removeClause(String name) {
		root.removeChild(getClause(name));
	}
	/** A view (CREATE VIEW header) becomes its select, marked with the attribute type="view". */
	public void transformToEquivalentSelect() {
		XNode view = getView();
		if (view == null)
			return;
		root.removeChild(view);
		root.setAttribute("type", "view");
	}

	public String getSQL() {
		return new QueryWriter().getSql(root);
	}
	public String getInnerSQL() {
		return new QueryWriter().getInnerSql(root);
	}
	public String getFormattedSQL() {
		return new QueryWriter(true).getSql(root);
	}

	public XNodeList getSelectFields() {
		return getClauseFields(getSelect());
	}
	public XNodeList getGroupByFields() {
		return getClauseFields(getGroupBy());
	}
	/** Expressions of the order by items (inside asc/desc). */
	public XNodeList getOrderByFields() {
		XNodeList items = getClauseFields(getOrderBy());
		XNodeList fields = new XNodeList();
		for (int i = 0; i < items.size(); i++)
			fields.add(Keyword.key(items.get(i)).is("asc", "desc") ? items.get(i).firstChild() : items.get(i));
		return fields;
	}
	/** Items of a list clause: the first node and each node after a coma (aliases decorate them). */
	public static XNodeList getClauseFields(XNode clause) {
		XNodeList fields = new XNodeList();
		if (clause == null)
			return fields;
		boolean itemStart = true;
		for (XNode node = clause.firstChild(); node != null; node = node.nextSibling()) {
			if (itemStart)
				fields.add(node);
			itemStart = Keyword.key(node).is("coma");
		}
		return fields;
	}
	/** Each select item by the lower case name it exposes (alias, else its sql and bare column name). */
	public Map<String, XNode> getSelectListAsMap() {
		Map<String, XNode> map = new LinkedHashMap<>();
		XNodeList fields = getSelectFields();
		for (int i = 0; i < fields.size(); i++) {
			XNode field = fields.get(i);
			String alias = QueryAlias.getAlias(field);
			if (!"".equals(alias)) {
				map.put(alias.toLowerCase(), field);
				continue;
			}
			String sql = new QueryWriter().getSql(field).toLowerCase();
			map.put(sql, field);
			if (QueryField.field(field).isFieldName() && sql.contains("."))
				map.put(sql.substring(sql.lastIndexOf('.') + 1), field);
		}
		return map;
	}
	/** Gives the alias prefix+i (i = item position) to every select item that has none. */
	public void ensureSelectFieldsAlias(String prefix) {
		XNodeList fields = getSelectFields();
		for (int i = 0; i < fields.size(); i++)
			if (!QueryAlias.hasAlias(fields.get(i)))
				QueryAlias.setAlias(fields.get(i), true, prefix + i);
	}
	public String getQueryAlias() {
		return QueryAlias.getAlias(root);
	}

	public void assertNotUnion() {
		if (isUnion())
			throw new QueryException("Query: operation not allowed on a union");
	}
	/** A union root holds its branches as sql children. */
	public boolean isUnion() {
		return !root.getChildren("sql").isEmpty();
	}
	public XNodeList getUnionQueries() {
		XNodeList branches = new XNodeList();
		for (XNode branch : root.getChildren("sql"))
			branches.add(branch);
		return branches;
	}
	public boolean isSubquery() {
		return Keyword.key(root).isSubquery();
	}
	public boolean isDerivedTable() {
		return Keyword.key(root).isDerivedTable();
	}
	public boolean isExistsSubquery() {
		return Keyword.key(root).is(Keyword.KW_EXISTS);
	}
	public boolean isNegatedSubquery() {
		return Keyword.key(root).is("notin", "notexists");
	}
	/** Subquery used as a value: scalar, in or quantified (not exists). */
	public boolean isScalarSubquery() {
		Keyword key = Keyword.key(root);
		return key.is(Keyword.KW_SCALAR_SUBQUERY) || key.is(Keyword.KW_IN) || key.is(Keyword.KW_QUANTIFIED_SUBQUERY);
	}
	/** Group by or having, or an aggregate (not a window one) in the select list. */
	public boolean hasGroups() {
		if (getGroupBy() != null || getHaving() != null)
			return true;
		XNodeList aggregates = getClauseAggregateFunctions(getSelect());
		for (int i = 0; i < aggregates.size(); i++)
			if (!Keyword.key(aggregates.get(i).nextSibling()).is("over"))
				return true;
		return false;
	}
	public boolean hasSubqueries() {
		return getAllSubqueryReferences().size() > 0;
	}

	/**
	 * Table references of this block in from order: table text nodes and derived tables, with the
	 * right tables of the joins. includeSubqueries adds those of the subqueries in where and having.
	 */
	public XNodeList getTableReferences(boolean expandJoins, boolean includeSubqueries) {
		XNodeList tables = new XNodeList();
		XNode from = getFrom();
		for (XNode node = from == null ? null : from.firstChild(); node != null; node = node.nextSibling()) {
			if (isTableReference(node))
				tables.add(node);
			else if (expandJoins && isJoin(node) && isTableReference(node.firstChild()))
				tables.add(node.firstChild());
		}
		if (includeSubqueries) {
			XNodeList subqueries = getSubqueryReferences(false, true, true);
			for (int i = 0; i < subqueries.size(); i++)
				tables.add(new Query(subqueries.get(i), dataTypes).getTableReferences(expandJoins, true));
		}
		return tables;
	}
	public XNodeList getTableReferences() {
		return getTableReferences(true, false);
	}
	public XNodeList getAllTableReferences() {
		return getTableReferences(true, false);
	}
	/** Exposed names (alias, else table) of the table references of this block. */
	public List<String> getTableReferencesByTableName(boolean b) {
		List<String> names = new ArrayList<>();
		XNodeList tables = getTableReferences(true, false);
		for (int i = 0; i < tables.size(); i++)
			names.add(getTableName(tables.get(i)));
		return names;
	}
	/**
	 * Names of the tables used anywhere in the tree without repetitions: those of this block first,
	 * then the others as found.
	 */
	public List<String> getAllTableNames() {
		List<String> names = new ArrayList<>();
		addTableNames(root, names);
		XHIterator xhi = new XHIterator(root);
		while (xhi.hasNext())
			if (Keyword.key(xhi.getNode()).is("from"))
				addTableNames(xhi.getNode().parent(), names);
		return names;
	}
	private void addTableNames(XNode block, List<String> names) {
		XNodeList tables = new Query(block, dataTypes).getTableReferences(true, false);
		for (int i = 0; i < tables.size(); i++)
			if (tables.get(i).isText() && !containsIgnoreCase(names, tables.get(i).value()))
				names.add(tables.get(i).value());
	}
	private static boolean containsIgnoreCase(List<String> names, String name) {
		for (String item : names)
			if (item.equalsIgnoreCase(name))
				return true;
		return false;
	}
	/** Exposed name of a table reference: its alias, else its text. */
	public static String getTableName(XNode table) {
		String alias = QueryAlias.getAlias(table);
		if (!"".equals(alias) || table.isElement())
			return alias;
		return table.value();
	}
	public XNodeList getJoinsAll() {
		XNodeList joins = new XNodeList();
		XNode from = getFrom();
		for (XNode node = from == null ? null : from.firstChild(); node != null; node = node.nextSibling())
			if (isJoin(node))
				joins.add(node);
		return joins;
	}
	public XNodeList getOnList() {
		XNodeList ons = new XNodeList();
		XNodeList joins = getJoinsAll();
		for (int i = 0; i < joins.size(); i++)
			if (QueryJoin.hasOnClause(joins.get(i)))
				ons.add(QueryJoin.getOnClause(joins.get(i)));
		return ons;
	}
	private static boolean isTableReference(XNode node) {
		return node != null && (node.isText() || Keyword.key(node).isDerivedTable());
	}
	private static boolean isJoin(XNode node) {
		return Keyword.key(node).is("innerjoin", "leftjoin", "rightjoin", "fulljoin", "crossjoin");
	}

	/**
	 * Subqueries of this block (not those nested in them or in derived tables) in the select,
	 * where and having clauses as chosen.
	 */
	public XNodeList getSubqueryReferences(boolean inSelect, boolean inWhere, boolean inHaving) {
		XNodeList subqueries = new XNodeList();
		if (inSelect)
			addSubqueries(getSelect(), subqueries, false);
		if (inWhere)
			addSubqueries(getWhere(), subqueries, false);
		if (inHaving)
			addSubqueries(getHaving(), subqueries, false);
		return subqueries;
	}
	/** Every subquery below the root at any depth, in pre-order, not looking in select lists. */
	public XNodeList getAllSubqueryReferences() {
		XNodeList subqueries = new XNodeList();
		for (XNode child = root.firstChild(); child != null; child = child.nextSibling())
			addSubqueries(child, subqueries, true);
		return subqueries;
	}
	private static void addSubqueries(XNode node, XNodeList subqueries, boolean deep) {
		if (node == null)
			return;
		Keyword key = Keyword.key(node);
		if (key.isSubquery())
			subqueries.add(node);
		if (deep ? key.is("select") : key.isSubquery() || key.isDerivedTable())
			return;
		for (XNode child = node.firstChild(); child != null; child = child.nextSibling())
			addSubqueries(child, subqueries, deep);
	}
	/**
	 * A query for each block at or under the node (itself, union branches, derived tables and
	 * subqueries anywhere), innermost first. The callers ask always for all of them.
	 */
	public List<Query> getAllQueries(XNode root, boolean deep, boolean withDerived) {
		List<Query> queries = new ArrayList<>();
		addQueries(root, root, queries);
		return queries;
	}
	public List<Query> getAllQueries(XNode root) {
		return getAllQueries(root, true, true);
	}
	private void addQueries(XNode node, XNode top, List<Query> queries) {
		for (XNode child = node.firstChild(); child != null; child = child.nextSibling())
			addQueries(child, top, queries);
		Keyword key = Keyword.key(node);
		if (node == top || key.is("sql") || key.isDerivedTable() || key.isSubquery())
			queries.add(new Query(node, dataTypes));
	}

	/** Column names in the clause (itself included), not in aliases, table positions or nested blocks. */
	public XNodeList getClauseColumns(XNode clause) {
		return getColumns(clause, false);
	}
	public XNodeList getExpressionFieldNames(XNode expression) {
		return getColumns(expression, false);
	}
	/** Column names of the whole tree. */
	public XNodeList getAllColumnReferences() {
		return getColumns(root, true);
	}
	private XNodeList getColumns(XNode start, boolean enterBlocks) {
		XNodeList columns = new XNodeList();
		XHIterator xhi = new XHIterator(start);
		while (xhi.hasNext()) {
			XNode node = xhi.getNode();
			Keyword key = Keyword.key(node);
			if (node.isText()) {
				if (!isTablePosition(node) && QueryField.field(node).isFieldName() && !isDataType(node.value()))
					columns.add(node);
			} else if (key.is("alias", "view") || node != start && !enterBlocks && (key.isDerivedTable() || key.isSubquery())) {
				xhi.skipChildren();
			}
		}
		return columns;
	}
	private static boolean isTablePosition(XNode text) {
		XNode parent = text.parent();
		return Keyword.key(parent).is("from") || isJoin(parent) && parent.firstChild() == text;
	}
	private boolean isDataType(String name) {
		for (String type : dataTypes)
			if (type.equalsIgnoreCase(name.trim()))
				return true;
		return false;
	}
	/** Nodes in the clause (itself included, not inside subqueries) with one of the operators as a child. */
	public XNodeList getClauseRelationalExpressions(XNode clause, String[] operators) {
		XNodeList expressions = new XNodeList();
		XHIterator xhi = new XHIterator(clause);
		while (xhi.hasNext()) {
			XNode node = xhi.getNode();
			if (node != clause && Keyword.key(node).isSubquery()) {
				xhi.skipChildren();
				continue;
			}
			for (XNode child = node.firstChild(); child != null; child = child.nextSibling())
				if (Keyword.key(child).is(operators)) {
					expressions.add(node);
					break;
				}
		}
		return expressions;
	}
	/** Aggregates in the clause in pre-order, not looking inside aggregates or subqueries. */
	public XNodeList getClauseAggregateFunctions(XNode clause) {
		XNodeList aggregates = new XNodeList();
		addAggregates(clause, aggregates);
		return aggregates;
	}
	/** The clause item that holds each aggregate of getClauseAggregateFunctions (same index). */
	public XNodeList getClauseAggregateExpressions(XNode clause) {
		XNodeList expressions = new XNodeList();
		XNodeList items = getClauseFields(clause);
		for (int i = 0; i < items.size(); i++) {
			XNodeList aggregates = new XNodeList();
			addAggregates(items.get(i), aggregates);
			for (int j = 0; j < aggregates.size(); j++)
				expressions.add(items.get(i));
		}
		return expressions;
	}
	private static void addAggregates(XNode node, XNodeList aggregates) {
		if (node == null)
			return;
		Keyword key = Keyword.key(node);
		if (key.isAggregateFunction()) {
			aggregates.add(node);
			return;
		}
		if (key.isSubquery())
			return;
		for (XNode child = node.firstChild(); child != null; child = child.nextSibling())
			addAggregates(child, aggregates);
	}
	/** Keyword of the first aggregate at or below the node (not in subqueries), empty if none. */
	public static Keyword getAggregateFunction(XNode node) {
		XNodeList aggregates = new XNodeList();
		addAggregates(node, aggregates);
		XNode first = aggregates.size() == 0 ? null : aggregates.get(0);
		return Keyword.key(first);
	}
	public static boolean hasAggregateFunctions(XNode node) {
		return getAggregateFunction(node).getXML() != null;
	}
	/**
	 * Some element at or below the node (not in subqueries) has an arithmetic operator or coma as
	 * a child; with conditionOps also a relational or logical operator.
	 */
	public static boolean hasNaryExpression(XNode node, boolean conditionOps) {
		XHIterator xhi = new XHIterator(node);
		while (xhi.hasNext()) {
			XNode current = xhi.getNode();
			if (current != node && Keyword.key(current).isSubquery()) {
				xhi.skipChildren();
				continue;
			}
			for (XNode child = current.firstChild(); child != null; child = child.nextSibling()) {
				Keyword key = Keyword.key(child);
				if (key.is(Keyword.KW_ARITHMETIC_OP) || key.is("coma")
						|| conditionOps && (key.is(Keyword.KW_RELATIONAL_OP) || key.is(Keyword.KW_LOGICAL_OP)))
					return true;
			}
		}
		return false;
	}
	/** A sibling of the node is a relational operator. */
	public static boolean isInRelationalExpression(XNode node) {
		if (node == null || node.parent() == null)
			return false;
		for (XNode sibling = node.parent().firstChild(); sibling != null; sibling = sibling.nextSibling())
			if (sibling != node && Keyword.key(sibling).is(Keyword.KW_RELATIONAL_OP))
				return true;
		return false;
	}
	/** The relational operator before the subquery root, or before its nearest ancestor that has one. */
	public XNode getSubqueryLeftPredicate() {
		for (XNode node = root; node != null; node = node.parent())
			if (Keyword.key(node.previousSibling()).is(Keyword.KW_RELATIONAL_OP))
				return node.previousSibling();
		return null;
	}
}
