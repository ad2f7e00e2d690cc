package in2test.dbg.shrink;

import giis.portable.xml.tiny.XNode;
import giis.tdrules.query.Query;
import giis.tdrules.query.QueryField;
import giis.tdrules.query.io.QueryWriter;
import giis.tdrules.query.xml.XNodeList;

import in2test.sql.query.SQLQueryFactory;
import in2test.sql.query.SQLQueryTransformations;
import in2test.util.In2testException;

//Database Rows, table from the FROM clause with subquery
public class DBRDerivedTable extends DBRView {

	//constructor for subqueries
	//tableName should be an alias again lowercase
	//Fields in DBRQuery contains all necesary copies of base tables
	public static DBRDerivedTable getNewTable(DBRQuery parentDBRQuery,DBRDataBase db,XNode xTable,String tablePrefix,String name){
		// The table prefix reaches the inner query only when the JA nesting transformation was
		// applied; otherwise it gets an empty prefix.
		boolean isJATransformed = SQLQueryTransformations.isJANestingTransformed(xTable);

		//crear un DBRQuery con esta tabla adentro
		DBRQuery dQuery = new DBRQuery(parentDBRQuery,db,xTable,null,true,false,false,false,isJATransformed?tablePrefix:"",-1,null);
		return new DBRDerivedTable(dQuery,xTable,tablePrefix+name);
	}

	public DBRDerivedTable(DBRQuery query, XNode xn, String name){
		//obtener todos los nombres de las columnas q salen del select
		this.query = query;
		this.table = null;
		this.tableName = name;
		// Physical and global names are both the SQL text of the subquery, so two derived tables
		// with identical SQL share a global name.
		this.tablePhysicalName = new QueryWriter().getSql(xn);
		this.tableGlobalName = new QueryWriter().getSql(xn);

		Query sQuery = new SQLQueryFactory().getNew(xn);
		XNodeList xFields = sQuery.getSelectFields();
		this.fieldNames = new String[xFields.size()];
		for(int i=0;i<xFields.size();i++) {
			QueryField field = QueryField.field(xFields.get(i));
			// Column name: the alias if any, else the text node itself, else the SQL of the
			// expression.
			if(field.hasAlias())
				this.fieldNames[i]= field.getAlias();
			else if(xFields.get(i).isText())
				this.fieldNames[i]= xFields.get(i).toString();
			else
				this.fieldNames[i]= new QueryWriter().getSql(xFields.get(i));
		}

		initializeBaseTablesAndKeys();
	}

	//No tiene alias, no se usa: Cada tabla puede ser usad auna o mas los subqueries
	public DBRDerivedTable clone(DBRDataBase destSchema, boolean shareRows) {
		throw new In2testException("DBRDerivedTable.clone","invalid method");
	}

	public boolean isBaseTable()
	{
		return false;
	}

	/**
	 * Returns false, so DBRDataBase.toString does not apply its repeated-view check to derived
	 * tables.
	 */
	public boolean isView()
	{
		return false;
	}

	public boolean isDerivedTable()
	{
		return true;
	}

	public String toString(boolean compact) {
		if(compact)
			return "derived table: "+getName();
		else
			return "derived table: "+getName()+" - SQL: "+tableGlobalName;
	}

	public String toString() {
		return toString(true);
	}

}
