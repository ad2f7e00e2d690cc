// Small stand-in replacement of an outside library, written from the callers.
package giis.tdrules.client;

import giis.tdrules.openapi.model.TdRules;
import giis.tdrules.openapi.model.TdSchema;

/**
 * Coverage rules and mutants of a query. The rules service is not called: the rules are computed
 * in process from the query and schema, always the same for the same input. Never throws: when the
 * query can't be read the error is returned in the TdRules.
 */
public class TdRulesApi {
	private static final String VERSION = "1.0.0";

	private String endpoint; // kept, not called

	public TdRulesApi(String endpoint) {
		this.endpoint = endpoint;
	}
	/**
	 * FPC rules (the options only ask for presentation or no boundary rules, that are not made)
	 */
	public TdRules getRules(TdSchema schema, String sql, String options) {
		return generate(TdRules.FPC, schema, sql);
	}
	public TdRules getMutants(TdSchema schema, String sql, String options) {
		return generate(TdRules.MUTATION, schema, sql);
	}
	private TdRules generate(String rulesClass, TdSchema schema, String sql) {
		TdRules rules = new TdRules(rulesClass, VERSION, sql);
		try {
			RuleGenerator generator = new RuleGenerator(schema, sql);
			rules.getRules().addAll(TdRules.FPC.equals(rulesClass) ? generator.getFpcRules() : generator.getMutants());
		} catch (Exception e) {
			rules.setError(e.getMessage() == null ? e.toString() : e.getMessage());
		}
		return rules;
	}
}
