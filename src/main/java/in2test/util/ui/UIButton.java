package in2test.util.ui;

import java.awt.event.ActionListener;

import javax.swing.JButton;

/**
 * A button whose action command is its text
 */
@SuppressWarnings("serial")
public class UIButton extends JButton {
	/**
	 * The owner is the window of the button (not used by the button)
	 */
	public UIButton(String text, ActionListener listener, UIWindow owner) {
		super(text);
		setActionCommand(text);
		addActionListener(listener);
	}
	/**
	 * The action that the button sends to its listener (also the name of the batch command)
	 */
	public String action() {
		return getActionCommand();
	}
}
