package in2test.sql.runner;

import in2test.util.sql.Data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The parameter sets (name to value) of a query, with a cursor that starts on the first set.
 * hasNext() tells whether the cursor is on a set: moveFirst(); while (hasNext()) {...; moveNext();}
 */
public class DataParameters {
	private final List<Map<String, String>> sets;
	private int current = 0;

	public DataParameters(List<Map<String, String>> sets) {
		this.sets = sets == null ? new ArrayList<>() : sets;
	}
	public static boolean isEmpty(DataParameters param) {
		return param == null || param.sets.isEmpty();
	}
	/**
	 * A new cursor over the same sets, on the first set
	 */
	public DataParameters cloneParameters() {
		return new DataParameters(sets);
	}
	public void moveFirst() {
		current = 0;
	}
	public boolean hasNext() {
		return current < sets.size();
	}
	public void moveNext() {
		current++;
	}
	/**
	 * The current set, empty when there is none
	 */
	public Map<String, String> getMap() {
		return hasNext() ? sets.get(current) : new HashMap<>();
	}
	/**
	 * The sql with the values of the current set written as literals in place of their markers
	 */
	public String apply(String sql) {
		Map<String, String> map = getMap();
		return Data.replaceParameters(sql, map, name -> {
			String value = map.get(name);
			return value == null ? "NULL" : "'" + value.replace("'", "''") + "'";
		});
	}
}
