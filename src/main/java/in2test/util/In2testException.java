package in2test.util;

/**
 * Unchecked exception of the project: the message holds the location and the text of the failure.
 * While printing is on (the default), a new exception writes itself to the log.
 */
public class In2testException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	// per thread, as the rule tasks switch it off and on concurrently
	private static final ThreadLocal<Boolean> printException = ThreadLocal.withInitial(() -> true);

	public In2testException(String location, String message) {
		this(location, message, null);
	}
	public In2testException(String message, Throwable cause) {
		super(message + (cause == null ? "" : ": " + cause), cause);
		print();
	}
	public In2testException(String location, String message, Throwable cause) {
		super(location + ": " + message + (cause == null ? "" : ": " + cause), cause);
		print();
	}
	private void print() {
		if (getPrintException())
			Log.exceptionAlways("In2testException", this, false);
	}
	public static boolean getPrintException() {
		return printException.get();
	}
	public static void setPrintException(boolean print) {
		printException.set(print);
	}
}
