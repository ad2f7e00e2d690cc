/*
 * Counts wall-clock milliseconds since construction or reset, minus the paused spans, with every
 * method synchronized so that threads can share one counter.
 */
package in2test.util;

/**
 * Stopwatch that starts on construction and can be paused: the running time excludes the paused spans
 */
public class TimeCounter {
	private long start;
	private long pausedTotal;
	private long pausedSince = -1; // -1 when running

	public TimeCounter() {
		reset();
	}
	public synchronized void reset() {
		start = System.currentTimeMillis();
		pausedTotal = 0;
		pausedSince = -1;
	}
	public synchronized long getMilliSeconds() {
		// While paused the time is frozen at the pause instant; e.g. start 1000, pausedTotal 200,
		// now 2000 and running gives 800.
		long now = pausedSince >= 0 ? pausedSince : System.currentTimeMillis();
		return now - start - pausedTotal;
	}
	public synchronized long getPausedMilliSeconds() {
		return pausedTotal + (pausedSince >= 0 ? System.currentTimeMillis() - pausedSince : 0);
	}
	public synchronized void pause() {
		// A second pause keeps the first pause instant, so nothing is counted twice.
		if (pausedSince < 0)
			pausedSince = System.currentTimeMillis();
	}
	public synchronized void resume() {
		if (pausedSince >= 0) {
			pausedTotal += System.currentTimeMillis() - pausedSince;
			pausedSince = -1;
		}
	}
	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
