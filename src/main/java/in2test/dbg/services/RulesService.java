/*
 * Sends a SQL query and its schema model to the TdRules service at the stored endpoint and returns
 * the generated rules serialized as XML.
 */
package in2test.dbg.services;

import giis.tdrules.client.TdRulesApi;
import giis.tdrules.model.io.TdRulesXmlSerializer;
import giis.tdrules.openapi.model.TdRules;

public class RulesService {

	String endpoint;
	public RulesService(String endpoint) {
		this.endpoint=endpoint;
	}
	public String getRulesXml(String sql, SchemaModel sSchema, String options) {
		TdRulesApi api = new TdRulesApi(endpoint);
		TdRules rules = api.getRules(sSchema.getModel(), sql, options);
		TdRulesXmlSerializer xmlSerializer = new TdRulesXmlSerializer();
		return xmlSerializer.serialize(rules);
	}

}
