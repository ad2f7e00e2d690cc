// Small stand-in replacement of an outside library, written from its callers in this project.
package giis.tdrules.store.ids;

/**
 * Column name qualified by an optional table: [[[cat.]sch.]tab.]col.
 * Any other text (literals, numbers, parameters) is taken as an unqualified column
 */
public class ColumnIdentifier extends SimpleIdentifier {
	private TableIdentifier tabId;
	private String col;

	public ColumnIdentifier(String defCat, String defSch, String name, boolean processQuotes) {
		String text = name.trim();
		if (text.length() == 0 || !(Character.isLetter(text.charAt(0)) || text.charAt(0) == '_' || text.charAt(0) == '"')) {
			col = text;
			tabId = new TableIdentifier(defCat, defSch, "", processQuotes);
			return;
		}
		String[] parts = Quotation.splitQuotedRight(text, '"', '"', '.', 2);
		col = processIdentifier(parts[1], processQuotes);
		tabId = new TableIdentifier(defCat, defSch, parts[0] == null ? "" : parts[0], processQuotes);
	}
	public String getCol() {
		return col;
	}
	public boolean isQualifiedByTable() {
		return !"".equals(tabId.getTab());
	}
	public TableIdentifier getTabId() {
		return tabId;
	}
}
