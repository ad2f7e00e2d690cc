// Small stand-in replacement of an outside library, written from the callers.
package giis.tdrules.openapi.model;

/**
 * Column of a TdEntity
 */
public class TdAttribute {
	private String name;
	private boolean notNull;

	public TdAttribute(String name, boolean notNull) {
		this.name = name;
		this.notNull = notNull;
	}
	public String getName() {
		return name;
	}
	public boolean isNotNull() {
		return notNull;
	}
}
