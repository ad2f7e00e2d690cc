package in2test.sql.runner;

import giis.portable.xml.tiny.XNode;

import in2test.util.In2testException;
import in2test.util.Log;
import in2test.util.TimeCounter;
import in2test.util.sql.Data;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs each rule of a rules xml against a database and writes the results of every rule (as
 * attributes of the rule element) and their sum (in the summary section) into the same xml.
 * run is the template method; subclasses implement runBody (one rule and one parameter set) and
 * may override the other hooks.
 */
public abstract class SQLRunnerBase extends SQLRuleXml {
	public static boolean LOG_QUERY = false;
	public static boolean LOG_RULE = false;
	// rule types, from the root name
	protected static final int RULES_MUTATION = 1;
	protected static final int RULES_FPC = 2;

	protected final Logger log = LoggerFactory.getLogger(getClass());
	protected String statusPrefix = "";
	protected SQLRunnerStatusInterface statusDisplay = null;
	protected int fetchSize = 0;
	protected String sql = ""; // the original query
	protected int ruleId = 0; // number of the rule being run
	protected int rType = 0;
	protected RuleResult rResult; // sum of all rules, written in the summary section

	String parsedSql = "";
	int timeout = 0;
	private int doSingleRule = 0;
	private String recoverySql = null;
	private DataParameters recoveryParam = null;
	// time that the queries of the rule being run in each thread took to open
	private final ThreadLocal<Long> databaseTime = ThreadLocal.withInitial(() -> 0L);

	public SQLRunnerBase(XNode rules) {
		super(rules);
	}
	public SQLRunnerBase(String rules) {
		super(rules);
	}
	public void setFetchSize(int fetchSize) {
		this.fetchSize = fetchSize;
	}
	public void setStatusPrefix(String prefix) {
		this.statusPrefix = prefix;
	}
	public void setStatusDisplay(SQLRunnerStatusInterface display) {
		this.statusDisplay = display;
	}
	/**
	 * Debug: when greater than zero only the rule at this position (from 1) is run
	 */
	public void setDoSingleRule(int ruleNumber) {
		this.doSingleRule = ruleNumber;
	}
	/**
	 * Timeout in seconds of each query, 0 for none
	 */
	public void setTimeout(int seconds) {
		this.timeout = seconds;
	}

	/**
	 * Runs every rule on db with the parameters (if useParams) and writes the results in the xml
	 */
	public void run(Data db, boolean useParams, DataParameters param, SQLRunnerRecoveryInterface recovery) {
		sql = getSectionText("sql");
		parsedSql = getSectionText("parsedsql");
		String rootName = root.name();
		rType = rootName.equals("sqlfpc") ? RULES_FPC : rootName.equals("sqlmutation") ? RULES_MUTATION : 0;
		List<XNode> rules = getRules();
		XNode summary = getSummarySection();
		if (summary == null)
			summary = root.appendChild("summary");
		rResult = newRuleResult(summary);
		rResult.reset();
		rResult.update();
		// never null, the threaded runners clone it
		DataParameters p = useParams && param != null ? param : new DataParameters(null);
		DataWrapper dbw = new DataWrapper(db);
		boolean begun = false;
		try {
			runBegin(dbw.db, sql, p);
			begun = true;
		} catch (SQLException e) {
			XNode xError = getErrorSection();
			if (xError == null)
				xError = root.appendChild("error");
			xError.setInnerText(getShortMessage(dbw.db, e.toString()));
		}
		for (int i = 1; begun && i <= rules.size(); i++) {
			if (doSingleRule > 0 && i != doSingleRule)
				continue;
			XNode xRule = rules.get(i - 1);
			ruleId = i;
			runARule(dbw, xRule.getElementAtribute("sql"), p, new RuleAttributes(xRule), recovery, xRule, i);
		}
		runEnd();
	}

	protected void runBegin(Data db, String sql, DataParameters param) throws SQLException {
	}
	/**
	 * Runs a rule for the current parameter set and returns whether it is dead (covered or killed)
	 */
	protected abstract boolean runBody(Data db, String sql, String sqlRuleOriginal, DataParameters param,
			RuleAttributes attrs, String parsedSql, XNode xRule, RuleResult thisResult, int timeout) throws SQLException;

	/**
	 * Runs a rule for each parameter set until it is dead, writes its result and adds it to the summary
	 */
	protected void runARule(DataWrapper dbw, String sqlRuleOriginal, DataParameters param, RuleAttributes attrs,
			SQLRunnerRecoveryInterface recovery, XNode xRule, int ruleCount) {
		RuleResult thisResult = newRuleResult(xRule);
		thisResult.reset();
		if (statusDisplay != null)
			statusDisplay.showRuleStatus(statusPrefix + "Rule", ruleCount);
		TimeCounter timer = new TimeCounter();
		boolean dead = false;
		int tries = 0;
		String msg = "";
		try {
			if (DataParameters.isEmpty(param)) {
				tries++;
				dead = runBody(dbw.db, sql, sqlRuleOriginal, param, attrs, parsedSql, xRule, thisResult, timeout);
			} else {
				param.moveFirst();
				while (param.hasNext() && !dead) {
					tries++;
					dead = runBody(dbw.db, sql, sqlRuleOriginal, param, attrs, parsedSql, xRule, thisResult, timeout);
					param.moveNext();
				}
			}
		} catch (SQLException | RuntimeException e) {
			msg = getShortMessage(dbw.db, e.toString());
			if (LOG_RULE)
				Log.write("SQLRunnerBase.runARule: rule " + ruleCount + " error: " + msg);
			recoveryFromError(dbw, msg, recovery, ruleCount);
		}
		thisResult.update(1, tries, dead, timer.getMilliSeconds(), msg);
		synchronized (this) {
			rResult.add(thisResult);
			rResult.update();
		}
	}
	protected void runEnd() {
	}

	/**
	 * Replaces the connection by a new one from the recovery object and runs there the recovery query
	 */
	protected void recoveryFromError(DataWrapper dbw, String errorMessage, SQLRunnerRecoveryInterface recovery, int ruleCount) {
		if (recovery == null)
			return;
		log.warn("Rule " + ruleCount + ": getting a new connection after the error: " + errorMessage);
		Data old = dbw.db;
		dbw.db = recovery.getNewData();
		if (old != null)
			old.close();
		if (recoverySql != null) {
			try {
				runnerCloseQuery(dbw.db, runnerOpenQuery(dbw.db, recoverySql, recoveryParam, timeout, 0, fetchSize));
			} catch (SQLException | RuntimeException e) {
				log.warn("Rule " + ruleCount + ": the recovery query failed: " + e);
			}
		}
	}
	/**
	 * Sets the query that recoveryFromError runs on a new connection
	 */
	protected void setRecoveryQuery(String sql, DataParameters param) {
		this.recoverySql = sql;
		this.recoveryParam = param;
	}
	protected RuleResult newRuleResult(XNode node) {
		return new RuleResult(node);
	}
	/**
	 * Opens the query with the parameters of the current set; the ints are those of Data.query:
	 * timeout (seconds), max rows and fetch size. A failure of the database is a SQLException.
	 */
	protected ResultSet runnerOpenQuery(Data db, String sql, DataParameters param, int timeout, int maxRows, int fetchSize) throws SQLException {
		try {
			return db.query(sql, param == null ? null : param.getMap(), timeout, maxRows, fetchSize);
		} catch (In2testException e) {
			if (e.getCause() instanceof SQLException)
				throw (SQLException) e.getCause();
			throw e;
		}
	}
	protected void runnerCloseQuery(Data db, ResultSet rs) {
		Data.closeResultSet(rs);
	}
	/**
	 * The summary section, null if it does not exist
	 */
	protected XNode getSummarySection() {
		return getSection("summary");
	}
	/**
	 * Adds the time that a query of the rule being run in this thread took to open
	 */
	protected void setDatabaseTime(long millis) {
		databaseTime.set(databaseTime.get() + millis);
	}
	/**
	 * One line with the message of the innermost exception named in the message
	 */
	protected String getShortMessage(Data db, String message) {
		int pos = message.lastIndexOf("Exception: ");
		if (pos >= 0)
			message = message.substring(pos + "Exception: ".length());
		pos = message.indexOf('\n');
		return (pos >= 0 ? message.substring(0, pos) : message).trim();
	}

	/**
	 * Attributes of a rule element that the runners use
	 */
	public static class RuleAttributes {
		public String category;
		public String subtype;
		public String location;

		public RuleAttributes(XNode xRule) {
			category = xRule.getElementAtribute("category");
			subtype = xRule.getElementAtribute("subtype");
			location = xRule.getElementAtribute("location");
		}
	}

	/**
	 * A connection that the recovery from an error can replace
	 */
	public static class DataWrapper {
		public Data db;

		public DataWrapper(Data db) {
			this.db = db;
		}
	}

	/**
	 * Results of a rule (or their sum for the summary), read from and written to the attributes of
	 * its element; the error message is a child element. Times in ms.
	 */
	public class RuleResult {
		protected XNode root;
		public int count;
		public int dead;
		public int errorCount;
		protected int countt;
		protected int deadt;
		protected long qtime;
		protected long dtime;
		protected String error = "";

		public RuleResult(XNode root) {
			this.root = root;
		}
		public void reset() {
			count = 0;
			dead = 0;
			errorCount = 0;
			countt = 0;
			deadt = 0;
			qtime = 0;
			dtime = 0;
			error = "";
		}
		/**
		 * Reads the attributes, an empty one keeps the current value
		 */
		public void read() {
			String s = root.getAttribute("count");
			if (!s.equals(""))
				count = Integer.parseInt(s);
			s = root.getAttribute("countt");
			if (!s.equals(""))
				countt = Integer.parseInt(s);
			s = root.getAttribute("dead");
			if (!s.equals(""))
				dead = Integer.parseInt(s);
			s = root.getAttribute("deadt");
			if (!s.equals(""))
				deadt = Integer.parseInt(s);
			s = root.getAttribute("errorcount");
			if (!s.equals(""))
				errorCount = Integer.parseInt(s);
			s = root.getAttribute("qtime");
			if (!s.equals(""))
				qtime = Long.parseLong(s);
			s = root.getAttribute("dtime");
			if (!s.equals(""))
				dtime = Long.parseLong(s);
			List<XNode> xError = root.getChildren("error");
			if (!xError.isEmpty())
				error = xError.get(0).innerText();
		}
		/**
		 * Writes the attributes, and the error element when there is an error
		 */
		public void update() {
			root.setAttribute("count", String.valueOf(count));
			root.setAttribute("countt", String.valueOf(countt));
			root.setAttribute("dead", String.valueOf(dead));
			root.setAttribute("deadt", String.valueOf(deadt));
			root.setAttribute("errorcount", String.valueOf(errorCount));
			root.setAttribute("qtime", String.valueOf(qtime));
			root.setAttribute("dtime", String.valueOf(dtime));
			List<XNode> xError = root.getChildren("error");
			if (!error.equals("")) {
				XNode xe = xError.isEmpty() ? root.appendChild("error") : xError.get(0);
				xe.setInnerText(error);
			} else if (!xError.isEmpty()) { // from a previous run
				root.removeChild(xError.get(0));
			}
		}
		/**
		 * Sets the result of a rule (with the database time of this thread) and writes it
		 */
		public void update(int count, int countTry, boolean dead, long timeMs, String error) {
			this.count = count;
			this.countt = countTry;
			this.dead = dead ? 1 : 0;
			this.deadt = this.dead;
			this.qtime = timeMs;
			this.dtime = databaseTime.get();
			databaseTime.set(0L);
			this.error = error;
			this.errorCount = error.equals("") ? 0 : 1;
			update();
		}
		/**
		 * Adds the counters and times of other (not its error)
		 */
		public void add(RuleResult other) {
			count += other.count;
			countt += other.countt;
			dead += other.dead;
			deadt += other.deadt;
			errorCount += other.errorCount;
			qtime += other.qtime;
			dtime += other.dtime;
		}
		public boolean isDead() {
			return dead > 0;
		}
		public boolean isError() {
			return errorCount > 0;
		}
		public void updateError(String msg) {
			error = msg;
			errorCount = 1;
			update();
		}
		/**
		 * Adds the time of the evaluation of the rule
		 */
		public void updateRuleTime(long ms) {
			qtime += ms;
			update();
		}
	}
}
