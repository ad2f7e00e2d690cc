package in2test.sql.runner;

import in2test.util.sql.Data;

/**
 * Factory of new connections, used by the connection pool and to recover a runner from a
 * connection that failed
 */
public interface SQLRunnerRecoveryInterface {
	public Data getNewData();
}
