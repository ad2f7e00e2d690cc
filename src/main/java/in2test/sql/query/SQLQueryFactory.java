/*
 * Builds a Query from a parse-tree node with all types from DataTypes.get("").
 */
package in2test.sql.query;

import giis.portable.xml.tiny.XNode;
import giis.tdrules.query.Query;
import giis.tdrules.store.dtypes.DataTypes;

public class SQLQueryFactory {

	public Query getNew(XNode node) {
		return new Query(node,DataTypes.get("").getAll());
	}

}
