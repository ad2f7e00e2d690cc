package in2test.util.ui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

/**
 * Two panes side by side (horizontal) or one above the other, with a divider that the user moves
 */
@SuppressWarnings("serial")
public class UIGroupSplit extends JPanel {
	/**
	 * The owner is as in UIGroup
	 */
	public UIGroupSplit(String title, Container first, Container second, boolean horizontal, UIWindow owner) {
		super(new BorderLayout());
		// else the minimum sizes of the panes would stop the divider
		first.setMinimumSize(new Dimension(0, 0));
		second.setMinimumSize(new Dimension(0, 0));
		JSplitPane split = new JSplitPane(horizontal ? JSplitPane.HORIZONTAL_SPLIT : JSplitPane.VERTICAL_SPLIT, first, second);
		split.setResizeWeight(0.5);
		add(split, BorderLayout.CENTER);
		if (!title.equals(""))
			setBorder(BorderFactory.createTitledBorder(title));
		if (owner != null)
			owner.addPane(this);
	}
}
