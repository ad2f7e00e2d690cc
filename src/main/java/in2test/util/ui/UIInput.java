package in2test.util.ui;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.JTextComponent;

/**
 * A text input with its label at the left; a text area is shown in a scroll pane.
 */
@SuppressWarnings("serial")
public class UIInput extends JPanel {
	private final JTextComponent field;

	/**
	 * Size hints a, b and c of the callers are not needed by this layout. Enter in the field is
	 * not sent to the listener, as the field text would reach it as an action.
	 */
	public UIInput(String label, JTextComponent field, int a, String b, int c, ActionListener listener) {
		super(new BorderLayout(2, 0));
		this.field = field;
		if (!label.equals(""))
			add(new JLabel(label), BorderLayout.WEST);
		add(field instanceof JTextArea ? new JScrollPane(field) : field, BorderLayout.CENTER);
	}
	public String getText() {
		return field.getText();
	}
	public void setText(String text) {
		field.setText(text);
	}
}
