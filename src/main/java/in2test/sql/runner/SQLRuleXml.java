package in2test.sql.runner;

import giis.portable.xml.tiny.XNode;
import giis.tdrules.query.xml.XNodeList;

import java.util.ArrayList;
import java.util.List;

/**
 * The rules xml: <sqlfpc> with the rules in <fpcrules>, or <sqlmutation> with the mutants in <mutants>,
 * besides the sections version, summary, error, sql and parsedsql
 */
public class SQLRuleXml extends ContainerXml {

	public SQLRuleXml(String xml) {
		super(xml);
	}
	public SQLRuleXml(XNode root) {
		super(root);
	}
	/**
	 * The <fpcrules> or <mutants> element, null if absent
	 */
	public XNode getRulesRoot() {
		XNode rules = getSection("fpcrules");
		return rules != null ? rules : getSection("mutants");
	}
	/**
	 * The rule elements, in document order
	 */
	protected List<XNode> getRules() {
		List<XNode> rules = new ArrayList<>();
		XNode rulesRoot = getRulesRoot();
		if (rulesRoot != null)
			for (XNode child = rulesRoot.firstChild(); child != null; child = child.nextSibling())
				if (child.isElement())
					rules.add(child);
		return rules;
	}
	/**
	 * The rules that have a non empty <error> child
	 */
	public XNodeList getRulesWithError() {
		XNodeList rules = new XNodeList();
		for (XNode rule : getRules())
			if (!rule.getElementAtribute("error").equals(""))
				rules.add(rule);
		return rules;
	}
}
