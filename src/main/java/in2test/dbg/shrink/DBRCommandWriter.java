/*
 * Queues SQL commands in a DataCleanInsert for later execution. Each row becomes an INSERT ...
 * SELECT that copies matching rows from the table's source into the same-named table under the
 * destination prefix. Per-table begin and end markers frame those commands. An adapter forwards
 * status messages to the display when one is given.
 */
package in2test.dbg.shrink;

import in2test.dbg.services.DataCleanInsert;
import in2test.sql.runner.SQLRunnerStatusInterface;
import in2test.util.Str;
import in2test.util.sql.Data;

public class DBRCommandWriter {
	private String destination;
	private Data afterData;
	private DataCleanInsert commander = null;

	public DBRCommandWriter(String destination, Data afterData,
			SQLRunnerStatusInterface display) {
		this.destination = destination;
		this.afterData = afterData;
		DataCleanInsert.DataCleanerStatusInterface cleanerDisplay = null;
		if (display != null)
			cleanerDisplay = new CleanerDisplay(display);
		commander = new DataCleanInsert(this.destination, this.afterData
				.getJdbcConnection(), cleanerDisplay);
	}

	public void writeCommand(DBRTable table, DBRRow row) {
		String origin = table.getGlobalName();
		// The target uses the bare table name under the destination prefix, while the source is
		// the table's global name; e.g. destination "shrunk" and table "orders" gives
		// "shrunk.orders".
		String dest = destination + "." + table.table.getName();
		String fields = Str.listToString(table.getFieldNames(), ", ");
		// The row's WHERE condition restricts the SELECT to the source rows it matches.
		String whereCond = row.getWhereString();
		String sql = "INSERT INTO " + dest + " (" + fields + ") SELECT "
				+ fields + " FROM " + origin + " WHERE " + whereCond;
		commander.addTableCommand(sql);
	}

	public void writeBeginTable(DBRTable table) {
		commander.addTableBegin(table.tableName);
	}

	public void writeEndTable(DBRTable table) {
		commander.addTableEnd(table.tableName);
	}

	public void writeDelete(DBRTable table) {
	}

	public void writeComment(String comment) {
		// Comments share the command list with the SQL, prefixed with the SQL line-comment marker.
		commander.addTableCommand("--" + comment);
	}

	public String toString() {
		return commander.toString();
	}

	public void runCommands(Data db) {
		commander.runCommands(db.getJdbcConnection());
	}

	public class CleanerDisplay implements DataCleanInsert.DataCleanerStatusInterface {
		SQLRunnerStatusInterface display;

		public CleanerDisplay(SQLRunnerStatusInterface display) {
			this.display = display;
		}

		public void showStatus(String status) {
			display.showStatus(status);
		}
	}

}
