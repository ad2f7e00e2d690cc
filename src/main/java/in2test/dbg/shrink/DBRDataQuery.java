/*
 * Query-level set of tables backed by a shared physical database. Each new table is fetched or
 * created in the physical database and then cloned into this query. The query can count its rows
 * that the physical tables still lack and merge its base-table rows into them.
 */
package in2test.dbg.shrink;

import giis.tdrules.store.rdb.SchemaReader;

import in2test.util.Log;

//New DBRDataQuery
//Similar a DataSink: el cache de la DB pasa a ser DBRDataPhysical, con clones de las vistas
public class DBRDataQuery extends DBRDataBase{

	public static boolean LOG = false; 
	private DBRDataPhysical db;

	public DBRDataQuery(DBRDataPhysical db) {
		this(db,"");
	}
	
	public DBRDataQuery(DBRDataPhysical db,String schemaName) {
		this.db = db;
		this.sourceSchemaName = schemaName;
	}

	public DBRDataPhysical getDb() {
		return db;
	}

	public SchemaReader getSchemaReader() {
		return db.getSchemaReader();
	}

	protected DBRTable getNewTable(String name) 
	{
		DBRTable tab = db.get(name);
		// Cloned with shareRows set to false, so the copy belongs to this query's set.
		return tab.clone(this, false);
	}

	protected String getNormalizedTableName(String name) {
		return db.getNormalizedTableName(name);
	}

	/**
	 * Cost counts rows in this query's tables whose physical counterpart is a base table and does
	 * not yet contain them; e.g. 3 rows with 1 already present gives 2.
	 */
	public int getCost() 
	{
		int costValue = 0;
		DBRTable[] thisTables = getTables();
		for (int i = 0; i < thisTables.length; i++) {
			DBRTable pTable = db.get(thisTables[i].getName());
			if (pTable.isBaseTable()){
				DBRRow[] thisRows = thisTables[i].getRows();
				for (int j = 0; j < thisRows.length; j++) {
					if(!pTable.contains(thisRows[j])){
						costValue++;
					}
				}
			}
		}
		return costValue;
	}

	public void addToPysical() 
	{
		DBRBaseTable []tables = getBaseTables();
		for(int i=0;i<tables.length;i++) {
			// db.get creates and registers the physical table if it is not yet known.
			DBRTable pTable = db.get(tables[i].getName());
			DBRRow []rows = tables[i].getRows();
			for(int j=0;j<rows.length;j++) {
				if (LOG) Log.write("DBRDataQuery.addToPhysical: Adding row to table  "+pTable.getName()+": "+rows[j].toString());
				pTable.add(rows[j],false);
			}
		}
	}

}
