// Small stand-in replacement of an outside library, written from its callers in this project.
package giis.tdrules.store.ids;

/**
 * Base of the identifiers made of dotted parts
 */
public abstract class SimpleIdentifier {
	/**
	 * Text of one part for output: trimmed, quotes kept as written and none added, so an unquoted
	 * name stays unquoted and the dbms folds its case
	 */
	protected String processIdentifier(String name, boolean processQuotes) {
		return name.trim();
	}
}
