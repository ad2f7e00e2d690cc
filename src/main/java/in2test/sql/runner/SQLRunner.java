package in2test.sql.runner;

import giis.portable.xml.tiny.XNode;

import in2test.util.TimeCounter;
import in2test.util.sql.Data;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Coverage runner: a coverage rule is dead (covered) when its sql returns a row for some parameter
 * set; a mutant is dead (killed) when its rows differ from those of the original query (compared
 * as a multiset) for some parameter set.
 */
public class SQLRunner extends SQLRunnerBase {
	// rows of the original query (row to number of times) for each parameter set, to compare the mutants
	private Map<Map<String, String>, Map<List<Object>, Integer>> originalRows = new HashMap<>();
	private int gain = 0;
	private int loss = 0;

	public SQLRunner(XNode rules) {
		super(rules);
	}
	public SQLRunner(String rules) {
		super(rules);
	}

	@Override
	protected void runBegin(Data db, String sql, DataParameters param) throws SQLException {
		originalRows = new HashMap<>();
		if (rType != RULES_MUTATION)
			return;
		if (DataParameters.isEmpty(param))
			originalRows.put(param.getMap(), getRows(db, sql, param));
		for (param.moveFirst(); param.hasNext(); param.moveNext())
			originalRows.put(param.getMap(), getRows(db, sql, param));
		param.moveFirst();
	}
	@Override
	protected boolean runBody(Data db, String sql, String sqlRuleOriginal, DataParameters param, RuleAttributes attrs,
			String parsedSql, XNode xRule, RuleResult thisResult, int timeout) throws SQLException {
		TimeCounter timer = new TimeCounter();
		if (rType == RULES_MUTATION) {
			Map<List<Object>, Integer> rows = getRows(db, sqlRuleOriginal, param);
			setDatabaseTime(timer.getMilliSeconds());
			return !rows.equals(originalRows.get(param.getMap()));
		}
		ResultSet rs = runnerOpenQuery(db, sqlRuleOriginal, param, timeout, 0, fetchSize);
		setDatabaseTime(timer.getMilliSeconds());
		try {
			return rs.next();
		} finally {
			runnerCloseQuery(db, rs);
		}
	}
	private Map<List<Object>, Integer> getRows(Data db, String sql, DataParameters param) throws SQLException {
		Map<List<Object>, Integer> rows = new HashMap<>();
		ResultSet rs = runnerOpenQuery(db, sql, param, timeout, 0, fetchSize);
		try {
			int columns = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				Object[] row = new Object[columns];
				for (int i = 0; i < columns; i++)
					row[i] = rs.getObject(i + 1);
				rows.merge(Arrays.asList(row), 1, Integer::sum);
			}
		} finally {
			runnerCloseQuery(db, rs);
		}
		return rows;
	}

	public int getCount() {
		return getSummaryValue("count");
	}
	public int getDead() {
		return getSummaryValue("dead");
	}
	public int getErrorCount() {
		return getSummaryValue("errorcount");
	}
	private int getSummaryValue(String name) {
		XNode summary = getSummarySection();
		String value = summary == null ? "" : summary.getAttribute(name);
		return value.equals("") ? 0 : Integer.parseInt(value);
	}
	/**
	 * A line "Rule id: error" for each rule with an error
	 */
	public String getAllErrorsToString() {
		StringBuilder sb = new StringBuilder();
		for (XNode rule : getRules()) {
			String error = rule.getElementAtribute("error");
			if (!error.equals(""))
				sb.append(sb.length() == 0 ? "" : "\n").append("Rule ").append(rule.getElementAtribute("id")).append(": ").append(error);
		}
		return sb.toString();
	}
	/**
	 * The results read from each rule, in document order
	 */
	public List<RuleResult> getAllRuleResults() {
		List<RuleResult> results = new ArrayList<>();
		for (XNode rule : getRules()) {
			RuleResult result = newRuleResult(rule);
			result.read();
			results.add(result);
		}
		return results;
	}
	/**
	 * Compares the rules of this run with those of before (paired by position): sets the gain
	 * (rules dead here and not before) and the loss (dead before and not here), and returns the
	 * notes with the ids of the rules gained and lost
	 */
	public String compareTo(SQLRunner before) {
		List<RuleResult> afterResults = getAllRuleResults();
		List<RuleResult> beforeResults = before.getAllRuleResults();
		gain = 0;
		loss = 0;
		if (afterResults.size() != beforeResults.size())
			return "Different number of rules before (" + beforeResults.size() + ") and after (" + afterResults.size() + ")";
		List<XNode> rules = getRules();
		StringBuilder gained = new StringBuilder();
		StringBuilder lost = new StringBuilder();
		for (int i = 0; i < afterResults.size(); i++) {
			boolean deadAfter = afterResults.get(i).isDead();
			boolean deadBefore = beforeResults.get(i).isDead();
			String id = rules.get(i).getElementAtribute("id");
			if (deadAfter && !deadBefore) {
				gain++;
				gained.append(" ").append(id);
			} else if (deadBefore && !deadAfter) {
				loss++;
				lost.append(" ").append(id);
			}
		}
		String notes = gain > 0 ? "gain:" + gained : "";
		if (loss > 0)
			notes += (notes.equals("") ? "" : ", ") + "loss:" + lost;
		return notes;
	}
	public int getGain() {
		return gain;
	}
	public int getLoss() {
		return loss;
	}
	/**
	 * Releases the rows kept of the original query (the xml is kept)
	 */
	public void close() {
		originalRows = new HashMap<>();
	}
}
