// Small stand-in replacement of an outside library, written from its callers in this project.
package giis.tdrules.store.rdb;

/**
 * Unchecked exception of the schema reading
 */
public class SchemaException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public SchemaException(String location, Throwable cause) {
		super(location + ": " + cause, cause);
	}
	public SchemaException(String location, String message) {
		super(location + ": " + message);
	}
}
