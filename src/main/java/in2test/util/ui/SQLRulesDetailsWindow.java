package in2test.util.ui;

import giis.portable.xml.tiny.XNode;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

/**
 * A window with a table of the rules (or mutants) under rulesRoot: one row per rule, one column
 * per attribute or child element that some rule has
 */
@SuppressWarnings("serial")
public class SQLRulesDetailsWindow extends UIWindow {
	public SQLRulesDetailsWindow(XNode rulesRoot, String title) {
		setLayout(new BorderLayout());
		List<String> names = new ArrayList<>();
		for (XNode rule = rulesRoot.firstChild(); rule != null; rule = rule.nextSibling()) {
			if (!rule.isElement())
				continue;
			for (String name : rule.getAttributeNames())
				if (!names.contains(name))
					names.add(name);
			for (XNode child = rule.firstChild(); child != null; child = child.nextSibling())
				if (child.isElement() && !names.contains(child.name()))
					names.add(child.name());
		}
		XJTable table = new XJTable(800, 300);
		for (String name : names)
			table.getModel().addColumn(name, null, null);
		table.setAutoFitColumns(false);
		table.loadResultSet(rulesRoot);
		add(table.panel, BorderLayout.CENTER);
		openFrame(title, null);
	}
}
