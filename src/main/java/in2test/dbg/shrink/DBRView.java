package in2test.dbg.shrink;

import giis.tdrules.query.Query;
import giis.tdrules.store.rdb.SchemaColumn;
import giis.tdrules.store.rdb.SchemaTable;

import in2test.util.In2testException;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * Class for storing view instances related to an initial (scratch) database.
 * See also the DBRTable class that stores tables.
 */
public class DBRView extends DBRTable {
	private String originalName;
	private String originalGlobalName;
	/**
	 * The rows of a view live in these base tables, not in the inherited row map.
	 */
	public List baseTables=new ArrayList(); //Collection of baseTables related by this view(type DBRQueryTable)	
	protected DBRQuery query=null ;
	
	public DBRQuery getQuery () {
		return query;
	}
	
	protected DBRView() {
		super();
	}
	
	public DBRView(SchemaTable table, DBRQuery query, String oldViewGlobalName, String oldName, String newViewName) {
		// No primary keys are initialized from the schema. The key names come from the query's
		// base tables instead.
		super(table, false);
		this.query=query;
		this.originalName = oldName;
		// Replaces the name set by the superclass. The physical name keeps the schema table name.
		this.tableName = newViewName;
		this.originalGlobalName = oldViewGlobalName;
		this.tableGlobalName = getGlobalName();
		
		initializeBaseTablesAndKeys();
	}

	protected void initializeBaseTablesAndKeys() {
		DBRQueryKeySet keyList=new DBRQueryKeySet();
		
		//get list of related tables and keys
		for(int i=0;i<this.query.getBaseTablesSize();i++){
			DBRQueryTable qTable = this.query.getBaseTables(i);
			
			//add this table to list of related base tables
			this.baseTables.add(qTable);
			
			//add the key names to the list applying alias name
			keyList.add(qTable.baseKeys);
		}		
		
		// Key export names of all base tables are combined, in base-table order.
		this.baseKeyNames = keyList.getExportNames();
	}
	

	public String[] getKeyNames () {
		return getBaseKeyNames();
	}
	public DBRView clone(DBRDataBase destSchema, boolean shareRows) {
		
		// The clone shares the same query object. The base tables the constructor builds are
		// replaced by clones bound to destSchema.
		DBRView clon = new DBRView(this.table, this.query, getOriginalGlobalName(), getOriginalName(),getName());
		clon.baseTables=new ArrayList();
		
		for (int i=0;i<baseTables.size();i++) {
			DBRQueryTable thisq = (DBRQueryTable)this.baseTables.get(i);
			DBRQueryTable clonq = thisq.clone(destSchema,shareRows,true); //true indicates a clone for a view
			clon.baseTables.add(clonq);
		}
		return clon;
	}

	/**Returns true if this is a base table; false if is a view or a derived table from a view*/
	public boolean isBaseTable () {
		return false;
	}
	public boolean isView () {
		return true;
	}
	public boolean isDerivedTable () {
		return false;
	}
	
	public String getOriginalName () {
		return originalName;
	}

	public String getOriginalGlobalName () {
		return originalGlobalName;
	}
	
	public String getSourceSql() {
		return query.getSQL();
	}
	
	public Query getSQLQuery () {
		return query.getQuery();
	}
	
	public SchemaColumn[] getKeyCols() {
		throw new In2testException ("DBRView.getKeyCols","invalid method");
			
	}
	public String getKeyValueOfKey(String value, int keyNum) {
		throw new In2testException ("DBRView.getKeyValueOfKey","invalid method");
	}
	public void setInitialSize (long size) {
		throw new In2testException ("DBRView.setInitialSize","invalid method");
	}
	public long getInitialSize () {
		throw new In2testException ("DBRView.getInitialSize","invalid method");
	}

	/**
	 * These overloads do not override any DBRTable method. They exist only to reject calls.
	 */
	public DBRRow add (ResultSet rs, boolean useAliasedKeyName,  boolean isForFK, String[] exportKeyNames) {
		throw new In2testException ("DBRView.add(rs,useAliasedKeyName,isForFK,exportKeyNames)","invalid method");
	}

	/**
	 * Each result row is split into one row per base table, keyed by that table's export names.
	 * Rows are never counted as FK rows.
	 */
	public void add (ResultSet rs) {
		//Insert query's rows. If a query table appears repeatedly, only one instance has
		//any effect
		for (int i=0;i<baseTables.size();i++) {
			DBRQueryTable qTable = (DBRQueryTable)baseTables.get(i);
			DBRTable dTable = qTable.dbrTable;
			dTable.add(rs,false,qTable.baseKeys.getExportNames());
		}
	}

	public DBRRow add (ResultSet rs, boolean useAliasedKeyName, boolean isForFK) {
		throw new In2testException ("DBRView.add(rs,useAliasedKeyName,isForFK)","invalid method");
	}
	public DBRRow add (DBRRow row, boolean isForFK) {
		throw new In2testException ("DBRView.add(row,isForFK)","invalid method");
	}
	public void clearRows (){
		//the rows of the base tables are not cleared
	}
	
	public DBRRow[] getRows(){
		// A view holds no rows of its own, so row-level operations are rejected.
		throw new In2testException ("DBRView.getRows","invalid method");
	}
	public int size(){
		throw new In2testException ("DBRView.size","invalid method");
	}

	public long initialSize(){
		throw new In2testException ("DBRView.initialSize","invalid method");
	}

	public long sizeExcludingForFK(){
		throw new In2testException ("DBRView.sizeExcludingForFK","invalid method");
	}

	// Return true if a row with the same key is found 
	public boolean contains(DBRRow row) {
		throw new In2testException ("DBRView.contains","invalid method");
	}
	
	/**
	 * @param compact if true returns the view names, else the original and transformed sql
	 */
	public String toString(boolean compact){
		String out;
		if (compact)
			out="view: " + getOriginalName() + "->" + getName();
		else
			out="sql (original):    " + query.getSQLOriginal() + "\n" + "sql (transformed): " + query.getSQL();
		return out;
	}
	public String toString() {
		// The compact form is the default.
		return toString(true);
	}
	public void ensureReferencedRows(DBRDataPhysical dbr) {
		throw new In2testException ("DBRView.ensureReferencedRows","invalid method");
		
	}
	
	/**
	 * This is not supported, it should never be called since views are not base tables
	 */
	public void generateSQLCommands(DBRDataBase db, DBRCommandWriter writer) {
		throw new In2testException ("DBRView.generateSQLCommands","invalid method");
	}
	public void resetRecurseFlags() {
		throw new In2testException ("DBRView.resetRecurseFlag","invalid method");
	}

}
