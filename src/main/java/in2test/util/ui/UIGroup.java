package in2test.util.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A group of components laid in a row or in a column, with a titled border if it has a title.
 * In a column, the items that hold a scrollable or split pane take the extra height, other panels
 * take the width and the rest keep their size, at the left.
 */
@SuppressWarnings("serial")
public class UIGroup extends JPanel {
	/**
	 * The owner is given for the large panes of a window (null for rows of controls): the window
	 * takes the one that is not nested in another as its main content
	 */
	public UIGroup(String title, Container[] items, boolean horizontal, UIWindow owner) {
		if (horizontal) {
			setLayout(new FlowLayout(FlowLayout.LEFT, 2, 0));
			for (Container item : items)
				add(item);
		} else {
			setLayout(new GridBagLayout());
			for (Container item : items) {
				GridBagConstraints c = new GridBagConstraints();
				c.gridx = 0;
				c.anchor = GridBagConstraints.WEST;
				c.weightx = 1;
				if (grows(item)) {
					c.fill = GridBagConstraints.BOTH;
					c.weighty = 1;
				} else if (item instanceof JPanel) {
					c.fill = GridBagConstraints.HORIZONTAL;
				}
				add(item, c);
			}
		}
		setLabel(title);
		if (owner != null)
			owner.addPane(this);
	}
	static boolean grows(Component item) {
		if (item instanceof JScrollPane || item instanceof UIGroupSplit)
			return true;
		if (item instanceof Container)
			for (Component child : ((Container) item).getComponents())
				if (grows(child))
					return true;
		return false;
	}
	/**
	 * Sets the title of the border (no border if empty)
	 */
	public void setLabel(String title) {
		setBorder(title.equals("") ? null : BorderFactory.createTitledBorder(title));
	}
}
