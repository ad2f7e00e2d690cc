/*
 * Builds and runs a script that empties a set of tables in a destination database and refills them
 * from caller-supplied statements, with foreign keys switched off around the work. Callers
 * register tables with addTableBegin/addTableEnd and add statements with addTableCommand or
 * writeComment. The first call to toString or runCommands follows outgoing and incoming foreign
 * keys from the registered tables to collect every related table and key. Four Command lists hold
 * the phases, always emitted in this order: disable keys, delete, insert, re-enable keys.
 * Preparation runs only once, guarded by the prepared flag, so every table must be registered
 * before the first of those calls.
 */
package in2test.dbg.services;

import giis.tdrules.store.rdb.SchemaForeignKey;
import giis.tdrules.store.rdb.SchemaReaderJdbc;
import giis.tdrules.store.rdb.SchemaTable;

import in2test.dbg.shrink.SchemaIdentifier;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  generate/execute the Inserts for a reduced database
 */
public class DataCleanInsert {
	private static final Logger log = LoggerFactory.getLogger(DataCleanInsert.class);

	/**
	 * Status receiver that discards every message; the constructor uses it when no receiver is
	 * given.
	 */
	public class DataCleanerStatusInterfaceDefault implements DataCleanerStatusInterface{
		public void showStatus(String status) {
		}
	}
	/**
	 * Ordered list of SQL statements for one phase. Lines starting with "--" are comments: they
	 * are written to the script without a terminator and skipped on execution.
	 */
	private class Command {
		private List<String> lst=new ArrayList<String>();
		public void add(String c) {
			// Empty strings are dropped, so DBMS commands that come back as "" for an unsupported
			// feature add nothing to the phase.
			if(!c.equals(""))
				lst.add(c);
		}
		private void write(StringBuilder sb,int index) {
			String command=lst.get(index);
			if(command.startsWith("--")) {
				sb.append("\n"+command);
			}else {
				// With a terminator of ";", the statement "DELETE FROM s.t" is written as
				// "\nDELETE FROM s.t;".
				sb.append("\n" + command + endQueryChar);
			}
		}
		/**
		 * When forward is false the statements are written last to first. The block command is
		 * appended once after the list, even when the list is empty.
		 */
		public void write(StringBuilder sb,boolean forward) {
			if(forward) {
				for (int i = 0; i < lst.size(); i++) {
					write(sb,i);
				}
			}else {
				for (int i = lst.size()-1; i >=0; i--) {
					write(sb,i);
				}
			}
			if(!endBlockCommand.equals(""))
				sb.append("\n" + endBlockCommand);
		}
		/**
		 * Runs the non-comment statements in list order, each on its own Statement. Status text
		 * shows at most the first 64 characters, followed by "..." for longer statements.
		 */
		public void write(Connection db,DataCleanerStatusInterface display) {
			for (int i = 0; i < lst.size(); i++) {
				String sql=lst.get(i);
				if(!sql.startsWith("--")) {
					String dsql=sql.length()>64?sql.substring(0,64)+"...":sql;
					display.showStatus("Executing " +  dsql);
					execute(db, sql);
				}
			}
		}
		private void execute(Connection conn,String sql) {
			try(Statement stmt = conn.createStatement()){
				stmt.execute(sql);
			}catch(SQLException e) {
				// A failing statement stops this phase, and because the exception is unchecked,
				// the later phases of runCommands do not run either.
				throw new RuntimeException("Excetion executing sql statement", e);
			}
		}
	}
	/**
	 * Insertion-ordered collection with case-insensitive keys. The first value stored for a key
	 * wins and later duplicates are ignored. The list gives index access in insertion order, and
	 * the map gives lookup.
	 */
	public class KeyValue<V> {
		private List<V> ls=new ArrayList<V>();
		private Map<String, V> mp=new HashMap<String, V>();

		public boolean containsKey(String key) {
			return mp.containsKey(key.toLowerCase());
		}
		public void put(V obj) {
			// Uses toString as the key, so for strings the table name itself is the key.
			put(obj.toString(), obj);
		}
		public void put(String key, V obj) {
			key=key.toLowerCase();
			if(!containsKey(key)) {
				ls.add(obj);
				mp.put(key,obj);
			}
		}
		public V getByIndex(int index) {
			return ls.get(index);
		}
		public int size() {
			return ls.size();
		}
	}
	/**
	 * Set once prepare has filled the key, delete and table lists.
	 */
	boolean prepared=false;
	DataCleanerStatusInterface display;
	Connection db=null;
	SchemaReaderJdbc sr=null;
	/**
	 * Catalog and schema prefix used to qualify every table name in the generated commands.
	 */
	String destination="";
	/**
	 * Table names as registered, possibly repeated, because both addTableBegin and addTableEnd add
	 * the same name; prepare removes the duplicates.
	 */
	private List<String> tables=new ArrayList<String>();
	private Command copyCommands=new Command();
	private Command deleteCommands=new Command();
	private Command disableKeyCommands=new Command();
	private Command enableKeyCommands=new Command();
	private KeyValue<String> toProcessTables=new KeyValue<String>();
	private KeyValue<SchemaForeignKey> toProcessFKs=new KeyValue<SchemaForeignKey>();
	//variables para DDBB
	protected String endQueryChar="";
	protected String endBlockCommand="";

	/**
	 * Initializes the schema reader and the dbms specific command terminators
	 * @param destCatSch Catalog and schema of the destination database
	 * @param destDb Connection to the destination database
	 * @param display Receiver of status messages, a default one is used if null
	 */
	public DataCleanInsert(String destCatSch,Connection destDb,DataCleanerStatusInterface display) {
		this.destination=destCatSch;
		this.db=destDb;
		SchemaIdentifier destSchema=new SchemaIdentifier(destCatSch);
		sr = new SchemaReaderJdbc(db, destSchema.getCat(),destSchema.getSch());
		// Incoming keys are needed by prepare to reach tables that reference the registered ones.
		sr.setUseIncomingFKs(true);
		sr.setUseCache(true);
		//Para las operaciones con la BBDD
		endQueryChar= sr.getDbmsType().getEndSQLQueryChar();
		endBlockCommand= sr.getDbmsType().getEndSQLBlockCommand();
		if(display!=null)
			this.display=display;
		else
			this.display=new DataCleanerStatusInterfaceDefault();
	}
	/**
	 * Add a table to the list of tables to be processed
	 * @param tableName
	 */
	public void addTableBegin(String tableName) {
		display.showStatus("Adding table " + tableName + " for processing ...");
		tables.add(tableName);
		// The DBMS enable-identity command is queued only when the DBMS has one and the table has
		// an auto-increment column. It is placed at the current position in the insert phase, so
		// it comes before statements added after it.
		if(!sr.getDbmsType().getEnableIdentityCommand(destination+"."+tableName).equals("")) {
			SchemaTable tab=sr.readTable(tableName);
			if(hasAutoincrementColumns(tab))
				copyCommands.add(sr.getDbmsType().getEnableIdentityCommand(destination+"."+tableName));
		}
	}
	public void addTableEnd(String tableName) {
		tables.add(tableName);
		// Mirrors addTableBegin with the disable-identity command, placed after the statements
		// already added for the table.
		if(!sr.getDbmsType().getDisableIdentityCommand(destination+"."+tableName).equals("")) {
			SchemaTable tab=sr.readTable(tableName);
			if(hasAutoincrementColumns(tab))
				copyCommands.add(sr.getDbmsType().getDisableIdentityCommand(destination+"."+tableName));
		}
	}
	private boolean hasAutoincrementColumns(SchemaTable table) {
		for(int i=0;i<table.getColumns().size();i++) {
			if(table.getColumns().get(i).isAutoIncrement())
				return true;
		}
		return false;
	}
	public void addTableCommand(String sql) {
		copyCommands.add(sql);
	}
	/**
	 * Breadth-first closure over foreign keys. Registering ORDERS, which references CUSTOMER and
	 * is referenced by ITEMS, yields [ORDERS, CUSTOMER, ITEMS]; the keys of CUSTOMER and ITEMS are
	 * then read in turn. The loop ends because KeyValue ignores tables it already holds.
	 */
	private void prepare() {
		for(int i=0;i<tables.size();i++) {
			toProcessTables.put(tables.get(i));
		}
		int index=0;
		while(index<toProcessTables.size()) {
			display.showStatus("Preparing table " + toProcessTables.getByIndex(index) + " ...");
			// readTable makes this the current table, which the next two lines rely on.
			sr.readTable(toProcessTables.getByIndex(index));
			List<SchemaForeignKey> outgoingFKs=sr.getCurrentTable().getFKs();
			List<SchemaForeignKey> incomingFKs=sr.getCurrentTable().getIncomingFKs();
			for(int i=0;i<outgoingFKs.size();i++) {
				SchemaForeignKey fk=outgoingFKs.get(i);
				// Keys are stored by name, so a second key with the same name, ignoring case, is
				// ignored.
				toProcessFKs.put(fk.getName(),fk);
				toProcessTables.put(fk.getToTableIdentifier().getTab());
			}
			for(int i=0;i<incomingFKs.size();i++) {
				SchemaForeignKey fk=incomingFKs.get(i);
				toProcessFKs.put(fk.getName(),fk);
				toProcessTables.put(fk.getFromTableIdentifier().getTab());
			}
			index++;
		}
		prepareCommands();
		prepared=true;
	}
	private void prepareCommands() {
		for(int i=0;i<toProcessFKs.size(); i++) {
			SchemaForeignKey key=toProcessFKs.getByIndex(i);
			// Keys without a from-table are resolved by reading it, because the commands below
			// need its name and schema reader.
			if(key.getFromTable()==null) {
				SchemaTable tab=sr.readTable(key.getFromTableShortName());
				key.setFromTable(tab);
			}
			disableKeyCommands.add(getDisableForeignKeyCommand(key, destination));
			enableKeyCommands.add(getEnableForeignKeyCommand(key, destination));
		}
		for(int i=0;i<toProcessTables.size(); i++) {
			// When the DBMS cannot disable single keys, whole-table constraint commands are added
			// as well; empty per-key commands from above have already been dropped by Command.add.
			if(!sr.getDbmsType().canDisableForeignKey()) {
				disableKeyCommands.add(sr.getDbmsType().getDisableConstraintsCommand(
						destination+"."+toProcessTables.getByIndex(i)));
				enableKeyCommands.add(sr.getDbmsType().getEnableConstraintsCommand(
						destination+"."+toProcessTables.getByIndex(i)));
			}
			String tableName=toProcessTables.getByIndex(i);
			String tableFullName=destination+"."+tableName;
			// Every table in the closure is emptied, not only the registered ones, so rows that
			// reference or are referenced by the reloaded data are removed too.
			deleteCommands.add("DELETE FROM "+tableFullName);
		}
	}
	/**
	 * Obtains the ALTER TABLE command to enable the given foreign key
	 * @param fk The foreign key
	 * @param schemaName
	 * @return sql command
	 */
	private String getEnableForeignKeyCommand(SchemaForeignKey fk, String schemaName) {
		// The command comes from the DBMS type of the from-table's reader and qualifies that
		// table's name with schemaName.
		return fk.getFromTable().getSchemaReader().getDbmsType().getEnableForeignKeyCommand(schemaName+"."+fk.getFromTable().getName(), fk.getName());
	}

	/**
	 * Obtains the ALTER TABLE command to disable the given foreign key
	 *
	 * @param fk The foreign key
	 * @param schemaName
	 * @return sql command
	 */
	private String getDisableForeignKeyCommand(SchemaForeignKey fk, String schemaName) {
		return fk.getFromTable().getSchemaReader().getDbmsType().getDisableForeignKeyCommand(schemaName+"."+fk.getFromTable().getName(), fk.getName());
	}

	/**
	 * Add a comment at the current place. Use to insert comments
	 * @param comment
	 */
	public void writeComment(String comment) {
		// The "--" prefix keeps the text in the script and skips it on execution.
		copyCommands.add("--"+comment);
	}
	/**
	 * Write in a string all the commands
	 */
	public String toString() {
		display.showStatus("Preparing commands ...");
		// Triggers the one-time preparation, so a later runCommands reuses the same lists.
		if(!prepared)
			this.prepare();

		StringBuilder text=new StringBuilder();
		text.append("-------- SQL Commands to populate the destination database ---------");
		text.append("\n\n-------- Temporarily disabling foreign keys ---------");
		disableKeyCommands.write(text, true);
		text.append("\n\n-------- Deleting previous contents in destination database ---------");
		deleteCommands.write(text, true);
		text.append("\n\n-------- Inserting into destination database ---------");
		copyCommands.write(text, true);
		text.append("\n\n-------- Re-Enabling foreign keys ---------");
		enableKeyCommands.write(text, true);
		display.showStatus("End of command preparation");
		return text.toString();
	}

	/**
	 * Run the sql commands to execute the reduction of the database
	 * @param db Database connection
	 */
	public void runCommands(Connection db) {
		display.showStatus("Executing commands ...");
		log.debug("Executing commands ...");
		// Statements run on the given connection, while the schema was read through the connection
		// passed to the constructor.
		if(!prepared)
			this.prepare();
		display.showStatus("Disabling foreign keys ...");
		log.debug("Disabling foreign keys ...");
		disableKeyCommands.write(db, display);
		display.showStatus("Deleting old data ...");
		log.debug("Deleting old data ...");
		deleteCommands.write(db, display);
		display.showStatus("Inserting into reduced database ...");
		log.debug("Inserting into reduced database ...");
		copyCommands.write(db,display);
		display.showStatus("Enabling Foreign Keys ...");
		log.debug("Enabling Foreign Keys ...");
		enableKeyCommands.write(db,display);
		display.showStatus("End of Command execution");
		log.debug("End of Command execution");
	}
	public interface DataCleanerStatusInterface {
		public void showStatus(String status);
	}
}
