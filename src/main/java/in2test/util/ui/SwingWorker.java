package in2test.util.ui;

import in2test.util.Log;

import javax.swing.SwingUtilities;

/**
 * Runs construct in a background thread, then finished in the event thread
 */
public abstract class SwingWorker {
	private volatile Object value = null;

	/**
	 * The work, in the background thread; returns the value
	 */
	public abstract Object construct();

	/**
	 * Called in the event thread when construct has ended (also if it threw: then value is null)
	 */
	public void finished() {
	}
	public Object getValue() {
		return value;
	}
	public void start() {
		new Thread(() -> {
			try {
				value = construct();
			} catch (Throwable e) {
				Log.exceptionAlways("SwingWorker", e);
			}
			SwingUtilities.invokeLater(this::finished);
		}, "SwingWorker").start();
	}
}
