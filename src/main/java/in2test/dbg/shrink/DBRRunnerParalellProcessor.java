/*
 * Handles each finished rule task from the parallel pool by updating the status display and
 * evaluating results that are dead without error. It then records the result and returns the
 * task's database connection to its pool, one result at a time since processing is synchronized.
 */
package in2test.dbg.shrink;

import in2test.sql.runner.ParalellProcessor;
import in2test.sql.runner.TaskInfo;
import in2test.util.Log;
import in2test.util.TimeCounter;

/**
 * Implementation of the ParallelProcessor's interface
 * 
 *
 */
public class DBRRunnerParalellProcessor extends ParalellProcessor {

  public DBRRunnerParalellProcessor(String name, int activeTasks, int waitingTasks, boolean ordered)
    {
    super(name, activeTasks, waitingTasks, getTaskPool(activeTasks), ordered);
    }

  protected synchronized void processTaskResult(TaskInfo result)
    {

    TimeCounter timer = new TimeCounter();

    DBRRunner.RunInfo runInfo = (DBRRunner.RunInfo) result.getResult();
    
    if (runInfo.statusDisplay != null) {
      runInfo.statusDisplay.showRuleStatus(runInfo.statusPrefix + "Rule", runInfo.ruleCount);
    }

    // A throwable from the evaluation is stored as the result's error instead of propagating, and
    // the rule time is still recorded.
    if (runInfo.thisResult.isDead() && !runInfo.thisResult.isError()) {
      try {
        runInfo.runner.runBodyEvaluate(runInfo);
      }
      catch (Throwable e) {
        runInfo.thisResult.updateError(e.toString());
        Log.exceptionAlways("DBRRunnerParallelProcessor.processTaskResult", e);
      }
      runInfo.thisResult.updateRuleTime(timer.getMilliSeconds());
    }
    runInfo.rResult.add(runInfo.thisResult);

    runInfo.rResult.update();

    // Clearing the field after pooling keeps this task info from holding a connection that others
    // may now use.
    runInfo.dbPool.add(runInfo.db);
    runInfo.db = null;

    }

  /* (non-Javadoc)
   * @see in2test.sql.runner.ParalellProcessor#processFinalResult()
   */
  protected synchronized TaskInfo processFinalResult()
  {
    return super.processFinalResult();
  }

}
