package in2test.dbg.shrink;

import in2test.sql.runner.ParalellProcessor;
import in2test.util.In2testException;

import java.sql.ResultSet;
import java.util.Map;

/**
 * Queue whose elements are groups, each one a DBRResultSetQueue.
 */
public class DBRResultSetQueueGroup extends DBRResultSetQueue {

	/**
	 * The current element is a whole DBRResultSetQueue holding the rows of one group.
	 */
	protected DBRResultSetQueue groupResultSet;
	
	/** Constructor with no parameters. not valid*/
	public DBRResultSetQueueGroup() {
		throw new In2testException("DBRResultSetQueue.new()", "Not allowed constructor without parameters");
	}

	/** SpecializeDBRResultSet this part of the constructor, so it is a queue 
	 * Get table metadata (without actually reading the colums, but reusing the info on actual getString calls
	 * @param rsOriginal*/
	public DBRResultSetQueueGroup(DBRResultSet rsOriginal) {
		super(rsOriginal);
	}

	/** not allowed. elements of this queue are groups, not rows */
	@Override
	public Map<String,Object> getRowColumns() {
		throw new In2testException("DBRResultSetQueue.new(rs)", "not allowed in a DBRResultSetQueue");
	}

	public DBRResultSetQueue getGroupResultSet() {
		// The first call pulls the first group. After EOF, storeCurrentRow(null) leaves this null.
		if (rowCount==0) moveNext(); // must have advanced rowColumns will all columns mapped, and therefore eof
		return groupResultSet;
	}

	@Override
	protected void storeCurrentRow(Object objRead) {
		// Only DBRResultSetQueue elements or EOF reach this point, because add(Map) is rejected.
		this.groupResultSet=(DBRResultSetQueue)objRead;
	}
	
	@Override
	public void setGroupColumns(String[] columnNames) {
		// not implemented
	}	
	public static Object getObject(ResultSet nativeRS, String columnName, int dataTypeCode, String debugMsg) {
		throw new In2testException("DBRResultSetQueue.getObject", "not allowed in a DBRResultSetQueue");
	}
	public static String getString(ResultSet nativeRS, String columnName, int dataTypeCode, String debugMsg) {
		throw new In2testException("DBRResultSetQueue.getString(nativeRS,columnName,dataTypeCode,debugMsg)", "not allowed in a DBRResultSetQueue");
	}
	
	@Override
	public String getString(String columnName, int dataTypeCode, String debugMsg) {
		throw new In2testException("DBRResultSetQueue.getString(columnName,dataTypeCode,debugMsg)", "not allowed in a DBRResultSetQueue");
	}

	/** adds a row to this queue. add(Map); was possible in parent. not implemented here, as queue is for a group (single value per column)
	 * @param row
	 */
	@Override
	public void add(Map row) {
		throw new In2testException("DBRResultSetQueue.add(row)", "not allowed in a DBRResultSetQueue");
	}
	

	public void add(DBRResultSetQueue group) {
		// The producer still has to call addEof once after the last group.
		ParalellProcessor.queueAdd(queuedRows, group);
	}
}
