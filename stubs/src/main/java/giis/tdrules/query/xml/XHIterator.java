// Small stand-in replacement of an outside library, written from the callers.
package giis.tdrules.query.xml;

import giis.portable.xml.tiny.XNode;

/**
 * Pre-order walk of a subtree, the start node first, never leaving the start node.
 */
public class XHIterator extends XIterator {
	private boolean skipChildren;

	public XHIterator(XNode start) {super(start);}

	/** The next step does not enter the current node. */
	public void skipChildren() {skipChildren = true;}
	/** Renames the current element in place. */
	public XNode renameNode(String name) {return XUtil.renameNode(current, name);}

	@Override
	protected XNode first() {return root;}
	@Override
	protected XNode next(boolean skip) {
		boolean enter = !skip && !skipChildren;
		skipChildren = false;
		if (enter && current.firstChild() != null)
			return current.firstChild();
		for (XNode node = current; node != null && node != root; node = node.parent())
			if (node.nextSibling() != null)
				return node.nextSibling();
		return null;
	}
}
