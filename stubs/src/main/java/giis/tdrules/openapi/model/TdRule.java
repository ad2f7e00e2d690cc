// Small stand-in replacement of an outside library, written from the callers.
package giis.tdrules.openapi.model;

/**
 * A coverage rule or mutant: the query that states it and how it was made
 */
public class TdRule {
	private String id;
	private String category;
	private String type;
	private String subtype;
	private String location;
	private String query;
	private String description;

	public TdRule(String id, String category, String type, String subtype, String location, String query,
			String description) {
		this.id = id;
		this.category = category;
		this.type = type;
		this.subtype = subtype;
		this.location = location;
		this.query = query;
		this.description = description;
	}
	public String getId() {
		return id;
	}
	public String getCategory() {
		return category;
	}
	public String getType() {
		return type;
	}
	public String getSubtype() {
		return subtype;
	}
	public String getLocation() {
		return location;
	}
	public String getQuery() {
		return query;
	}
	public String getDescription() {
		return description;
	}
}
