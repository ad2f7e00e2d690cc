/*
 * Builds a schema model holding only the tables that a SQL query references.
 */
package in2test.dbg.services;

import giis.tdrules.client.rdb.DbSchemaApi;
import giis.tdrules.query.Query;
import giis.tdrules.query.io.QueryParser;
import giis.tdrules.store.rdb.SchemaReader;
import giis.tdrules.store.rdb.SchemaReaderJdbc;

import in2test.sql.query.SQLQueryFactory;
import in2test.util.sql.Data;

import java.util.List;

public class SchemaService {

	/**
	 * Opens a Data object from the connection details and builds the model before closing it in
	 * finally, which runs whether or not reading succeeds.
	 */
	public SchemaModel getSchemaModel(ConnectionData cdata,String catalog, String schema, String sql) {
		Data db=null;
		try {
			db=cdata.getData();
			SchemaReaderJdbc reader = new SchemaReaderJdbc(db.getJdbcConnection(),catalog,schema);
			return getSchemaModel(reader,sql);
		}finally {
			if(db!=null) {
				db.close();
			}
		}
	}

	/**
	 * Parses the SQL to XML, lists its table names through the query model, and reads just those
	 * tables into the schema.
	 */
	public SchemaModel getSchemaModel(SchemaReader reader, String sql) {
		QueryParser parser = new QueryParser(sql);
		Query query = new SQLQueryFactory().getNew(parser.getXML());
		List<String> tables = query.getAllTableNames();

		DbSchemaApi api = new DbSchemaApi(reader);
		return new SchemaModel(api.getDbSchema(tables));
	}



}
