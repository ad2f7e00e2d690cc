// Small stand-in replacement of an outside library, written from the callers.
package giis.tdrules.query;

import giis.portable.xml.tiny.XNode;
import giis.tdrules.query.io.Keyword;

/**
 * Alias of a select item, table or derived table: the alias element that follows the node
 * (or its over element).
 */
public class QueryAlias {
	private QueryAlias() {
	}

	/** Text of the alias element that follows the node, "" if none. */
	public static String getAlias(XNode node) {
		XNode alias = getAliasNode(node);
		return alias == null ? "" : alias.innerText();
	}
	public static boolean hasAlias(XNode node) {
		return getAliasNode(node) != null;
	}
	/**
	 * Replaces the text of the alias that follows the node, else inserts one right after it.
	 * useAs is not kept: the writer puts AS in the select list only.
	 */
	public static void setAlias(XNode node, boolean useAs, String alias) {
		XNode aliasNode = getAliasNode(node);
		if (aliasNode == null)
			aliasNode = node.insertAfter(node.createElement("alias"));
		aliasNode.setInnerText(alias);
	}
	private static XNode getAliasNode(XNode node) {
		XNode next = node == null ? null : node.nextSibling();
		if (Keyword.key(next).is("over"))
			next = next.nextSibling(); // a window aggregate: the alias follows its over element
		return next != null && next.isElement() && "alias".equals(next.name()) ? next : null;
	}
}
