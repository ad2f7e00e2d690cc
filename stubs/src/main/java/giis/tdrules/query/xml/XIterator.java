// Small stand-in replacement of an outside library, written from the callers.
package giis.tdrules.query.xml;

import giis.portable.xml.tiny.XNode;

/**
 * Iterates the direct children of a node (text included). Each hasNext() advances, computing the
 * next node from the current one, so the loop body may edit the tree around the current node.
 */
public class XIterator {
	protected XNode root;
	protected XNode current;
	private boolean started;
	private boolean removed;
	private XNode afterRemoved;

	public XIterator(XNode parent) {root = parent;}

	/** Advances to the next node and says whether there is one. */
	public boolean hasNext() {
		if (removed) {
			current = afterRemoved;
			removed = false;
		} else if (!started) {
			started = true;
			current = first();
		} else if (current != null) {
			current = next(false);
		}
		return current != null;
	}
	public XNode getNode() {return current;}
	/** Detaches the current node; the iteration goes on where it would after its subtree. */
	public void removeNode() {
		afterRemoved = next(true);
		current.parent().removeChild(current);
		removed = true;
	}

	protected XNode first() {return root == null ? null : root.firstChild();}
	/** The node after the current one; skip tells not to enter the current node. */
	protected XNode next(boolean skip) {return current.nextSibling();}
}
