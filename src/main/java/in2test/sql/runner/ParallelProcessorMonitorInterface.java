package in2test.sql.runner;

/**
 * A monitor that shows the status messages of the threads of a parallel processor
 */
public interface ParallelProcessorMonitorInterface {
	public void monitorMessage(String thread, String category, String message, boolean active);
	public void dispose();
}
