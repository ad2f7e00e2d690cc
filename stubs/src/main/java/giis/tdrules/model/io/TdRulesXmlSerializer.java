// Small stand-in replacement of an outside library, written from the callers.
package giis.tdrules.model.io;

import giis.portable.xml.tiny.XNode;
import giis.tdrules.openapi.model.TdRule;
import giis.tdrules.openapi.model.TdRules;

/**
 * Writes coverage rules (root sqlfpc) or mutants (root sqlmutation) as xml with no whitespace
 * between elements: version, summary, error (only if generation failed), sql and the rules.
 */
public class TdRulesXmlSerializer {

	public String serialize(TdRules rules) {
		boolean fpc = TdRules.FPC.equals(rules.getRulesClass());
		XNode root = new XNode(fpc ? "<sqlfpc/>" : "<sqlmutation/>");
		root.appendChild("version").setInnerText(rules.getVersion());
		root.appendChild("summary");
		if (!"".equals(rules.getError()))
			root.appendChild("error").setInnerText(rules.getError());
		root.appendChild("sql").setInnerText(rules.getQuery());
		XNode xRules = root.appendChild(fpc ? "fpcrules" : "mutants");
		for (TdRule rule : rules.getRules()) {
			XNode xRule = xRules.appendChild(fpc ? "fpcrule" : "mutant");
			xRule.setAttribute("id", rule.getId());
			xRule.setAttribute("category", rule.getCategory());
			xRule.setAttribute("type", rule.getType());
			xRule.setAttribute("subtype", rule.getSubtype());
			xRule.setAttribute("location", rule.getLocation());
			xRule.appendChild("sql").setInnerText(rule.getQuery());
			xRule.appendChild("description").setInnerText(rule.getDescription());
		}
		return root.outerXml();
	}
}
