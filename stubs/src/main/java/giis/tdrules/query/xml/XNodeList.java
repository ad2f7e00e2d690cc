// Small stand-in replacement of an outside library, written from the callers.
package giis.tdrules.query.xml;

import java.util.ArrayList;
import java.util.List;

import giis.portable.xml.tiny.XNode;

/**
 * Ordered list of nodes (null items allowed).
 */
public class XNodeList {
	private final List<XNode> items = new ArrayList<>();

	public XNode get(int index) {return items.get(index);}
	public int size() {return items.size();}
	public void add(XNode node) {items.add(node);}
	/** Appends all items of the other list. */
	public void add(XNodeList list) {items.addAll(list.items);}
	public void set(int index, XNode node) {items.set(index, node);}
	@Override
	public String toString() {return items.toString();}
}
