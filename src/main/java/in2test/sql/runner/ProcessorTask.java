package in2test.sql.runner;

/**
 * A task of a parallel processor. It must call begin() when it starts and, when it ends (maybe
 * from another thread, after run has returned), either submitResult or throwException.
 */
public abstract class ProcessorTask implements Runnable {
	protected ParalellProcessor processor; // set on submit
	TaskInfo info;

	public void begin() {
		processor.taskBegin(info);
	}
	/**
	 * Ends the task; the processor processes the result later, in its result thread
	 */
	public void submitResult(Object result) {
		processor.taskEnd(info, result, null);
	}
	public void submitResult() {
		submitResult(null);
	}
	/**
	 * Ends the task as failed, the processor throws the exception from mainGetFinalResult
	 */
	public void throwException(RuntimeException e) {
		processor.taskEnd(info, null, e);
	}
	@Override
	public abstract void run();
}
