// Small stand-in replacement of an outside library, written from its callers in this project.
package giis.tdrules.store.ids;

/**
 * Splitting of identifiers that may contain quoted parts
 */
public class Quotation {
	private Quotation() {
	}
	/**
	 * Splits text at each sep outside open...close quotes into exactly maxParts elements, aligned to
	 * the right: the first element keeps any remaining text and missing leading elements are null.
	 * Quotes are kept. E.g. "a.b.c" in 2 parts gives ["a.b","c"], "b" gives [null,"b"]
	 */
	public static String[] splitQuotedRight(String text, char open, char close, char sep, int maxParts) {
		// positions of the separators outside quotes
		int[] seps = new int[text.length()];
		int count = 0;
		int depth = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (open == close && c == open)
				depth = depth == 0 ? 1 : 0;
			else if (c == open)
				depth++;
			else if (c == close && depth > 0)
				depth--;
			else if (c == sep && depth == 0)
				seps[count++] = i;
		}
		String[] parts = new String[maxParts];
		int end = text.length();
		int part = maxParts - 1;
		for (int s = count - 1; s >= 0 && part > 0; s--) {
			parts[part--] = text.substring(seps[s] + 1, end);
			end = seps[s];
		}
		parts[part] = text.substring(0, end);
		return parts;
	}
}
