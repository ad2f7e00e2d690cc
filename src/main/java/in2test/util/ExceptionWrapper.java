package in2test.util;

/**
 * Converts any exception into the unchecked exception of the project, keeping its class and message
 */
public class ExceptionWrapper {
	private ExceptionWrapper() {
	}
	public static RuntimeException wrap(Throwable e) {
		if (e instanceof In2testException)
			return (In2testException) e;
		return new In2testException(e.getClass().getName(), e.getMessage(), e);
	}
}
