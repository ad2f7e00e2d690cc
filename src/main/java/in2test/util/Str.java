package in2test.util;

import java.util.ArrayList;
import java.util.List;

/**
 * String utilities (case sensitive)
 */
public class Str {
	private Str() {
	}
	public static boolean isIn(String s, String[] values) {
		if (s == null)
			return false;
		for (String value : values)
			if (s.equals(value))
				return true;
		return false;
	}
	public static String listToString(String[] items, String sep) {
		return String.join(sep, items);
	}
	public static String listToString(List<?> items, String sep) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < items.size(); i++)
			sb.append(i == 0 ? "" : sep).append(String.valueOf(items.get(i)));
		return sb.toString();
	}
	/**
	 * Splits at each occurrence of the literal separator
	 */
	public static String[] split(String s, String sep) {
		List<String> items = new ArrayList<>();
		int start = 0;
		int pos;
		while ((pos = s.indexOf(sep, start)) >= 0) {
			items.add(s.substring(start, pos));
			start = pos + sep.length();
		}
		items.add(s.substring(start));
		return items.toArray(new String[0]);
	}
	public static String replace(String s, String find, String repl) {
		return s.replace(find, repl);
	}
	/**
	 * True if the name starts as an identifier (a letter or a quoted name), not as a literal
	 */
	public static boolean beginsWithChar(String name) {
		if (name == null || name.length() == 0)
			return false;
		char c = name.charAt(0);
		return Character.isLetter(c) || c == '"';
	}
	public static String[] concat(String... items) {
		return items;
	}
}
