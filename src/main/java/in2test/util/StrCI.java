package in2test.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String utilities (case insensitive)
 */
public class StrCI {
	private StrCI() {
	}
	public static int indexOf(String s, String find) {
		return s.toLowerCase().indexOf(find.toLowerCase());
	}
	public static String replace(String s, String find, String repl) {
		return Pattern.compile(Pattern.quote(find), Pattern.CASE_INSENSITIVE).matcher(s).replaceAll(Matcher.quoteReplacement(repl));
	}
	public static boolean isIn(String s, String[] values) {
		for (String value : values)
			if (s != null && s.equalsIgnoreCase(value))
				return true;
		return false;
	}
	/**
	 * Keeps the first occurrence of each item, in the original order
	 */
	public static String[] removeDuplicates(String[] list) {
		List<String> items = new ArrayList<>();
		for (String item : list)
			if (!isIn(item, items.toArray(new String[0])))
				items.add(item);
		return items.toArray(new String[0]);
	}
	/**
	 * Returns the list without the items that are in toRemove
	 */
	public static String[] remove(String[] toRemove, String[] list) {
		List<String> items = new ArrayList<>();
		for (String item : list)
			if (!isIn(item, toRemove))
				items.add(item);
		return items.toArray(new String[0]);
	}
}
