package in2test.application.qashrink;

import giis.portable.xml.tiny.XNode;
import giis.tdrules.query.Query;
import giis.tdrules.query.io.QueryParser;
import giis.tdrules.query.xml.XIterator;
import giis.tdrules.query.xml.XNodeList;
import giis.tdrules.query.xml.XUtil;

import in2test.dbg.services.ConnectionData;
import in2test.dbg.services.MutationService;
import in2test.dbg.services.RulesService;
import in2test.dbg.services.SchemaModel;
import in2test.dbg.services.SchemaService;
import in2test.dbg.shrink.DBRDataPhysical;
import in2test.sql.query.SQLQueryFactory;
import in2test.sql.runner.DataParameters;
import in2test.sql.runner.DataPool;
import in2test.sql.runner.ParalellProcessor;
import in2test.sql.runner.ProcessorTask;
import in2test.sql.runner.SQLRunner;
import in2test.sql.runner.SQLRunnerRecoveryInterface;
import in2test.sql.runner.SQLRunnerThreaded;
import in2test.util.Fil;
import in2test.util.In2testException;
import in2test.util.Log;
import in2test.util.ui.SQLToolsTemplate;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * Coverage analysis for rules for the read of the before queries (if needed) and 
 * the producing the results for the after queries.
 * This class performs the analysis of the queries in a separated background
 * thread using a parallel processor.
 */
public class QAShrinkAnalysisProcess {
	QAShrink.BeforeDataFactory beforeData;
	QAShrink.AfterDataFactory afterData;
	QAShrinkStatusDisplay display;
	QueryParser parser;
	SQLToolsTemplate.ConnectionPanel cp;
	DBRDataPhysical dbp;
	QAShrink.UserParameters param;

	boolean doMutBefore, doMutAfter, doFpcBefore, doFpcAfter;  
	boolean writeFpcBefore = false, readFpcBefore = true;

	/**
	 * Constructor, requires initialized data from the "this" class
	 * @param beforeData factory for the before data
	 * @param afterData factory for the after data
	 * @param display display status
	 * @param parser parser for the queries
	 * @param cp connection panel for the data
	 * @param dbp object to control of the shrinkrule process
	 * @param param user input parameters
	 * @param doMutBefore also calculate mutation coverage for the before database
	 * @param doMutAfter also calculate mutation coverage for the after database
	 * @param doFpcBefore also calculate fpc coverage for the before database
	 * @param doFpcAfter also calculate fpc coverage for the after database
	 * @param writeFpcBefore write fpc coverage for before data to disk
	 * @param readFpcBefore read fpc coverage for before data from disk (after a previous run)
	 */
	public QAShrinkAnalysisProcess(QAShrink.BeforeDataFactory beforeData, QAShrink.AfterDataFactory afterData, QAShrinkStatusDisplay display, 
			QueryParser parser, SQLToolsTemplate.ConnectionPanel cp, DBRDataPhysical dbp, QAShrink.UserParameters param,
			boolean doMutBefore, boolean doMutAfter, boolean doFpcBefore, boolean doFpcAfter, boolean writeFpcBefore, boolean readFpcBefore) {  //All necessary data from the "this" class
		this.beforeData = beforeData;
		this.afterData = afterData;
		this.display = display;
		this.parser = parser;
		this.cp = cp;
		this.dbp = dbp;
		this.param = param;
		this.doMutBefore = doMutBefore;
		this.doMutAfter = doMutAfter;
		this.doFpcBefore = doFpcBefore;
		this.doFpcAfter = doFpcAfter;
		this.writeFpcBefore = writeFpcBefore;
		this.readFpcBefore = readFpcBefore;
	}

	/**
	 * run the analysis of the queries
	 */
	public void run() {
		//User parameters
		int queryTimeout = param.queryTimeout;
		// At least one thread is always used, even if the user gives 0 or a negative number.
		int numThreads = param.numQueryThreads; if(numThreads < 1) numThreads = 1;
		int numRuleThreads = numThreads;// ThreadPool for the execution of each rule
		// Two runner threads let a before task and an after task run at the same time.
		int numRunnerThreads = 2; // SQLRunner: before +after
		ParalellProcessor processor = null;
		ThreadPoolExecutor taskPool = null;
		DataPool beforeDataPool = null;//data pool before
		DataPool afterDataPool = null;//data pool after
		try {
			// Optional monitor
			ParalellProcessor.startMonitor(ParalellProcessor.getMonitoring() ? new QAShrinkMonitorWindow() : null, true); 
			ThreadPoolExecutor runnerPool = ParalellProcessor.getTaskPool(numRunnerThreads);
			processor = new ParalellProcessor("runner", numRunnerThreads, numRunnerThreads, runnerPool);
			taskPool = ParalellProcessor.getTaskPool(numRuleThreads);
			//Data pools for physical BD
			if(doMutBefore || doFpcBefore) beforeDataPool = beforeData.getNewDataPool();
			if(doMutAfter || doFpcAfter) afterDataPool = afterData.getNewDataPool();
			//List of rules
			XNodeList allRulesSummary = new XNodeList();

			//Queries *****************************************************************
			int queryCount = parser.getCount();
			for(int i=0; i<queryCount; i++) {
				int queryId = i+1;
				// Summaries are added in query order, so allRulesSummary.get(i) is query i+1.
				XNode ruleSummary = display.getRuleSummary(queryId);
				allRulesSummary.add(ruleSummary);

				// The four lists are created only on the first query, so they exist only when at
				// least one query is parsed and the matching analysis is enabled.
				if(doFpcBefore && i==0) display.allFpcBefore = new XNodeList();
				if(doFpcAfter && i==0) display.allFpcAfter = new XNodeList();
				if(doMutBefore && i==0) display.allMutBefore = new XNodeList();
				if(doMutAfter && i==0) display.allMutAfter = new XNodeList();

				// One null slot per query, added before the debug check, so the slot for query N
				// is always index N-1; RunnerProcessor fills it with set(queryId-1) and
				// doCompareRules reads it with get(id-1).
				if(doFpcBefore) display.allFpcBefore.add((XNode)null);//Preserve rules list (for transformation)
				if(doFpcAfter) display.allFpcAfter.add((XNode)null);//Preserve rules list (for transformation)
				if(doMutBefore) display.allMutBefore.add((XNode)null);//Preserve rules list (for transformation)
				if(doMutAfter) display.allMutAfter.add((XNode)null);//Preserve rules list (for transformation)

				if(param.debugQuery > 0 && queryId != param.debugQuery)//Debug
					continue;
			}
			if(doFpcBefore && readFpcBefore) {//Read coverage for before data when it is already available from a previous run
				Log.write("QAShrinkAnalysisProcess: Reading previously fpc before generated results");
				// The list built in the loop above is replaced by one read from disk, which must
				// hold one node per query in query order, as saveAsFile writes it.
				display.allFpcBefore = new XNodeList();
				this.loadFromFile(QAShrink.FILE_GENERATED_FBRESULTS, display.allFpcBefore);
				// Index i of allRulesSummary and allFpcBefore both stand for query i+1.
				for(int i=0; i<queryCount; i++) {//Queries
					int queryId = i+1; 
					readCoverageAnalysis(queryId, allRulesSummary.get(i), display.allFpcBefore.get(i), "f", "b");
				}//for queries
			}
	
			display.showStatus();
			for(int i=0; i<queryCount; i++) {
				int queryId = i+1;
				if(param.debugQuery > 0 && queryId != param.debugQuery) continue;//Debug

				//Working data for the current query
				Query sQuery = new SQLQueryFactory().getNew(parser.getXML(i));
				sQuery.transformToEquivalentSelect();//Unify rules (keep same semantics *************)
				String sql = sQuery.getSQL();
				SchemaService facade = new SchemaService();//Use Service Layer
				ConnectionData cdata = new ConnectionData(cp.inDriver.getText(), cp.inUrl.getText(), 
						cp.inUser.getText(), cp.inPassword.getText());
				SchemaModel sSchema = facade.getSchemaModel(cdata, cp.inCatalog.getText(), cp.inSchema.getText(), sql);
				DataParameters queryParam = new DataParameters(parser.getDataParameters(i));
				//Calculate before coverage
				if(doFpcBefore && !readFpcBefore) {//fpc coverage
					// Fpc passes 0 as timeout because doCoverageAnalysis uses queryTimeout only
					// for mutation rules.
					doCoverageAnalysis(queryId, param.debugRule, processor, beforeDataPool, taskPool, numRuleThreads, 0, sql, sSchema, queryParam.cloneParameters(), beforeData, display, 
							allRulesSummary.get(i), display.allFpcBefore, "f", "b");
				}
				if(doMutBefore) {//MUTATION COVERAGE BEFORE
					doCoverageAnalysis(queryId, param.debugRule, processor, beforeDataPool, taskPool, numRuleThreads, queryTimeout, sql, sSchema, queryParam.cloneParameters(), beforeData, display, 
							allRulesSummary.get(i), display.allMutBefore, "m", "b");
				}
				//Calculate after coverage
				if(doFpcAfter) {//fpc coverage
					doCoverageAnalysis(queryId, param.debugRule, processor, afterDataPool, taskPool, numRuleThreads, 0, sql, sSchema, queryParam.cloneParameters(), afterData, display, 
							allRulesSummary.get(i), display.allFpcAfter, "f", "a");
				}
				if(doMutAfter) {//MUTATION COVERAGE AFTER
					doCoverageAnalysis(queryId, param.debugRule, processor, afterDataPool, taskPool, numRuleThreads, queryTimeout, sql, sSchema, queryParam.cloneParameters(), afterData, display, 
							allRulesSummary.get(i), display.allMutAfter, "m", "a");
				}
				System.gc();
			}//for queries

			display.showStatus();	
			// Saving and comparing come after this call, because the result lists are filled by
			// the asynchronous tasks.
			processor.mainGetFinalResult();
			//Save fpc before data if desired
			if(writeFpcBefore)
				saveAsFile(QAShrink.FILE_GENERATED_FBRESULTS, display.allFpcBefore);
			//Compare coverages here (not in the interface code)
			this.doCompareRules(display.allFpcBefore, display.allFpcAfter, display.rulesSummary, "f");
			this.doCompareRules(display.allMutBefore, display.allMutAfter, display.rulesSummary, "m"); 
			display.showStatus();
		} finally {
			// Cleanup runs even when the analysis throws: monitor off, processor and task pool
			// stopped, then data pools closed.
			ParalellProcessor.startMonitor(null, false); //optional
			if(processor != null)
				processor.shutdown();
			if(taskPool != null) 
				taskPool.shutdownNow();
			if(beforeDataPool != null) beforeDataPool.close();
			if(afterDataPool != null) afterDataPool.close();
		}
	}

	/**
	 * Calculate coverage for an already generated rules file
	 * @param queryId ID of the query for which the coverage is calculated
	 * @param ruleSummary resume of calculations of every rule
	 * @param thisRules rules to be used for the coverage calculation
	 * @param type indicator of the coverage type ("f"=fpc, "m"=mutation)
	 * @param when indicator of the moment when the calculation is done ("b"=before, "a"=after)
	 */
	private void readCoverageAnalysis(int queryId, XNode ruleSummary, XNode thisRules, String type, String when) {
		SQLRunnerThreaded runner = new SQLRunnerThreaded(thisRules);
		// Attribute names join type and when, e.g. "fbcount", "fbdead", "fberror" for fpc before
		// and "macount" for mutation after.
		ruleSummary.setAttribute(type+when+"count", String.valueOf(runner.getCount()));
		ruleSummary.setAttribute(type+when+"dead", String.valueOf(runner.getDead()));
		ruleSummary.setAttribute(type+when+"error", String.valueOf(runner.getErrorCount()));
		if(runner.getErrorCount() > 0) {//Create an XML structure with the errors
			XNode newChild = ruleSummary.createElement(type+when+"errlist");
			newChild = XUtil.appendOrReplaceChild(ruleSummary, newChild);
			String allErrors = runner.getAllErrorsToString();
			newChild.setInnerText(allErrors);
		}
		runner.close();
	}

	/**
	 * Enqueue a coverage calculation for this query from rules created on the fly
	 * @param queryId ID of the query for which the coverage is calculated
	 * @param doOnlyARule if non-zero, only calculate the coverage for this rule
	 * @param processor processor where the tasks are enqueued
	 * @param dbPool connection data for the BD where the data is generated
	 * @param taskPool data for the multithreaded run of rules
	 * @param numThreads number of threads for the generation of data
	 * @param queryTimeout number of seconds of timeout
	 * @param sql original query to be modified (rules are applied to this query)
	 * @param sSchema database schema
	 * @param param user parameters
	 * @param connectionRecoveryObject recovery object when an error occurs with the connection
	 * @param display display status
	 * @param ruleSummary resume of calculations of every rule
	 * @param allRules preserves the rules list (to be used for rules transform and show)
	 * @param type indicator of the coverage type ("f"=fpc, "m"=mutation)
	 * @param when indicator of the moment when the calculation is done ("b"=before, "a"=after)
	 */
	private void doCoverageAnalysis(int queryId, int doOnlyARule, ParalellProcessor processor, DataPool dbPool, ThreadPoolExecutor taskPool, int numThreads, int queryTimeout, 
			String sql, SchemaModel sSchema, DataParameters param, SQLRunnerRecoveryInterface connectionRecoveryObject, QAShrinkStatusDisplay display, XNode ruleSummary, XNodeList allRules,
			String type, String when) {
		String rules;
		//Rules for this query **************************************************** 
		if(type.equals("f")) {
			RulesService fpcFacade = new RulesService(QAShrink.getSqlRulesUrl());
			rules = fpcFacade.getRulesXml(sql, sSchema, "noboundaries");
		}
		else if(type.equals("m")) {
			MutationService mutFacade = new MutationService(QAShrink.getSqlMutationUrl());
			rules = mutFacade.getMutantsXml(sql, sSchema, "");
		}
		else throw new In2testException("QAShrink.doCoverageAnalysis", "Illegal rule type "+type);
		SQLRunnerThreaded runner = new SQLRunnerThreaded(rules);
		runner.setStatusDisplay(display);
		// Both "(before)" and "(after) " are eight characters, so status lines keep the same
		// width.
		runner.setStatusPrefix("Query "+queryId+" "+(when.equals("b")?"(before)":"(after) ")+" ");
		// Fpc runs always get the fixed 21600; if this uses the same seconds unit as queryTimeout,
		// that is six hours.
		if(type.equals("f")) runner.setTimeout(21600);//timeout
		else if(type.equals("m") && queryTimeout>0) runner.setTimeout(queryTimeout);//timeout
		if(doOnlyARule > 0) {//Debug: only this rule
			runner.setDoSingleRule(doOnlyARule);
		}
		//Execution is completely concurrent (individual runner for each rule)
		RunnerProcessor runnerProcessor = new RunnerProcessor(runner, queryId, dbPool, taskPool, numThreads, param, when.equals("b") ? beforeData : afterData, display, ruleSummary, allRules, type, when);
		processor.mainSubmitTask(runnerProcessor);
	}

	/**
	 * Asynchronous task to run the rules when enqueued
	 */
	private class RunnerProcessor extends ProcessorTask {
		SQLRunnerThreaded runner;
		int queryId;
		DataPool dbPool; 
		ThreadPoolExecutor taskPool;
		int numThreads;
		DataParameters param;
		SQLRunnerRecoveryInterface connectionRecoveryObject;
		QAShrinkStatusDisplay display;
		XNode ruleSummary;
		XNodeList allRules;
		String type, when;
		public RunnerProcessor(SQLRunnerThreaded runner, int queryId, DataPool dbPool, ThreadPoolExecutor taskPool, int numThreads, 
				DataParameters param, SQLRunnerRecoveryInterface connectionRecoveryObject, QAShrinkStatusDisplay display, 
				XNode ruleSummary, XNodeList allRules, String type, String when) {
			this.runner = runner;
			this.queryId = queryId;
			this.dbPool = dbPool;
			this.taskPool = taskPool;
			this.numThreads = numThreads;
			this.param = param;
			this.connectionRecoveryObject = connectionRecoveryObject;
			this.display = display;
			this.ruleSummary = ruleSummary;
			this.allRules = allRules;
			this.type = type;
			this.when = when;
		}
		public void run() {
			try {
				this.begin();
				runner.run(dbPool, taskPool, numThreads, true, param, connectionRecoveryObject);
				// Several tasks finish at once and share display, ruleSummary and allRules, so all
				// updates to them happen under the processor lock.
				processor.lock();
				try {
					//rules summary
					if(type.equals("f")) display.fpcVersion = runner.getVersion(true);
					if(type.equals("m")) display.mutVersion = runner.getVersion(true);
					ruleSummary.setAttribute(type+when+"count", String.valueOf(runner.getCount()));
					ruleSummary.setAttribute(type+when+"dead", String.valueOf(runner.getDead()));
					ruleSummary.setAttribute(type+when+"error", String.valueOf(runner.getErrorCount()));
					if(runner.getErrorCount() > 0) {//Create an XML structure with the errors
						XNode newChild = ruleSummary.createElement(type+when+"errlist");
						newChild = XUtil.appendOrReplaceChild(ruleSummary, newChild);
						String allErrors = runner.getAllErrorsToString();
						newChild.setInnerText(allErrors);
					}
					display.showStatus();
					//Create the list of rules (display. and runner.)
					this.purgeXRules(runner.getRulesRoot());
					// Overwrites the placeholder added in run(); a plain add would break the
					// index-per-query order, since tasks finish in any order.
					allRules.set(queryId-1, runner.toXNode());
				} finally {
					processor.unlock();
				}
				// The runner is closed only after its XNode is stored, and outside the lock.
				runner.close();
				submitResult();
			} catch(RuntimeException t) {
				// Runtime exceptions are passed to the processor through throwException;
				// submitResult is not called for a failed task, whose runner is closed too.
				runner.close();
				this.throwException(t);
			}
		}
		/**
		 * Only the children of each top-level node are visited; a node named "sql" or
		 * "description" at that level, in any letter case, is affected.
		 */
		private void purgeXRules(XNode xRules) {//Remove SQL and description to occupy less memory
			XIterator xi = new XIterator(xRules);
			while(xi.hasNext()) {
				XIterator xi2 = new XIterator(xi.getNode());
				while(xi2.hasNext()) {
					if(xi2.getNode().name().equalsIgnoreCase("sql") || xi2.getNode().name().equalsIgnoreCase("description")) 
						xi2.getNode().setInnerText("(removed)");
				}
			}
		}
	}//RunnerProcessor

	/**
	 * Generate a comparison between the before and after coverage
	 * @param beforeList list of rules before the execution
	 * @param afterList list of rules after the execution
	 * @param rulesSummary summary of rules
	 * @param type indicator of the coverage type ("f"=fpc, "m"=mutation)
	 */
	private void doCompareRules(XNodeList beforeList, XNodeList afterList, XNode rulesSummary, String type) {
		// An empty list means that coverage type was not calculated, so there is nothing to
		// compare.
		if(beforeList.size() == 0) return;
		if(afterList.size() == 0) return;
		// Both lists hold one slot per query, so different sizes mean they come from different
		// query sets.
		if(beforeList.size() != afterList.size()) throw new In2testException("QAShrink.doCompareRules", "Lists of rules have different sizes");
		//Go over the summary and correlate with rules
		for(XIterator xi = new XIterator(rulesSummary); xi.hasNext();) {
			// Summary ids are 1-based; the rule lists are indexed with id-1.
			int id = Integer.valueOf(xi.getNode().getAttribute("id"));
			if(param.debugQuery > 0 && param.debugQuery != id) continue;//Debug: only this query
			//Compare rules
			if(beforeList.get(id-1) == null || afterList.get(id-1) == null) {//no data for this rule (null)
				xi.getNode().setAttribute(type+"gain", "");
				xi.getNode().setAttribute(type+"loss", "");
				continue;
			}
			SQLRunner before = new SQLRunner(beforeList.get(id-1));
			SQLRunner after = new SQLRunner(afterList.get(id-1));
			// The comparison is from the after side, so gain and loss are those of the after data
			// over the before data.
			String notes = after.compareTo(before);
			//Gain/loss
			xi.getNode().setAttribute(type+"gain", String.valueOf(after.getGain()));
			xi.getNode().setAttribute(type+"loss", String.valueOf(after.getLoss()));
			xi.getNode().setAttribute(type+"notes", notes);
		}//rules
	}

	//File I/O
	/**
	 * Save the coverage calculated for the before data to disk for later use
	 * @param fileName name of the file to be stored
	 * @param thisList list to be stored
	 */
	public void saveAsFile(String fileName, XNodeList thisList) {
		// A single <xnodelist> root wraps the entries, one per line; e.g. three queries give a
		// root with three children, which loadFromFile reads back in the same order.
		StringBuilder builder = new StringBuilder();
		builder.append("<xnodelist>");
		for(int i=0; i<thisList.size(); i++) {
			// A query left out (debug query) is kept as an empty entry in its place
			builder.append("\n"+(thisList.get(i)==null ? "<sqlfpc/>" : thisList.get(i).outerXml()));
		}
		builder.append("\n</xnodelist>");
		Fil.writeUTF8(fileName, builder.toString());
	}

	/**
	 * Load the coverage for before from a file
	 * @param fileName name of the file to be read
	 * @param thisList list where the data is stored
	 */
	public void loadFromFile(String fileName, XNodeList thisList) {
		String xList = Fil.readUTF8(fileName, true);
		// The children of the root become list entries, so list position again matches query id
		// minus one.
		XNode xDoc = new XNode(xList);
		for(XIterator xi = new XIterator(xDoc); xi.hasNext();) 
			thisList.add(xi.getNode());
	}	
}//class
