/*
 * Runs the rule queries of a DBRRunner in parallel on a ParalellProcessor, taking Data connections
 * from a shared DataPool instead of one fixed connection. Callers must use the DataPool overload
 * of run, which stores the pool and processor and then delegates to the inherited run; that run
 * calls the overridden runBegin, runARule and runEnd. Each runARule copies the rule's state into a
 * RunInfo and submits a BodyQueryTask, which builds the query under the processor lock, executes
 * it and records the outcome. When parallel fetch is on and the rule is reported dead, a
 * BodyFetchTask on a static cached thread pool copies the open result set into a queue while the
 * result is already being consumed.
 */
package in2test.dbg.shrink;

import giis.portable.xml.tiny.XNode;

import in2test.sql.runner.DataParameters;
import in2test.sql.runner.DataPool;
import in2test.sql.runner.ParalellProcessor;
import in2test.sql.runner.ProcessorTask;
import in2test.sql.runner.SQLRunnerBase;
import in2test.sql.runner.SQLRunnerRecoveryInterface;
import in2test.util.ExceptionWrapper;
import in2test.util.In2testException;
import in2test.util.Log;
import in2test.util.TimeCounter;
import in2test.util.VirtualMemory;
import in2test.util.sql.Data;

import java.sql.SQLException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Processes the query (by running it directly on the DB)
 * 
 * Runs the queries using threaded access to the Database for paralell processing
 */
public class DBRRunnerThreaded extends DBRRunner {
	private ParalellProcessor processor = null;
		
	//POOL to process bodyFetch
  private static ExecutorService fetchPool = null;

	/**
	 * The fetch pool is static and is created lazily inside BodyQueryTask under the same class
	 * lock, so it is shared by all instances; shutdownNow interrupts running fetches, and nulling
	 * the field lets a later fetch create a new pool.
	 */
	public static synchronized void shutdown () {
	  DBRRunner.shutdown();

	  if (fetchPool!=null) fetchPool.shutdownNow();
	  fetchPool = null;
	}
		
	private DataPool dbPool=null;
  /**
   * When true, runEnd also asks the processor for its final result; it defaults to false.
   */
  private boolean signalRunEnd = false;
  
	public DBRRunnerThreaded(XNode xn, DBRDataPhysical dbrp) {
		super(xn,dbrp);
	}
	

	public void setSignalRunEnd (boolean signal) {
    signalRunEnd = signal;
  }

  @Override
	public void run (Data db, boolean useParams, DataParameters param, SQLRunnerRecoveryInterface connectionRecoveryObject) {
		// This runner has no single connection to run against, so the plain overload is rejected
		// and callers must pass a DataPool.
		throw new In2testException("SQLRunnerThreaded","run method not valid for multithread");
	}

  public void run (DataPool dbPool, ParalellProcessor processor, boolean useParams, DataParameters param, SQLRunnerRecoveryInterface connectionRecoveryObject) {
    try {
      // Both fields must be set before super.run, because the overrides it calls read dbPool and
      // processor; the null Data argument is replaced by pooled connections.
      this.processor=processor;
      this.dbPool=dbPool;
  		super.run(null,useParams,param,connectionRecoveryObject);
    }
    catch (RuntimeException e) {
      // A RuntimeException from the run is logged and swallowed, so the caller is not told of the
      // failure.
      System.out.println("DBRRunnerThreaded.run: Exception");
      Log.exceptionAlways("DBRRunnerThreaded.run", e);
    }
  }


	/**
   * override de super method,  taking the db from the dbPool
   */
  @Override
	protected void runBegin (Data db, String sql, DataParameters param) throws SQLException {
    // The incoming db, which is null when called from run, is ignored; the borrowed connection
    // goes back to the pool in finally even if super.runBegin throws.
    db = dbPool.get();
    try {
      super.runBegin(db, sql, param);
    } finally {
      dbPool.add(db);
    }
	}

	/**
	 *	override the super method, submitting a BodyQueryTask to the paralell processor
   */
	@Override
	protected void runARule (SQLRunnerBase.DataWrapper dbw, String sqlRuleOriginal, DataParameters param, SQLRunnerBase.RuleAttributes attrs, SQLRunnerRecoveryInterface connectionRecoveryObject, XNode xRule, int ruleCount) {
		  DBRRuleResult thisResult = newRuleResult(xRule);
      thisResult.reset();
      
      RunInfo runInfo = new RunInfo();
      runInfo.statusPrefix  =   statusPrefix;
      runInfo.statusDisplay =   statusDisplay; 
      runInfo.ruleCount     =   ruleCount;
      // This connection is taken for the task and travels with it in RunInfo; it is not returned
      // to the pool in this method.
      runInfo.db            =   dbPool.get(); 
      runInfo.dbPool        =   dbPool; 
      runInfo.sqlOriginal    =   sqlRuleOriginal;
      // Each task gets its own copy of the parameters, so its moveFirst and moveNext do not
      // disturb the cursor of tasks running concurrently.
      runInfo.param         =   param.cloneParameters();
      runInfo.attrs         =   attrs; 
      runInfo.fetchSize     =   fetchSize; 
      runInfo.xRule         =   xRule; 
      runInfo.thisResult    =   thisResult; 
      runInfo.rResult       =   (DBRRuleResult) rResult;
      runInfo.modeWholeGroup =  modeWholeGroup; 
      
      // sql and paralellFetch are inherited fields read now, at submission time, not when the task
      // runs.
      BodyQueryTask runBodyQueryTask = new BodyQueryTask(runInfo, sql, paralellFetch);
      processor.mainSubmitTask(runBodyQueryTask);    
	}
	
	class BodyQueryTask  extends ProcessorTask {
	  RunInfo runInfo;
	  String  sql;
	  boolean paralellFetch;
	  
    public BodyQueryTask(RunInfo runInfo, String  sql, boolean paralellFetch) {
      this.runInfo=runInfo;
      this.sql = sql;
      this.paralellFetch=paralellFetch;
    }

	  
    @Override
    public synchronized void run () {
      begin();
      boolean savMsgStatus = In2testException.getPrintException();
      // Exception printing is switched off while the task runs and restored in finally from the
      // saved value.
      In2testException.setPrintException(false);
    
      String msgErr="";
      boolean ruleDead=false;
      TimeCounter timer = new TimeCounter();
      int countTry=0;
      
      //pick the QueyString (from de original SQL or in the Collapsed Group... )
      
      if (ParalellProcessor.getMonitoring()) ParalellProcessor.monitorMessage("Query", "execute query "+runInfo.statusPrefix+"Rule "+ runInfo.ruleCount, true);
      
      
      try {
        // Only building the query is serialized across tasks by the processor lock; executing it
        // is not.
        processor.lock();
        try {
          DBRRunnerThreaded.this.runBodyGetDBRQuery (runInfo);
        } finally {
          processor.unlock();
        }
        
        // countTry counts executions: one without parameters, otherwise one per parameter row
        // until the rule dies. With 3 parameter rows and death on the second, countTry is 2.
        if (DataParameters.isEmpty(runInfo.param)) {
          countTry++;
          ruleDead = DBRRunnerThreaded.this.runBodyExecuteQuery(runInfo);
        }
        else {
          //executes the rule for each parameter
          runInfo.param.moveFirst();
          while (runInfo.param.hasNext() && ruleDead==false) {
            countTry++;
            ruleDead = DBRRunnerThreaded.this.runBodyExecuteQuery(runInfo);
            runInfo.param.moveNext();
          }
        }
      }
      catch (In2testException e) {
        Log.exceptionAlways("BodyQueryTask.run", e);
        msgErr=getShortMessage(runInfo.db,e.toString());
      }
      catch (Throwable e) {
        Log.exceptionAlways("BodyQueryTask.run", e);
        msgErr=getShortMessage(runInfo.db,ExceptionWrapper.wrap(e).toString());
      }
      finally {
        long time = timer.getMilliSeconds();
        runInfo.thisResult.update(1, countTry, ruleDead, time, msgErr);
  
        In2testException.setPrintException(savMsgStatus);
      }
      
      // Without parallel fetch the result is submitted directly; with it, a live rule is submitted
      // directly and only a dead rule's result set is streamed through a fetch task.
      if (!paralellFetch) { 
        submitResult (runInfo);
      }
      
      else {
        if (!ruleDead) { 
          submitResult (runInfo);
        }
        else {
          // The queue replaces runInfo.rsi so consumers read from the queue while the fetch task
          // drains the original result set; a grouped queue is used when query groups exist.
          DBRResultSet rsOriginal = runInfo.rsi;
          DBRResultSetQueue rsQueue ;
          if (runInfo.queryGroups==null) rsQueue = new DBRResultSetQueue(rsOriginal);
          else {
            rsQueue = new DBRResultSetQueueGroup(rsOriginal);
            rsOriginal.setGroupColumns( runInfo.queryGroups );
          }
          rsQueue.actualId = "BodyQueryTask: "+runInfo.statusPrefix+"Rule "+ runInfo.ruleCount;
          runInfo.rsi=rsQueue;
          BodyFetchTask fetchTask = new BodyFetchTask (this, rsOriginal,rsQueue);
          // Creating the pool and submitting to it under the class lock keeps this from
          // interleaving with shutdown, which uses the same lock.
          synchronized (DBRRunnerThreaded.class) {
            if (fetchPool==null) fetchPool = Executors.newCachedThreadPool();
            fetchPool.execute(fetchTask);
          }
        }
      }
      
      if (ParalellProcessor.getMonitoring()) ParalellProcessor.monitorMessage("Query", "end execute query "+runInfo.statusPrefix+"Rule "+ runInfo.ruleCount, false);

    }
  }
	
  class BodyFetchTask implements Runnable {
    BodyQueryTask thisQueryTask;
    RunInfo runInfo;
    DBRResultSet rsOriginal;
    DBRResultSetQueue rsQueue;
    boolean paralellRead;
    
    public BodyFetchTask (BodyQueryTask thisQueryTask, DBRResultSet rsOriginal, DBRResultSetQueue rsQueue) {
      this.thisQueryTask=thisQueryTask;
      this.runInfo = thisQueryTask.runInfo;
      this.rsOriginal=rsOriginal;
      this.rsQueue=rsQueue;
    }
    
    private void monitor (boolean useGroups, String text, long rowNum, long groupCount, long queueSize, boolean active) {
      if (ParalellProcessor.getMonitoring()) {
        if (!useGroups) ParalellProcessor.monitorMessage("Prefetch", text+" rows "+rowNum/1000+"k/"+queueSize/1000+"k "+runInfo.statusPrefix+"Rule "+ runInfo.ruleCount, active);
        else ParalellProcessor.monitorMessage("Prefetch", text+" rows "+rowNum/1000+"k groups "+groupCount+"/"+queueSize+" "+runInfo.statusPrefix+"Rule "+ runInfo.ruleCount, active);
      }
    }
    
    private long getMemoryLimit () {
      // A higher memory threshold applies while the rule is still active and a lower one once it
      // is not.
      if (runInfo.active.get()) return 100;
      return 50;
    }
    
    @Override
    public synchronized void run () {
      // The result is submitted before any row is read, so consumers can start reading the queue
      // while rows are still being added.
      thisQueryTask.submitResult(runInfo);
      
      VirtualMemory vm = new VirtualMemory();
      
      boolean useGroups = runInfo.queryGroups != null; 
      
      long rowNum=0;
      long groupCount=0;
      monitor(useGroups, "fetch",rowNum,groupCount,rsQueue.queuedRows.size(),true);
      
      DBRResultSetQueue groupResultSet=null;
      try {
      while (rsOriginal.hasNext() && ! rsQueue.isClosed()) {
        // Memory is checked every 1000 rows, at row 1000, 2000 and so on, and the fetch waits in
        // 100 ms steps while usage is over the limit, unless the queue is closed.
        if ((rowNum!=0) && (rowNum % 1000)==0) {
          while ( (vm.getMemoryUsed()) > getMemoryLimit() && !rsQueue.isClosed() ) {
            monitor(useGroups, "WAIT",rowNum,groupCount,rsQueue.queuedRows.size(),false);
            TimeCounter.sleep(100);
          }
          monitor(useGroups, "fetch",rowNum,groupCount,rsQueue.queuedRows.size(),true);
        }
 
        if (runInfo.queryGroups==null) {
          rsQueue.add(rsOriginal.getRowColumns());
          rsOriginal.moveNext();
          rowNum++; 
        }
        else {
          // A group queue is opened on the first row and whenever the previous row ended its
          // group, which is the same test that added EOF to that group after moveNext.
          if (!rsOriginal.hasNextInGroup() || rowNum==0) {
            groupResultSet = new DBRResultSetQueue(rsOriginal);
            ((DBRResultSetQueueGroup )rsQueue).add(groupResultSet);
            groupCount++;
          }
          groupResultSet.add(rsOriginal.getRowColumns());
          rsOriginal.moveNext();
          rowNum++; 
          if (!rsOriginal.hasNextInGroup()) groupResultSet.addEof();
        }
      }
      
      // A closed queue here means the reader closed it before all rows were fetched.
      if (rsQueue.isClosed()) System.out.println("close read BEFORE end "+runInfo.statusPrefix+"Rule "+ runInfo.ruleCount+" Rows: "+rowNum);
      else   System.out.println("close read after end "+runInfo.statusPrefix+"Rule "+ runInfo.ruleCount+" Rows: "+rowNum);
      } finally {
      // EOF is always appended, even after an early close or a failed fetch, so readers of the
      // queue are not left waiting.
      rsQueue.addEof();
      rsOriginal.close();
      }
      monitor(useGroups, "end",rowNum,groupCount,rsQueue.queuedRows.size(),false);

      rsQueue     = null;
    }

  }
  
  
  /**
   *  Optionally signals to the paralell processor the end of the processing.
   */
  @Override
	protected void runEnd () {
	  super.runEnd();
	  // The processor's final result is collected only when setSignalRunEnd(true) was called,
	  // after the inherited end processing.
	  if (signalRunEnd) processor.mainGetFinalResult();
	}

}
