// Small stand-in replacement of an outside library, written from the callers.
package giis.portable.xml.tiny;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Lightweight XML node: an element (name, attributes in insertion order, children) or a text node.
 * There is no owner document, so any node can be moved into any tree. Equality is identity.
 */
public class XNode {
	private static final String TEXT = "#text";

	private String name;
	private String text; // null for elements
	// guarded: the display reads the attributes of a summary while tasks set them
	private final Map<String, String> attributes = Collections.synchronizedMap(new LinkedHashMap<>());
	private final List<XNode> children = new ArrayList<>();
	private XNode parent;

	/** Parses an xml document into its root element; whitespace-only text is dropped. */
	public XNode(String xml) {
		XNode root = parse(xml, false).get(0);
		this.name = root.name;
		this.attributes.putAll(root.attributes);
		List<XNode> nodes = new ArrayList<>(root.children);
		root.removeAllChildren();
		for (XNode child : nodes)
			appendChild(child);
	}

	private XNode(String name, String text) {
		this.name = name;
		this.text = text;
	}

	// Parses a document, or a fragment of any number of roots, into a list of detached nodes
	private static List<XNode> parse(String xml, boolean fragment) {
		XNode top = new XNode("top", null);
		DefaultHandler handler = new DefaultHandler() {
			private XNode current = top;
			private StringBuilder chars = new StringBuilder();

			private void flush() {
				if (chars.toString().trim().length() > 0)
					current.appendChild(new XNode(TEXT, chars.toString()));
				chars.setLength(0);
			}
			@Override
			public void startElement(String uri, String localName, String qName, Attributes attrs) {
				flush();
				XNode element = current.appendChild(qName);
				for (int i = 0; i < attrs.getLength(); i++)
					element.setAttribute(attrs.getQName(i), attrs.getValue(i));
				current = element;
			}
			@Override
			public void endElement(String uri, String localName, String qName) {
				flush();
				current = current.parent;
			}
			@Override
			public void characters(char[] ch, int start, int length) {
				chars.append(ch, start, length);
			}
		};
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(fragment ? "<top>" + xml + "</top>" : xml)), handler);
		} catch (Exception e) {
			throw new RuntimeException("XNode: can't parse xml: " + e.getMessage(), e);
		}
		XNode holder = fragment ? top.firstChild() : top;
		List<XNode> nodes = new ArrayList<>(holder.children);
		holder.removeAllChildren();
		return nodes;
	}

	public String name() {return name;}
	/** Renames this element in place. */
	public void setName(String name) {this.name = name;}
	public boolean isElement() {return text == null;}
	public boolean isText() {return text != null;}

	public String value() {return innerText();}
	public void setValue(String value) {setInnerText(value);}
	/** Text of a text node; for an element, the text of all its descendants, no separator. */
	public String innerText() {
		if (isText())
			return text;
		StringBuilder sb = new StringBuilder();
		for (XNode child : children)
			sb.append(child.innerText());
		return sb.toString();
	}
	/** Text node: replaces its text; element: replaces its children by one text node (none for ""). */
	public void setInnerText(String value) {
		if (isText()) {
			text = value;
			return;
		}
		removeAllChildren();
		if (!"".equals(value))
			appendChild(new XNode(TEXT, value));
	}

	public String innerXml() {
		StringBuilder sb = new StringBuilder();
		for (XNode child : children)
			child.write(sb);
		return sb.toString();
	}
	public String outerXml() {
		StringBuilder sb = new StringBuilder();
		write(sb);
		return sb.toString();
	}
	/** Replaces all children by the parsed fragment (may have several roots, or be empty). */
	public void setInnerXml(String xml) {
		List<XNode> nodes = parse(xml, true);
		removeAllChildren();
		for (XNode node : nodes)
			appendChild(node);
	}
	public String toXmlDocument() {return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + outerXml();}
	@Override
	public String toString() {return outerXml();}

	private void write(StringBuilder sb) {
		if (isText()) {
			sb.append(escape(text, false));
			return;
		}
		sb.append('<').append(name);
		synchronized (attributes) {
			for (Map.Entry<String, String> attr : attributes.entrySet())
				sb.append(' ').append(attr.getKey()).append("=\"").append(escape(attr.getValue(), true)).append('"');
		}
		if (children.isEmpty()) {
			sb.append("/>");
			return;
		}
		sb.append('>');
		for (XNode child : children)
			child.write(sb);
		sb.append("</").append(name).append('>');
	}
	private static String escape(String s, boolean quotes) {
		s = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return quotes ? s.replace("\"", "&quot;") : s;
	}

	/** Value of the attribute, "" when absent or on a text node. */
	public String getAttribute(String name) {
		String value = attributes.get(name);
		return value == null ? "" : value;
	}
	public void setAttribute(String name, String value) {attributes.put(name, value);}
	public List<String> getAttributeNames() {return new ArrayList<>(attributes.keySet());}
	/** The attribute if present, else the text of the first child element with this name, else "". */
	public String getElementAtribute(String name) {
		if (attributes.containsKey(name))
			return attributes.get(name);
		List<XNode> elements = getChildren(name);
		return elements.isEmpty() ? "" : elements.get(0).innerText();
	}

	public XNode parent() {return parent;}
	public XNode firstChild() {return children.isEmpty() ? null : children.get(0);}
	public XNode nextSibling() {return sibling(1);}
	public XNode previousSibling() {return sibling(-1);}
	private XNode sibling(int offset) {
		if (parent == null)
			return null;
		int i = parent.children.indexOf(this) + offset;
		return i >= 0 && i < parent.children.size() ? parent.children.get(i) : null;
	}
	public int childCount() {return children.size();}
	/** Direct child elements with this name. */
	public List<XNode> getChildren(String name) {
		List<XNode> elements = new ArrayList<>();
		for (XNode child : children)
			if (child.isElement() && child.name.equals(name))
				elements.add(child);
		return elements;
	}

	// Factories of detached nodes
	public XNode createElement(String name) {return new XNode(name, null);}
	public XNode createText(String text) {return new XNode(TEXT, text);}

	/** Moves the node (detached from its parent if any) to the end of the children; returns it. */
	public XNode appendChild(XNode node) {
		detach(node);
		children.add(node);
		node.parent = this;
		return node;
	}
	public XNode appendChild(String elementName) {return appendChild(createElement(elementName));}
	/** Moves the node to be the previous sibling of this one; returns it. */
	public XNode insertBefore(XNode node) {return insertAt(node, 0);}
	public XNode insertBefore(String elementName) {return insertBefore(createElement(elementName));}
	/** Moves the node to be the next sibling of this one; returns it. */
	public XNode insertAfter(XNode node) {return insertAt(node, 1);}
	private XNode insertAt(XNode node, int offset) {
		detach(node);
		parent.children.add(parent.children.indexOf(this) + offset, node);
		node.parent = parent;
		return node;
	}
	public void removeChild(XNode child) {
		if (child != null && child.parent == this) {
			children.remove(child);
			child.parent = null;
		}
	}
	/** newChild takes the place of oldChild in the parent of oldChild. */
	public void replaceChild(XNode newChild, XNode oldChild) {
		if (newChild == oldChild)
			return;
		detach(newChild);
		XNode target = oldChild.parent;
		target.children.set(target.children.indexOf(oldChild), newChild);
		newChild.parent = target;
		oldChild.parent = null;
	}
	private static void detach(XNode node) {
		if (node.parent != null)
			node.parent.removeChild(node);
	}
	private void removeAllChildren() {
		for (XNode child : children)
			child.parent = null;
		children.clear();
	}

	/** Deep copy, detached. */
	public XNode cloneNode() {
		XNode copy = new XNode(name, text);
		synchronized (attributes) {
			copy.attributes.putAll(attributes);
		}
		for (XNode child : children)
			copy.appendChild(child.cloneNode());
		return copy;
	}
	/** Deep copy of the node, ready to be appended to this tree. */
	public XNode importNode(XNode node) {return node.cloneNode();}
}
