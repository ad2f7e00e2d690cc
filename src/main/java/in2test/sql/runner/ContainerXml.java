package in2test.sql.runner;

import giis.portable.xml.tiny.XNode;

import java.util.List;

/**
 * An xml document made of sections (the children of the root), the first one being the version.
 * It wraps the root node without copying it.
 */
public class ContainerXml {
	protected XNode root;

	public ContainerXml(String xml) {
		this(new XNode(xml));
	}
	public ContainerXml(XNode root) {
		this.root = root;
	}
	/**
	 * A new document <rootName><version>version[<development/>]</version></rootName>
	 */
	public static ContainerXml getNew(String rootName, String version, boolean development) {
		ContainerXml container = new ContainerXml(new XNode("<" + rootName + "/>"));
		XNode xVersion = container.addSection("version", version);
		if (development)
			xVersion.appendChild("development");
		return container;
	}
	/**
	 * Appends the section <name>text</name> to the root and returns it
	 */
	public XNode addSection(String name, String text) {
		XNode section = root.appendChild(name);
		section.setInnerText(text);
		return section;
	}
	public XNode toXNode() {
		return root;
	}
	/**
	 * The section with this name, null if absent
	 */
	protected XNode getSection(String name) {
		List<XNode> sections = root.getChildren(name);
		return sections.isEmpty() ? null : sections.get(0);
	}
	public String getSectionText(String name) {
		XNode section = getSection(name);
		return section == null ? "" : section.innerText();
	}
	public XNode getErrorSection() {
		return getSection("error");
	}
	public String getErrorSectionText() {
		return getSectionText("error");
	}
	/**
	 * The version text, "" if none; with development, marked when it is a development version
	 */
	public String getVersion(boolean development) {
		XNode xVersion = getSection("version");
		if (xVersion == null)
			return "";
		String version = xVersion.innerText();
		if (development && !xVersion.getChildren("development").isEmpty())
			version += " (development)";
		return version;
	}
}
