package in2test.sql.runner;

/**
 * State of a task submitted to a parallel processor, and its result
 */
public class TaskInfo {
	final long sequence; // order of submission
	final ProcessorTask task;
	boolean begun = false;
	boolean done = false;
	Object result = null;
	RuntimeException exception = null; // when it failed

	TaskInfo(long sequence, ProcessorTask task) {
		this.sequence = sequence;
		this.task = task;
	}
	/**
	 * The object that the task submitted as its result
	 */
	public Object getResult() {
		return result;
	}
}
