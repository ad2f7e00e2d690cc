package in2test.application.qashrink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import in2test.TestDb;
import in2test.util.Fil;
import in2test.util.sql.Data;

import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Coverage before and after the reduction of the sample database qsshop into qsshop_red, DO ALL
 * and batch runs with their exported CSV, in detailed mode (and a batch run in compact mode)
 */
public class TestQAShrinkCoverage {
	private static final String QUERIES = "select c.name, o.total from customer c inner join orders o on c.id = o.cust_id where o.total > 100 and c.country = 'ES';\n"
			+ "select p.name from product p where p.price > 30";
	private static final String[] SETTINGS = { "driver=org.postgresql.Driver", "url=" + TestDb.URL, "user=qsshop",
			"password=" + TestDb.PASSWORD, "catalog=", "schema=qsshop", "destdatabase=qsshop_red",
			"fpcbefore=true", "fpcafter=true", "mutbefore=true", "mutafter=true" };
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private QAShrink window;

	@Before
	public void setUp() {
		TestDb.loadSample();
	}
	@After
	public void tearDown() throws Exception {
		if (window != null)
			SwingUtilities.invokeAndWait(() -> window.closeWindows());
		new File(QAShrink.FILE_GENERATED_SQL).delete(); // written by DO ALL in the working folder
	}
	// Starts the program as main does, in detailed mode, with the settings of the sample and the queries
	private void open() throws Exception {
		open(QUERIES);
	}
	private void open(String queries) throws Exception {
		List<String> args = new ArrayList<>(Arrays.asList(SETTINGS));
		args.add("gblSql=" + queries);
		QAShrink.mainWindow = null;
		System.setProperty("in2test.development", "true");
		try {
			QAShrink.main(args.toArray(new String[0]));
			SwingUtilities.invokeAndWait(() -> { }); // after the window is built
		} finally {
			System.clearProperty("in2test.development");
		}
		window = QAShrink.mainWindow;
	}
	private void run(String action) throws Exception {
		SwingUtilities.invokeAndWait(() -> window.executeActions(action));
		long end = System.currentTimeMillis() + 120000;
		while (!window.getAsyncRunFinished()) {
			assertTrue("action " + action + " has not finished", System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
		SwingUtilities.invokeAndWait(() -> { }); // display updates queued by the run
	}
	// Value shown in the rules table for the query (row id-1) and column
	private String shown(int id, String column) throws Exception {
		String[] value = new String[1];
		SwingUtilities.invokeAndWait(() -> value[0] = (String) window.outRulesTable.getValueAt(id - 1, column(column)));
		return value[0];
	}
	private static int count(String table) {
		Data db = TestDb.getData();
		try {
			ResultSet rs = db.query("select count(*) from qsshop_red." + table);
			rs.next();
			int count = rs.getInt(1);
			Data.closeResultSet(rs);
			return count;
		} catch (java.sql.SQLException e) {
			throw new RuntimeException(e);
		} finally {
			db.close();
		}
	}

	/**
	 * Shrink without copying the rows: the reduced database stays empty, so every rule and mutant
	 * covered before is lost after
	 */
	@Test
	public void testEvaluateCoverageComparesBeforeAndAfter() throws Exception {
		open();
		run("Do Shrink");
		run("Evaluate Coverage");
		for (int id = 1; id <= 2; id++) {
			assertEquals(shown(id, "count"), shown(id, "fbcount"));
			assertEquals(shown(id, "fbcount"), shown(id, "facount"));
			assertNotEquals("0", shown(id, "fbdead"));
			assertEquals("0", shown(id, "fadead"));
			assertEquals(shown(id, "fbdead"), shown(id, "floss"));
			assertEquals("0", shown(id, "fgain"));
			assertNotEquals("0", shown(id, "mbdead"));
			assertEquals(shown(id, "mbcount"), shown(id, "macount"));
			assertEquals("0", shown(id, "madead"));
			assertEquals(shown(id, "mbdead"), shown(id, "mloss"));
			assertEquals("0", shown(id, "mgain"));
		}
		// the details of the selected query and column open in a window
		SwingUtilities.invokeAndWait(() -> window.outRulesTable.changeSelection(0, column("floss"), false, false));
		SwingUtilities.invokeLater(() -> window.executeActions("Show Coverage Details"));
		String title = "Rule coverage details: Fpc coverage after reduction. Query ID: 1";
		long end = System.currentTimeMillis() + 10000;
		while (!hasFrame(title)) {
			assertTrue("no window " + title, System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
	}
	private int column(String name) {
		for (int col = 0; col < window.outRulesTable.getColumnCount(); col++)
			if (window.outRulesTable.getColumnName(col).equals(name))
				return col;
		return -1;
	}
	private static boolean hasFrame(String title) {
		for (Frame frame : Frame.getFrames())
			if (frame.isDisplayable() && frame.getTitle().equals(title))
				return true;
		return false;
	}

	/**
	 * DO ALL shrinks, copies the rows and the reduced database keeps every rule and mutant covered,
	 * also those of a view, computed on its select
	 */
	@Test
	public void testDoAllKeepsCoverage() throws Exception {
		open(QUERIES + ";\ncreate view bigorder (who, amount) as select c.name, o.total from orders o"
				+ " left join customer c on c.id = o.cust_id where o.total > 100");
		run("DO ALL");
		assertEquals(5, count("customer"));
		assertEquals(5, count("orders"));
		assertEquals(3, count("product"));
		assertEquals("", shown(3, "error"));
		assertEquals(shown(3, "count"), shown(3, "fbcount"));
		assertNotEquals("0", shown(3, "mbcount"));
		for (int id = 1; id <= 3; id++) {
			assertNotEquals("0", shown(id, "fbdead"));
			assertEquals(shown(id, "fbdead"), shown(id, "fadead"));
			assertEquals("0", shown(id, "floss"));
			assertEquals(shown(id, "mbdead"), shown(id, "madead"));
			assertEquals("0", shown(id, "mloss"));
		}
	}

	/**
	 * A batch run in another program: runs DO ALL without a click, exports the CSV files and the
	 * generated SQL, and exits; the before coverage written (fbwrite) is read back by a later run (fbread)
	 */
	@Test
	public void testBatchRunExportsCsv() throws Exception {
		File dir = folder("select id from notable;\n" + QUERIES);
		batch(dir, true, "outfolder=out", "batch=DO ALL", "fbwrite=true");

		List<String> all = records(new File(dir, "qashrink.all.csv"));
		List<String> header = fields(all.get(0));
		List<String> rules = fields(all.get(all.size() - 1)); // query 3
		assertEquals(header.size(), rules.size());
		assertEquals("RULES", rules.get(header.indexOf("type")));
		assertEquals("3", rules.get(header.indexOf("id")));
		assertEquals("SELECT p.name FROM product p WHERE p.price > 30", rules.get(header.indexOf("sql")));
		assertEquals(rules.get(header.indexOf("count")), rules.get(header.indexOf("fbcount")));
		assertEquals(rules.get(header.indexOf("fbdead")), rules.get(header.indexOf("fadead")));
		assertEquals("0", rules.get(header.indexOf("floss")));
		// query 2 has a comma in its sql, query 1 an error of several lines, quoted: the columns after them stay in place
		List<String> rules2 = fields(all.get(all.size() - 2));
		assertTrue(rules2.get(header.indexOf("sql")).startsWith("SELECT c.name , o.total FROM customer c"));
		assertEquals("0", rules2.get(header.indexOf("floss")));
		List<String> rules1 = fields(all.get(all.size() - 3));
		assertEquals(header.size(), rules1.size());
		assertTrue(rules1.get(header.indexOf("error")).contains("\nMessage: Table or view not found in the schema: notable."));

		List<String> cov = Files.readAllLines(new File(dir, "qashrink.cov.csv").toPath());
		assertEquals("bcount,bdead,berror,acount,adead,aerror,loss,gain", cov.get(0).substring(cov.get(0).indexOf("bcount")));
		assertTrue(cov.size() > 1);
		for (String line : cov.subList(1, cov.size()))
			assertTrue(line, line.endsWith(",0,0"));
		assertTrue(new File(dir, QAShrink.FILE_GENERATED_SQL).exists());
		assertTrue(new File(dir, "out/qsshop-P-0000-L-0-0-0-0.commands.txt").exists());

		// with the original emptied, the before coverage read back is the one of the first run
		Data db = TestDb.getData();
		db.execute("truncate qsshop.orderline, qsshop.orders, qsshop.customer, qsshop.product");
		db.close();
		batch(dir, true, "batch=Evaluate Coverage", "fbread=true", "mutbefore=false", "mutafter=false");
		// the confirmation of a coverage without a shrink in this run is answered yes
		assertTrue(Fil.read(new File(dir, "log.txt").getPath()).contains("Database Shrink has not been done previously"));
		List<String> cov2 = Files.readAllLines(new File(dir, "qashrink.cov.csv").toPath());
		assertEquals(cov, cov2.subList(0, cov.size()));
		assertEquals(cov.subList(1, cov.size()), cov2.subList(cov.size(), cov2.size()));
	}
	/**
	 * In compact mode the options of the run (threads, limit of rows) are exported as those of the
	 * detailed mode
	 */
	@Test
	public void testCompactBatchRunExportsItsOptions() throws Exception {
		File dir = folder(QUERIES);
		batch(dir, false, "outfolder=out", "batch=DO ALL", "threads=2", "rows=true");
		List<String> all = Files.readAllLines(new File(dir, "qashrink.all.csv").toPath());
		String header = all.get(0).substring(0, all.get(0).indexOf(",type,"));
		assertEquals("opt,optparquery,optparfetch,optpareval,optparunorder,optlimrows,optlimgroups,optlimgrouprows,optlimsubqrows",
				header.substring(header.indexOf("opt,")));
		assertTrue(all.get(1), all.get(1).contains(",P-1011-L-10-10-10-10,true,false,true,true,10,10,10,10,TIME,"));
		assertTrue(new File(dir, "out/qsshop-P-1011-L-10-10-10-10.tables.xml").exists());
		assertEquals(5, count("customer"));
	}
	// Working folder of a batch run, with the queries and the output folder
	private File folder(String queries) {
		File dir = tmp.getRoot();
		Fil.writeUTF8(new File(dir, "queries.sql").getPath(), queries);
		new File(dir, "out").mkdir();
		return dir;
	}
	// Runs the program in batch mode in the folder, with the settings of the sample, the queries and these settings
	private static void batch(File dir, boolean detailed, String... settings) throws Exception {
		List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-Din2test.development=" + detailed, "-cp", System.getProperty("java.class.path"), QAShrink.class.getName()));
		command.addAll(Arrays.asList(SETTINGS));
		command.add("load=queries.sql");
		command.addAll(Arrays.asList(settings));
		Process program = new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
				.redirectOutput(new File(dir, "log.txt")).start();
		assertTrue("batch run has not exited", program.waitFor(120, TimeUnit.SECONDS));
		assertEquals(0, program.exitValue());
	}
	// The records of a CSV file, whose quoted fields may hold new lines
	private static List<String> records(File csv) {
		return Arrays.asList(Fil.read(csv.getPath()).split("\n(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)"));
	}
	// The fields of a CSV line, without the quotes of quoted fields
	private static List<String> fields(String line) {
		List<String> fields = new ArrayList<>();
		for (String field : line.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)", -1))
			fields.add(field.startsWith("\"") ? field.substring(1, field.length() - 1).replace("\"\"", "\"") : field);
		return fields;
	}
}
