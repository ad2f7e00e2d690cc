// Small stand-in replacement of an outside library, written from the callers.
package giis.tdrules.openapi.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Coverage rules or mutants of a query, or the error that stopped their generation
 */
public class TdRules {
	public static final String FPC = "fpc";
	public static final String MUTATION = "mutation";

	private String rulesClass;
	private String version;
	private String query;
	private String error = "";
	private List<TdRule> rules = new ArrayList<>();

	public TdRules(String rulesClass, String version, String query) {
		this.rulesClass = rulesClass;
		this.version = version;
		this.query = query;
	}
	/**
	 * FPC or MUTATION
	 */
	public String getRulesClass() {
		return rulesClass;
	}
	public String getVersion() {
		return version;
	}
	public String getQuery() {
		return query;
	}
	/**
	 * Why the rules could not be generated, "" if they were
	 */
	public String getError() {
		return error;
	}
	public void setError(String error) {
		this.error = error;
	}
	public List<TdRule> getRules() {
		return rules;
	}
}
