package in2test.dbg.shrink;

import in2test.sql.runner.ParalellProcessor;
import in2test.util.In2testException;
import in2test.util.Log;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Result set whose rows are read from a queue instead of a native ResultSet.
 * Rows are added as maps of column values and the end is marked with an EOF object.
 */
public class DBRResultSetQueue extends DBRResultSet {

	/**
	 * Elements are row maps or EOF markers. The group subclass stores DBRResultSetQueue instances
	 * instead.
	 */
	protected LinkedBlockingQueue queuedRows;
	protected AtomicBoolean closed = new AtomicBoolean(false);
	protected long rowCount=0;
	/**
	 * These counters are static and shared by all queues. The reset method replaces the instances.
	 */
	protected static AtomicLong prefetchWaitCount = new AtomicLong(0); 
	protected static AtomicLong prefetchWaitTime = new AtomicLong(0);
	
	public static void resetPrefetchCounts() {
		prefetchWaitCount=new AtomicLong(0);
		prefetchWaitTime=new AtomicLong(0);
	}
	
	public static void printPrefetchCounts() {
		System.out.println("Prefetch Wait Count: "+prefetchWaitCount+"  Prefetch Wait Time: "+prefetchWaitTime+"ms");
	}

	public String actualId="";
	
	/**
	 * Any EOF instance ends reading, because moveNext only tests instanceof.
	 */
	public class EOF {}
	
	/** Constructor with no parameters. not valid*/
	public DBRResultSetQueue() {
		throw new In2testException("DBRResultSetQueue.new()", "Not allowed constructor without parameters");
	}

	/** SpecializeDBRResultSet this part of the constructor, so it is a queue 
	 * Get table metadata (without actually reading the colums, but reusing the info on actual getString calls
	 * @param rsOriginal*/
	public DBRResultSetQueue(DBRResultSet rsOriginal) {
		this.advancedRead=true; // not possible when not working with row cache
		this.queuedRows = new LinkedBlockingQueue();
		if (!advancedRead) throw new In2testException("DBRResultSetQueue.new", "Not allowed when advancedRead is OFF");
		// The metadata arrays are shared with rsOriginal by reference, not copied.
		this.colNames=rsOriginal.colNames;
		this.colTypes=rsOriginal.colTypes;
		this.colDecimalDigits=rsOriginal.colDecimalDigits;
	}

	/** Constructor with queue as parameter
	 * @param queuedRows queue from which rows are read */
	public DBRResultSetQueue(LinkedBlockingQueue queuedRows) {
		this.advancedRead=true; // not possible when not working with row cache
		this.queuedRows=queuedRows;
	}

	/** not allowed. because queue is not a ResultSet and it has been specialized with metadata from a source DBRResultSet
	 * @param rs
	 * @param advancedRead
	 */
	public DBRResultSetQueue(ResultSet rs, boolean advancedRead) {
		throw new In2testException("DBRResultSetQueue.new(rs,advancedRead)", "not allowed in a DBRResultSetQueue");
	}
	public DBRResultSetQueue(ResultSet rs) {
		throw new In2testException("DBRResultSetQueue.new(rs)", "not allowed in a DBRResultSetQueue");
	}
	
	/** get the queue. */
	public LinkedBlockingQueue getQueue() {
		return queuedRows;
	}
	
	/** not allowed in a queue. */
	@Override
	public ResultSet getResultSet() {
		throw new In2testException("DBRResultSetQueue.getResultSet", "not allowed in a DBRResultSetQueue");
	}

	/** get the current row cache. */
	@Override
	public Map<String,Object> getRowColumns() {
		// The first element is not read in the constructor, so the first call to getRowColumns or
		// hasNext pulls it. rowCount counts elements taken, including EOF.
		if (rowCount==0) moveNext();  // must have advanced rowColumns will all columns mapped
		return rowColumns;
	}
	
	
	/** get metadata ResultSet (column names and metadata). Not used when created with queue (metadata set in queue)*/
	@Override
	protected  void getMetadata() {
		throw new In2testException("DBRResultSetQueue.getMetadata", "not allowed in a DBRResultSetQueue");
	}

	/** not allowed in a queue. */
	@Override
	public  boolean next() {
		throw new In2testException("DBRResultSetQueue.next", "not allowed in a DBRResultSetQueue");
	}
	
	/** true if there is a record. use this one instead of next() if advancedRead is ON.
	 * @return true if there is a record. */
	@Override
	public  boolean hasNext() {
		if (rowCount==0) moveNext(); // must have advanced rowColumns will all columns mapped, and so does eof
		return (!eof);
	}
	
	/** move to next record from queue */
	@Override
	public  void moveNext() {
		timer.pause();
		if (!advancedRead) throw new In2testException("DBRResultSetQueue.moveNext", "Not allowed when advancedRead is OFF");
		
		Object objRead = ParalellProcessor.queueGet(queuedRows);
		if (!(objRead instanceof EOF)) {
			eof=false;
			storeCurrentRow(objRead);
			if (this.colGroups != null) readGroupCache();
		}
		else {
			eof=true;
			eofGroup=true;
			// After EOF, rowColumns is null, so callers must check hasNext before reading columns.
			storeCurrentRow(null);
		}
		rowCount++;
		timer.resume();
	}

	protected void storeCurrentRow(Object objRead) {
		// The queued map itself becomes the row cache, with no copy.
		this.rowColumns=(Map)objRead;
	}
	
	@Override
	public void close() {
		// Only sets the flag; the queue keeps its elements. Producers can poll isClosed.
		closed.set(true);
	}
	
	/** remove all pending queue elements (drain)
	 */
	public void drain() {
		ArrayList drainedElements = new ArrayList();
		// Drained elements are discarded, including any EOF marker.
		int drainedTasks=queuedRows.drainTo(drainedElements);
		if (LOG) Log.write("DBRResultSetQueue.drain: "+drainedTasks+" drained tasks");
	}
	
	/** not allowed. because it has been retrieved from a queue
	 * @param nativeRS
	 * @param columnName
	 * @param dataTypeCode
	 * @param debugMsg
	 * @return
	 */
	public static Object getObject(ResultSet nativeRS, String columnName, int dataTypeCode, String debugMsg) {
		throw new In2testException("DBRResultSetQueue.getObject", "not allowed in a DBRResultSetQueue");
	}
	
	
	/** not allowed. because it has been retrieved from a queue
	 * @param nativeRS
	 * @param columnName
	 * @param dataTypeCode
	 * @param debugMsg
	 * @return
	 */
	public static String getString(ResultSet nativeRS, String columnName, int dataTypeCode, String debugMsg) {
		throw new In2testException("DBRResultSetQueue.getString(nativeRS,columnName,dataTypeCode,debugMsg)", "not allowed in a DBRResultSetQueue");
	}

	/** retrieve column as String from the current row read from the queue
	 * @param columnName the column name
	 * @param dataTypeCode not used
	 * @param debugMsg not used
	 * @return java.lang.String with the value of the column (may be null)
	 */
	@Override
	public String getString(String columnName, int dataTypeCode, String debugMsg) {
		// Exact-case lookup only, without the parent's upper-case fallback. The name must match
		// the producer's map key.
		return (String)rowColumns.get(columnName);
	}

	/** not allowed. because it has been retrieved from a queue */
	@Override
	public void moveNextGroup() {
		throw new In2testException("DBRResultSetQueue.moveNextGroup", "not allowed in a DBRResultSetQueue");
	}
	
	public void add(Map row) {
		ParalellProcessor.queueAdd(queuedRows, row);
	}

	public void addEof() {
		// Call once after the last row, so that consumers' hasNext returns false.
		ParalellProcessor.queueAdd(queuedRows, new EOF());
	}
	
	public boolean isClosed() {
		return closed.get();
	}
	
}
