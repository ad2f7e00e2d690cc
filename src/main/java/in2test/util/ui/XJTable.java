package in2test.util.ui;

import giis.portable.xml.tiny.XNode;

import java.awt.Dimension;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * A read only table in a scroll pane (panel) that shows one row per child of an xml node, with a
 * last row of totals. Every value is a String.
 */
@SuppressWarnings("serial")
public class XJTable extends JTable {
	public final JScrollPane panel;

	/**
	 * Width and height of the visible part, in pixels
	 */
	public XJTable(int width, int height) {
		super(new Model());
		setCellSelectionEnabled(true);
		setPreferredScrollableViewportSize(new Dimension(width, height));
		panel = new JScrollPane(this);
	}
	@Override
	public Model getModel() {
		return (Model) super.getModel();
	}
	/**
	 * Removes the rows and the columns
	 */
	public void clearResultSet() {
		getModel().columns.clear();
		getModel().rows.clear();
		getModel().fireTableStructureChanged();
	}
	/**
	 * true: the columns fit the width of the table; false: they keep their width and the table
	 * scrolls horizontally
	 */
	public void setAutoFitColumns(boolean fit) {
		setAutoResizeMode(fit ? AUTO_RESIZE_SUBSEQUENT_COLUMNS : AUTO_RESIZE_OFF);
	}
	/**
	 * Replaces the rows by one row per child element of root: each column shows the attribute of
	 * its name, else the text of the child element of its name, else its default. If some column
	 * has a type, a last row shows the totals.
	 */
	public void loadResultSet(XNode root) {
		Model model = getModel();
		model.rows.clear();
		Map<String, Double> sums = new HashMap<>();
		boolean totals = false;
		for (Column col : model.columns)
			totals = totals || col.type != null;
		for (XNode node = root.firstChild(); node != null; node = node.nextSibling()) {
			if (!node.isElement())
				continue;
			String[] row = new String[model.columns.size()];
			for (int i = 0; i < row.length; i++) {
				Column col = model.columns.get(i);
				String value = col.getValue(node);
				if ("int".equals(col.type)) {
					sums.merge(col.name, number(value), Double::sum);
					if (!value.trim().equals("") && isNumber(value))
						value = format(number(value) * col.factor);
				} else if (col.numCol != null) {
					value = percent(col.type, number(valueOf(node, col.numCol)), number(valueOf(node, col.denCol)));
				}
				row[i] = value;
			}
			model.rows.add(row);
		}
		if (totals) {
			String[] row = new String[model.columns.size()];
			for (int i = 0; i < row.length; i++) {
				Column col = model.columns.get(i);
				if ("TOTAL".equals(col.type))
					row[i] = "TOTAL";
				else if ("int".equals(col.type))
					row[i] = format(sums.getOrDefault(col.name, 0.0) * col.factor);
				else if (col.numCol != null)
					row[i] = percent(col.type, sums.getOrDefault(col.numCol, 0.0), sums.getOrDefault(col.denCol, 0.0));
				else
					row[i] = "";
			}
			model.rows.add(row);
		}
		model.fireTableDataChanged();
	}
	/**
	 * Shows the last row (and selects it if select)
	 */
	public void selectLastPosition(boolean select, boolean scroll) {
		int last = getRowCount() - 1;
		if (last < 0)
			return;
		if (select)
			setRowSelectionInterval(last, last);
		if (scroll)
			scrollRectToVisible(getCellRect(last, 0, true));
	}

	// attribute, else text of the child element, else null
	private static String valueOf(XNode node, String name) {
		if (node.getAttributeNames().contains(name))
			return node.getAttribute(name);
		List<XNode> elements = node.getChildren(name);
		return elements.isEmpty() ? null : elements.get(0).innerText();
	}
	private static boolean isNumber(String value) {
		try {
			Double.parseDouble(value.trim());
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
	// the number of a value, 0 when empty or not a number
	private static double number(String value) {
		return value != null && isNumber(value) ? Double.parseDouble(value.trim()) : 0;
	}
	// up to three decimals, none for a whole number
	private static String format(double value) {
		return BigDecimal.valueOf(value).setScale(3, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
	}
	// percent: one decimal; ipercent: integer; empty if den is 0
	private static String percent(String type, double num, double den) {
		if (den == 0)
			return "";
		double value = 100 * num / den;
		return "ipercent".equals(type) ? String.valueOf(Math.round(value)) : format(Math.round(value * 10) / 10.0);
	}

	private static class Column {
		String name;
		Object dflt;
		String type;
		String numCol;
		String denCol;
		double factor;

		Column(String name, Object dflt, String type, String numCol, String denCol, double factor) {
			this.name = name;
			this.dflt = dflt;
			this.type = type;
			this.numCol = numCol;
			this.denCol = denCol;
			this.factor = factor;
		}
		String getValue(XNode node) {
			String value = valueOf(node, name);
			if (value == null)
				value = dflt == null ? "" : dflt.toString();
			return value;
		}
	}

	/**
	 * The columns, declared before loading the rows
	 */
	public static class Model extends AbstractTableModel {
		private final List<Column> columns = new ArrayList<>();
		private final List<String[]> rows = new ArrayList<>();

		/**
		 * A column with the value shown when a row does not have it (dflt) and a type: "TOTAL"
		 * (shows TOTAL in the totals row), "int" (summed in the totals row) or null (text)
		 */
		public void addColumn(String name, Object dflt, String type) {
			addColumn(new Column(name, dflt, type, null, null, 1));
		}
		/**
		 * A column of 100*numCol/denCol, type "percent" (one decimal) or "ipercent" (integer)
		 */
		public void addColumn(String name, Object dflt, String type, String numCol, String denCol) {
			addColumn(new Column(name, dflt, type, numCol, denCol, 1));
		}
		/**
		 * A numeric column that shows its values multiplied by factor
		 */
		public void addColumn(String name, Object dflt, String type, double factor) {
			addColumn(new Column(name, dflt, type, null, null, factor));
		}
		private void addColumn(Column column) {
			columns.add(column);
			fireTableStructureChanged();
		}
		@Override
		public int getRowCount() {
			return rows.size();
		}
		@Override
		public int getColumnCount() {
			return columns.size();
		}
		@Override
		public String getColumnName(int column) {
			return columns.get(column).name;
		}
		@Override
		public String getValueAt(int row, int column) {
			return rows.get(row)[column];
		}
	}
}
