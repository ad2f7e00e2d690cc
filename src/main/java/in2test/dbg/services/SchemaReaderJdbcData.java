/*
 * Schema reader whose connection comes from a Data object, checked first, with a query variant
 * that substitutes parameters.
 */
package in2test.dbg.services;

import giis.tdrules.store.rdb.SchemaReaderJdbc;

import in2test.sql.runner.DataParameters;
import in2test.util.sql.Data;

import java.sql.ResultSet;

public class SchemaReaderJdbcData extends SchemaReaderJdbc{

	public SchemaReaderJdbcData(Data dataObject) {
		dataObject.checkDatabase();
		conn=dataObject.getJdbcConnection();
		initializeMetaData();
	}

	public SchemaReaderJdbcData(Data dataObject, String catalog, String schema) {
		this(dataObject);
		initializeCatalogSchema(catalog,schema);
	}

	/**
	 * With null params the SQL runs as given.
	 */
	public ResultSet query(String sql, DataParameters params) {
		if(params!=null){
			sql=params.apply(sql);
		}
		return query(sql);
	}

}
