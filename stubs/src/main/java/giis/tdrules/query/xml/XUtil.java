// Small stand-in replacement of an outside library, written from the callers.
package giis.tdrules.query.xml;

import java.util.List;

import giis.portable.xml.tiny.XNode;

/**
 * Static helpers over nodes.
 */
public class XUtil {
	/** Renames in place and returns the same node. */
	public static XNode renameNode(XNode node, String name) {
		node.setName(name);
		return node;
	}
	/**
	 * First of from, from.parent()... that is an element named as one of names (ignoring case),
	 * null if none. The child is not needed.
	 */
	public static XNode getFirstParent(XNode child, XNode from, String[] names) {
		for (XNode node = from; node != null; node = node.parent())
			if (node.isElement())
				for (String name : names)
					if (node.name().equalsIgnoreCase(name))
						return node;
		return null;
	}
	/** Sibling at this offset (-1 previous, 2 next of next), null if none. */
	public static XNode safeSibling(XNode node, int offset) {
		for (int i = 0; node != null && i < Math.abs(offset); i++)
			node = offset > 0 ? node.nextSibling() : node.previousSibling();
		return node;
	}
	/** Name of the sibling at this offset, "" if none. */
	public static String safeSiblingName(XNode node, int offset) {
		XNode sibling = safeSibling(node, offset);
		return sibling == null ? "" : sibling.name();
	}
	/** Moves all children of source, in order, to the end of target. */
	public static void pushDownChildren(XNode target, XNode source) {
		while (source.firstChild() != null)
			target.appendChild(source.firstChild());
	}
	/** Same as above (callers pass only false). */
	public static void pushDownChildren(XNode target, XNode source, boolean flag) {
		pushDownChildren(target, source);
	}
	/** Replaces the first child element of parent named as child, else appends child; returns child. */
	public static XNode appendOrReplaceChild(XNode parent, XNode child) {
		List<XNode> old = parent.getChildren(child.name());
		if (old.isEmpty())
			return parent.appendChild(child);
		parent.replaceChild(child, old.get(0));
		return child;
	}
}
