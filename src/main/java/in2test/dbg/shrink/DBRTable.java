package in2test.dbg.shrink;

import giis.tdrules.store.rdb.SchemaColumn;
import giis.tdrules.store.rdb.SchemaForeignKey;
import giis.tdrules.store.rdb.SchemaTable;

import in2test.util.In2testException;
import in2test.util.Log;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Class for storing table instances related to the initial (scratch) database where the rules are executed.
 * An instance of this class stores table information and its records. 
 * In addition to base table, it includes also a DBRView class (a subclass of this) for storing
 * view instances. 
 * This information is updated during execution.
 * Table information (related to the DB schema) is based on SchemaTable embedded
 * instance that stores most of the information.
 */

public class DBRTable {

	/*
	 * When set to true, the add method will write the added values to the log file
	 */
	public static boolean LOG_ADD=false;

	public SchemaTable  table;  //Table information obtained from the schema
	protected String    tableName; //short table name
	protected String    tablePhysicalName; //Physical Table name
	protected String    tableGlobalName; //full name with database name, instance and owner
	protected String[]  baseKeyNames;  //Array with key names
	protected String[] 	fieldNames;   //Array with field names
	protected long    	initialSize=-1; //Initial number of rows present in the table at start time
	protected long    	numRowsforFK=0; //Number of rows that were added internally based on FK relations 
	protected boolean   visited = false; // Helper flag used when generating inserts scripts
	protected boolean   checkPrimaryKeys=false; //Indicates if the table has actively checking PKs Enabled
	/**
	 * Insertion order is kept. generateSQLCommands writes rows in the reverse of this order.
	 */
	private 	Map 		rows;        //Rows added to the table, by row key (LinkedHashMap)
	private  	SchemaColumn[] keyCols; //Columns that are/identify the table primary key
	
	/**Gets the key names of the primary keys associated with this table,
	 * without any transformation
	 */
	public String[] getBaseKeyNames () {
		return baseKeyNames;
	}
	
	public String[] getFieldNames () {
		return fieldNames;
	}
	
	/**
	 * Returns the key names associated with this table.
	 * This method initially is equal to getBaseKeyNames but it may be redefined in subclasses
	 */
	public String[] getKeyNames () {
		return baseKeyNames;
	}
	
	public String[] getGroupKeyNames ()
	{
		return new String[0];
	}
	
	public DBRQuery getQuery () {
		throw new In2testException ("DBRTable.getQuery","invalid method for a base table");
	}

	/**
	 * Default constructor (used only from subclasses)
	 */
	protected DBRTable() {		
	}
	
	/**
	 * Key columns are set up only when hasPrimaryKeys is true. Otherwise keyCols and baseKeyNames
	 * stay null, and the key-name methods must not be called.
	 */
	public DBRTable(SchemaTable table, boolean hasPrimaryKeys) {
		this.table = table;
		this.tableName = this.table.getName();
		this.tablePhysicalName = tableName;
		this.tableGlobalName = this.table.getGlobalName();
		this.rows = new LinkedHashMap ();
		// Field names follow the schema column order.
		this.fieldNames = new String[this.table.getColumns().size()];
		//obtains names for all fields
		for(int i=0;i<table.getColumns().size();i++){
			SchemaColumn col = table.getColumns().get(i);
			this.fieldNames[i] = col.getColName();
		}
		
		if (hasPrimaryKeys) initializePrimaryKeys();
	}
	
	protected void initializePrimaryKeys () {
		int keyCount = getKeyCount(table);
		this.keyCols = new SchemaColumn [keyCount];
		this.baseKeyNames = new String [keyCount];
		// Only key columns are returned, so index i matches in both arrays and the isKey check is
		// always true here.
		List keyColumns = getKeyColumns(table);
		//obtains pk information
		for (int i = 0; i < keyColumns.size(); i++) {
			SchemaColumn col = (SchemaColumn) keyColumns.get(i);
			if(col.isKey()){
				keyCols[i] = col;
				this.baseKeyNames[i] = col.getColName();
			}
		}
		checkPrimaryKeys=true;
		// A table requested with primary keys but having no key column is rejected.
		if (keyCount == 0) {
			throw new In2testException("DBRTable.new","No primary keys found at table " + table.getName());
		}
	}
	
	private int getKeyCount (SchemaTable table) {
		int keyCount = 0;
		for(int i=0;i<table.getColumns().size();i++){
			SchemaColumn col = table.getColumns().get(i);
			if(col.isKey())
				keyCount++;
		}
		return keyCount;
	}
	
	/**
	 * Columns are read from this.table. In initializePrimaryKeys the argument is that same table.
	 */
	public List<SchemaColumn> getKeyColumns (SchemaTable table) {
		List<SchemaColumn> cols = new ArrayList<SchemaColumn>();
		for(int i=0;i<table.getColumns().size();i++){
			SchemaColumn col = this.table.getColumns().get(i);
			if(col.isKey())
				cols.add(col); 
		}
		return cols;
	}
	
	/**
	 * When shareRows is true, both tables use one row map, so adding rows through either is seen
	 * by the other. Otherwise the clone starts empty. The numRowsforFK counter and the visited
	 * flag are not copied.
	 */
	public DBRTable clone(DBRDataBase destSchema, boolean shareRows) {
		DBRTable clon=new DBRBaseTable(this.table);
		if (shareRows) clon.rows = rows;
		clon.initialSize = this.initialSize;
		return clon;
	}

	/**Returns true if this is a base table; false if is a view or a derived table from a view*/
	public boolean isBaseTable () {
		return true;
	}

	public boolean isView () {
		return false;
	}

	public boolean isDerivedTable () {
		return false;
	}
	
	/**Returns the table name*/
	public String getName() {
		return tableName ;
	}

	public String getPysicalName() {
		return this.tablePhysicalName ;
	}
	
	public String getGlobalName () {
		return tableGlobalName;
	}
	/**Returns a list of key names in format table_keyname*/
	public String[] getKeyNamesAlias () {
		String[] keys = new String[getBaseKeyNames().length];
		for(int i=0;i<getBaseKeyNames().length;i++)
			keys[i] = tableName + "_" + getBaseKeyNames()[i];
		return keys;
	}

	/**Returns a list of key names in format tablenamefull.keyname*/
	public String[] getKeyNames(String tName){
		String[] keys = new String[getBaseKeyNames().length];
		for(int i=0;i<getBaseKeyNames().length;i++){
			keys[i] = tName + "." + getBaseKeyNames()[i];
		}
		return keys;
	}
	
	public String[] getKeyNamesFull () {
		return getKeyNames(tableName);
	}
	
	public SchemaColumn[] getKeyCols() {
		return keyCols;
	}

	/**
	 * Returns a SQL-Literal String (quoted and escaped) representing a result set column value.
	 */
	public String getKeyValueOfKey(String value, int keyNum) {
		// keyNum indexes the key columns in schema order. This requires the primary keys to have
		// been initialized.
		SchemaColumn col = keyCols[keyNum];
		return col.getAsSqlString(value);
	}

	public void setInitialSize (long size) {
		initialSize = size;
	}
	public long getInitialSize () {
		return initialSize;
	}
	

	/**
	 * Gets the SQL used to construct this table (empty for base tables)
	 */
	public String getSourceSql() {
		return "";
	}
	
	/**
	 * Adds a new row to this table with the content of the result set (called instead of the add(DBRRow) 
	 * @param rs           Result Set wrapping the database row from the DB
	 * @param isForFK      this is true when the row was added to resolve an FK constraint
	 * @param exportKeyNames Name of the key values (in the resultset) that identify this query
	 */

	public DBRRow add (ResultSet rs,  boolean isForFK, String[] exportKeyNames) {
		// Rows marked as outer increment are never stored, and null is returned for them.
		DBRRow row = new DBRRow(this, rs, exportKeyNames);
		if (!row.isOuterIncrement()) { //no rows with outerincrement will be inserted
			return add(row,isForFK);
		}
		return null;
	}

	public void add (ResultSet rs) {
		add(rs,false,null);
	}
	public DBRRow add (ResultSet rs, boolean isForFK) {
		return add(rs,isForFK,null);
	}
	/**
	 * A duplicate does not replace the stored row. The row already stored is returned, so callers
	 * should keep the returned reference. Only new rows count toward numRowsforFK.
	 */
	public DBRRow add (DBRRow row, boolean isForFK) {
		String rowKey = row.toString(); //rowKey used to check for rows that are already added
		if (row.isOuterIncrement()) return null;
		if (!rows.containsKey(rowKey)){
			rows.put(row.getKey(), row);
			if (isForFK) numRowsforFK++;
			if (LOG_ADD) Log.write("DBRTable.add: Row added to table " + getName() + " (" + row.toString() + ")");
			return row;
		}
		else {
			return (DBRRow)rows.get(row.getKey());
		}
	}
	
	/**
	 * Remove all rows from the table leaving it empty.
	 */
	public void clearRows (){
		rows.clear();
	}
	
	/** Get an array of the rows in this table*/
	public DBRRow[] getRows(){
		// Returns a new array, in insertion order.
		return (DBRRow[])rows.values().toArray(new DBRRow[0]);
	}
	
	// Return the number of rows of this table 
	public int size(){
		return rows.size();
	}

	public long initialSize(){
		return initialSize;
	}

	/**
	 * For example, 10 rows of which 3 were added for FKs gives 7.
	 */
	public long sizeExcludingForFK(){
		return rows.size()-numRowsforFK;
	}

	// Return true if a row with the same key is found 
	public boolean contains(DBRRow row) {
		return rows.containsKey(row.getKey());
	}
	
	/**
	 * Returns a string with the content of each row, separated by "; " if compact, else by new lines
	 */
	public String toString(boolean compact){
		StringBuilder out=new StringBuilder();
		DBRRow[] allRows=getRows();
		for (int i=0;i<size();i++){
			if (i>0) out.append(compact?"; ":"\n");
			out.append(allRows[i].toString());
		}
		return out.toString();
	}
	
	public String toString() {
		return toString(false);
	}
	
	/**
	 * Ensures the rows referenced by each row of this table, up to the first FK dependency level
	 */
	public void ensureReferencedRows(DBRDataPhysical dbr) {
		DBRRow[] rows=getRows();
		for (int i=0;i<rows.length;i++) {
			// The depth of 1 limits the search to rows referenced directly.
			rows[i].ensureReferencedRows(dbr,1);
		}
	}
	
	/**
	 * Generate SQL (INSERT) commands to insert all rows from this table into a database 
	 * by using the DBRCommandWriter in which the commands will be written. 
	 * The method also recurses (and generates the commands) from tables that are referenced by a FK in this table.
	 */
	public void generateSQLCommands(DBRDataBase db, DBRCommandWriter writer) {
		// The visited flag stops repeated and cyclic FK recursion. It must be cleared with
		// resetRecurseFlags before generating again.
		if (!visited){
			visited = true; 
			List fks = table.getFKs(); //obtains all related tables via FKS
			// Referenced tables are generated first, so their inserts come before this table's
			// inserts.
			for (int i=0;i<fks.size();i++){
				SchemaForeignKey fk = (SchemaForeignKey)fks.get(i);
				DBRTable refDBRTable = db.get(fk.getToTableFullName());
				refDBRTable.generateSQLCommands(db,writer);
			}

			writer.writeComment("Table " + getName());
			DBRRow[] rows=getRows();

			//before writing commands it might enable identity insert for this table
			writer.writeBeginTable(this);

			//write insert commands for each row in the table.
			//rows are written in reverse order because of foreign keys restrictions
			for (int i=rows.length-1;i>=0;i--){
				writer.writeCommand(this, rows[i]);
			}
			
			//after writing commands it might disable identity insert
			writer.writeEndTable(this);

			//write delete statements for all rows in the table
			writer.writeDelete(this);
		}
	}
	
	//Reset the recursion flags of this table and its rows
	public void resetRecurseFlags() {
		visited = false;
		DBRRow row[] = getRows();
		for (int i=0;i<row.length;i++){
			row[i].resetRecurseFlags();
		}
	}

}
