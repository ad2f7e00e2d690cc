/*
 * Runs each coverage rule as a transformed query and searches the query's result rows for the
 * lowest-cost candidate, which is then added to the physical database. runBody calls three steps
 * in order. runBodyGetDBRQuery fills a RunInfo with the transformed query and the group columns.
 * runBodyExecuteQuery opens the result set, and an optional precheck can end the rule first.
 * runBodyEvaluate runs only when that result set has rows, scanning rows or groups either
 * sequentially or through EvaluationTask threads fed from a shared queue. SolutionComparer holds
 * the best candidate and its cost for all of these loops, and DBRRuleResult keeps the counts as
 * attributes of the rule's XML node.
 */
package in2test.dbg.shrink;

import giis.portable.xml.tiny.XNode;
import giis.tdrules.query.io.QueryParser;
import giis.tdrules.query.io.QueryWriter;
import giis.tdrules.store.stypes.StoreType;

import in2test.sql.runner.DataParameters;
import in2test.sql.runner.DataPool;
import in2test.sql.runner.ParalellProcessor;
import in2test.sql.runner.SQLRunnerBase;
import in2test.sql.runner.SQLRunnerRecoveryInterface;
import in2test.sql.runner.SQLRunnerStatusInterface;
import in2test.util.In2testException;
import in2test.util.Log;
import in2test.util.TimeCounter;
import in2test.util.VirtualMemory;
import in2test.util.sql.Data;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

public class DBRRunner extends SQLRunnerBase {

	/**
	 * Physical database that every DBRDataQuery built here wraps, whether in runBodyGetDBRQuery or
	 * through DBRQueryFactory; runBodyEvaluate adds the best solution to it.
	 */
	private DBRDataPhysical dbrPhysical;


	/**
	 * With paralellEvaluation set, runBodyEvaluate submits evaluationThreads tasks per rule, and
	 * the comparer's latch waits for that many; the comparer creates its latch and lock only for a
	 * positive size, so evaluationThreads must then be above zero.
	 */
	protected boolean paralellEvaluation = false;
	protected boolean paralellFetch = false;
	protected int evaluationThreads = 0;

	public void setParalellEvaluation(boolean paralellEvaluation, boolean paralellFetch, int evaluationThreads){
		this.paralellEvaluation = paralellEvaluation;
		this.paralellFetch = paralellFetch;
		this.evaluationThreads = evaluationThreads;
	}

	/**
	 * Copied into RunInfo: when set, group columns are used even when the rule's group has no
	 * HAVING, and the runner groups are built in whole-group mode.
	 */
	protected boolean modeWholeGroup = false;
	public void setWholeGroup(boolean whole) {
		this.modeWholeGroup=whole;
	}

	/**
	 * When set, runBegin runs the original query once just to time it and stores the milliseconds
	 * as the otime attribute of the summary.
	 */
	private boolean showQueryTime=false;
	public void setShowQueryTime(boolean show) {
		this.showQueryTime = show;
	}

	protected boolean logRules = false;
	public void setLogRules(boolean log){
		this.logRules=log;
	}

	/**
	 * When true, runBodyExecuteQuery returns false before any query, so no rule is ever evaluated.
	 */
	public static boolean SKIP_RUN_FOR_DEBUG = false;

	public DBRRunner(XNode xn,DBRDataPhysical dbrp) {
		super(xn);
		dbrPhysical=dbrp;
	}

	/**
	 * Only logs a warning; no reconnection or retry happens for this runner.
	 */
	@Override
	protected synchronized void recoveryFromError(DataWrapper dbw, String errorMessage,
			SQLRunnerRecoveryInterface connectionRecoveryObject,int ruleCount) {
		log.warn("Rule "+ruleCount+"-DBRRunner.recoveryFromError. No action to recover from: "+errorMessage);
	}

	/**
	 * The recovery query is set first, and the optional timed run opens and closes the original
	 * query before the rule type is checked, so the timing happens even for a type that then
	 * throws.
	 */
	@Override
	protected void runBegin(Data db, String sql,DataParameters param) throws SQLException {
		setRecoveryQuery(sql,param);

		if(showQueryTime){
			TimeCounter timer = new TimeCounter();
			ResultSet rs = runnerOpenQuery(db,sql,param,-1,-1,0); 	
			long otime=timer.getMilliSeconds();
			if(LOG_RULE)Log.write("DBRRunner.runBegin: Original query time: "+otime);
			runnerCloseQuery(db,rs);
			getRulesSummary().setAttribute("otime", String.valueOf(otime));
		}

		// Any rule type other than RULES_FPC aborts with In2testException.
		if(rType!=RULES_FPC) {
			throw new In2testException("DBRRunner.runBody","Invalid rule type: "+rType+" only SQLFpc is allowed");
		}
	}

	/**
	 * Per-rule state handed from runBodyGetDBRQuery to runBodyExecuteQuery to runBodyEvaluate;
	 * active is true only while runBodyEvaluate is scanning rsi, and queryGroups null means rows
	 * are evaluated one by one.
	 */
	public class RunInfo{
		public AtomicBoolean active=new AtomicBoolean(false);

		public String statusPrefix;
		public SQLRunnerStatusInterface statusDisplay;
		public int ruleCount;
		public DBRRunner runner;
		public Data db;
		public String sqlOriginal;
		public DataParameters param;
		public RuleAttributes attrs;
		public int fetchSize;
		public XNode xRule;
		public DBRRuleResult thisResult ;
		public DBRRuleResult rResult;
		public boolean modeWholeGroup=false;

		public DataPool dbPool;
		public DBRQuery dbrMain;
		public DBRQueryFactory dbrFactory;
		public String sqlRule; 
		public DBRResultSet rsi;

		public String[] queryGroups=null;
		public String optimizationModeSql="";
	}

	/**
	 * Returns true only when the transformed query returned at least one row, and only then is the
	 * search run.
	 */
	@Override
	protected boolean runBody(Data db, String sql, String sqlRuleOriginal, DataParameters param,
			RuleAttributes attrs,String parsedSql, XNode xRule, RuleResult thisResult,int timeout) throws SQLException {
		RunInfo runInfo=new RunInfo();
		runInfo.db=db;
		runInfo.sqlOriginal=sqlRuleOriginal;
		runInfo.param=param;
		runInfo.attrs=attrs;
		runInfo.fetchSize=fetchSize;
		runInfo.xRule=xRule;
		runInfo.thisResult=(DBRRuleResult)thisResult;
		runInfo.rResult=(DBRRuleResult)rResult;
		runInfo.modeWholeGroup=modeWholeGroup;
		runInfo.ruleCount=ruleId;

		runBodyGetDBRQuery(runInfo);


		boolean dead=runBodyExecuteQuery(runInfo);

		if(dead){
			runBodyEvaluate(runInfo);
		}
		return dead;
	}

	/**
	 * Builds the main DBRQuery over a fresh DBRDataQuery, takes its SQL as sqlRule, and keeps a
	 * factory that clones its base tables for each candidate holder.
	 */
	@SuppressWarnings("unused")
	protected void runBodyGetDBRQuery(RunInfo runInfo) {
		if (LOG_QUERY)Log.write("DBRRunner.runBody: Processing Query for rule: "+runInfo.sqlOriginal);
		if (DBRParameters.PRINT_OPTIMIZATION_INFO || DBRQuery.LOG_OPT)System.out.println("Processing query: "+statusPrefix + ", Rule " + ruleId);

		DBRDataQuery dbq=new DBRDataQuery(dbrPhysical);

		runInfo.dbrMain = DBRQuery.newDBRQuery(dbq,runInfo.sqlOriginal,runInfo.attrs,runInfo.param);
		runInfo.sqlRule = runInfo.dbrMain.getSQL();
		runInfo.dbrFactory=new DBRQueryFactory(runInfo.sqlOriginal,dbrPhysical,runInfo.dbrMain);
		runInfo.runner = this;

		// Logs the original SQL and the transformed SQL, which is reparsed and rewritten by
		// QueryWriter, both with the parameters applied, through a deferred write.
		if (logRules){
			String log="";
			log+="\n-- SQL de una regla: "+(statusPrefix + ", Rule " + ruleId);
			String sql=runInfo.sqlOriginal;
			if(runInfo.param!=null)sql=runInfo.param.apply(sql);
			log+="\n"+sql;

			log+="\n-- SQL de una regla TRANSFORMADA: "+(statusPrefix + ", Rule " + ruleId);
			sql=runInfo.sqlRule;

			QueryParser parser=new QueryParser(sql);
			XNode xSql=parser.getXML();
			sql=new QueryWriter(true).getSql(xSql);
			if(runInfo.param!=null)sql=runInfo.param.apply(sql);
			log+="\n"+sql+"\n";

			Log.deferredWrite(log);
		}

		// A group built without a result set decides the mode: no group means row mode; with
		// HAVING the first group columns are always used; without HAVING they are used only in
		// whole-group mode.
		DBRRunnerGroup group=runInfo.dbrMain.getNewRunnerGroup(null,runInfo.modeWholeGroup);
		if (group==null)runInfo.queryGroups=null;
		else {
			String[] groupColumns=runInfo.dbrMain.getFirstGroupColumns();
			if(group.hasHaving())runInfo.queryGroups=groupColumns;
			else runInfo.queryGroups= runInfo.modeWholeGroup? groupColumns:null;
		}
	} 

	/**
	 * Leaves the open result set in runInfo.rsi and returns true when it has a first row;
	 * otherwise it closes it and returns false.
	 */
	protected boolean runBodyExecuteQuery(RunInfo runInfo) {
		if (SKIP_RUN_FOR_DEBUG) return false;

		// Costs are generated and the optimizer mode is set on the connection before the
		// transformed query runs.
		if(DBRParameters.ENABLE_DYNAMIC_OPTIMIZER_MODE){
			DBRPlanOptimizer popt= new DBRPlanOptimizer(runInfo.db,runInfo.runner.statusPrefix,String.valueOf(runInfo.runner.ruleId),runInfo.sqlRule,runInfo.param);
			popt.generateCosts();
			popt.setOptimizerMode();
		}

		Log.write("DBRRunner.runBodyExecuteQuery: "+runInfo.runner.statusPrefix+String.valueOf(runInfo.ruleCount));
		if (LOG_QUERY)Log.write("DBRRunner.runBody: Running Query for rule: "+runInfo.sqlOriginal);
		if (DBRParameters.PRINT_TRANSFORMED_QUERIES){
			QueryParser p=new QueryParser(runInfo.sqlRule);
			System.out.println("Transformed query:\n"+p.getParsedSQL(true,false));
		}

		if(LOG_QUERY)Log.write("DBRRunner.runBody: Running transformedQuery: "+runInfo.sqlRule);

		TimeCounter dbTimer = new TimeCounter();
		if (LOG_RULE)Log.write("DBRRunner.runBody: Begin Run query, time counter: "+dbTimer.getMilliSeconds());
		// The precheck SQL comes from one of two cases: the original rule SQL when the rule
		// without preprocessing is judged probably uncovered, or a vendor-specific outer join
		// query for category J, subtype O rules.
		String sqlPrecheck="";
		if(DBRQuery.optimizeGetProbableUncoveredRule(runInfo.dbrMain.getRuleOriginalWithoutPreprocess())){
			sqlPrecheck=runInfo.sqlOriginal;
			Log.write("DBRRunner.runBodyExecuteQuery: Probable uncovered reduction rule, checking coverage first - DOUBLE NEGATION SUBQUERY");
		}
		else if(runInfo.attrs.category.equals("J") && runInfo.attrs.subtype.equals("O")){
			sqlPrecheck=DBRQuery.optimizeGetProbableUncoveredOuterJoinSql(runInfo.dbrMain.getQuery(),StoreType.get(runInfo.db.getDbmsVendor()));
			Log.write("DBRRunner.runBodyExecuteQuery: Probable uncovered reduction rule, checking coverage first - OUTER JOIN");
		}
		// An empty precheck result ends the rule with false before the transformed query runs; an
		// SQLException while reading it is logged and the transformed query still runs.
		if(!sqlPrecheck.equals("")){

			if(LOG_QUERY)Log.write("Precheck query: "+sqlPrecheck);
			ResultSet prers=runInfo.db.query(sqlPrecheck, runInfo.param == null ? null : runInfo.param.getMap(), 0, 0,runInfo.fetchSize);
			try{
				if(!prers.next()){
					Data.closeResultSet(prers);
					Log.write("Uncovered");
					Log.write("DBRRunner.runBody: End Select rows, time counter: "+dbTimer.getMilliSeconds());
					return false;
				}
				Data.closeResultSet(prers);
			}catch (SQLException e) {
				Data.closeResultSet(prers);
				Log.exceptionAlways("runBodyExecuteQuery: Exception closing Data Object", e, false);
			}
		}
		DBRResultSet rsi = new DBRResultSet(runInfo.db.query(runInfo.sqlRule, runInfo.param == null ? null : runInfo.param.getMap(), 0, 0,runInfo.fetchSize));
		if (LOG_RULE)Log.write("DBRRunner.runBody: End Select rows, time counter: "+dbTimer.getMilliSeconds());
		// The database time covers both the precheck and the opening of the transformed query,
		// from the same timer.
		setDatabaseTime(dbTimer.getMilliSeconds());
		runInfo.rsi=rsi;

		boolean dead=rsi.hasNext();
		if(!dead)rsi.close();
		return dead;
	}

	/**
	 * Static, so it is shared by every runner; it is created on the first parallel evaluation with
	 * that call's evaluationThreads and keeps that size until shutdown.
	 */
	private static ThreadPoolExecutor evaluationPool=null;

	/**
	 * Stops the running tasks and clears the pool so the next parallel evaluation creates a new
	 * one.
	 */
	public static void shutdown(){
		if(evaluationPool!=null)evaluationPool.shutdownNow();
		evaluationPool=null;
	}

	/**
	 * bestDb and currentDb are separate clones, because compare swaps them: the query it hands
	 * back is never the one held as best, so it can be cleared for the next candidate.
	 */
	public void runBodyEvaluate(RunInfo runInfo) {
		DBRQuery bestDb = runInfo.dbrFactory.getDBRQuery(); 
		DBRQuery currentDb = runInfo.dbrFactory.getDBRQuery();
		DBRRunnerGroup group=bestDb.getNewRunnerGroup(runInfo.rsi,runInfo.modeWholeGroup);

		// queryGroups was set by runBodyGetDBRQuery; null selects row-by-row evaluation in both
		// modes.
		boolean useGroups = runInfo.queryGroups!=null;


		if(LOG_QUERY)Log.write("DBRRuner.runBody: Transformed SQL:\n"+runInfo.sqlRule);

		LinkedBlockingQueue evaluationQueue=null;
		SolutionComparer comparer;
		// Size 0 gives a comparer with no lock or latch, used only from this thread.
		if(!paralellEvaluation){
			comparer=new SolutionComparer(bestDb,0);
		}
		else {
			comparer=new SolutionComparer(bestDb,evaluationThreads);
			if(evaluationPool==null){
				evaluationPool=ParalellProcessor.getTaskPool(evaluationThreads, Integer.MAX_VALUE);
			}
			// In row mode the queue carries row maps written through evaluationResultSet; in group
			// mode it carries one DBRResultSetQueue per group, and each task gets its own cloned
			// query.
			evaluationQueue=new LinkedBlockingQueue();
			for (int i = 0; i < evaluationThreads; i++) {
				DBRQuery taskDb = runInfo.dbrFactory.getDBRQuery();
				evaluationPool.submit(new EvaluationTask(statusPrefix + " Rule " + runInfo.ruleCount, useGroups, taskDb,  
						comparer,evaluationQueue,runInfo.modeWholeGroup));
			}
		}

		runInfo.active.set(true);
		long rowCount=0;
		long groupCount=0;

		// Resetting the timer makes the read and idle times stored in the result cover only the
		// evaluation scan.
		runInfo.rsi.resetTimer();
		runInfo.rsi.setGroupColumns(runInfo.queryGroups);

		if(!paralellEvaluation){
			while (runInfo.rsi.hasNext()) {
				if(comparer.isOptimal())break;
				// Each row alone is one candidate, compared by its cost.
				if(!useGroups) {
					currentDb.clear();
					currentDb.add(runInfo.rsi);
					runInfo.rsi.moveNext();
					rowCount++;
					currentDb= comparer.compare(currentDb, currentDb.getCost());
				}
				else { 
					currentDb.clear();
					group.beginGroup(currentDb);
					boolean endSearch=false;
					int rowNumInGroup=0;
					// processRowBegin returning true ends selection in this group; from then on
					// the rest of the group is skipped with moveNextGroup instead of being read
					// row by row, and rowCount also counts that skip step.
					do{
						if(!endSearch) {
							rowNumInGroup++;
							endSearch=group.processRowBegin(rowNumInGroup);
						}

						if(endSearch) {
							runInfo.rsi.moveNextGroup();
						}
						else {
							runInfo.rsi.moveNext();
							group.processRowEnd();
						}
						rowCount++;
					}while(runInfo.rsi.hasNext() && runInfo.rsi.hasNextInGroup());

					// The candidate is the row set the group selected; a set above
					// MAX_GROUP_ROWSET_SIZE is only logged and never compared.
					currentDb.clear();	
					for(int i=0;i<group.rowSetSelected.size();i++)currentDb.add(group.rowSetSelected.get(i));
					groupCount++;
					if(group.rowSetSelected.size()>DBRParameters.MAX_GROUP_ROWSET_SIZE){
						Log.write("DBRRunner: Frame size too long: "+group.rowSetSelected.size()+" Searching for next frame");
					}else {
						currentDb= comparer.compare(currentDb, currentDb.getCost());
					}
				}

			}
		}
		else if (paralellEvaluation){
			// Writer side of the shared queue in row mode; the tasks read the same queue through
			// their own DBRResultSetQueue.
			DBRResultSetQueue evaluationResultSet=new DBRResultSetQueue(evaluationQueue);
			evaluationResultSet.actualId="runBodyEvaluate(evaluationResultSet): "+runInfo.statusPrefix +"Rule "+runInfo.ruleCount;
			while (runInfo.rsi.hasNext()) {
				if(comparer.isOptimal()){
					break;
				}
				if(!useGroups) {
					evaluationResultSet.add(runInfo.rsi.getRowColumns());
					runInfo.rsi.moveNext();
					if(rowCount % 1000==0 && ParalellProcessor.getMonitoring()){
						ParalellProcessor.monitorMessage("Eval","RowCount: "+rowCount+" In memory: "+evaluationResultSet.getQueue().size(),false);
					}
					rowCount++;
				}
				else {
					// The group result set is queued as is, so its rows are not copied here.
					if(runInfo.rsi instanceof DBRResultSetQueueGroup){ // groups fetched in the background (threaded runner)
						DBRResultSetQueue rsq=((DBRResultSetQueueGroup)runInfo.rsi).getGroupResultSet();
						rsq.actualId="runBodyEvaluate(rsq): "+runInfo.statusPrefix +"Rule "+runInfo.ruleCount+" Group "+groupCount;
						ParalellProcessor.queueAdd(evaluationQueue, rsq);
						runInfo.rsi.moveNext();
						groupCount++;
					}else{
						// The group queue is enqueued before it is filled, so a task can consume
						// rows as they arrive; once a task closes it, its search has ended and the
						// rest of the group is skipped.
						DBRResultSetQueue rsq=new DBRResultSetQueue(runInfo.rsi);
						rsq.actualId="runBodyEvaluate(rsq): "+runInfo.statusPrefix +"Rule "+runInfo.ruleCount+" Group "+groupCount;
						ParalellProcessor.queueAdd(evaluationQueue, rsq);
						do {
							rowCount++;
							if(rsq.isClosed()) {
								runInfo.rsi.moveNextGroup();
							}else{
								Map rowToAdd=runInfo.rsi.getRowColumns();
								rsq.add(rowToAdd);
								// Every 1000 rows this may block until memory is freed or the task
								// closes the queue.
								checkMemoryAndWait(rowCount, rsq);

								runInfo.rsi.moveNext();
							}

							if(rowCount%1000==0 && ParalellProcessor.getMonitoring()){
								ParalellProcessor.monitorMessage("Eval","RowCount: "+rowCount+" In memory: "+rsq.getQueue().size()
										+" GroupCount: "+groupCount+(rsq.isClosed()? " CLOSED ":" In Memory: ")+evaluationQueue.size(),false);
							}
						}while(runInfo.rsi.hasNext() && runInfo.rsi.hasNextInGroup());
						// Marks the end of the group so the task's row loop stops at its last row.
						rsq.addEof();
						groupCount++;


						if(ParalellProcessor.getMonitoring()) ParalellProcessor.monitorMessage("Eval","EOF RowCount: "+rowCount,false);
					}
				}
			}

			if(ParalellProcessor.getMonitoring())ParalellProcessor.monitorMessage("Eval","notifying evaluation end, "+statusPrefix + " Rule " + runInfo.ruleCount,false);
			// One end marker per task, so each of the evaluationThreads tasks reads one and leaves
			// its loop.
			for (int i = 0; i < evaluationThreads; i++) {
				evaluationResultSet.addEof();
			}
			if(ParalellProcessor.getMonitoring())ParalellProcessor.monitorMessage("Eval","waiting evaluation end, "+statusPrefix + " Rule " + runInfo.ruleCount,false);
			// Waits until every task has counted down the latch in its finally block, whether it
			// ended normally or with an exception.
			comparer.await();
			if(ParalellProcessor.getMonitoring())ParalellProcessor.monitorMessage("Eval","evaluation end, "+statusPrefix + " Rule " + runInfo.ruleCount,false);
			try {
				// On a task failure the result set is closed and active cleared before the
				// exception is rethrown in this thread.
				comparer.checkException();
			} catch (RuntimeException e) { // the result set is released as at the end of a search
				runInfo.rsi.close();
				runInfo.active.set(false);
				throw e;
			}
		}

		// If no candidate ever beat the initial cost, this is the initial clone from the factory.
		bestDb=comparer.getBestSolution();
		runInfo.thisResult.update(bestDb.getCost(),rowCount,groupCount,runInfo.rsi.getReadTimeMillis(),runInfo.rsi.getIdleTimeMillis());



		// Rows of the best candidate are added to the physical database before the result set is
		// released.
		bestDb.addToPysical();
		if (LOG_QUERY) Log.write("DBRRunner.runBody: End of search, rows added to physical db. Final state:\n"+comparer.getBestSolution().getDB().toString(true));


		runInfo.rsi.close();
		runInfo.rsi=null;
		runInfo.active.set(false);
	}

	/**
	 * Every 1000 rows checks used memory; above MAX_MEMORY it sleeps in 2 second steps until
	 * memory drops or the task closes rsq, forcing a garbage collection when gcCount is 0, 5, 10,
	 * and so on, that is about every 10 seconds.
	 */
	private void checkMemoryAndWait(long rowCount,DBRResultSetQueue rsq) {
		if(rowCount% 1000==0){
			VirtualMemory vm=new VirtualMemory();
			if(vm.getMemoryUsed()>=DBRParameters.MAX_MEMORY){
				Log.writeAlways("DBRunner.checkMemoryAndWait: Wait fetching for memory at row "+rowCount);
				int gcCount=0;
				do {
					if(ParalellProcessor.getMonitoring()) ParalellProcessor.monitorMessage("Eval", "Wait for memory RowCount: "+rowCount+" In memory: "+rsq.getQueue().size()
							+(rsq.isClosed() ? " CLOSED ":" "),false);
					if(gcCount%5==0)Runtime.getRuntime().gc();
					TimeCounter.sleep(2000);
					gcCount++;
				} while(vm.getMemoryUsed()>=DBRParameters.MAX_MEMORY && !rsq.isClosed());
				Log.writeAlways("DBRunner.checkMemoryAndWait: resumed");
			}
		}
	}

	@Override
	protected void runEnd() {
	}

	/**
	 * Consumer run by the evaluation pool: it builds candidates from queued rows or groups into
	 * its own cloned query and offers them to the shared comparer.
	 */
	class EvaluationTask implements Runnable {
		private String ruleId;
		private boolean useGroups;
		private DBRQuery currentDb;
		private SolutionComparer comparer;
		private LinkedBlockingQueue evaluationQueue;
		private boolean modeWholeGroup;

		public EvaluationTask(String ruleId, boolean useGroups, DBRQuery currentDb,SolutionComparer evaluator
				,LinkedBlockingQueue evaluationQueue,boolean modeWholeGroup) {
			this.ruleId = ruleId;
			this.useGroups = useGroups;
			this.currentDb = currentDb;
			this.comparer = evaluator;
			this.evaluationQueue=evaluationQueue;
			this.modeWholeGroup =modeWholeGroup;
		}

		public void run() {
			try{
				if(!useGroups) {
					if(ParalellProcessor.getMonitoring()) ParalellProcessor.monitorMessage("Eval", "wait for rs "+ruleId,false);
					DBRResultSetQueue rsq=new DBRResultSetQueue(this.evaluationQueue);
					rsq.actualId="EvaluationTask.run: "+ruleId;
					// The first moveNext loads the first row from the shared queue, blocking until
					// one is available.
					rsq.moveNext();
					if(ParalellProcessor.getMonitoring()) ParalellProcessor.monitorMessage("Eval", "running "+ruleId,true);
					while(rsq.hasNext()){
						if(comparer.isOptimal()){
							break;
						}
						currentDb.clear();
						currentDb.add(rsq);
						currentDb=comparer.compare(currentDb, currentDb.getCost());	
						// The row map is cleared once compared, so rows already evaluated do not
						// stay in memory.
						rsq.getRowColumns().clear();
						rsq.moveNext();
					}
					if(ParalellProcessor.getMonitoring()) ParalellProcessor.monitorMessage("Eval", "end "+ruleId,false);
					rsq.close();
				}
				else {
					// Takes group queues one by one until it reads an item that is not a
					// DBRResultSetQueue, which is the end marker.
					long groupCount=0;

					DBRRunnerGroup group=currentDb.getNewRunnerGroup(null,this.modeWholeGroup);
					Object queueIn;
					do {
						if(ParalellProcessor.getMonitoring()) ParalellProcessor.monitorMessage("Eval", "wait for rs, group "+groupCount+" "+ruleId,false);
						queueIn=ParalellProcessor.queueGet(evaluationQueue);
						groupCount++;
						if(ParalellProcessor.getMonitoring()) ParalellProcessor.monitorMessage("Eval", "running group "+groupCount+" "+ruleId,true);
						if(queueIn instanceof DBRResultSetQueue){
							currentDb.clear();
							DBRResultSetQueue rsq=(DBRResultSetQueue)queueIn;
							rsq.moveNext();
							group.setResultSet(rsq);
							group.beginGroup(currentDb);
							boolean endSearch=false;
							int rowNum=0;
							do{
								rowNum++;
								if(ParalellProcessor.getMonitoring()) ParalellProcessor.monitorMessage("Eval", "running group "+groupCount+" row "+rowNum+" "+ruleId,true);

								if(!endSearch) {
									endSearch=group.processRowBegin(rowNum);
								}
								// Closing the group queue here tells the producer to skip the rest
								// of the group.
								if(endSearch) {
									rsq.close();									
								}
								else {
									rsq.moveNext();
									group.processRowEnd();
								}
							}while(rsq.hasNext()&& !endSearch);


							currentDb.clear();
							for(int i=0;i<group.rowSetSelected.size();i++)currentDb.add(group.rowSetSelected.get(i));						
							if(group.rowSetSelected.size()>DBRParameters.MAX_GROUP_ROWSET_SIZE){
								Log.write("DBRRunner: Frame size too long: "+group.rowSetSelected.size()+" Searching for next frame");
							}else {
								currentDb=comparer.compare(currentDb, currentDb.getCost());
							}	

							// Close and drain discard any rows still queued for this group before
							// the next group is taken.
							rsq.close();
							rsq.drain();
						}
						if(ParalellProcessor.getMonitoring()) ParalellProcessor.monitorMessage("Eval", "end "+ruleId,false);
					}while(queueIn instanceof DBRResultSetQueue);
				}
			}catch(RuntimeException e){
				Log.exceptionAlways("DBRRunner.EvaluationTask", e);
				if(LOG_RULE)Log.write("DBRRunner.EvaluationTask: Exception raised "+e.toString());
				comparer.throwException(e);
			}finally{
			   // Counted down in every case, so await in runBodyEvaluate always returns.
			   comparer.sync.countDown();				
			}
			return;
		}
	}

	/**
	 * Keeps the best candidate and its cost; with a positive size it also owns the latch and the
	 * lock used by the parallel tasks.
	 */
	public class SolutionComparer {
		private boolean LOG_COMPARER=DBRHavingExpression.LOG_EVAL||DBRHavingExpression.LOG_FITNESS;
		/**
		 * Starts at Integer.MAX_VALUE so the first candidate with any lower cost becomes the best.
		 */
		private AtomicInteger bestCost=new AtomicInteger(Integer.MAX_VALUE);
		public DBRQuery bestDb;
		private int size;	
		public CountDownLatch sync;
		public ReentrantLock lock;
		public RuntimeException exception=null;

		public SolutionComparer(DBRQuery bestDb,int size){
			this.bestDb = bestDb;
			this.size=size;
			if(size>0){
				sync=new CountDownLatch(size);
				lock=new ReentrantLock();
			}
		}

		/**
		 * The unlocked check skips the lock for candidates that are clearly worse, and the check
		 * is repeated under the lock. Example: best 7, current 3, so current becomes the best and
		 * the old best object, cost 7, is returned as the next scratch query.
		 */
		public DBRQuery compare(DBRQuery currentDb,int currentCost){		
			if (currentCost < bestCost.get()) {
				if(size>0)lock.lock();
				try {	
					if (currentCost < bestCost.get()) {
						if (LOG_COMPARER)Log.write("SolutionComparer.compare: Found Better solution: current cost<best cost: "+currentCost+"<"+this.bestCost);
						bestCost.set(currentCost);
						DBRQuery tmp=bestDb;
						bestDb=currentDb;
						currentDb=tmp;
					}
					else {
						if (LOG_COMPARER)Log.write("SolutionComparer.compare: not Found Better solution: current cost>=best cost: "+currentCost+">="+this.bestCost);
					}
				}finally {
					if(size>0)lock.unlock();
				}
			}
			else {
				if (LOG_COMPARER)Log.write("SolutionComparer.compare: not Found Better solution: current cost>=best cost: "+currentCost+">="+this.bestCost);
			}
			return currentDb;
		}

		public DBRQuery getBestSolution(){
			return bestDb;
		}

		public void setBestSolution(DBRQuery db){
			this.bestDb=db;
		}

		public long getBestCost() {
			return bestCost.get();
		}

		/**
		 * Zero or below means no better candidate can appear; -1 is also set after a task failure
		 * to stop the scan.
		 */
		public boolean isOptimal() {
			return bestCost.get()<=0;
		}

		/**
		 * Uses the lock, which exists only for a positive size, so it is called only from parallel
		 * tasks.
		 */
		public void throwException(RuntimeException exception) {
			lock.lock();
			try {
				this.exception=exception;
				bestCost.set(-1);
			}
			finally {
				lock.unlock();
			}
		}

		public void checkException(){
			if(this.exception !=null)throw this.exception;
		}

		/**
		 * On interruption the exception is logged and the interrupt flag is restored.
		 */
		public void await() {
			try {
				sync.await();
			} catch (InterruptedException e) {
				Log.exceptionAlways("SolutionComparer.await",e,false);
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Makes independent candidate holders for one rule, one per sequential slot or evaluation
	 * task.
	 */
	public class DBRQueryFactory{
		private final String sqlOriginal;
		private final DBRDataPhysical mainDBRPhysical;
		private final DBRQuery mainDBRQuery;

		public DBRQueryFactory(String sqlOriginal,DBRDataPhysical dbp,DBRQuery dbr){
			this.sqlOriginal=sqlOriginal;
			this.mainDBRPhysical=dbp;
			this.mainDBRQuery=dbr;
		}

		/**
		 * Each call clones only the base tables of the main query into a new DBRDataQuery over the
		 * physical database; synchronized because tasks and the evaluating thread call it.
		 */
		public synchronized DBRQuery getDBRQuery() {
			DBRDataQuery dbq=new DBRDataQuery(mainDBRPhysical);
			return mainDBRQuery.cloneOnlyBaseTables(dbq);

		}
	}

	@Override
	protected DBRRuleResult newRuleResult(XNode node){
		return new DBRRuleResult(node);
	}


	/**
	 * Never returns null: without a summary section a new summary node is returned.
	 */
	public XNode getRulesSummary() {
		XNode summary = getSummarySection();
		if (summary == null) summary = new XNode("<summary/>");
		return summary;
	}

	/**
	 * Adds the search figures to the rule result: best cost, rows and groups read, read time and
	 * idle time.
	 */
	public class DBRRuleResult extends RuleResult{

		private long cost=0,rowsr=0,groupsr=0,vrtime=0,vptime=0;

		public DBRRuleResult(XNode root){
			super(root);
		}

		/**
		 * Filled by runBodyEvaluate after the search; update() without arguments then writes the
		 * values to the node.
		 */
		public void update(long cost,long rows,long groups,long vrtime,long vptime){
			this.cost=cost;this.rowsr=rows;this.groupsr=groups;this.vrtime=vrtime;this.vptime=vptime;
		}

		public void reset(){
			super.reset();
			cost=0;rowsr=0;groupsr=0;vrtime=0;vptime=0;
		}

		@Override
		public void read() {
			super.read();
			// An empty attribute keeps the current value. Values are parsed as long, as they are
			// written.
			String s=root.getAttribute("cost");if(!s.equals(""))cost=Long.parseLong(s);
			s=root.getAttribute("rowsr");if(!s.equals(""))rowsr=Long.parseLong(s);
			s=root.getAttribute("groupsr");if(!s.equals(""))groupsr=Long.parseLong(s);
			s=root.getAttribute("vrtime");if(!s.equals(""))vrtime=Long.parseLong(s);
			s=root.getAttribute("vptime");if(!s.equals(""))vptime=Long.parseLong(s);
		}

		/**
		 * Written as decimal strings, which read() parses back with Long.parseLong.
		 */
		@Override
		public void update() {
			super.update();


			root.setAttribute("cost", String.valueOf(cost));
			root.setAttribute("rowsr", String.valueOf(rowsr));
			root.setAttribute("groupsr", String.valueOf(groupsr));
			root.setAttribute("vrtime", String.valueOf(vrtime));
			root.setAttribute("vptime", String.valueOf(vptime));
			if(LOG_RULE)Log.write("--cost="+cost+" rowsr="+rowsr+" groupsr="+groupsr+" vrtime="+vrtime+" vptime="+vptime);
		}

		/**
		 * Sums each figure so a result can aggregate several rules; toAdd must also be a
		 * DBRRuleResult.
		 */
		@Override
		public void add(RuleResult toAdd) {
			super.add(toAdd);
			cost+=((DBRRuleResult)toAdd).cost;rowsr+=((DBRRuleResult)toAdd).rowsr;groupsr+=((DBRRuleResult)toAdd).groupsr;
			vrtime+=((DBRRuleResult)toAdd).vrtime;vptime+=((DBRRuleResult)toAdd).vptime;
			if(LOG_RULE)Log.write("--cost="+cost+" rowsr="+rowsr+" groupsr="+groupsr+" vrtime="+vrtime+" vptime="+vptime);
		}
	}
}
