// Small stand-in replacement of an outside library, written from the callers.
package giis.tdrules.query;

import java.util.regex.Pattern;

import giis.portable.xml.tiny.XNode;
import giis.tdrules.query.io.Keyword;
import giis.tdrules.query.io.QueryWriter;
import giis.tdrules.query.xml.XNodeList;

/**
 * A select item or table reference of the query tree (the node, its alias is the next sibling).
 */
public class QueryField {
	private static final String IDENT = "([A-Za-z_][A-Za-z0-9_$#]*|\"[^\"]*\"|\\[[^\\]]*\\]|`[^`]*`)";
	private static final Pattern FIELD_NAME = Pattern.compile(IDENT + "(\\." + IDENT + ")*");
	// Words that look like identifiers but are values
	private static final String[] NOT_FIELDS = {"NULL", "TRUE", "FALSE", "UNKNOWN", "DEFAULT", "ROWNUM", "ROWID",
			"SYSDATE", "SYSTIMESTAMP", "CURRENT_DATE", "CURRENT_TIME", "CURRENT_TIMESTAMP", "LOCALTIME", "LOCALTIMESTAMP",
			"USER", "CURRENT_USER", "SESSION_USER"};

	private XNode node;

	public QueryField(XNode node) {
		this.node = node;
	}
	public static QueryField field(XNode node) {
		return new QueryField(node);
	}

	public String getAlias() {
		return QueryAlias.getAlias(node);
	}
	public boolean hasAlias() {
		return QueryAlias.hasAlias(node);
	}
	public void setAlias(boolean useAs, String alias) {
		QueryAlias.setAlias(node, useAs, alias);
	}

	/** A text node with a plain or qualified identifier (not a literal, parameter or value word). */
	public boolean isFieldName() {
		if (node == null || !node.isText())
			return false;
		String text = node.value().trim();
		if (!FIELD_NAME.matcher(text).matches())
			return false;
		for (String word : NOT_FIELDS)
			if (word.equalsIgnoreCase(text))
				return false;
		return true;
	}
	public boolean isAggregate() {
		return node != null && node.isElement() && Keyword.key(node).is(Keyword.KW_AGGREGATE);
	}
	/** The expression node: for an alias element, the node that it aliases. */
	public XNode getFieldNode() {
		if (Keyword.key(node).isAlias())
			return node.previousSibling();
		return node;
	}
	/** Sql of the node followed by its alias, if any (e.g. a table and its alias for a FROM). */
	public String getNameAndAlias() {
		String alias = getAlias();
		return new QueryWriter().getSql(node) + ("".equals(alias) ? "" : " " + alias);
	}

	/** The table whose exposed name is the qualifier of the field, null if unqualified or not found. */
	public static XNode getQualifiedItemMatchingTable(String field, XNodeList tables) {
		int dot = field.lastIndexOf('.');
		if (dot < 0)
			return null;
		String qualifier = field.substring(0, dot).trim();
		for (int i = 0; i < tables.size(); i++)
			if (qualifier.equalsIgnoreCase(Query.getTableName(tables.get(i))))
				return tables.get(i);
		return null;
	}
}
