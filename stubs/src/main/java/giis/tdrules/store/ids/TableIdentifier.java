// Small stand-in replacement of an outside library, written from its callers in this project.
package giis.tdrules.store.ids;

/**
 * Table name with optional catalog and schema: [[cat.]sch.]tab, parts may be "quoted" (kept as written)
 */
public class TableIdentifier extends SimpleIdentifier {
	private String cat;
	private String sch;
	private String tab;

	/**
	 * Parts missing in name are taken from the default catalog and schema
	 */
	public TableIdentifier(String defCat, String defSch, String name, boolean processQuotes) {
		String[] parts = Quotation.splitQuotedRight(name, '"', '"', '.', 3);
		cat = part(parts[0], defCat, processQuotes);
		sch = part(parts[1], defSch, processQuotes);
		tab = part(parts[2], "", processQuotes);
	}
	public TableIdentifier(String name, boolean processQuotes) {
		this("", "", name, processQuotes);
	}
	private String part(String value, String def, boolean processQuotes) {
		if (value == null)
			return def == null ? "" : def.trim();
		return processIdentifier(value, processQuotes);
	}
	public String getCat() {
		return cat;
	}
	public String getSch() {
		return sch;
	}
	public String getTab() {
		return tab;
	}
	/**
	 * [cat.][sch.]tab where empty parts are filled from the arguments, empty parts are omitted
	 */
	public String getDefaultQualifiedTableName(String defCat, String defSch) {
		return qualify("".equals(cat) ? defCat : cat, "".equals(sch) ? defSch : sch, tab);
	}
	/**
	 * [cat.][sch.]tab, empty parts are omitted
	 */
	public String getFullQualifiedTableName() {
		return qualify(cat, sch, tab);
	}
	private static String qualify(String cat, String sch, String tab) {
		StringBuilder sb = new StringBuilder();
		if (cat != null && !"".equals(cat))
			sb.append(cat).append(".");
		if (sch != null && !"".equals(sch))
			sb.append(sch).append(".");
		return sb.append(tab).toString();
	}
}
