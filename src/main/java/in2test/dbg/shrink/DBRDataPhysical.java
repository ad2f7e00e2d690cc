package in2test.dbg.shrink;

import giis.tdrules.store.ids.TableIdentifier;
import giis.tdrules.store.rdb.SchemaException;
import giis.tdrules.store.rdb.SchemaReader;
import giis.tdrules.store.rdb.SchemaReaderJdbc;
import giis.tdrules.store.rdb.SchemaTable;

import in2test.sql.runner.SQLRunnerStatusInterface;
import in2test.util.In2testException;
import in2test.util.Log;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class DBRDataPhysical extends DBRDataBase{

	public SchemaReader schemaReader;

	//DBRDatabase tiene todas las tablas (restringidas a las que se usa en la consulta)
	//Tambien es usado para buscar vistas ya usadas y evitar duplicados

	public DBRDataPhysical(SchemaReader schema) {
		this(schema,"");
	}

	public DBRDataPhysical(SchemaReader schema,String schemaName) {
		this.schemaReader = schema;
		this.sourceSchemaName = schemaName;

		createTransformedViewIndex();
	}

	public void setSchemaReader(SchemaReader schema) {
		this.schemaReader = schema;
	}

	public SchemaReader getSchemaReader() {
		return this.schemaReader;
	}

	//TODO: Use schemaReader.existsTable to validate existence of transformed column QKID
	protected synchronized DBRTable getNewTable(String name) {
		try{
		schemaReader.readTable(name);
		}catch(Throwable e){
			throw new In2testException("DBRTable.getNewTable", "Can't get table metadata for " +name+"\n",e);
		}
		// Only base tables get a row count at load time; views are rewritten into transformed
		// views instead.
		if (schemaReader.isTable()) {
			DBRBaseTable tab = new DBRBaseTable(schemaReader.getCurrentTable());
			tab.setInitialSize(getActualRowCount(schemaReader));
			return tab;
		} else {
			Log.write("\nDBRDataPhysical: Reading and transforming view: "+name);	// solo log, el TDRules ya muestra la operacion
			try{
			return getNewTransformedView(schemaReader.getCurrentTable(), name);
			}catch(Throwable e){
				throw new In2testException("DBRDataPhysical.getNewTable", "Exception obtaining a transformed view for "+name,e);
			}
		}
	}

	/**
	 * Assumes the reader is positioned on the table being counted. count(*) returns exactly one
	 * row, and the result set is closed even when reading fails.
	 */
	private long getActualRowCount(SchemaReader sr) {
		String sql = "SELECT count(*) FROM " + sr.getTableName();
		ResultSet rs = sr.query(sql);
		long rowCount = 0;
		try {
			rs.next();
			rowCount = rs.getLong(1);
		} catch (SQLException e) {
			throw new SchemaException("SchemaReader.getActualRowCount", e);
		} finally {
			sr.closeResultSet(rs);
		}
		return rowCount;
	}

	/**
	 * TODO - by the moment will work on the same physical database
	 *
	 * First time for a view create a view on the database whit the evaluated
	 * predicate and all necesary columns to make sql queries working correctly.
	 */
	protected DBRView getNewTransformedView(SchemaTable sView, String oldName) {

		// Read before any other readTable call, because those calls move the reader's current
		// table.
		String oldGlobalName = schemaReader.getGlobalName();

		// Evitar duplicar la misma vista con mas de un alias:
		// si ya existe una vista con el mismo nombre global (incluyendo el
		// schema original si fue tomado de otro), reusarla:
		DBRTable duplicated = getFromGlobalList(oldGlobalName);
		// A view already transformed under the same global name is returned as is, so one view
		// used with several aliases creates only one QKV view.
		if (duplicated != null)
			return (DBRView) duplicated;

		SchemaReaderJdbc sr = (SchemaReaderJdbc) sView.getSchemaReader();
		String sQuery = sr.getQuery(sView);
		String[] sParams = sView.getColumnNames();

		DBRQuery dQuery = DBRQuery.newDBRQuery(this, sQuery, sParams, true,
				false, true, null, null);

		// The new id is the highest id in the index plus one, or 1 if the index is empty; with ids
		// 1 and 2 stored, the next view is QKV3.
		int newViewId = getNewTransformedViewId();

		String newViewName = "QKV" + newViewId;
		String sql = "CREATE VIEW " + newViewName + " AS " + dQuery.getSQL();
		if (DBRParameters.PRINT_TRANSFORMED_QUERIES)
			System.out.println("DBRDataPhysical.getNewTransformedView: (" + oldName
				+ "): " + sql);
		createOrReplaceTable(newViewName, true, sql);

		// add it to the index
		addTransformedViewToIndex(sView.getGlobalId()
				.getFullQualifiedTableName(), newViewId, newViewName);
			// read the view so newly created base tables are also addeed to the
		// schema reader (so script generation includes them):
		schemaReader.readTable(newViewName);

		// getCurrentTable now returns the transformed view read above, not the original view.
		return new DBRView(schemaReader.getCurrentTable(), dQuery,
				oldGlobalName, oldName, newViewName);
	}

	/**
	 * Se crea un indice para recordar las vistas ya evaluadas y reutilizarlas
	 */
	protected void createTransformedViewIndex() {
		// Drops every view listed in an index left by a previous run, then recreates the index
		// empty. Errors while dropping are ignored so a stale index cannot stop startup.
		Log.write("DBRDataPhysical.createTransformedViewIndex: Creating transformed view index, ignore subsequent error, if present");
		// borrar index previo (si existe)
		String sql = "select * from " + DBRParameters.TRANSFORMED_VIEW_INDEX_NAME;
		SchemaTable index = schemaReader.readTable(
				DBRParameters.TRANSFORMED_VIEW_INDEX_NAME, false);
		// The drop loop runs only when an index table already exists.
		ResultSet rs = null;
		if(index!=null)
		try {
			rs = schemaReader.query(sql);
			while (rs.next()) {
				sql = "DROP VIEW " + rs.getString("TRANSFORMED_VIEW_NAME");
				schemaReader.execute(sql);
			}
		} catch (SQLException | RuntimeException e) {
		} // do nothing
		finally {
			schemaReader.closeResultSet(rs);
		}

		// crear index vacio
		sql = "CREATE TABLE "
				+ DBRParameters.TRANSFORMED_VIEW_INDEX_NAME
				+ " (ID int, TRANSFORMED_VIEW_NAME varchar(256), ORIGINAL_VIEW_NAME varchar(256))";
		createOrReplaceTable(DBRParameters.TRANSFORMED_VIEW_INDEX_NAME,
				false, sql);
	}

	

	/**
	 * An existing object of the same kind is dropped and recreated; one of the other kind (a table
	 * where a view is wanted, or the reverse) throws instead.
	 */
	private void createOrReplaceTable(String name, boolean isView, String sql) {
		SchemaTable v = schemaReader.readTable(name, false);
		if (v != null) {
			if (v.isView() && isView)
				schemaReader.execute("DROP VIEW " + name);
			else if (!v.isView() && !isView)
				schemaReader.execute("DROP TABLE " + name);
			else
				throw new In2testException("DBRDataPhysical.getTransformedView",
						"Can't create view/table because there exists another one with the same name: "+name);
		}
		schemaReader.execute(sql);
	}

	protected int getNewTransformedViewId() {
		int lastId = 0;
		//TODO:Must do it on the schema where the data is being modified
		String sql = "SELECT ID FROM " + DBRParameters.TRANSFORMED_VIEW_INDEX_NAME
				+ " ORDER BY ID DESC";
		ResultSet rs = schemaReader.query(sql);
		try {
			if (rs.next()) {
				lastId = rs.getInt("ID") + 1;
			} else
				lastId = 1;
		} catch (SQLException e) {
			throw new In2testException("DBRDataPysical.addTransformedViewToIndex",
					"Can't read form view index", e);
		} finally {
			schemaReader.closeResultSet(rs);
		}

		return lastId;
	}

	protected void addTransformedViewToIndex(String originalViewName,
			int newViewId, String newViewName) {
		String sql = "INSERT INTO "
				+ DBRParameters.TRANSFORMED_VIEW_INDEX_NAME
				+ "(ID,TRANSFORMED_VIEW_NAME,ORIGINAL_VIEW_NAME) VALUES ("
				+ newViewId + ",'" + newViewName + "','" + originalViewName
				+ "')";
		schemaReader.execute(sql);
	}

	// This is done here because in this case schema shouldn't be null
	protected String getNormalizedTableName(String name) {
		// Names are qualified with the reader's own catalog and schema, so each table gets one map
		// key however it is written.
		TableIdentifier id = new TableIdentifier(schemaReader.getCatalog(),schemaReader.getSchema(),name,true);
		return id.getDefaultQualifiedTableName(schemaReader.getCatalog(),schemaReader.getSchema());
	}

	// method used to add missed rows refenreced by foreing keys
	// immediate referenced rows are added,
	// rules from foreing keys are evaluated and additional rows are added if
	// needed
	// these new rows are later evaluated (so FK rules are applyed
	public void ensureReferencedRows(SQLRunnerStatusInterface display) {
		// Flags are cleared first so marks left by an earlier pass do not stop tables from being
		// visited again.
		resetRecurseFlags();
		DBRBaseTable[] tables = getBaseTables();
		for (int i = 0; i < tables.length; i++) {
			if (display != null)
				display.showStatus("Ensuring Foreing Keys for Table "
						+ tables[i].getName());
			
			Log.write("Ensuring Foreing Keys for Table "
						+ tables[i].getName());
			
			tables[i].ensureReferencedRows(this);
		}
	}

	// same as above, without status display
	public void ensureReferencedRows() {
		ensureReferencedRows(null);
	}

	public void generateSQLCommands(DBRCommandWriter writer,
			SQLRunnerStatusInterface display) {
		// Same reset as in ensureReferencedRows; each traversal starts with cleared flags.
		resetRecurseFlags();
		DBRBaseTable[] tables = getBaseTables();
		for (int i = 0; i < tables.length; i++) {
			tables[i].generateSQLCommands(this, writer);
		}
	}

	public void resetRecurseFlags() {
		DBRBaseTable[] tables = getBaseTables();
		for (int i = 0; i < tables.length; i++) {
			tables[i].resetRecurseFlags();
		}
	}

	public String[] getUsedDatabases() {
		Map used = new HashMap();
		DBRTable[] allt = getTables();
		// Databases are compared ignoring case, and the first spelling seen is the one returned.
		for (int i = 0; i < size(); i++) {
			String schcat = new SchemaIdentifier(allt[i].table.getCatalog(), allt[i].table
					.getSchema()).toString();
			if (!used.containsKey(schcat.toLowerCase())) {
				used.put(schcat.toLowerCase(), schcat);
			}
		}
		return (String[]) used.values().toArray(new String[0]);
	}

}
