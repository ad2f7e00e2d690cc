package in2test.util.ui;

import java.awt.event.ActionListener;

import javax.swing.JTextField;

/**
 * An input of an integer in a range; an empty text means the default value of the reader
 */
@SuppressWarnings("serial")
public class UIInputInteger extends UIInput {
	private final String label;
	private final boolean required;
	private final long min;
	private final long max;

	public UIInputInteger(String label, JTextField field, int a, String b, boolean required, long min, long max, ActionListener listener) {
		super(label, field, a, b, 0, listener);
		this.label = label.trim();
		this.required = required;
		this.min = min;
		this.max = max;
	}
	/**
	 * Checks the value: throws UIWindowErrorMessage if it is not empty and is not an integer in
	 * the range. Swing calls this too when it lays out the window (holding the tree lock): then
	 * it only does the layout.
	 */
	@Override
	public void validate() {
		super.validate();
		if (Thread.holdsLock(getTreeLock()))
			return;
		String text = getText().trim();
		if (text.equals("")) {
			if (required)
				throw new UIWindowErrorMessage(label + " a value is required");
			return;
		}
		long value;
		try {
			value = Long.parseLong(text);
		} catch (NumberFormatException e) {
			throw new UIWindowErrorMessage(label + " must be an integer number, not " + text);
		}
		if (value < min || value > max)
			throw new UIWindowErrorMessage(label + " must be between " + min + " and " + max);
	}
	public int getInt(int defaultValue) {
		String text = getText().trim();
		return text.equals("") ? defaultValue : Integer.parseInt(text);
	}
	public long getLong(long defaultValue) {
		String text = getText().trim();
		return text.equals("") ? defaultValue : Long.parseLong(text);
	}
}
