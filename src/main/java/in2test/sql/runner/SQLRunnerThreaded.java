package in2test.sql.runner;

import giis.portable.xml.tiny.XNode;

import in2test.util.ExceptionWrapper;
import in2test.util.In2testException;
import in2test.util.sql.Data;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Coverage runner that runs each rule as a task of a thread pool, with its own pooled connection
 */
public class SQLRunnerThreaded extends SQLRunner {
	private DataPool dbPool;
	private ThreadPoolExecutor taskPool;
	private Semaphore slots; // limits the tasks of this runner in the (shared) pool
	private List<Future<?>> tasks = new ArrayList<>();

	public SQLRunnerThreaded(XNode rules) {
		super(rules);
	}
	public SQLRunnerThreaded(String rules) {
		super(rules);
	}
	@Override
	public void run(Data db, boolean useParams, DataParameters param, SQLRunnerRecoveryInterface recovery) {
		throw new In2testException("SQLRunnerThreaded", "run method not valid for multithread");
	}
	/**
	 * Runs the rules in taskPool, at most numThreads at a time, and returns when all of them are done.
	 * The pool may be shared with other runners. Throws the first failure of a task.
	 */
	public void run(DataPool dbPool, ThreadPoolExecutor taskPool, int numThreads, boolean useParams, DataParameters param,
			SQLRunnerRecoveryInterface recovery) {
		this.dbPool = dbPool;
		this.taskPool = taskPool;
		this.slots = new Semaphore(Math.max(1, numThreads));
		this.tasks = new ArrayList<>();
		super.run(null, useParams, param, recovery);
	}
	@Override
	protected void runBegin(Data db, String sql, DataParameters param) throws SQLException {
		db = dbPool.get();
		try {
			super.runBegin(db, sql, param);
		} finally {
			dbPool.add(db);
		}
	}
	@Override
	protected void runARule(DataWrapper dbw, String sqlRuleOriginal, DataParameters param, RuleAttributes attrs,
			SQLRunnerRecoveryInterface recovery, XNode xRule, int ruleCount) {
		DataParameters taskParam = param.cloneParameters();
		try {
			slots.acquire();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new In2testException("SQLRunnerThreaded.runARule", "interrupted", e);
		}
		try {
			tasks.add(taskPool.submit(() -> {
				DataWrapper taskDbw = new DataWrapper(null);
				try {
					taskDbw.db = dbPool.get();
					super.runARule(taskDbw, sqlRuleOriginal, taskParam, attrs, recovery, xRule, ruleCount);
				} finally {
					dbPool.add(taskDbw.db);
					slots.release();
				}
			}));
		} catch (RuntimeException e) {
			slots.release();
			throw e;
		}
	}
	/**
	 * Waits for the tasks of this runner
	 */
	@Override
	protected void runEnd() {
		RuntimeException failure = null;
		for (Future<?> task : tasks) {
			try {
				task.get();
			} catch (ExecutionException e) {
				if (failure == null)
					failure = ExceptionWrapper.wrap(e.getCause());
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new In2testException("SQLRunnerThreaded.runEnd", "interrupted", e);
			}
		}
		tasks = new ArrayList<>();
		if (failure != null)
			throw failure;
	}
	@Override
	public void close() {
		super.close();
		dbPool = null;
		taskPool = null;
	}
}
