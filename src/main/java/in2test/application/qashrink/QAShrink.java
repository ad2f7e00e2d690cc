/*
 * Builds the Swing window that takes a list of SQL queries and selects, from an original database,
 * the rows those queries need so they can be copied into a smaller destination database. It can
 * also measure query coverage (FPC) and mutation scores before and after the reduction.
 * executeActions reads the controls into a UserParameters object and the static DBRParameters row
 * limits, then calls doAll. doAll opens the original database, checks that the DBMS supports any
 * row limits, creates or rebinds dbp, parses the queries and removes duplicates, then hands off to
 * doProcess. doProcess runs the reduction process and then the analysis process, either directly
 * or in a SwingWorker, and finishes through doFinishActions. dbp keeps the selected row keys
 * across runs until doReset clears it; dbmsType, set in doAll, must exist before getData2 can open
 * the reduced database.
 */
package in2test.application.qashrink;

import giis.portable.xml.tiny.XNode;
import giis.tdrules.query.io.QueryParser;
import giis.tdrules.query.xml.XHIterator;
import giis.tdrules.query.xml.XNodeList;
import giis.tdrules.store.rdb.SchemaReader;
import giis.tdrules.store.stypes.StoreType;

import in2test.application.common.SQLToolsConfig;
import in2test.dbg.services.SchemaReaderJdbcData;
import in2test.dbg.shrink.DBRCommandWriter;
import in2test.dbg.shrink.DBRDataPhysical;
import in2test.dbg.shrink.DBRParameters;
import in2test.dbg.shrink.DBRQuery;
import in2test.dbg.shrink.SchemaIdentifier;
import in2test.sql.runner.DataPool;
import in2test.sql.runner.ParalellProcessor;
import in2test.sql.runner.SQLRuleXml;
import in2test.sql.runner.SQLRunnerRecoveryInterface;
import in2test.util.Fil;
import in2test.util.Log;
import in2test.util.Str;
import in2test.util.TimeCounter;
import in2test.util.sql.Data;
import in2test.util.sql.DataConnection;
import in2test.util.ui.SQLRulesDetailsWindow;
import in2test.util.ui.SQLToolsTemplate;
import in2test.util.ui.SwingWorker;
import in2test.util.ui.UIButton;
import in2test.util.ui.UIEditWindow;
import in2test.util.ui.UIFil;
import in2test.util.ui.UIGroup;
import in2test.util.ui.UIGroupSplit;
import in2test.util.ui.UIInput;
import in2test.util.ui.UIInputInteger;
import in2test.util.ui.UISettings;
import in2test.util.ui.UIWindow;
import in2test.util.ui.UIWindowErrorMessage;
import in2test.util.ui.XJTable;

import java.awt.Container;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Main class
 */
@SuppressWarnings("serial")
public class QAShrink extends SQLToolsTemplate implements ActionListener {
	/**
	 * When true, doProcess runs both processes in a SwingWorker off the event thread. The
	 * two-argument constructor always passes true.
	 */
	private boolean USE_THREADS=false;
	/**
	 * Chooses between the compact and the detailed set of controls. It decides which settings keys
	 * are loaded and saved, which menu entries appear, and whether executeActions uses fixed
	 * values or reads every parameter from the controls.
	 */
	private boolean detailed=false;
	
	public String FILE_ALL_RUN_NAME="qashrink.all.csv";
	public String FILE_ALL_COV_NAME="qashrink.cov.csv";
	public static String FILE_GENERATED_SQL="qashrink.generated.sql.txt";
	public static String FILE_GENERATED_FBRESULTS="qashrink.fbresults.xml";
	
	/**
	 * This field can be used to determine the output folder for results when running in batch
	 */
	public String OUT_FOLDER="";
	

	
	/*----- Inputs ------------------*/
	public UIInput inSql=null;
	/**
	 * The destination catalog/schema. It names the target of the generated copy commands. On DBMSs
	 * other than SQL Server, getData2 also uses it as the login user name for the reduced
	 * database.
	 */
	public UIInput inDestDatabase=new UIInput("Destination Reduced Database: ", new JTextField(60), 1, "", 0, this);
	public JLabel lblFpcVersion = new JLabel(" ");
	public JLabel lblMutVersion = new JLabel(" ");
	public UIGroup uiDestGroup=new UIGroup("",new Container[]{inDestDatabase, lblFpcVersion, lblMutVersion}, true, null);


	public UIButton btnDoShrink=new UIButton("Do Shrink", this, this);
	public UIButton btnDoShrinkNoReset=new UIButton("Do Shrink (no reset)", this, this);
	public UIButton btnReset=new UIButton("Reset", this, this);
	public UIButton btnViewCommands=new UIButton("View Shrink Commands", this, this);
	public UIButton btnRunCommands=new UIButton("RUN Shrink Commands", this, this);
	public UIButton btnRunAll=new UIButton("DO ALL", this, this);
	public UIButton btnRunCoverage=new UIButton("Evaluate Coverage", this, this);
	public JCheckBox optFpcBefore = new JCheckBox("Before", true);
	public JCheckBox optFpcAfter = new JCheckBox("After", true);
	public JCheckBox optMutBefore = new JCheckBox("Before");
	public JCheckBox optMutAfter = new JCheckBox("After");


	
	/**
	 * Fetch size 0 means the JDBC default, as noted in UserParameters. It is only read in detailed
	 * mode; compact mode uses a fixed 1000.
	 */
	public UIInputInteger inQueryFetchSize=new UIInputInteger(" Query Fetch Size: ", new JTextField(2), 0, "", false, 0, 1000000, this);
	public UIInputInteger inQueryTimeout=new UIInputInteger(" Query Timeout: ", new JTextField(2), 0, "", false, 1, 3600, this);
	/**
	 * Compact-mode thread count, limited to 1..16. It is used for both query and evaluation
	 * threads, and any value above 1 turns on parallel query and parallel evaluation.
	 */
	public UIInputInteger inCompactThreads=new UIInputInteger(" Parallel optimization (Number of Threads): ", new JTextField(2), 0, "", false, 1, 16, this);
	public UIInputInteger inQueryThreads=new UIInputInteger(" Query: ", new JTextField(2), 0, "", false, 1, 3600, this);
	public UIInputInteger inEvaluationThreads=new UIInputInteger(" Evaluation: ", new JTextField(2), 0, "", false, 1, 3600, this);
	public JCheckBox optShowQueryTime= new JCheckBox("ONLY Query Time ");
	public JCheckBox optParalellQuery= new JCheckBox("Query ");
	public JCheckBox optParalellFetch= new JCheckBox("Fetch ");
	public JCheckBox optParalellEvaluation= new JCheckBox("Evaluation ");
	public JCheckBox optUnorderedEvaluation= new JCheckBox("Unordered ");
	
	/**
	 * Compact-mode switch. When checked, all four DBRParameters row limits become 10; when
	 * unchecked, they become 0.
	 */
	public JCheckBox inCompactLimitRows=new JCheckBox("Limit number of rows in subgroups  ");
	/**
	 * Detailed-mode row limits, read as longs into the static DBRParameters fields, where 0 means
	 * no limit. Any positive value makes doAll require PARTITION BY support from the DBMS.
	 */
	public UIInputInteger inLimitRows=new UIInputInteger(" Rows: ", new JTextField(4), 0, "", false, 0, 1000000000, this);
	public UIInputInteger inLimitGroups=new UIInputInteger(" Groups: ", new JTextField(4), 0, "", false, 0, 1000000000, this);
	public UIInputInteger inLimitGroupRows=new UIInputInteger(" Group Rows: ", new JTextField(4), 0, "", false, 0, 1000000000, this);
	public UIInputInteger inLimitSubqRows=new UIInputInteger(" Subq Rows: ", new JTextField(4), 0, "", false, 0, 1000000000, this);
	/**
	 * Debug query and rule numbers, 0..1000000. They are copied into UserParameters only in
	 * detailed mode and forced to 0 in compact mode.
	 */
	public UIInputInteger inDebugQuery=new UIInputInteger(" Query: ", new JTextField(2), 0, "", false, 0, 1000000, this);
	public UIInputInteger inDebugRule=new UIInputInteger(" Rule: ", new JTextField(2), 0, "", false, 0, 1000000, this);
	/**
	 * When selected in detailed mode, the query log is also flushed to a file by doCloseLog at the
	 * end of the run.
	 */
	public JCheckBox optDebugLogQueries= new JCheckBox("Show Queries ");
	

	
	public UIButton btnViewData=new UIButton("View Data", this, this);
	public UIButton btnMagnifyCell=new UIButton("Edit Selected Cell", this, this);
	public UIButton btnCoverageDetails=new UIButton("Show Coverage Details", this, this);
	public JLabel lblEvaluationTime = new JLabel(" ");
	public UIGroup btnComparisonGroup=new UIGroup("",new Container[]{lblEvaluationTime, btnMagnifyCell, btnCoverageDetails}, true, null);
	public UIGroup btnCoverageGroup=new UIGroup("",new Container[]{new JLabel("  FPC ["), optFpcBefore, optFpcAfter, new JLabel("] "),
			new JLabel("  MUT ["), optMutBefore, optMutAfter, new JLabel("] ")}, true, null);
	
	public UIGroup btnCompactGroup=new UIGroup("",new Container[]{inCompactThreads, inCompactLimitRows}, true, null);
	public UIGroup btnRulesGroup=new UIGroup("",new Container[]{btnDoShrink, btnDoShrinkNoReset, btnReset, btnViewCommands, btnRunCommands, btnRunAll, btnRunCoverage, btnCoverageGroup}, true, null);
	public UIGroup btnParamGroup1=new UIGroup("",new Container[]{inQueryTimeout, inQueryFetchSize, new JLabel("  THREADS ["), inQueryThreads, inEvaluationThreads, new JLabel("] "), optShowQueryTime,
			new JLabel("  PARALLEL ["), optParalellQuery, optParalellFetch, optParalellEvaluation, optUnorderedEvaluation, new JLabel("] ")}, true, null);
	public UIGroup btnParamGroup2=new UIGroup("",new Container[]{new JLabel("  LIMIT ["), inLimitRows, inLimitGroups,
			inLimitGroupRows, inLimitSubqRows, new JLabel("] "), optShowQueryTime,
			new JLabel(" DEBUG ["), inDebugQuery, inDebugRule, optDebugLogQueries, new JLabel("] ")}, true, null);
	public UIGroup btnParamGroup=new UIGroup("UserParameters: ",new Container[]{btnParamGroup1, btnParamGroup2}, false, null);
	
	
	/**
	 * Input side of the window: the inherited schema selector and the destination group. It forms
	 * the upper half of the top-level split built below.
	 */
	public UIGroup allInputGroup=new UIGroup("",new Container[]{schSchemaAll, uiDestGroup}, false, this);
	
	/*----- Output Components ------------------*/
	public XJTable outTablesTable=new XJTable(300,220);
	public XJTable outRulesTable=new XJTable(400,220);

	public UIGroup outTablesGroup =new UIGroup("Data Tables and Reduction",new Container[]{outTablesTable.panel, btnViewData}, false, this);
	public UIGroup outRulesGroup=new UIGroup("SQL Queries Detail and Coverage",new Container[]{outRulesTable.panel, btnComparisonGroup}, false, this);
	public UIGroupSplit rulesTableSplit=new UIGroupSplit("",outTablesGroup, outRulesGroup, true, this);
	public UIGroup allSplit = new UIGroup("Data reduction info",new Container[]{rulesTableSplit,btnRulesGroup, btnParamGroup, btnCompactGroup}, false, this);
	
	public UIGroupSplit all = new UIGroupSplit("",allInputGroup, allSplit, false, this);
	
	/*----- Menu Entries ------------------*/
	protected final String BTN_LOAD_SQL="Load SQL from File";
	/**
	 * The menu labels double as action strings, compared against the action name in
	 * executeActions.
	 */
	protected final String BTN_SAVE_SQL="Save SQL to File";
	protected final String BTN_LOAD_DATA="Load Data Tables from File";
	protected final String BTN_SAVE_DATA="Save Data Tables to File";
	protected final String BTN_LOAD_DETAIL="Load SQL Queries Detail from File";
	protected final String BTN_SAVE_DETAIL="Save SQL Queries Detail to File";

	
	/*------- non-UI parameters -------*/
	public boolean ENABLE_FPC_ANALYSIS=true;
	public boolean ENABLE_MUT_ANALYSIS=true;

	public static boolean ENABLE_ENSURE_FKS=true;
	
	
	/*----- Other private  parameters -------*/
	public DBRDataPhysical dbp;
	private QAShrinkStatusDisplay display;
	/**
	 * SQL text of the last doAll. Evaluate Coverage asks for confirmation when this is empty or
	 * differs from the current SQL text.
	 */
	private String lastSQLUsed ="";  
	/**
	 * Set in doAll from the vendor of the original connection. getData2 reads it to pick the SQL
	 * Server path, so a doAll must have run before any reduced-database connection is opened.
	 */
	private StoreType dbmsType=null;
	/**
	 * Hidden options, loaded from the fbwrite and fbread settings but never saved here. They are
	 * passed to doAll as writeFpcBefore and readFpcBefore by DO ALL and Evaluate Coverage.
	 */
	public boolean cmdoptWriteFpcBefore = false;
	public boolean cmdoptReadFpcBefore = false;

	/**
	 * Set by main on the event thread once the window is built.
	 */
	public static QAShrink mainWindow;
	/**
	 * Cleared at the start of every executeActions call and set true only at the end of the
	 * SwingWorker's finished step. A synchronous run never sets it, so polling getAsyncRunFinished
	 * is meaningful only for threaded runs.
	 */
	private boolean asyncRunFinished = false;
	
	/**
	 * Shared setup for both public constructors. It hides the inherited schema group and the
	 * load-all-tables button, and relabels the inherited source input as the query list.
	 */
	protected QAShrink() {
		SQLToolsConfig.configureCredits("Example University (Spain)","2009-2013",
				"Author One, Author Two, Author Three",
				"Partially supported by the Department of Science and Education (Spain) and ERDF Funds; contract: TIN2007-67843-C06-01, project Test4SOA");
		
		// Inputs
		schGroup.setVisible(false);
		btnLoadAllTables.setVisible(false);
		// inSql is the same component as the inherited inSource, so the template and this class
		// edit one text area.
		inSql = inSource;
		inSourceGroup.setLabel("List of SQL Queries");
	}
	
	/**
	 * QAShrink constructor
	 */
	public QAShrink(String[] args, boolean production, boolean useThreads, boolean withDetails) {
		this();
		
		this.USE_THREADS=useThreads;
		this.detailed=withDetails;
		initialize(args);
		
		dbp=null;
		display=new QAShrinkStatusDisplay(this);
		display.setDetailed(detailed);
		// Show/Hide aspects
		btnCompactGroup.setVisible(!detailed);
		btnParamGroup.setVisible(detailed);
		btnCoverageGroup.setVisible(detailed);
		btnRunCoverage.setVisible(detailed);
		btnDoShrinkNoReset.setVisible(detailed);
		btnReset.setVisible(detailed);
		btnCoverageDetails.setVisible(detailed);
		// Process Options
		UISettings.setLogDetail(false);
		ParalellProcessor.setMonitoring(false);
		DBRQuery.LOG=false;
		DBRParameters.PRINT_OPTIMIZATION_INFO=false;
		DBRQuery.LOG_OPT=false;
		DBRQuery.DEVELOPMENT_OPT= false;
		if (detailed) System.out.println("Development");
		
		// A non-empty load setting names a file whose text replaces the SQL input. An empty file
		// text leaves the SQL as loaded from settings.
		String loadCommand=settings.getString("load");
		if (!loadCommand.equals("")) {
			String txt=Fil.read(settings.getString("load"));
			if (!txt.equals("")) inSql.setText(txt);
		}
		
		// Output folder for batch runs. doFinishActions passes it to exportRunResults.
		String outCommand=settings.getString("outfolder");
		if (!outCommand.equals("")) {
			String txt=settings.getString("outfolder");
			if (!txt.equals("")) OUT_FOLDER=txt;
		}

		// The same batch setting is checked again in doFinishActions, which exports results and
		// exits when it is set.
		String batchCommand=settings.getString("batch");
		if (!batchCommand.equals("")) doBatch(batchCommand);
	}
	
	/**
	 * Threads are always enabled here, and the detailed mode is used only outside production.
	 */
	public QAShrink(String[] args, boolean production) {
		this(args, production, true, !production);
	}
	
	/**
	 * Stops the ParalellProcessor monitor before the template closes its windows.
	 */
	@Override
	public void closeWindows() {
		// stop monitors
		ParalellProcessor.stopMonitor();
		
		super.closeWindows();
	}
	
	public boolean getAsyncRunFinished() {
		return asyncRunFinished;
	}
	
	/**
	 * configureMain decides whether the program should run at all. The window itself is created on
	 * the Swing event thread through invokeLater.
	 */
	public static void main(String[] args) {
		boolean doRun=configureMain("QAShrink", "Query Aware Shrink Test Databases", "giis",
				"qashrink", "support@mail.example", args);
		// If the program must quit, then don't continue
		if (doRun) {
			// Run main program in EDT (Event Dispatch Thread)
			final String []vargs=args;
			SwingUtilities.invokeLater(new Runnable(){
				public void run(){
					mainWindow=new QAShrink(vargs, SQLToolsConfig.isProductionEnvironment());

				}
			});
		}
	}
	
	
	/**
	 * Per-run options, filled by executeActions and passed to the reduction and analysis
	 * processes. Row limits are not stored here; they live in the static DBRParameters fields.
	 */
	public class UserParameters {
		public int queryFetchSize=0; // 0 = Default JDBC value
		public int queryTimeout=0; // 0 = No timeout
		public int numQueryThreads=0;
		public int numEvaluationThreads=0;
		public boolean showQueryTime=false;
		public boolean paralellQuery=false;
		public boolean paralellFetch=false;
		public boolean paralellEvaluation=false;
		public boolean unorderedEvaluation=false;
		
		public int debugQuery=0;
		public int debugRule=0;
		public boolean debugLogQueries=false;
	}
	
	/***************************************************************************
	 * Settings
	 **************************************************************************/
	@Override
	protected JMenuBar getMenuBar() {
		// File menu entries common to both modes. Loading saved data or detail XML is offered only
		// in detailed mode.
		JMenuBar menuBar=super.getMenuBar();
		appendToMenu("File", new String[]{
				BTN_LOAD_SQL, BTN_SAVE_SQL,
				BTN_SAVE_DATA, BTN_SAVE_DETAIL, "Exit"
			}, true, menuBar, this);
		if (detailed) // advanced features only
		appendToMenu("File", new String[]{
				BTN_LOAD_DATA, BTN_LOAD_DETAIL,
			}, false, menuBar, this);
		return menuBar;
	}
	
	
	/**
	 * Load saved settings
	 */
	@Override
	protected void loadSettings() {
		// Restores the SQL and destination in both modes, then only the keys for the current mode,
		// using the same keys saveSettings writes. The hidden fbwrite and fbread flags are read in
		// both modes.
		super.loadSettings();
		inSql.setText(settings.getString("gblSql"));
		inDestDatabase.setText(settings.getString("destdatabase"));
		if (!detailed) {
			inCompactThreads.setText(settings.getString("threads"));
			inCompactLimitRows.setSelected(settings.getBoolean("rows"));
		} else {
			optFpcBefore.setSelected(settings.getBoolean("fpcbefore"));
			optFpcAfter.setSelected(settings.getBoolean("fpcafter"));
			optMutBefore.setSelected(settings.getBoolean("mutbefore"));
			optMutAfter.setSelected(settings.getBoolean("mutafter"));

			inQueryFetchSize.setText(settings.getString("fetchsize"));
			inQueryTimeout.setText(settings.getString("timeout"));
			inQueryThreads.setText(settings.getString("querythreads"));
			inEvaluationThreads.setText(settings.getString("evaluationthreads"));
			optShowQueryTime.setSelected(settings.getBoolean("showquerytime"));
			optParalellQuery.setSelected(settings.getBoolean("paralellquery"));
			optParalellFetch.setSelected(settings.getBoolean("paralellfetch"));
			optParalellEvaluation.setSelected(settings.getBoolean("paralellevaluation"));
			optUnorderedEvaluation.setSelected(settings.getBoolean("unorderedevaluation"));

			inLimitRows.setText(settings.getString("limitrows"));
			inLimitGroups.setText(settings.getString("limitgroups"));
			inLimitGroupRows.setText(settings.getString("limitgrouprows"));
			inLimitSubqRows.setText(settings.getString("limitsubqrows"));


			inDebugQuery.setText(settings.getString("debugquery"));
			inDebugRule.setText(settings.getString("debugrule"));
			optDebugLogQueries.setSelected(settings.getBoolean("debuglogqueries"));
		}
		/* Hidden */
		cmdoptWriteFpcBefore = settings.getBoolean("fbwrite");
		cmdoptReadFpcBefore = settings.getBoolean("fbread");
	}
	
	/**
	 * Save saved settings
	 */
	@Override
	protected void saveSettings() {
		// Mirrors loadSettings key for key. Controls of the other mode are not saved, and neither
		// are the hidden fbwrite and fbread flags.
		super.saveSettings();
		settings.set("gblSql", inSql.getText());

		settings.set("destdatabase", inDestDatabase.getText());
		
		if (!detailed) {
			settings.set("threads",inCompactThreads.getText());
			settings.set("rows", inCompactLimitRows.isSelected());
		} else {
			settings.set("fpcbefore", optFpcBefore.isSelected());
			settings.set("fpcafter", optFpcAfter.isSelected());
			settings.set("mutbefore", optMutBefore.isSelected());
			settings.set("mutafter", optMutAfter.isSelected());

			settings.set("fetchsize",inQueryFetchSize.getText());
			settings.set("timeout",inQueryTimeout.getText());
			settings.set("querythreads",inQueryThreads.getText());
			settings.set("evaluationthreads",inEvaluationThreads.getText());
			settings.set("showquerytime", optShowQueryTime.isSelected());
			settings.set("paralellquery", optParalellQuery.isSelected());
			settings.set("paralellfetch", optParalellFetch.isSelected());
			settings.set("paralellevaluation", optParalellEvaluation.isSelected());
			settings.set("unorderedevaluation", optUnorderedEvaluation.isSelected());
			

			settings.set("limitrows",inLimitRows.getText());
			settings.set("limitgroups",inLimitGroups.getText());
			settings.set("limitgrouprows",inLimitGroupRows.getText());
			settings.set("limitsubqrows",inLimitSubqRows.getText());


			settings.set("debugquery",inDebugQuery.getText());
			settings.set("debugrule",inDebugRule.getText());
			settings.set("debuglogqueries",optDebugLogQueries.isSelected());
		}
	}
	
	@Override
	protected void saveErrorSettings() {
		super.saveErrorSettings();
	}
	
	/***************************************************************************
	 * UI actions
	 **************************************************************************/	
	
	@Override
	public void executeActions(String action) {
		// File menu actions are handled first and never read the parameters. Every other action
		// first builds a UserParameters object and sets the static row limits, then dispatches on
		// the button. An unknown action falls through to the template.
		asyncRunFinished = false;
		if (action.equals(BTN_SAVE_SQL)) {
			UIFil.write(inSql.getText(), this);
		} else if (action.equals(BTN_LOAD_SQL)) {
			String txt;
			if ((txt=UIFil.read(this))!=null) {
				inSql.setText(txt);
			}
		} else if (action.equals(BTN_SAVE_DATA)) {
			// Saving writes a formatted clone of the summary. A null summary means there are no
			// results yet, so nothing is written.
			if (display.getTablesSummary()!=null) UIFil.write(cloneWithFormat(display.getTablesSummary()), this);
		} else if (action.equals(BTN_SAVE_DETAIL)) {
			if (display.getRulesSummaryAndDetails()!=null) UIFil.write(cloneWithFormat(display.getRulesSummaryAndDetails()), this);
		} else if (action.equals(BTN_LOAD_DATA)) {
			XNode x;
			if ((x=UIFil.readXNode(this))!=null) {
				display.setTablesSummary(x);
				display.showStatus();
			}
		} else if (action.equals(BTN_LOAD_DETAIL)) {
			XNode x;
			if ((x=UIFil.readXNode(this))!=null) {
				display.setRulesSummaryAndDetails(x);
				display.showStatus();
			}
		} else {
			display.setAsynchronous(false);
			UserParameters param=new UserParameters();
			if (!detailed) {
				// Compact mode uses fixed values: a fetch size of 1000 and a 30-second timeout.
				param.queryFetchSize=1000;
				param.queryTimeout=30;
				inCompactThreads.validate();
				param.numQueryThreads=inCompactThreads.getInt(0);
				param.numEvaluationThreads=inCompactThreads.getInt(0);
				// Example: 4 threads gives parallel query and unordered parallel evaluation with
				// sequential fetch. A value of 1 leaves every parallel flag false.
				if (param.numQueryThreads>1) {
					param.paralellQuery=true;
					param.paralellFetch=false;
					param.paralellEvaluation=true;
					param.unorderedEvaluation=true;
				}
				if (inCompactLimitRows.isSelected()) {
					// These limits are static, so they persist after this run and are shared by
					// everything reading DBRParameters.
					DBRParameters.LIMIT_QUERY_ROWS=10;
					DBRParameters.LIMIT_GROUP_NUM=10;
					DBRParameters.LIMIT_GROUP_ROWS=10;
					DBRParameters.LIMIT_SUBQUERY_ROWS=10;
				} else {
					DBRParameters.LIMIT_QUERY_ROWS=0;
					DBRParameters.LIMIT_GROUP_NUM=0;
					DBRParameters.LIMIT_GROUP_ROWS=0;
					DBRParameters.LIMIT_SUBQUERY_ROWS=0;
				}
				// The exports read the options of the run from the detailed controls, hidden here
				optParalellQuery.setSelected(param.paralellQuery);
				optParalellFetch.setSelected(param.paralellFetch);
				optParalellEvaluation.setSelected(param.paralellEvaluation);
				optUnorderedEvaluation.setSelected(param.unorderedEvaluation);
				inLimitRows.setText(String.valueOf(DBRParameters.LIMIT_QUERY_ROWS));
				inLimitGroups.setText(String.valueOf(DBRParameters.LIMIT_GROUP_NUM));
				inLimitGroupRows.setText(String.valueOf(DBRParameters.LIMIT_GROUP_ROWS));
				inLimitSubqRows.setText(String.valueOf(DBRParameters.LIMIT_SUBQUERY_ROWS));
				param.debugQuery=0;
				param.debugRule=0;
				param.debugLogQueries=false;
				// Clearing these boxes means DO ALL in compact mode only shrinks and runs the copy
				// commands, because it passes these box states as the analysis flags.
				optMutBefore.setSelected(false);
				optMutAfter.setSelected(false);
				optFpcBefore.setSelected(false);
				optFpcAfter.setSelected(false);
			} else {
				// Each input is validated before it is read, and getInt and getLong fall back to
				// 0.
				inQueryFetchSize.validate();
				param.queryFetchSize=inQueryFetchSize.getInt(0);
				inQueryTimeout.validate();
				param.queryTimeout=inQueryTimeout.getInt(0);
				inQueryThreads.validate();
				param.numQueryThreads=inQueryThreads.getInt(0);
				inEvaluationThreads.validate();
				param.numEvaluationThreads=inEvaluationThreads.getInt(0);
				param.showQueryTime=optShowQueryTime.isSelected();
				param.paralellQuery=optParalellQuery.isSelected();
				param.paralellFetch=optParalellFetch.isSelected();
				param.paralellEvaluation=optParalellEvaluation.isSelected();
				param.unorderedEvaluation=optUnorderedEvaluation.isSelected();
				inLimitRows.validate();
				DBRParameters.LIMIT_QUERY_ROWS=inLimitRows.getLong(0);
				inLimitGroups.validate();
				DBRParameters.LIMIT_GROUP_NUM=inLimitGroups.getLong(0);
				inLimitGroupRows.validate();
				DBRParameters.LIMIT_GROUP_ROWS=inLimitGroupRows.getLong(0);
				inLimitSubqRows.validate();
				DBRParameters.LIMIT_SUBQUERY_ROWS=inLimitSubqRows.getLong(0);
				inDebugQuery.validate();
				param.debugQuery=inDebugQuery.getInt(0);
				inDebugRule.validate();
				param.debugRule=inDebugRule.getInt(0);
				param.debugLogQueries=optDebugLogQueries.isSelected();
			}

			if (btnDoShrink.action().equals(action)) {
				 // Do Shrink starts from an empty selection and only selects rows; it neither
				 // copies them nor runs any analysis.
				 doReset();
				 doAll(param, true, false, false, false, false, false, false, false);
			} else if (btnDoShrinkNoReset.action().equals(action)) {
				// Without a reset, the existing dbp is kept, so rows selected by this query set
				// are added to earlier selections.
				doAll(param, true, false,false, false, false, false, false, false);
			} else if (btnReset.action().equals(action)) {
				doReset();
			} else if (btnViewCommands.action().equals(action)) {
				// Both command actions require a prior shrink (dbp set) and a non-blank
				// destination before they open any connection.
				if (dbp==null) throw new UIWindowErrorMessage("Shrinking must be done before viewing or running shrink commands");
				if (inDestDatabase.getText().trim().equals("")) throw new UIWindowErrorMessage("A destination catalog/schema must be specified");
    			display.showStatus("Preparing commands...");
    			// Builds the command text through a fresh connection to the reduced database; see
    			// getGeneratedCommands.
    			String commands=getGeneratedCommands();
				new UIEditWindow(30,80,"Generated SQL commands", commands);
				display.showStatus("");
			} else if (btnRunCommands.action().equals(action)) {
				if (dbp==null) throw new UIWindowErrorMessage("Shrinking must be done before viewing or running shrink commands");
				if (inDestDatabase.getText().trim().equals("")) throw new UIWindowErrorMessage("A destination catalog/schema must be specified");
				// get confirmation
    			String msg="!!! WARNING !!!";
    			msg+="\n ";
    			msg+="\nThe SQL commands to copy the selected data rows into the destination database "+ inDestDatabase.getText().toUpperCase()+ "";
    			msg+="\nare going to be executed.";
    			msg+="\n ";
    			msg+="\nPlease, check that any information in "+inDestDatabase.getText().toUpperCase()+" can be deleted or replaced by the selected rows";
    			msg+="\nand you have write access to the destination database.";
    			msg+="\n ";
    			// An answer of 0 is the first button of the confirmation dialog. Only then are the
    			// copy commands run, using the current dbp with no new shrink.
    			int answer=messageConfirm("Run Shrink Commands",msg);
    			if (answer==0) {
    				doAll(param, false, true, false, false, false, false, false, false);
    			}
			} else if (btnRunAll.action().equals(action)) {
				 // DO ALL resets, shrinks, runs the copy commands, and then runs whichever before
				 // and after analyses are checked, using the hidden FPC read and write options.
				 doReset();
				 doAll(param, true, true, optMutBefore.isSelected(),optMutAfter.isSelected(),
						 optFpcBefore.isSelected(), optFpcAfter.isSelected(), cmdoptWriteFpcBefore, cmdoptReadFpcBefore);
			} else if (btnRunCoverage.action().equals(action)) {
    			String msg="";
    			// The warning text doubles as a flag: confirming clears it, and the analysis runs
    			// only when it is empty.
    			if (lastSQLUsed.equals("")) msg="Database Shrink has not been done previously. If you continue you may get impredictable results";
    			else if (!lastSQLUsed.equals(inSql.getText())) msg="SQL has changed from last Database Shrink. If you continue you may get impredictable results";

    			if (!msg.equals("")) {
    				int answer=messageConfirm("Do analysis",msg);
    				if (answer==0) msg="";
    			}
    			
    			if (msg.equals("")) doAll(param, false, false, optMutBefore.isSelected(),optMutAfter.isSelected(),
						 optFpcBefore.isSelected(), optFpcAfter.isSelected(), cmdoptWriteFpcBefore, cmdoptReadFpcBefore);
			} else if (btnMagnifyCell.action().equals(action)) {
				launchEditorWithCellDetails();
			} else if (btnCoverageDetails.action().equals(action)) {
				launchEditorWithComparisonDetails();
			} else if (btnViewData.action().equals(action)) {
				launchEditorWithData();
			} else super.executeActions(action);
		}
	}
	
	/**
	 * Clones the node so the shown summary is left as it is. In the clone, a newline text node is
	 * inserted before each element the iterator reaches, except the first node reached, so the
	 * saved file gets line breaks.
	 */
	private XNode cloneWithFormat(XNode thisNode) {
		XNode xClon=thisNode.cloneNode();
		XHIterator xhi=new XHIterator(xClon);
		boolean first=true;
		while (xhi.hasNext()) {
			if (xhi.getNode().isElement() && !first) xhi.getNode().insertBefore(xhi.getNode().createText("\n"));
			first=false;
		}
		return xClon;
	}
	
	/**
	 * Opens a connection to the reduced database, lets the static generateCommandWriter fill a
	 * writer from dbp, and returns the writer's text. The destination name is upper-cased, and no
	 * window is passed.
	 */
	public String getGeneratedCommands() {
		Data destDb=getData2();
		try {
			DBRCommandWriter writer = generateCommandWriter((UIWindow)null, display, dbp, destDb, inDestDatabase.getText().toUpperCase());
			return writer.toString();
		} finally {
			// The destination connection is closed after the command text has been taken from the
			// writer, or when the writer can't be made.
			destDb.close();
		}
	}
	
	/**
	 * Any failure, such as having no cell selected, is reported as a message instead of being
	 * propagated.
	 */
	private void launchEditorWithCellDetails() {
		// Do simply view table content
		try {
			String tableText=(String)outRulesTable.getValueAt(outRulesTable.getSelectedRow(), outRulesTable.getSelectedColumn());
			new UIEditWindow(30,80,"Content of selected cell", tableText);
		} catch (Exception e) {
			messageWindow("Error","Can't open dialog, please check whether there is any selected cell in the Rules/Mutants table");
		}
	}
	
	private void launchEditorWithComparisonDetails() {
		try {
			// Rejects a selection on the last row of the table, and any use of an empty table.
			if (outRulesTable.getSelectedRow()+1>=outRulesTable.getRowCount()) {
				messageWindow("Error","A valid row must be selected");
				return;
			}

			// The id column is a 1-based position in the chosen list. For example, id 3 reads
			// listToShow.get(2), and a list of size 2 gives the error message instead.
			String idString=(String)outRulesTable.getValueAt(outRulesTable.getSelectedRow(), 0);
			int id=Integer.parseInt(idString);
			String col=outRulesTable.getColumnName(outRulesTable.getSelectedColumn());
			Log.write("QAShrink: Display details of " + col + " id="+id);
			XNodeList listToShow=null;
			String subtitle="";
			// The column name decides which result list holds the details: reduction info, FPC
			// before or after, or mutation before or after. Any other column shows the error
			// message.
			if (Str.isIn(col,new String[]{"id", "cost", "rowsr", "groupsr", "count", "dead", "%", "errorcount",
					"otime", "gtime", "qtime", "dtime", "vrtime", "vptime", "sql", "error"})) {
				listToShow=display.allShrink;
				subtitle="Reduction info";
			} else if (Str.isIn(col,new String[]{"fbcount", "fbdead", "fberror", "%fb", "fberrlist"})) {
				listToShow=display.allFpcBefore;
				subtitle="Fpc coverage before reduction";
			} else if (Str.isIn(col,new String[]{"facount", "fadead", "faerror", "%fa", "faerrlist", "floss", "fgain"})) {
				listToShow=display.allFpcAfter;
				subtitle="Fpc coverage after reduction";
			} else if (Str.isIn(col,new String[]{"mbcount", "mbdead", "mberror", "%mb", "mberrlist"})) {
				listToShow=display.allMutBefore;
				subtitle="Mutation score before reduction";
			} else if (Str.isIn(col,new String[]{"macount", "madead", "maerror", "%ma", "maerrlist", "mloss", "mgain"})) {
				listToShow=display.allMutAfter;
				subtitle="Mutation score after reduction";
			}
			if (listToShow==null) messageWindow("Error","No detais to display at selected position");
			else if (listToShow.size()<id) messageWindow("Error","No detais to display at selected position");
			else {
				SQLRuleXml ruleXml=new SQLRuleXml(listToShow.get(id-1));
				new SQLRulesDetailsWindow(ruleXml.getRulesRoot(),"Rule coverage details: " +subtitle+". Query ID: " + idString);
			}
		} catch (Exception e) {
			messageWindow("Error","Can't open dialog, please check whether there is any selected cell in the Rules/Mutants table");
		}
	}
	
	/**
	 * Launch an edit window with data table contents
	 */
	private void launchEditorWithData() {
		// Shows the keys of the rows selected so far, as given by dbp.toString().
		if (dbp==null) messageWindow("Error","Selection of Database Rows has not been started yet");
		else {
			new UIEditWindow(30,80,"Data selected until now", "--- Keys for rows selected --\n" + dbp.toString());
		}
	}

	/**
	 * Opens a new connection to the original database from the connection panel on each call. The
	 * caller is responsible for closing it.
	 */
	private Data getData() {
		DataConnection conn = new DataConnection(cp.inDriver.getText(), cp.inUrl.getText(), cp.inUser.getText(), cp.inPassword.getText());
		return new Data("dboriginal", conn);
	}
	
	/**
	 * Retries getData every 5 seconds for as long as it keeps failing, with no upper bound,
	 * showing the try number each time. Setting count to -1 ends the loop after the first success.
	 */
	private Data getDataOrWait() {
		int count = 0;
		Data db = null;
		while(count != -1) {
			try {
				count++;
				display.showStatus("Wait for connection, try: "+count);
				db = getData();
				count = -1;			
			} catch (Throwable e) {
				Log.exceptionAlways("getDataOrWait: Can't get Data object, waiting a few seconds...", e, false);
				TimeCounter.sleep(5000);
			}
		}
		return db;
	}
	
	/**
	 * Reads the schema through the given connection, using the catalog and schema from the panel.
	 * Caching is turned on.
	 */
	private SchemaReader getSchemaReader(Data db) {
		SchemaReader sr = new SchemaReaderJdbcData(db, cp.inCatalog.getText(), cp.inSchema.getText());
		sr.setUseCache(true);
		return sr;
	}
	
	/**
	 * Opens the reduced database. On SQL Server it logs in with the original credentials and
	 * switches with "use" to the destination catalog. When the destination gives only one name,
	 * that name is taken as the catalog with schema dbo, so "REDUCED" leads to "use REDUCED". On
	 * other DBMSs the destination name is used as the user name, together with the original
	 * password.
	 */
	private Data getData2() {
		Data db;
		if (dbmsType.isSQLServer()) {
			db = new Data("dbreduced", new DataConnection(cp.inDriver.getText(), cp.inUrl.getText(), cp.inUser.getText(), cp.inPassword.getText()));
			SchemaIdentifier destCatSch=new SchemaIdentifier(inDestDatabase.getText());
			if ("".equals(destCatSch.getCat())) {
				destCatSch.setCat(destCatSch.getSch());
				destCatSch.setSch("dbo");
			}
			db.execute("use " + destCatSch.getCat());
		} else {
			db = new Data("dbreduced", new DataConnection(cp.inDriver.getText(), cp.inUrl.getText(), inDestDatabase.getText(), cp.inPassword.getText()));
		}
		return db;
	}
	
	/**
	 * Lets the processes open new connections and pools to the original ("before") database. Each
	 * pool gets its own new factory.
	 */
	public class BeforeDataFactory implements SQLRunnerRecoveryInterface {
		public Data getNewData() {
			return getData();
		}
		public DataPool getNewDataPool() {
			return new DataPool(new BeforeDataFactory());
		}
	}
	/**
	 * Same as BeforeDataFactory, but every connection goes to the reduced ("after") database
	 * through getData2.
	 */
	public class AfterDataFactory implements SQLRunnerRecoveryInterface {
		public Data getNewData() {
			return getData2();
		}
		public DataPool getNewDataPool() {
			return new DataPool(new AfterDataFactory());
		}
	}
	public class SchemaReaderFactory {
		public SchemaReader getReader(Data db) {
			return getSchemaReader(db);
		}
	}
	
	/**
	 * Do final shrink operation
	 */
	public void doAll(UserParameters param, boolean doShrink, boolean doRunCommands, boolean doMutBefore, boolean doMutAfter,
			boolean doFpcBefore, boolean doFpcAfter, boolean writeFpcBefore, boolean readFpcBefore) {
		// The original connection is opened, used for the vendor, schema reader and platform
		// check, and closed before doProcess. The processes open their own connections through the
		// factories.
		display.setAsynchronous(false);
		display.showStatus("Doing tasks...");
		lblPlatformInfo.setText(""); // Initial values
		
		Data db;
		display.showStatus("Checking database connection to original database");
		// The waitfordb setting chooses between failing at once and retrying until the original
		// database answers.
		if (!settings.getBoolean("waitfordb"))db=getData(); else db=getDataOrWait();
		
		dbmsType = StoreType.get(db.getDbmsVendor());
		SchemaReader sr = getSchemaReader(db);
		lblPlatformInfo.setText(sr.getPlatformInfo());
		System.out.println(lblPlatformInfo.getText());
		
		// Row limits require support of PARTITION BY
		if (DBRParameters.LIMIT_GROUP_NUM<=0 && DBRParameters.LIMIT_GROUP_ROWS<=0 && DBRParameters.LIMIT_QUERY_ROWS<=0 && DBRParameters.LIMIT_SUBQUERY_ROWS<=0 ||
				sr.getDbmsType().getSupportsPartitionBy(sr.getMajorVersion())) {
			// continue
		} else {
			// Any positive row limit needs PARTITION BY support for the DBMS major version. For
			// example, compact mode with the limit box checked sets all limits to 10. Without that
			// support the run stops here, leaving dbp and lastSQLUsed unchanged.
			messageWindow("Error","This DBMS version does not support PARTITION BY clauses or this feature can't be determined or DBMS version is unknown.\nLimit Row optimization must be disabled");
			db.close();
			return;
		}
		// The first run creates the selection. Later runs keep the accumulated keys and only swap
		// in the reader for the new connection.
		if (dbp==null) dbp=new DBRDataPhysical(sr);
		else dbp.setSchemaReader(sr);
		db.close();
		
		
		display.showStatus("Parsing SQL query set ...");
		QueryParser parser=new QueryParser(inSql.getText());

		display.showStatus("Parsing SQL query set - removing duplicates ...");
		/* Do it always, because there can be duplicates */ {
			Log.write("QAShrink.doShrink: Total of queries (with duplicates): " + parser.getCount());
			parser.removeDuplicates();
			Log.write("QAShrink.doShrink: Total of queries (without duplicates): " + parser.getCount());
		}
		
		// Recorded before processing starts, so a run that fails later still counts as done for
		// the Evaluate Coverage check.
		lastSQLUsed =inSql.getText();
		doProcess(display, parser, cp, dbp, param, doShrink, doRunCommands, doMutBefore, doMutAfter, doFpcBefore, doFpcAfter,  writeFpcBefore, readFpcBefore);
	}
	
	/**
	 * Runs the reduction and analysis processes, in a background worker if threads are enabled
	 */
	public void doProcess(QAShrinkStatusDisplay display, QueryParser parser, SQLToolsTemplate.ConnectionPanel cp, DBRDataPhysical dbp,
			UserParameters param, boolean doShrink, boolean doRunCommands, boolean doMutBefore, boolean doMutAfter,
			final boolean doFpcBefore, final boolean doFpcAfter, boolean writeFpcBefore, boolean readFpcBefore) {
		// Builds both processes up front. The analysis process gets parser.cloneParser() instead
		// of the parser object the reduction uses. Reduction always runs before analysis, so an
		// after-reduction analysis sees the database the copy commands have just written.
		final QAShrinkReductionProcess reductionProcess=new QAShrinkReductionProcess(new BeforeDataFactory(), new AfterDataFactory(), new SchemaReaderFactory(),
				inDestDatabase.getText(), display, parser, cp, dbp, param, doShrink, doRunCommands);
		final QAShrinkAnalysisProcess analysisProcess=new QAShrinkAnalysisProcess(new BeforeDataFactory(), new AfterDataFactory(), display,
				parser.cloneParser(), cp, dbp, param, doMutBefore, doMutAfter, doFpcBefore, doFpcAfter, writeFpcBefore, readFpcBefore);
		// Resets the deferred log, so a later flush in doCloseLog covers only this run.
		Log.deferrredReset();
		if (USE_THREADS==true) {
			// In the threaded path, construct runs off the event thread and returns a
			// RuntimeException as its value instead of throwing it. finished then runs
			// doFinishActions in every case before showing the elapsed time or the error.
			this.display.setAsynchronous(true);
			SwingWorker worker=new SwingWorker(){
				TimeCounter timer=new TimeCounter();
	            public Object construct()	{
					try {
						if (doShrink || doRunCommands)
							reductionProcess.run();
						if (doMutBefore || doMutAfter || doFpcBefore || doFpcAfter)
							analysisProcess.run();
						return null;
					} catch (RuntimeException e){
						Log.exceptionAlways("SQLRules.doProcess",e);
						return e; // reported when finished
					}
	            }
	            public void finished () {
	            	RuntimeException e=(RuntimeException)getValue();
	            	if (e==null) {
	            		doFinishActions(doShrink||doRunCommands, doMutBefore ||doMutAfter || doFpcBefore || doFpcAfter);
	            		// Elapsed time is rounded to tenths of a second. For example, 12345 ms
	            		// becomes 123.45, rounds to 123, and shows as 12.3 (sec).
	            		display.showStatus("Done, " +(Math.round(timer.getMilliSeconds()/100.0)/10.0)+" (sec)");
	            	}
	            	else {
	            		doFinishActions(doShrink||doRunCommands, doMutBefore ||doMutAfter || doFpcBefore || doFpcAfter); // Finish actions (e.g. closing the log) before showing messages
	            		display.errorMessage(e.toString());
	            	}
	            	asyncRunFinished = true;
	            }
	        };
	        worker.start();
		} else {
			// In the synchronous path, exceptions propagate to the caller, so doFinishActions runs
			// only when both processes complete.
			this.display.setAsynchronous(false);
			if (doShrink || doRunCommands)
				reductionProcess.run();
			if (doMutBefore || doMutAfter || doFpcBefore || doFpcAfter)
				analysisProcess.run();
        	doFinishActions(doShrink||doRunCommands, doMutBefore ||doMutAfter || doFpcBefore || doFpcAfter);
		}
	}
	
	/**
	 * Always closes the query log. In batch mode it also prints progress, exports the reduction
	 * results and/or the coverage results for the parts that ran, and then exits through doBatch.
	 */
	public void doFinishActions(boolean showRun, boolean showCov) {
		doCloseLog();
		String batchCommand=settings.getString("batch");
		if (!batchCommand.equals("")) {
			System.out.println("Finish");
			if (showRun) {
				System.out.println("Exporting reduction results");
				display.exportRunResults(OUT_FOLDER);
			}
			if (showCov) {
				System.out.println("Exporting coverage results");
				display.exportCovResults(true, false);
			}
			doBatch("Exit");
		}
	}
	
	private void doCloseLog() {
		// The query log is flushed when Show Queries is on for the run (the box, read in detailed mode only).
		if (detailed && optDebugLogQueries.isSelected()) Log.deferredFlush("qashrink.queries.txt");
	}

	/**
	 * Do reset operations
	 */
	public void doReset() {
		// With dbp null, the next shrink starts from an empty selection. The command actions are
		// refused until a new shrink, and Evaluate Coverage will warn because lastSQLUsed is
		// empty.
		dbp=null;
		display.reset();
		lastSQLUsed ="";
	}
	
	/**
	 * Checks, in this order, that the selected rows come from exactly one catalog/schema, that a
	 * destination is given, that source and destination differ, and that both names have the same
	 * components. Each failed check throws a UIWindowErrorMessage. Only then does it build a
	 * writer on the after-connection and let dbp write the copy commands into it.
	 */
	public static DBRCommandWriter generateCommandWriter(UIWindow window, QAShrinkStatusDisplay display, DBRDataPhysical dbp, Data afterDb, String destDatabase) {
    	String []allSchemas=dbp.getUsedDatabases();
    	// check that everything is ok...
    	if (allSchemas.length!=1) throw new UIWindowErrorMessage("Queries used to determine the final rows must use one and only one database catalog/schema");
		if (destDatabase.trim().equals("")) throw new UIWindowErrorMessage("A destination catalog/schema must be specified");
		SchemaIdentifier fromSchema=new SchemaIdentifier(allSchemas[0]);
		SchemaIdentifier toSchema=new SchemaIdentifier(destDatabase);
		if (fromSchema.equals(toSchema)) throw new UIWindowErrorMessage("Source and destination schema must be different");
		if (!fromSchema.similarComponents(toSchema)) throw new UIWindowErrorMessage("Source and destination names must have the same componentes (catalog and schema)");

		// Create command writer
		DBRCommandWriter writer=new DBRCommandWriter(toSchema.toString(), afterDb, display);
    	dbp.generateSQLCommands(writer, display);
		return writer;
	}

	public DBRCommandWriter generateCommandWriter(Data afterDb) {
		// Unlike getGeneratedCommands, this overload passes the destination text exactly as typed,
		// without upper-casing it.
		return generateCommandWriter(this, display, dbp, afterDb, inDestDatabase.getText());
	}
	
}
