// Small stand-in replacement of an outside library, written from the callers.
package giis.tdrules.query;

import giis.portable.xml.tiny.XNode;

/**
 * Parts of a join element (innerjoin, leftjoin...), that sits after its left table and holds the
 * right table, its optional alias and the optional on clause.
 */
public class QueryJoin {
	private QueryJoin() {
	}

	public static boolean hasOnClause(XNode join) {
		return getOnClause(join) != null;
	}
	/** The on element of the join, null if none. */
	public static XNode getOnClause(XNode join) {
		for (XNode child = join.firstChild(); child != null; child = child.nextSibling())
			if (child.isElement() && "on".equals(child.name()))
				return child;
		return null;
	}
	public static XNode getRightTable(XNode join) {
		return join.firstChild();
	}
	/** Table before the join: the nearest table reference, or the right table of the previous join. */
	public static XNode getLeftTable(XNode join) {
		for (XNode node = join.previousSibling(); node != null; node = node.previousSibling()) {
			if (node.isText() || "derivedtable".equals(node.name()))
				return node;
			if (node.name().endsWith("join"))
				return getRightTable(node);
		}
		return null;
	}
}
