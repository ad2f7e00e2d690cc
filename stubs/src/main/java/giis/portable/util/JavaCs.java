// Small stand-in replacement of an outside library, written from its callers in this project.
package giis.portable.util;

/**
 * String utilities
 */
public class JavaCs {
	private JavaCs() {
	}
	/**
	 * Case-insensitive comparison, true if both are null
	 */
	public static boolean equalsIgnoreCase(String a, String b) {
		if (a == null || b == null)
			return a == b;
		return a.equalsIgnoreCase(b);
	}
}
