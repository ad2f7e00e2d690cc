package in2test.application.qashrink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import in2test.TestDb;
import in2test.util.Fil;
import in2test.util.sql.Data;
import in2test.util.ui.UIWindowErrorMessage;
import in2test.util.ui.XJTable;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs of the main window, run as the user runs them: the window built by main (under a
 * display) and the actions of its buttons and menus, on the sample database qsshop
 */
public class TestQAShrink {
	private static final String JOIN = "select c.name, o.total from customer c inner join orders o on c.id = o.cust_id where o.total > 100 and c.country = 'ES'";
	private static final String FAILING = "select id from notable";
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	private QAShrink w;

	@Before
	public void setUp() {
		TestDb.loadSample();
	}
	@After
	public void tearDown() {
		if (w != null)
			onEdt(() -> w.closeWindows());
	}

	// the main window as main builds it, with the connection to qsshop and these settings
	private QAShrink open(boolean production, String sql, String dest) {
		System.setProperty("in2test.development", String.valueOf(!production));
		QAShrink.main(new String[] { "driver=", "url=" + TestDb.URL, "user=qsshop", "password=" + TestDb.PASSWORD,
				"catalog=", "schema=qsshop", "destdatabase=" + dest, "gblSql=" + sql, "threads=", "rows=false" });
		onEdt(() -> { }); // main builds it later on the event thread
		System.clearProperty("in2test.development");
		return QAShrink.mainWindow;
	}
	// runs on the event thread, throws what it throws
	private static void onEdt(Runnable run) {
		try {
			SwingUtilities.invokeAndWait(run);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof RuntimeException)
				throw (RuntimeException) e.getCause();
			throw new RuntimeException(e.getCause());
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
	private static void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 600; i++) {
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("Timeout");
	}
	private void run(String action) {
		onEdt(() -> w.executeActions(action));
	}
	// an action that starts the reduction in the background, and waits its end
	private void runAsync(String action) {
		run(action);
		waitFor(() -> w.getAsyncRunFinished());
		onEdt(() -> { }); // the tables are shown later on the event thread
	}
	// an action that opens a modal dialog: the answer closes it, then waits until done
	private void runWithDialog(String action, Consumer<JDialog> answer, BooleanSupplier done) {
		SwingUtilities.invokeLater(() -> w.executeActions(action));
		JDialog[] dialog = new JDialog[1];
		waitFor(() -> (dialog[0] = showing(JDialog.class, null)) != null);
		onEdt(() -> answer.accept(dialog[0]));
		waitFor(done);
	}
	private static void chooseFile(JDialog dialog, File file) {
		JFileChooser chooser = find(dialog, JFileChooser.class);
		chooser.setSelectedFile(file);
		chooser.approveSelection();
	}
	// a window showing now (with this title if not null)
	private static <T extends Window> T showing(Class<T> type, String title) {
		for (Window window : Window.getWindows())
			if (type.isInstance(window) && window.isShowing()
					&& (title == null || title.equals(((Frame) window).getTitle())))
				return type.cast(window);
		return null;
	}
	private static <T> T find(Container container, Class<T> type) {
		for (Component c : container.getComponents()) {
			if (type.isInstance(c))
				return type.cast(c);
			if (c instanceof Container && find((Container) c, type) != null)
				return find((Container) c, type);
		}
		return null;
	}
	private static String windowText(String title) {
		JFrame frame = showing(JFrame.class, title);
		assertTrue("window " + title, frame != null);
		return find(frame, JTextArea.class).getText();
	}
	private static String cell(XJTable table, int row, String column) {
		return (String) table.getValueAt(row, table.getColumnModel().getColumnIndex(column));
	}
	private static int count(String sql) throws SQLException {
		Data db = TestDb.getData();
		ResultSet rs = db.query(sql);
		rs.next();
		int count = rs.getInt(1);
		rs.close();
		db.close();
		return count;
	}

	/**
	 * Run in a child JVM, as Exit ends it: main with the arguments after the first two, then
	 * prints the SQL and destination of the window, sets the SQL to args[1] and ends by closing
	 * the window (args[0] close) or by File > Exit
	 */
	public static class ExitRun {
		public static void main(String[] args) throws Exception {
			QAShrink.main(Arrays.copyOfRange(args, 2, args.length));
			SwingUtilities.invokeAndWait(() -> {
				QAShrink w = QAShrink.mainWindow;
				System.out.println("sql=" + w.inSql.getText() + ";dest=" + w.inDestDatabase.getText());
				w.inSql.setText(args[1]);
				JFrame frame = (JFrame) SwingUtilities.getWindowAncestor(w);
				if (args[0].equals("close"))
					SwingUtilities.invokeLater(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
				else
					for (Component item : frame.getJMenuBar().getMenu(0).getMenuComponents())
						if (((JMenuItem) item).getText().equals("Exit"))
							SwingUtilities.invokeLater(() -> ((JMenuItem) item).doClick());
			});
		}
	}
	// runs ExitRun in the temp folder, returns what it prints; it must end by itself
	private String runChild(String... args) throws Exception {
		String[] command = new String[args.length + 4];
		command[0] = System.getProperty("java.home") + "/bin/java";
		command[1] = "-cp";
		command[2] = System.getProperty("java.class.path");
		command[3] = ExitRun.class.getName();
		System.arraycopy(args, 0, command, 4, args.length);
		File outFile = new File(temp.getRoot(), "out.txt");
		Process process = new ProcessBuilder(command).directory(temp.getRoot()).redirectErrorStream(true)
				.redirectOutput(outFile).start();
		if (!process.waitFor(60, TimeUnit.SECONDS)) {
			process.destroyForcibly();
			fail("The program did not end");
		}
		String out = Fil.read(outFile.getPath());
		assertEquals(out, 0, process.exitValue());
		return out;
	}

	@Test
	public void testMainWindowOpens() {
		w = open(true, JOIN, "qsshop_red");
		JFrame frame = (JFrame) SwingUtilities.getWindowAncestor(w);
		assertTrue(frame.isShowing());
		assertEquals(TestDb.URL, w.cp.inUrl.getText());
		assertTrue(w.cp.inSchema.isShowing());
		assertEquals(JOIN, w.inSql.getText());
		assertTrue(w.inSql.isShowing());
		assertEquals("qsshop_red", w.inDestDatabase.getText());
		assertTrue(w.inDestDatabase.isShowing());
		assertTrue(w.btnDoShrink.isShowing() && w.btnRunCommands.isShowing() && w.btnViewData.isShowing());
		assertFalse(w.btnReset.isShowing()); // detailed mode only
		assertTrue(w.outTablesTable.isShowing() && w.outRulesTable.isShowing());
		assertEquals("File", frame.getJMenuBar().getMenu(0).getText());
	}

	@Test
	public void testDoShrinkAndViewData() {
		w = open(true, JOIN + ";\n" + FAILING, "qsshop_red");
		runAsync("Do Shrink");
		XJTable tables = w.outTablesTable;
		assertEquals(3, tables.getRowCount()); // the tables of the join and the totals
		assertEquals("customer", cell(tables, 0, "name").toLowerCase());
		assertEquals("8", cell(tables, 0, "before"));
		assertEquals("5", cell(tables, 0, "cover"));
		assertEquals("TOTAL", cell(tables, 2, "name"));
		XJTable queries = w.outRulesTable;
		assertEquals(3, queries.getRowCount()); // two queries and the totals
		assertEquals("7", cell(queries, 0, "count")); // rules
		assertEquals("6", cell(queries, 0, "dead")); // covered rules
		assertEquals("", cell(queries, 0, "error"));
		assertTrue(cell(queries, 1, "error"), cell(queries, 1, "error").contains("Table or view not found in the schema: notable"));
		onEdt(() -> queries.changeSelection(1, queries.getColumnModel().getColumnIndex("error"), false, false));
		run("Edit Selected Cell");
		assertEquals(cell(queries, 1, "error"), windowText("Content of selected cell"));

		run("View Data");
		String data = windowText("Data selected until now");
		assertTrue(data, data.contains("Table: customer\nid=1\n") && data.contains("Table: orders\nid=1\n"));

		// an empty list of queries ends with empty tables
		onEdt(() -> w.inSql.setText(""));
		runAsync("Do Shrink");
		assertEquals(1, tables.getRowCount());
		assertEquals("TOTAL", cell(tables, 0, "name"));
	}

	@Test
	public void testShrinkCommands() throws SQLException {
		w = open(true, JOIN, "qsshop_red");
		runAsync("Do Shrink");
		String customers = cell(w.outTablesTable, 0, "cover");
		String orders = cell(w.outTablesTable, 1, "cover");
		run("View Shrink Commands");
		assertTrue(windowText("Generated SQL commands").toUpperCase().contains("INSERT INTO QSSHOP_RED.CUSTOMER"));

		runWithDialog("RUN Shrink Commands", dialog -> find(dialog, JOptionPane.class).setValue(JOptionPane.YES_OPTION),
				() -> w.getAsyncRunFinished());
		assertEquals(Integer.parseInt(customers), count("select count(*) from qsshop_red.customer"));
		assertEquals(Integer.parseInt(orders), count("select count(*) from qsshop_red.orders"));
	}

	@Test
	public void testShrinkCommandsErrors() {
		w = open(true, JOIN, "");
		try {
			run("RUN Shrink Commands");
			fail("Expected error");
		} catch (UIWindowErrorMessage e) {
			assertEquals("Shrinking must be done before viewing or running shrink commands", e.getMessage());
		}
		runAsync("Do Shrink");
		try {
			run("View Shrink Commands");
			fail("Expected error");
		} catch (UIWindowErrorMessage e) {
			assertEquals("A destination catalog/schema must be specified", e.getMessage());
		}
	}

	@Test
	public void testFileSaveLoad() throws Exception {
		w = open(false, JOIN, "qsshop_red");
		File sqlFile = temp.newFile("queries.sql");
		runWithDialog("Save SQL to File", dialog -> chooseFile(dialog, sqlFile), () -> sqlFile.length() > 0);
		assertEquals(JOIN, Fil.read(sqlFile.getPath()));
		onEdt(() -> w.inSql.setText(""));
		runWithDialog("Load SQL from File", dialog -> chooseFile(dialog, sqlFile), () -> !w.inSql.getText().equals(""));
		assertEquals(JOIN, w.inSql.getText());

		runAsync("Do Shrink");
		File tablesFile = temp.newFile("tables.xml");
		runWithDialog("Save Data Tables to File", dialog -> chooseFile(dialog, tablesFile), () -> tablesFile.length() > 0);
		File detailFile = temp.newFile("detail.xml");
		runWithDialog("Save SQL Queries Detail to File", dialog -> chooseFile(dialog, detailFile), () -> detailFile.length() > 0);
		run("Reset");
		assertEquals(0, w.outTablesTable.getRowCount());
		assertEquals(0, w.outRulesTable.getRowCount());
		runWithDialog("Load Data Tables from File", dialog -> chooseFile(dialog, tablesFile), () -> w.outTablesTable.getRowCount() > 0);
		runWithDialog("Load SQL Queries Detail from File", dialog -> chooseFile(dialog, detailFile), () -> w.outRulesTable.getRowCount() > 1);
		onEdt(() -> { });
		assertEquals(3, w.outTablesTable.getRowCount());
		assertEquals("8", cell(w.outTablesTable, 0, "before"));
		assertEquals(2, w.outRulesTable.getRowCount()); // the query and the totals
		assertEquals("7", cell(w.outRulesTable, 0, "count"));
	}

	@Test
	public void testShrinkNoResetAndReset() {
		w = open(false, JOIN, "qsshop_red");
		// Show Queries (the box, the saved setting off) writes the sql of each rule to the query log
		new File("qashrink.queries.txt").delete();
		onEdt(() -> { w.settings.set("debuglogqueries", false); w.optDebugLogQueries.setSelected(true); });
		runAsync("Do Shrink");
		assertEquals("5", cell(w.outTablesTable, 0, "cover"));
		assertTrue(Fil.read("qashrink.queries.txt").contains("WHERE (o.total > 100) AND (c.country = 'ES')"));
		// with the box off, a run does not overwrite that log
		onEdt(() -> { w.optDebugLogQueries.setSelected(false); w.inSql.setText("select name from customer where id = 7"); });
		runAsync("Do Shrink (no reset)");
		assertTrue(Fil.read("qashrink.queries.txt").contains("WHERE (o.total > 100) AND (c.country = 'ES')"));
		assertEquals("6", cell(w.outTablesTable, 0, "cover"));
		run("View Data");
		String data = windowText("Data selected until now");
		assertTrue(data, data.contains("\nid=7\n") && data.contains("Table: orders\nid=1\n")); // added to those of the join

		// coverage asks first when the SQL is not the one shrunk, and after a reset; no runs nothing
		onEdt(() -> w.inSql.setText(JOIN));
		assertEquals("SQL has changed from last Database Shrink", confirmCoverage());
		run("Reset");
		assertEquals("Database Shrink has not been done previously", confirmCoverage());
		assertEquals(0, w.outRulesTable.getRowCount());
		String[] message = new String[1];
		runWithDialog("View Data", dialog -> {
			message[0] = (String) find(dialog, JOptionPane.class).getMessage();
			dialog.dispose();
		}, () -> message[0] != null);
		assertEquals("Selection of Database Rows has not been started yet", message[0]);
	}

	// runs Evaluate Coverage and answers no to its confirmation, returns the start of the message
	private String confirmCoverage() {
		String[] message = new String[1];
		runWithDialog("Evaluate Coverage", dialog -> {
			message[0] = (String) find(dialog, JOptionPane.class).getMessage();
			find(dialog, JOptionPane.class).setValue(JOptionPane.NO_OPTION);
		}, () -> message[0] != null && showing(JDialog.class, null) == null);
		return message[0].substring(0, message[0].indexOf(". "));
	}
	@Test
	public void testExitSavesSettings() throws Exception {
		// closing the window saves the SQL set in it, but not the destination given as argument
		String out = runChild("close", JOIN, "destdatabase=qsshop_red");
		assertTrue(out, out.contains("sql=;dest=qsshop_red\n"));
		out = runChild("exit", FAILING);
		assertTrue(out, out.contains("sql=" + JOIN + ";dest=\n"));
		// File > Exit saves too
		Properties settings = new Properties();
		try (InputStream in = new FileInputStream(new File(temp.getRoot(), "qashrink.properties"))) {
			settings.load(in);
		}
		assertEquals(FAILING, settings.getProperty("gblSql"));
	}
}
