package in2test.util;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logging of the project: trace lines (debug level), messages written always and exceptions,
 * plus a deferred buffer that is written to a file at the end of a process.
 */
public class Log {
	private static final Logger log = LoggerFactory.getLogger(Log.class);
	private static StringBuilder deferred = new StringBuilder();

	private Log() {
	}
	public static void write(String msg) {
		log.debug(msg);
	}
	public static void write(String msg, Throwable e) {
		log.debug(msg, e);
	}
	public static void writeAlways(String msg) {
		log.info(msg);
	}
	public static void warn(String msg, Throwable e) {
		log.warn(msg, e);
	}
	public static void exceptionAlways(String location, Throwable e) {
		exceptionAlways(location, e, true);
	}
	/**
	 * Logs the location and the exception, with its stack trace when printStackTrace is true
	 */
	public static void exceptionAlways(String location, Throwable e, boolean printStackTrace) {
		if (printStackTrace)
			log.error(location, e);
		else
			log.error(location + ": " + e);
	}
	public static synchronized void deferredWrite(String text) {
		deferred.append(new Date()).append(" ").append(text).append("\n");
	}
	public static synchronized void deferrredReset() {
		deferred = new StringBuilder();
	}
	public static synchronized void deferredFlush(String fileName) {
		Fil.write(fileName, deferred.toString());
	}
}
