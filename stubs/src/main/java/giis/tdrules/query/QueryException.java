// Small stand-in replacement of an outside library, written from the callers.
package giis.tdrules.query;

/** Error of the query model: unparseable SQL or a tree that does not have the expected shape. */
public class QueryException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public QueryException(String message) {
		super(message);
	}
}
