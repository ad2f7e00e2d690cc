package in2test.sql.runner;

import in2test.util.ExceptionWrapper;
import in2test.util.In2testException;
import in2test.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Runs tasks in a thread pool and processes their results one at a time in its own result thread,
 * in submission order (ordered) or as they end. The main thread submits tasks (waiting while too
 * many have not begun) and waits at mainGetFinalResult until all are processed.
 */
public class ParalellProcessor {
	private static volatile boolean monitoring = false;
	private static volatile ParallelProcessorMonitorInterface monitor = null; // reporting to
	private static volatile ParallelProcessorMonitorInterface lastMonitor = null; // to close

	private final String name;
	private final int waitingTasks;
	private final ThreadPoolExecutor pool;
	private final boolean ordered;
	private final ReentrantLock lock = new ReentrantLock();

	// state of the tasks, guarded by the state object
	private final Object state = new Object();
	private long submitted = 0;
	private long taken = 0; // results taken to process
	private long processed = 0;
	private int waiting = 0; // submitted, not begun
	private final Map<Long, TaskInfo> ended = new LinkedHashMap<>(); // by sequence, in order of ending
	private RuntimeException failure = null;
	private Thread resultThread = null;
	private boolean stopped = false;

	public ParalellProcessor(String name, int activeTasks, int waitingTasks, ThreadPoolExecutor pool) {
		this(name, activeTasks, waitingTasks, pool, true);
	}
	/**
	 * activeTasks is the size of the pool; waitingTasks, the most tasks submitted that have not begun
	 */
	public ParalellProcessor(String name, int activeTasks, int waitingTasks, ThreadPoolExecutor pool, boolean ordered) {
		this.name = name;
		this.waitingTasks = Math.max(1, waitingTasks);
		this.pool = pool;
		this.ordered = ordered;
	}
	public static ThreadPoolExecutor getTaskPool(int threads) {
		return getTaskPool(threads, Integer.MAX_VALUE);
	}
	/**
	 * A pool of a fixed number of daemon threads
	 */
	public static ThreadPoolExecutor getTaskPool(int threads, int queueCapacity) {
		ThreadFactory factory = Executors.defaultThreadFactory();
		return new ThreadPoolExecutor(threads, threads, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(queueCapacity), r -> {
			Thread t = factory.newThread(r);
			t.setDaemon(true);
			return t;
		});
	}

	public void mainSubmitTask(ProcessorTask task) {
		TaskInfo info;
		synchronized (state) {
			while (waiting >= waitingTasks)
				waitState();
			waiting++;
			info = new TaskInfo(submitted++, task);
			if (resultThread == null) {
				resultThread = new Thread(this::processResults, name + " results");
				resultThread.setDaemon(true);
				resultThread.start();
			}
		}
		task.processor = this;
		task.info = info;
		try {
			pool.execute(() -> runTask(task));
		} catch (RuntimeException e) { // rejected, reported at the end as the others
			task.throwException(e);
		}
	}
	private void runTask(ProcessorTask task) {
		try {
			task.run();
		} catch (Throwable e) {
			task.throwException(e instanceof RuntimeException ? (RuntimeException) e : ExceptionWrapper.wrap(e));
		} finally {
			taskBegin(task.info);
		}
	}
	void taskBegin(TaskInfo info) {
		synchronized (state) {
			if (!info.begun) {
				info.begun = true;
				waiting--;
				state.notifyAll();
			}
		}
	}
	void taskEnd(TaskInfo info, Object result, RuntimeException e) {
		taskBegin(info);
		synchronized (state) {
			if (info.done) {
				if (e != null)
					Log.warn("ParalellProcessor " + name + ": exception of a task that had already ended", e);
				return;
			}
			info.done = true;
			info.result = result;
			info.exception = e;
			ended.put(info.sequence, info);
			state.notifyAll();
		}
	}
	// Body of the result thread
	private void processResults() {
		while (true) {
			TaskInfo info = null;
			synchronized (state) {
				while (!stopped && (info = takeEnded()) == null) {
					try {
						state.wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				if (stopped)
					return;
			}
			if (info.exception != null) {
				setFailure(info.exception);
			} else {
				lock.lock();
				try {
					processTaskResult(info);
				} catch (Throwable e) {
					Log.exceptionAlways("ParalellProcessor.processTaskResult", e);
					setFailure(e instanceof RuntimeException ? (RuntimeException) e : ExceptionWrapper.wrap(e));
				} finally {
					lock.unlock();
				}
			}
			synchronized (state) {
				processed++;
				state.notifyAll();
			}
		}
	}
	// The next result to process, null if it has not ended (called with the state lock)
	private TaskInfo takeEnded() {
		TaskInfo info = null;
		if (ordered)
			info = ended.remove(taken);
		else if (!ended.isEmpty())
			info = ended.remove(ended.keySet().iterator().next());
		if (info != null)
			taken++;
		return info;
	}
	private void setFailure(RuntimeException e) {
		synchronized (state) {
			if (failure == null)
				failure = e;
		}
	}
	private void waitState() {
		try {
			state.wait();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new In2testException("ParalellProcessor " + name, "interrupted while waiting for the tasks", e);
		}
	}
	/**
	 * Waits until every task submitted has ended and its result is processed; throws the first
	 * failure of a task since the previous call. The processor can still be used.
	 */
	public TaskInfo mainGetFinalResult() {
		RuntimeException e;
		synchronized (state) {
			while (processed < submitted)
				waitState();
			e = failure;
			failure = null;
		}
		if (e != null)
			throw e;
		return processFinalResult();
	}
	/**
	 * Called in the result thread for each task that ended with a result, one at a time
	 */
	protected void processTaskResult(TaskInfo result) {
	}
	protected TaskInfo processFinalResult() {
		return null;
	}
	public void lock() {
		lock.lock();
	}
	public void unlock() {
		lock.unlock();
	}
	/**
	 * Stops the result thread and the threads of the pool
	 */
	public void shutdown() {
		synchronized (state) {
			stopped = true;
			state.notifyAll();
		}
		if (resultThread != null)
			resultThread.interrupt();
		pool.shutdownNow();
	}

	public static void setMonitoring(boolean monitor) {
		monitoring = monitor;
	}
	public static boolean getMonitoring() {
		return monitoring;
	}
	/**
	 * Begins (start) reporting the messages of the threads to the monitor m (may be null), or stops it
	 */
	public static void startMonitor(ParallelProcessorMonitorInterface m, boolean start) {
		monitor = start ? m : null;
		if (start && m != null)
			lastMonitor = m;
	}
	/**
	 * Stops reporting and closes the monitor
	 */
	public static void stopMonitor() {
		ParallelProcessorMonitorInterface m = lastMonitor;
		monitor = null;
		lastMonitor = null;
		if (m != null)
			m.dispose();
	}
	/**
	 * Status line of the current thread, in the monitor if any
	 */
	public static void monitorMessage(String category, String message, boolean active) {
		ParallelProcessorMonitorInterface m = monitor;
		if (m != null)
			m.monitorMessage(Thread.currentThread().getName(), category, message, active);
	}
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void queueAdd(LinkedBlockingQueue queue, Object o) {
		try {
			queue.put(o);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new In2testException("ParalellProcessor.queueAdd", "interrupted", e);
		}
	}
	/**
	 * Waits for the next object of the queue; an interruption throws (never returns null)
	 */
	@SuppressWarnings("rawtypes")
	public static Object queueGet(LinkedBlockingQueue queue) {
		try {
			return queue.take();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new In2testException("ParalellProcessor.queueGet", "interrupted", e);
		}
	}
}
