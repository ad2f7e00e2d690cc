/*
 * Physical table of rows built from schema metadata, with primary keys initialized on creation.
 */
package in2test.dbg.shrink;

import giis.tdrules.store.rdb.SchemaTable;

//Database Rows, Base Table
public class DBRBaseTable extends DBRTable{

	public DBRBaseTable(SchemaTable table) {
		super(table,false);
		super.initializePrimaryKeys();
	}
}
