// Small stand-in replacement of an outside library, written from the callers.
package giis.tdrules.openapi.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Table or view of a TdSchema
 */
public class TdEntity {
	private String name;
	private String qualifiedName;
	private List<TdAttribute> attributes = new ArrayList<>();

	public TdEntity(String name, String qualifiedName) {
		this.name = name;
		this.qualifiedName = qualifiedName;
	}
	public String getName() {
		return name;
	}
	public String getQualifiedName() {
		return qualifiedName;
	}
	public List<TdAttribute> getAttributes() {
		return attributes;
	}
	/**
	 * The attribute with this name (quotes and case ignored), null if none
	 */
	public TdAttribute find(String name) {
		for (TdAttribute attribute : attributes)
			if (name.replace("\"", "").equalsIgnoreCase(attribute.getName()))
				return attribute;
		return null;
	}
}
