package in2test.dbg.shrink;

import in2test.util.In2testException;
import in2test.util.Log;
import in2test.util.TimeCounter;
import in2test.util.sql.Data;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Wrapper of a native ResultSet that can keep a cache of the current row and
 * support grouping of consecutive rows by a set of columns.
 */

public class DBRResultSet {
	/** standard debugging facility */
	static public boolean LOG=false;
	
	private ResultSet rs;
	/**
	 * A fresh map is created on every move, so a map taken from getRowColumns keeps the old row.
	 * Entry order follows the metadata column order, because readRowCache walks colNames in order.
	 */
	protected Map<String,Object> rowColumns; // LinkedHashMap to keep original column order
	/**
	 * Starts true so hasNext reports no row until moveNext has read one; the advancedRead
	 * constructor reads the first row itself.
	 */
	protected boolean eof = true;
	protected String[] colNames=null; // all columns in result set
	protected String[] colTypes=null; 
	protected int[] colTypeCodes=null; 
	protected int[] colDecimalDigits=null; 
	protected TimeCounter timer=new TimeCounter();
	protected String[] colGroups = null; // columns that define groups for multivalued mapping
	protected String[] currentGroup = null; // Current value of the groups
	protected boolean eofGroup = false;
	/**
	 * Maps each group index to its column index, and colGroupForColumn maps each column index to
	 * its group index, or -1 when the column is not in a group. Both are built on the first
	 * moveNextGroup call.
	 */
	protected int[] columnForColGroup=null;
	protected int[] colGroupForColumn=null;
	protected boolean advancedRead;
	
	/** Constructor with no parameters. */
	protected DBRResultSet() {}

	/** Constructor with result set and advanced read flag
	 * @param advancedRead
	 *            True: This should be the normal option, to obtain a "current row cache (attribute rowColumns). Must use hasNext() and moveNext()
	 *            False: in Legacy: no "current row cache". Must use next().
	 * 
	 */
	public DBRResultSet(ResultSet rs, boolean advancedRead) {
		this.rs=rs;
		this.advancedRead=advancedRead;
		if (advancedRead) {
			// Metadata must be read before moveNext, because readRowCache walks colNames and
			// colTypeCodes. In legacy mode these arrays stay null.
			getMetadata();
			moveNext();
		}
	}
	
	public DBRResultSet(ResultSet rs) {
		this(rs,true);
	}
	
	/** get nativeResultSet. */
	public ResultSet getResultSet() {
		return rs;
	}

	/** get the current row cache. */
	public Map<String,Object> getRowColumns() {
		return rowColumns;
	}
	
	/** get metadata ResultSet (column names and metadata). */
	protected  void getMetadata() {
		try {
			ResultSetMetaData rsmd = rs.getMetaData();
			int colCount=rsmd.getColumnCount();
			colNames=new String[colCount];
			colTypes=new String[colCount];
			colTypeCodes=new int[colCount];
			colDecimalDigits=new int[colCount];
			for (int m=1;m<=colCount;m++) {
				// Names are upper-cased so getString can fall back to an upper-case lookup. Two
				// columns whose names differ only in case end up under the same key.
				colNames[m-1]=rsmd.getColumnName(m).toUpperCase(); // normalize col names to upper case
				colTypes[m-1]=rsmd.getColumnTypeName(m); // type name
				colTypeCodes[m-1]=rsmd.getColumnType(m); // type code
				colDecimalDigits[m-1]=rsmd.getScale(m);
				if (LOG) Log.write("DBRResultResulSet.getMetadata: Column "+m+": "+colNames[m-1]+" type "+colTypes[m-1]) ;
			}
		}
		catch (SQLException se) {
			// A failure here is only logged, and the metadata arrays are left as they were.
			Log.exceptionAlways("DBRResultResulSet.getMetadata: Can't get ResultSetMetadata", se, false);
		}
	}

	/** move to next row. DO NOT use this method if advancedRead is ON.
	 * @return true if there is a record. */
	public  boolean next() {
		if (advancedRead) throw new In2testException("DBRResultSet.next", "Not allowed when advancedRead is ON");
		try {
			// The cache is cleared in legacy mode too, so getString reads each column from the new
			// row instead of returning the previous row's values.
			clearRowCache();
			return rs.next();
		} catch (SQLException e) {
			throw new In2testException("DBRResultSet.next", "SQL Exception", e);
		}
	}
	
	/** true if there is a record. use this one instead of next() if advancedRead is ON.
	 * @return true if there is a record. */
	public  boolean hasNext() {
		if (!advancedRead) throw new In2testException("DBRResultSet.next", "Not allowed when advancedRead is OFF");
		return (!eof);
	}
	
	/** move to next record, and cache the row. */
	public  void moveNext() {
		// Time spent paused is the read time (getReadTimeMillis). Time spent running is the
		// caller's idle time between reads.
		timer.pause();
		if (!advancedRead) throw new In2testException("DBRResultSet.next", "Not allowed when advancedRead is OFF");
		try {
			clearRowCache();
			if (rs.next()) {
				eof=false;
				readRowCache();
				// Group values are compared only after the row cache is filled, so readGroupCache
				// finds them in the cache.
				if (this.colGroups != null) readGroupCache();
			}
			else {
				eof=true;
				// End of data also ends the current group, so hasNextInGroup returns false.
				eofGroup=true;
			}
		}
		catch (SQLException e) {
			throw new In2testException("DBRResultSet.moveNext", "Can't move to next record", e);
		}
		timer.resume();
	}
	
	public long getReadTimeMillis() {
		return timer.getPausedMilliSeconds();
	}

	public long getIdleTimeMillis() {
		return timer.getMilliSeconds();
	}
	
	/** resets startMilliseconds
	 */
	public void resetTimer() {
		timer.reset();
	}

	public void close() {
		Data.closeResultSet(rs);
	}
	
	private void clearRowCache() {
		rowColumns = new LinkedHashMap<String,Object>();
	}
	
	private void readRowCache() {
		for (int i=0;i<colNames.length;i++) {
			readRowCache(i);
		}
	}
	
	/** read a column and get its value in the "current row cache" (rowColumns) */
	private void readRowCache(int i) {
		String col;
		// Every value is cached as a String. getString relies on this when it casts cache entries.
		col = getString(this.rs, colNames[i] , colTypeCodes[i], "DBRResultSet.readRowCache");
		rowColumns.put(colNames[i],col);
	}

	/** retrieve a column directly from the table, and DO NOT use or save any data in rowColumns currentRow cache (only advancedRead mode).
	 * @param nativeRS
	 * @param columnName
	 * @param dataTypeCode
	 * @param debugMsg
	 * @return
	 */
	public static Object getObject(ResultSet nativeRS, String columnName, int dataTypeCode, String debugMsg) {
		Object obj = null;
		try {
			// Integer-like types, including BOOLEAN and BIT, are read as long, so they print
			// without a decimal point, e.g. "42".
			if ( (dataTypeCode == Types.INTEGER) ||
					 (dataTypeCode == Types.BIGINT) ||
					 (dataTypeCode == Types.TINYINT) ||
					 (dataTypeCode == Types.SMALLINT) ||
					 (dataTypeCode == Types.BOOLEAN) ||
					 (dataTypeCode == Types.BIT)) {
				obj = nativeRS.getLong(columnName);
				// getLong returns 0 for SQL NULL, so wasNull is what tells a real zero apart from
				// NULL.
				if (nativeRS.wasNull()) obj = null;
			} else if ( (dataTypeCode == Types.DOUBLE) ||
					 (dataTypeCode == Types.FLOAT) ||
					 (dataTypeCode == Types.REAL)) {
				obj = nativeRS.getDouble(columnName);
				if (nativeRS.wasNull()) obj=null;
			} else if ( (dataTypeCode == Types.CHAR) ||
					 (dataTypeCode == Types.VARCHAR) || 
					 (dataTypeCode == Types.LONGVARCHAR)) {
					obj = nativeRS.getString(columnName);
			} else if ( (dataTypeCode == Types.NUMERIC) ||
					 (dataTypeCode == Types.DECIMAL)) {
				// NUMERIC and DECIMAL go through double, so the scale is not kept: 10.50 becomes
				// "10.5" and 3 becomes "3.0".
				obj = nativeRS.getDouble(columnName);
				if (nativeRS.wasNull()) obj=null;
			} else if (dataTypeCode == Types.DATE) {
				Date vald = nativeRS.getDate(columnName);
				// Date.toString gives yyyy-mm-dd, and Timestamp.toString adds hh:mm:ss.fffffffff.
				if (vald != null) obj= vald.toString();
			} else if (dataTypeCode == Types.TIME) {
				Time valt = nativeRS.getTime(columnName);
				if (valt != null) obj= valt.toString();
			} else if (dataTypeCode == Types.TIMESTAMP) {
				Timestamp valt = nativeRS.getTimestamp(columnName);
				if (valt != null) obj= valt.toString();
			} else obj = nativeRS.getString(columnName);
			// common additional check
			if (nativeRS.wasNull()) obj=null;
			 
			
			// Note: Some JDBC types not yet processed: DISTINCT, STRUCT, REF, DATALINK, JAVA_OBJECT
		} catch (Throwable e) {
			try {
				ResultSetMetaData rsmd = nativeRS.getMetaData();
				for (int m=1;m<=rsmd.getColumnCount();m++) {
					Log.writeAlways("ResulSet column "+m+": "+rsmd.getColumnName(m));
				}
			} catch (SQLException se) {
				Log.exceptionAlways("Can't get ResultSetMetadata", se, false);
			}
			String logMsg="Exception reading column "+columnName+(( debugMsg.equals(""))?"":". "+debugMsg);
			Log.write(logMsg);
			throw new In2testException("DBRResultset.getString", logMsg, e);
		}
		return obj;
	}
	
	
	/** retrieve a column directly from the table, but DO NOT use or save it rowColumns (only advancedRead mode).
	 * @param nativeRS
	 * @param columnName
	 * @param dataTypeCode
	 * @param debugMsg
	 * @return
	 */
	public static String getString(ResultSet nativeRS, String columnName, int dataTypeCode, String debugMsg) {
		Object obj = getObject(nativeRS,columnName,dataTypeCode,debugMsg);
		if (obj!= null) return String.valueOf(obj);
		return null;
	}
	

	/** retrieve column as String. IMPORTANT: results will be cached and retrieved them using a Map (values will get overwritten)
	 * @param columnName the column name
	 * @param dataTypeCode a valid JDBC data type, use -1 to get it from metadata when not known 
	 * @param debugMsg custom message for debugging messages (empty if not relevant)
	 * @return java.lang.String with the value of the column (may be null)
	 * @throws In2testException a runtime exception (can't retrieve or date type issue with Object)
	 */
	public String getString(String columnName, int dataTypeCode, String debugMsg) {
		String col;
		// containsKey is used instead of a null check, so a column whose value is NULL is read
		// from the ResultSet only once per row.
		if (rowColumns.containsKey(columnName)) col=(String)rowColumns.get(columnName); // avoid retrieving possible duplicates
		else {
			String colName=columnName.toUpperCase(); // cached names are upper case
			if (rowColumns.containsKey(colName)) col=(String)rowColumns.get(colName); // avoid retrieving possible duplicates (case insensitive)
			else {
				// dataTypeCode selects the read branch; -1 ends in a plain getString read.
				col = getString(this.rs, colName , dataTypeCode, debugMsg);
				rowColumns.put(colName,col);
			}
		}
		return col;
	}
	
	/** retrieve column as String.  Uses a Map to identify the column
	 * @param columnName the column name
	 * @return java.lang.String with the value of the column (may be null)
	 * @throws In2testException a runtime exception (can't retrieve or date type issue with Object)
	 */
	public String getString(String columnName) {
		return getString(columnName,-1,"");
	}
	
	/** retrieve all specified column values of current row.
	 * @param columnNames array of column names
	 * @return String[] with column values
	 */
	public String[] getRow(String[] columnNames) {
		String[] row = new String[columnNames.length];
		for (int i=0;i<columnNames.length;i++) {
			row[i]=getString(columnNames[i]);
		}
		return row;
	}
	
	
	/** sets the columns that will be used to define groups (aggregating data for multiple values expanded in joins ). Must be strings.
	 * @param columnNames array of column names that define each record
	 */
	public void setGroupColumns(String[] columnNames) {
		if (columnNames!=null) {
			this.colGroups=columnNames;
			// The constructor has already read the first row, so that row becomes the first group.
			if (this.rowColumns!=null) readGroupCache(); // in case columns were not declared when current row was read
		}
	}
	
	
	/** Read group columns in current record and set flag if it is different to previous record.
	 */
	public void readGroupCache() {
		// eofGroup becomes true only when some group column differs from the previous row. For
		// group values A, A, B: reading the second A leaves it false, and reading B sets it true.
		if (colGroups!=null) {
			eofGroup=false;
			for (int i=0;i<colGroups.length;i++) {
				String col;
				col=getString(colGroups[i]);
				if (currentGroup==null) {
					currentGroup=new String[colGroups.length];
				}
				else {
					if (equalsWithNulls(col,currentGroup[i])) { // equals to previous value, do nothing
					}
					else { 
						eofGroup=true;
					}
				}
				currentGroup[i]=col;
			}
		}
	}

	/** nulls as equal to null values, and (in case of non-null strings) compares both strings with String equals. 
	 * @param a first string
	 * @param b second string
	 * @return true if both are null or both have the same value (uses String equals method)
	 */
	public boolean equalsWithNulls(String a, String b) {
		if (a!=null && b!=null) {
			if (a.equals(b)) return true; else return false;
		}
		else if (a==null && b==null) { // both null
			return true;
		} else return false;
	}
	
	/** true when next field value of group is different that previous.
	 * @return
	 */
	public boolean hasNextInGroup() {
		return (!eofGroup);
	}
	

	/** moves next in the record while fields in current group has the same value. */
	public void moveNextGroup() {
		
		// Requires setGroupColumns and metadata. colGroups entries are rewritten with the metadata
		// casing so they match the rowColumns keys.
		if (columnForColGroup==null || colGroupForColumn==null) { // initialize only when it has never been called
			columnForColGroup=new int[colGroups.length];
			colGroupForColumn=new int[colNames.length];
			for (int i=0;i<colNames.length;i++) {
				colGroupForColumn[i]=-1; // will have something if columns is of a group
				for (int j=0;j<colGroups.length;j++) {
					if (colNames[i].equalsIgnoreCase(colGroups[j])) { // group is of a column
						columnForColGroup[j]=i; // column for field in group j
						colGroupForColumn[i]=j; // group for field i
						colGroups[j]=colNames[i];// set groups with properly cased names
					}
				}
			}
		}
		String[] nextGroup = new String[colGroups.length];
		eofGroup=false; // a group ended by an earlier call does not end this one
		try {
			// Skips rows whose group values equal currentGroup and stops at the first row where
			// any value differs. Group columns are read straight from rs, not from the cache.
			while (rs.next()) { // it's a do-while
				for (int i=0;i<colGroups.length;i++) { // read group columns
					nextGroup[i] = getString(this.rs, colNames[this.columnForColGroup[i]] , this.colTypeCodes[this.columnForColGroup[i]], "DBRResultSet.readRowCache");
					if (equalsWithNulls(nextGroup[i],currentGroup[i])) { // equals to previous value, do nothing
					}
					else {
						eofGroup=true;
						// Only differing columns are updated; the others are already equal, so
						// currentGroup ends up equal to nextGroup.
						currentGroup[i]=nextGroup[i]; // this is no longer the current group
					}
				}
				if (eofGroup) break;
			}
		} catch (SQLException e) {
			throw new In2testException("DBRResultSet.moveNextGroup", "Can't move to next record", e);
		}
		// The loop ended without a group change, so no rows remain.
		if (!eofGroup) {
			eof=true;
			eofGroup=true;
		} else {
			// rowColumns is not replaced here; each column entry is overwritten in place with the
			// new row's value.
			for (int i=0;i<colGroups.length;i++) {
				rowColumns.put(colGroups[i],nextGroup[i]); // put group in row cache
			}
			for (int i=0;i<colNames.length;i++) {
				if (colGroupForColumn[i] < 0) { // specific value for column
					rowColumns.put(colNames[i],getString(this.rs, colNames[i] , this.colTypeCodes[i], "DBRResultSet.readRowCache"));
				}
			}
			eof=false;
			// Left true so the newly positioned row counts as the start of a new group.
			eofGroup=true;
		}
	}
}
