/*
 * Reduces a source database to the rows that a set of parsed SQL queries need, and can then shrink
 * a destination database to match. For each query, run reads the schema and fetches coverage rules
 * from a rules service. It then evaluates those rules against the source data with a
 * single-threaded or threaded runner, which records the rows kept in dbp. Results live in
 * display.allShrink, one slot per query at index queryId-1, and are copied into each query's rule
 * summary node by updateSummaryResults. In parallel mode, DBRProcessor.processTaskResult receives
 * both runner results and TaskUpdateSummaryResults tasks, so summaries are refreshed as tasks
 * complete. After the loop, every summary is refreshed again in query order.
 */
package in2test.application.qashrink;

import giis.portable.xml.tiny.XNode;
import giis.tdrules.query.Query;
import giis.tdrules.query.io.QueryParser;
import giis.tdrules.query.io.QueryWriter;
import giis.tdrules.query.xml.XNodeList;
import giis.tdrules.store.rdb.SchemaReader;

import in2test.dbg.services.RulesService;
import in2test.dbg.services.SchemaModel;
import in2test.dbg.services.SchemaService;
import in2test.dbg.shrink.DBRCommandWriter;
import in2test.dbg.shrink.DBRDataPhysical;
import in2test.dbg.shrink.DBRResultSetQueue;
import in2test.dbg.shrink.DBRRunner;
import in2test.dbg.shrink.DBRRunnerParalellProcessor;
import in2test.dbg.shrink.DBRRunnerThreaded;
import in2test.sql.query.SQLQueryFactory;
import in2test.sql.runner.DataParameters;
import in2test.sql.runner.DataPool;
import in2test.sql.runner.ParalellProcessor;
import in2test.sql.runner.ProcessorTask;
import in2test.sql.runner.SQLRuleXml;
import in2test.sql.runner.SQLRunnerRecoveryInterface;
import in2test.sql.runner.TaskInfo;
import in2test.util.ExceptionWrapper;
import in2test.util.Fil;
import in2test.util.Log;
import in2test.util.TimeCounter;
import in2test.util.sql.Data;
import in2test.util.ui.SQLToolsTemplate;
import in2test.util.ui.UIWindow;

import java.sql.ResultSet;
import java.util.List;

//Main class that performs reduction process and shrink
public class QAShrinkReductionProcess {
    /**
     * Factory for source connections; also supplies the data pool and the connections obtained
     * again on recovery.
     */
    QAShrink.BeforeDataFactory beforeData;
    QAShrink.AfterDataFactory afterData;
    /**
     * Builds schema readers over a given connection; run creates one for dbp and a separate one
     * for rule generation.
     */
    QAShrink.SchemaReaderFactory schemaReader;
    String destDatabase;
    /**
     * Shared status sink; its allShrink list and rule summaries are the output of the whole
     * process.
     */
    QAShrinkStatusDisplay display;
    QueryParser parser;
    SQLToolsTemplate.ConnectionPanel cp;
    /**
     * Accumulates the rows selected across all queries; later used for referenced-row completion
     * and command generation.
     */
    DBRDataPhysical dbp;
    /**
     * User options; run may overwrite some of its parallel flags during execution.
     */
    QAShrink.UserParameters param;
    boolean doShrink;
    boolean doRunCommands;

    /**
     * Only stores the collaborators; no work happens until run is called.
     */
    public QAShrinkReductionProcess(QAShrink.BeforeDataFactory beforeData, QAShrink.AfterDataFactory afterData,
            QAShrink.SchemaReaderFactory schemaReader, String destDatabase, QAShrinkStatusDisplay display, QueryParser parser, SQLToolsTemplate.ConnectionPanel cp,
            DBRDataPhysical dbp, QAShrink.UserParameters param, boolean doShrink, boolean doRunCommands)
    {
        super();
        this.beforeData = beforeData;
        this.afterData = afterData;
        this.schemaReader = schemaReader;
        this.destDatabase = destDatabase;
        this.display = display;
        this.parser = parser;
        this.cp = cp;
        this.dbp = dbp;
        this.param = param;
        this.doShrink = doShrink;
        this.doRunCommands = doRunCommands;
    }

    //Recovery object during evaluation if connections fail. Uses data factory
    private class ConnectionRecoveryObject implements SQLRunnerRecoveryInterface {
        /**
         * Hands a runner a fresh source connection after a failure; synchronized so concurrent
         * threads request connections from the factory one at a time.
         */
        @Override
        public synchronized Data getNewData() {
            return beforeData.getNewData();
        }
    }

    //Main method. Iterates the set of queries to shrink. If doShrink is true, performs database reduction and the shrinking process,
    //checking for error conditions and updating the status display accordingly. 
    //If doRunCommands is true it executes shrink statements on After database 
    public void run() {
        // Prefetch counters are static, so they are cleared before each run to avoid counting a
        // previous run.
        DBRResultSetQueue.resetPrefetchCounts();
        // Three separate resources: db for evaluation and timing, dataPool for threaded runners,
        // and dbsr used only by the schema reader for rule generation. All are closed in the outer
        // finally.
        Data db = beforeData.getNewData();
        DataPool dataPool = beforeData.getNewDataPool();
        Data dbsr = beforeData.getNewData();
        SchemaReader srsr = schemaReader.getReader(dbsr);
        try {
            // dbp gets its own schema reader bound to db, distinct from srsr.
            dbp.setSchemaReader(schemaReader.getReader(db));
            if (doShrink) {
                //Monitor and supporting objects for paralell process (kept apart, the timing of queries clears the options)
                boolean paralell = param.paralellQuery || param.paralellEvaluation;
                if (paralell)
                    ParalellProcessor.startMonitor(ParalellProcessor.getMonitoring() ? new QAShrinkMonitorWindow() : null, true);
                ParalellProcessor queryProcessor = null;
                if (param.paralellQuery) {
                    // Active and waiting task limits; for example, 4 query threads allow 4 running
                    // tasks and 8 queued.
                    queryProcessor = new DBRProcessor("Shrink", param.numQueryThreads, param.numQueryThreads * 2);
                }

                String location = "Begin processing";
                display.showStatus("Begin processing");
                int queryId = 0;
                String sql = "";
                display.resetTimer();
                for (int i = 0; i < parser.getCount(); i++) {
                    location = "Begin query reduction";
                    queryId = i + 1;
                    XNode ruleSummary = display.getRuleSummary(queryId);
                    // The list is created on the first iteration and gets one entry per query, so
                    // a query's result is always at index queryId-1.
                    if (i == 0)
                        display.allShrink = new XNodeList();
                    // The null placeholder keeps indexes aligned for skipped or failed queries;
                    // updateSummaryResults returns early on null.
                    display.allShrink.add((XNode) null); // add null result to
                                                         // initialize empty
                                                         // shrink info
                    if (param.debugQuery > 0 && queryId != param.debugQuery)
                        continue;

                    try {
                        // In parallel mode, per-query status messages would interleave, so they
                        // are suppressed.
                        if (!param.paralellQuery)
                            display.showStatus("Parsing query " + queryId);
                        location = "Parsing query";
                        sql = parser.getParsedSQL(i);

                        XNode xSql = ruleSummary.appendChild("sql");
                        // check if it is a view. In that case, create a
                        // sql-equivalent select for rule generation
                        Query sQuery = new SQLQueryFactory().getNew(parser.getXML(i));
                        // A view definition is turned into an equivalent select, and the view name
                        // is kept as a leading SQL comment line, for example "--V1" followed by
                        // the select.
                        if (sQuery.getView() != null) {
                            String viewName = sQuery.getView().firstChild().innerText();
                            sQuery.transformToEquivalentSelect();
                            sql = "--" + viewName + "\n" + new QueryWriter().getSql(sQuery.getXML());
                        }
                        xSql.setInnerText(sql);
                        display.showStatus();
                        // Per-query parameter values, passed both to the timing query and to the
                        // runner.
                        DataParameters queryParam = new DataParameters(parser.getDataParameters(i));

                        // Timing mode does no reduction: it records otime, the milliseconds to
                        // execute, and ortime, the milliseconds to read every row.
                        if (param.showQueryTime) {
                            display.showStatus("Evaluation original  query " + queryId);
                            display.allShrink.set(i, ruleSummary);
                            // Timing measures the original query alone, so every parallel option
                            // is switched off on the shared parameters. The change persists for
                            // later queries; the shutdown after the loop reads what was started.
                            param.paralellEvaluation = false;
                            param.paralellFetch = false;
                            param.paralellQuery = false;
                            param.unorderedEvaluation=false;
                            TimeCounter timer = new TimeCounter();
                            ResultSet rs = db.query(sql, queryParam == null ? null : queryParam.getMap(),
                                    -1, -1, param.queryFetchSize);
                            ruleSummary.setAttribute("otime", String.valueOf(timer.getMilliSeconds()));
                            timer = new TimeCounter();
                            // The first column of each row is read to force every row to be
                            // fetched, so ortime covers the full transfer.
                            while (rs.next()) {
                                rs.getObject(1); //read values
                            }
                            Data.closeResultSet(rs); //and close
                            ruleSummary.setAttribute("ortime", String.valueOf(timer.getMilliSeconds()));
                        }
                        else {
                            location = "Finding database schema";
                            SchemaService schemaService;
                            schemaService = new SchemaService();
                            // The schema model is built from the tables used by this query, read
                            // through the dedicated schema connection.
                            SchemaModel sSchema = schemaService.getSchemaModel(srsr, sql);
                            location = "Generating SQLFpc rules";
                            String sRules = "";
                            if (!param.paralellQuery) // not shown if queries run in parallel
                                display.showStatus("Generating FPC Rules, query " + queryId);
                            RulesService wsFpc = new RulesService(QAShrink.getSqlRulesUrl());
                            // Boundary rules are excluded, so only the rules needed for the
                            // reduction are generated.
                            sRules = wsFpc.getRulesXml(sql, sSchema, "formatquery noboundaries"); //do not add boundary rules when shrinking
                            SQLRuleXml xRules = new SQLRuleXml(sRules);
                            // A rule-generation error is recorded on the summary, and the query is
                            // skipped without a reduction.
                            if (xRules.getErrorSection() != null) {
                                composeErrorMessage(true, null, queryId, location, sql, ruleSummary, xRules.getErrorSection()
                                        .innerText(), "");
                            }
                            else {
                                location = "Performing reduction";
                                Log.write("QAShrink.doProcessShrink: Begin reduction for query " + (i + 1));
                                //Create runner, depending if the paralell mode is set. Create single-threaded or multithreaded runner
                                DBRRunner runner;
                                // The threaded runner is chosen only with parallel queries;
                                // evaluation parallelism inside a runner is configured separately
                                // on the next lines.
                                if (!param.paralellQuery)
                                    runner = new DBRRunner(xRules.toXNode(), dbp);
                                else {
                                    runner = new DBRRunnerThreaded(xRules.toXNode(), dbp);
                                }
                                runner.setParalellEvaluation(param.paralellEvaluation, param.paralellFetch, param.numEvaluationThreads);
                                runner.setFetchSize(param.queryFetchSize);
                                runner.setStatusPrefix("Query " + queryId + ", ");
                                runner.setStatusDisplay(display);
                                runner.setShowQueryTime(false);
                                // With debugRule set, only that single rule is evaluated.
                                if (param.debugRule > 0)
                                    runner.setDoSingleRule(param.debugRule);
                                runner.setLogRules(param.debugLogQueries);

                                // The runner's XNode is stored in this query's slot before
                                // running, and updateSummaryResults reads it from there.
                                display.allShrink.set(queryId - 1, runner.toXNode());
                                
                                if (!param.paralellQuery) {                            	
	                                // The recovery object lets the runner obtain a new connection
	                                // from beforeData if db fails during evaluation.
	                                SQLRunnerRecoveryInterface  recoveryObj=new ConnectionRecoveryObject();
	                                runner.run(db, true, queryParam, recoveryObj); // execute shrink process
                                
                                    // In sequential mode, the summary is updated as soon as the
                                    // runner returns.
                                    updateSummaryResults(queryId, display, display.allShrink, ruleSummary); // update results
                                    display.setTablesSummary(dbp.getXmlSummary());
                                    display.showStatus();
                                }
                                else {
                                    //put task to queue
                                    ((DBRRunnerThreaded) runner).setSignalRunEnd(false);
                                    ((DBRRunnerThreaded) runner).run(dataPool, queryProcessor, true, queryParam, beforeData);
                                    //Add task to main queue to update status
                                    TaskUpdateSummaryResults updateTask = new TaskUpdateSummaryResults(queryId, display.allShrink,
                                            ruleSummary);
                                    queryProcessor.mainSubmitTask(updateTask);
                                }
                            }
                        }
                    } catch (Throwable e) {
                        // Any failure, including Errors, is recorded with the phase held in
                        // location, and the loop continues with the next query.
                        composeErrorMessage(true, e, queryId, location, sql, ruleSummary, ExceptionWrapper.wrap(e).toString(), "");
                        display.setTablesSummary(dbp.getXmlSummary());
                        display.showStatus();
                    }
                }
                // Shutdown queries
                if (queryProcessor != null) {
                    // Blocks until all queued runners and update tasks have finished before the
                    // pool is closed.
                    queryProcessor.mainGetFinalResult(); //Wait for all query processes to finish processing
                    queryProcessor.shutdown(); //Releases resources and closes thread pool
                }

                display.stopTimer();

                if (paralell)
                    ParalellProcessor.startMonitor(null, false);
                // Reads the possibly cleared flag, so after timing mode the evaluation pools are
                // not shut down here.
                if (param.paralellEvaluation) { // shutdown threads pools
                    DBRRunner.shutdown();
                }
                Runtime.getRuntime().gc();
                //display status so it appears correct, in the same order as original query.
                for (int i = 0; i < parser.getCount(); i++) {
                    queryId = i + 1;
                    XNode ruleSummary = display.getRuleSummary(queryId);
                    updateSummaryResults(queryId, display, display.allShrink, ruleSummary);
                }
                // Rows referenced by foreign keys are added to the selection before the commands
                // are built, and always when commands will be run.
                if (QAShrink.ENABLE_ENSURE_FKS || doRunCommands) {
                    dbp.ensureReferencedRows(display);
                }
                display.setTablesSummary(dbp.getXmlSummary());
                display.showStatus();
            }
            if (doRunCommands) { // shrink after reduction
                Data destDb=afterData.getNewData();
                try {
                    // Commands are built from the rows selected in dbp and written to a file
                    // before they are executed.
                    DBRCommandWriter writer = QAShrink.generateCommandWriter((UIWindow) null, display, dbp, destDb, destDatabase);
                    display.generatedCommands = writer.toString();
                    Fil.write(QAShrink.FILE_GENERATED_SQL, display.generatedCommands);
                    writer.runCommands(db); //execute commands to remove extra rows from After
                } finally {
                    // The destination connection is closed even if generating, writing or running
                    // the commands fails.
                    destDb.close();
                }
            }
        } finally {
            // Closes the connections and the pool opened at the start, whether the run succeeded
            // or threw.
            db.close();
            dbsr.close();
            dataPool.close();
        }
    }

    //Implements processor using DBRRunnerParalellProcessor.
    //Retrieves task results and updates display counters as needed.
    public class DBRProcessor extends DBRRunnerParalellProcessor {
        /**
         * Ordered evaluation is used unless the user asked for unordered results.
         */
        public DBRProcessor(String name, int activeTasks, int waitingTasks) {
            super(name, activeTasks, waitingTasks, !param.unorderedEvaluation); // use ordered evaluation or not, depending on user option
        }

        /**
         * Synchronized so that results are processed one at a time; runner results go to the base
         * processor, and update tasks refresh the display.
         */
        @Override
        protected synchronized void processTaskResult(TaskInfo result) {
            try {
                Object info = result.getResult();
                if (info instanceof DBRRunner.RunInfo) {
                    super.processTaskResult(result);
                }
                else if (info instanceof TaskUpdateSummaryResults) {
                    ((TaskUpdateSummaryResults) info).updateResults();
                }
            } catch (RuntimeException e) {
                // A runtime failure while handling one result is logged so that other results
                // continue to be processed.
                Log.exceptionAlways("DBRProcessor.processTaskResult", e);
            }
        }
    }

    // Task in main queue that updates results
    class TaskUpdateSummaryResults extends ProcessorTask {
        /**
         * Captured when the task is created, so the update refers to the right query and slot even
         * after the loop has moved on.
         */
        int queryId;
        XNodeList allShrink;
        XNode ruleSummary;

        public TaskUpdateSummaryResults(int queryId, XNodeList allShrink, XNode ruleSummary) {
            this.queryId = queryId;
            this.allShrink = allShrink;
            this.ruleSummary = ruleSummary;
        }

        /**
         * The task submits itself as its result, so processTaskResult recognizes it and calls
         * updateResults.
         */
        @Override
        public void run() {
            begin();
            submitResult(this);
        }

        /**
         * Runs on the result-processing side, after the runner queued earlier for this query in
         * ordered mode.
         */
        public void updateResults() {
            updateSummaryResults(queryId, display, allShrink, ruleSummary); // update results
            display.setTablesSummary(dbp.getXmlSummary());
            display.showStatus();
        }
    }

    // Updates the summary rule information after a reduction is completed.
    protected static void updateSummaryResults(int queryId, QAShrinkStatusDisplay display, XNodeList allShrink, XNode ruleSummary) {
        // An empty slot means the query was skipped or failed before a runner was stored.
        XNode xRule = allShrink.get(queryId - 1);
        if (xRule == null)
            return; // do nothing if null, so no information has to be updated.
        // The runner is built only to read the stored result sections; no connection is needed, so
        // null is passed.
        DBRRunner runner = new DBRRunner(allShrink.get(queryId - 1), null);
        String sql = runner.getSectionText("sql");
        List<String> attr = runner.getRulesSummary().getAttributeNames();
        // Every attribute of the result's rules summary is copied onto the display's summary node,
        // overwriting existing values with the same names.
        for (int i = 0; i < attr.size(); i++) // Copy rule summary contained in the result
            ruleSummary.setAttribute(attr.get(i), runner.getRulesSummary().getAttribute(attr.get(i)));
        // The last query processed sets the version shown.
        display.fpcVersion = runner.getVersion(true);
        //Check for errors
        StringBuilder msg = new StringBuilder();
        String mainError = runner.getErrorSectionText();
        // The main-query error is added only when the error section text is not empty.
        if (!mainError.equals(""))
            msg.append("\n\nMain query: ").append(mainError);
        XNodeList ruleErrors = runner.getRulesWithError();
        // Each failed rule adds its id, error and SQL; for example, rule 5 gives "Rule 5: msg."
        // followed by its SQL.
        for (int j = 0; j < ruleErrors.size(); j++) {
            msg.append(" \n\nRule ").append(ruleErrors.get(j).getElementAtribute("id"));
            msg.append(": " + ruleErrors.get(j).getElementAtribute("error")).append(".");
            msg.append(" \nsql: ").append(ruleErrors.get(j).getElementAtribute("sql"));
        }
        // Rule execution failures are recorded as a warning, not an error, since the reduction
        // still produced a result.
        if (msg.length() > 0) {
            composeErrorMessage(false, null, queryId, "Rule evaluation", sql, ruleSummary,
                    "There are some rule(s) that have execution errors", msg.toString());
        }
    }

    // Builds an error message in an XNode
    protected static void composeErrorMessage(boolean isError, Throwable exception, int queryId, String location, String sql,
            XNode ruleSummary, String message, String additionalInfo) {
        // For example, isError true, location "Parsing query", message "x" and queryId 3 give
        // "ERROR at: Parsing query. \nMessage: x. \nQuery id=3.: \n" followed by the SQL and the
        // additional info.
        String msg = (isError ? "ERROR" : "warning") + " at: " + location + ".";
        msg = msg + " \nMessage: " + message + ".";
        msg = msg + " \nQuery id=" + queryId + ".: \n" + sql;
        msg = msg + additionalInfo;
        // Each call appends a new error child, so repeated failures for the same query accumulate
        // as separate nodes.
        XNode xError = ruleSummary.appendChild("error");
        xError.setInnerText(msg);
    }

}
