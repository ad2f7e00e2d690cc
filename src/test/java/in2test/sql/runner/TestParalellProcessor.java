/*
 * Runs ParalellProcessor with three threads on five tasks that finish in the reverse of their
 * submission order, and one of the tasks throws. The results collected through processTaskResult
 * come out in submission order. The failed task gives no result, while the tasks after it still
 * do. The task's own exception comes out of mainGetFinalResult. Finally, shutdown must end both
 * the task pool and the thread named after the processor with the suffix " results".
 */
package in2test.sql.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import in2test.util.TimeCounter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TestParalellProcessor {
	@Test
	public void testOrderedResultsFailureAndShutdown() throws InterruptedException {
		List<Object> processed = new ArrayList<>();
		ThreadPoolExecutor pool = ParalellProcessor.getTaskPool(3);
		ParalellProcessor processor = new ParalellProcessor("qsrunner-test", 3, 1, pool, true) {
			@Override
			protected void processTaskResult(TaskInfo result) {
				processed.add(result.getResult());
			}
		};
		for (int i = 0; i < 5; i++) {
			// The anonymous task can capture only an effectively final local, so it gets a copy of
			// i.
			int n = i;
			processor.mainSubmitTask(new ProcessorTask() {
				@Override
				public void run() {
					begin();
					// Task 0 sleeps 150 ms and task 4 sleeps 30 ms, so completion order differs
					// from submission order.
					TimeCounter.sleep((5 - n) * 30L); // the later submitted end first
					if (n == 2)
						throw new IllegalStateException("task 2 failed");
					submitResult(n);
				}
			});
		}
		try {
			processor.mainGetFinalResult();
			fail("exception expected");
		} catch (IllegalStateException e) {
			assertEquals("task 2 failed", e.getMessage());
		}
		// 0, 1, 3, 4 in submission order: the failed task is skipped and the results after it are
		// still processed.
		assertEquals(List.of(0, 1, 3, 4), processed);

		processor.shutdown();
		assertTrue(pool.awaitTermination(5, TimeUnit.SECONDS));
		// Polls at most 50 times every 100 ms, about five seconds, because the results thread may
		// end some time after shutdown.
		for (int i = 0; i < 50 && resultThreadAlive(); i++)
			TimeCounter.sleep(100);
		assertFalse(resultThreadAlive());
	}
	/**
	 * Finds the results thread by the name built from the processor name "qsrunner-test".
	 */
	private static boolean resultThreadAlive() {
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("qsrunner-test results") && t.isAlive())
				return true;
		return false;
	}
}
