package in2test.util.ui;

/**
 * An error to show to the user as a message: the window shows its text, without a stack trace
 */
public class UIWindowErrorMessage extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public UIWindowErrorMessage(String message) {
		super(message);
	}
	// only the message, as it reaches the user through toString too
	@Override
	public String toString() {
		return getMessage();
	}
}
