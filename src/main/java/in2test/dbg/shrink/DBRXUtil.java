/*
 * Static helpers that search an XNode tree for elements whose names match any entry of a name
 * list, ignoring case; an empty list never matches.
 */
package in2test.dbg.shrink;

import giis.portable.xml.tiny.XNode;
import giis.tdrules.query.xml.XHIterator;
import giis.tdrules.query.xml.XIterator;

/**
 * Utilities non-shared by DBRXQuery containing DBR XML
 * Useful to keep methods in a class so they are easier to find
 */
public class DBRXUtil {
	static boolean containsElement(XNode node,String[] elements) {
		XHIterator xhi=new XHIterator(node);
		while(xhi.hasNext()) {
			XNode xn=xhi.getNode();
			// Only elements are compared; text nodes are passed over while the iterator keeps
			// walking.
			if(xn.isElement()) {
				for(int i=0;i<elements.length;i++) {
					if(xn.name().equalsIgnoreCase(elements[i])) return true;	
				}
			}		
		}
		return false;
	}

	static XNode getFirstChildElement(XNode node,String[] elements) {
		// Text nodes are leaves with no name to match, so they end this branch.
		if(node.isText()) return null;
		// The node itself is tested before its children, so the result is the first match in
		// depth-first document order, possibly the node passed in.
		if(nodeNameIsIn(node,elements)) return node;
		XIterator xi=new XIterator(node);
		while(xi.hasNext()) {
			XNode ret=getFirstChildElement(xi.getNode(),elements);
			if(ret!=null) return ret;
		}
		return null;
	}

	static boolean nodeNameIsIn(XNode xn,String[] target) {
		for(int i=0;i<target.length;i++) {
			if(xn.name().equalsIgnoreCase(target[i])) return true;	
		}
		
		return false;	
	}

}
