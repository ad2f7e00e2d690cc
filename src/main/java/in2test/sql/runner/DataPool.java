package in2test.sql.runner;

import in2test.util.sql.Data;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Thread safe pool of connections, opened by the factory when no idle one is left (no upper bound)
 */
public class DataPool {
	private final SQLRunnerRecoveryInterface factory;
	private final Deque<Data> idle = new ArrayDeque<>();
	private final Set<Data> all = new LinkedHashSet<>(); // every connection to close

	public DataPool(SQLRunnerRecoveryInterface factory) {
		this.factory = factory;
	}
	public Data get() {
		synchronized (this) {
			if (!idle.isEmpty())
				return idle.pop();
		}
		Data db = factory.getNewData(); // opened out of the lock
		synchronized (this) {
			all.add(db);
		}
		return db;
	}
	/**
	 * Returns a connection to the pool (also one that was not taken from it)
	 */
	public synchronized void add(Data db) {
		if (db == null || idle.contains(db))
			return;
		all.add(db);
		idle.push(db);
	}
	public synchronized void close() {
		for (Data db : all)
			db.close();
		all.clear();
		idle.clear();
	}
}
