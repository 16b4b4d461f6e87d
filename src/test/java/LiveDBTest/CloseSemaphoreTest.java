/*
 * Checks LiveDBCloseSemaphore across threads. A worker thread holds a worker section open while a
 * closer thread, holding its own worker section, calls enterCloseSection and blocks. Meanwhile a
 * new worker on another thread is refused. Once the close section ends, both kinds of entry return
 * false. Latches order the steps between the test thread and the worker, and futures carry the
 * closer's results back to the assertions.
 */
package LiveDBTest;

import static LiveDBTest.Recorder.await;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import SynchronizationPackage.LiveDBCloseSemaphore;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

// LiveDBCloseSemaphore: worker sections against the one close section.
class CloseSemaphoreTest
{
	/**
	 * Enters from a pool thread, so the answer comes from a thread that holds no section; the
	 * five-second limit turns a blocked entry into a failure instead of a hang.
	 */
	private static boolean onOtherThread(LiveDBCloseSemaphore p_Semaphore) throws Exception
	{
		return CompletableFuture.supplyAsync(p_Semaphore::enterWorkerSection).get(5, TimeUnit.SECONDS);
	}

	@Test
	void closeWaitsForOtherWorkersRefusesNewOnesAndLetsTheCloserWork() throws Exception
	{
		LiveDBCloseSemaphore o_Semaphore = new LiveDBCloseSemaphore("test");
		CountDownLatch o_Entered = new CountDownLatch(1);
		CountDownLatch o_Leave = new CountDownLatch(1);
		Thread o_Worker = new Thread(() ->
		{
			o_Semaphore.enterWorkerSection();
			o_Entered.countDown();
			try
			{
				o_Leave.await();
			}
			catch (InterruptedException e)
			{
			}
			o_Semaphore.leaveWorkerSection();
		});
		o_Worker.start();
		// Nothing else touches the semaphore until the worker is inside its section.
		o_Entered.await();

		// an unmatched leave on another thread does not end the worker's section
		CompletableFuture.runAsync(o_Semaphore::leaveWorkerSection).get(5, TimeUnit.SECONDS);

		CompletableFuture<Boolean> o_Close = new CompletableFuture<>();
		CompletableFuture<Boolean> o_CloserWorks = new CompletableFuture<>();
		Thread o_Closer = new Thread(() ->
		{
			// the closer's own open section is not waited for
			o_Semaphore.enterWorkerSection();
			o_Close.complete(o_Semaphore.enterCloseSection());
			o_CloserWorks.complete(o_Semaphore.enterWorkerSection());
			// These two leaves match this thread's two enters, one made before the close and one
			// inside it, and both come before the close section ends.
			o_Semaphore.leaveWorkerSection();
			o_Semaphore.leaveWorkerSection();
			o_Semaphore.leaveCloseSection();
		});
		o_Closer.start();
		// A WAITING closer is taken as the sign that enterCloseSection is blocked on the worker
		// still inside, not merely not yet called.
		await("closer waiting", () -> o_Closer.getState() == Thread.State.WAITING);
		assertFalse(o_Close.isDone());
		// While the close is pending, a worker on another thread gets false at once.
		assertFalse(onOtherThread(o_Semaphore));

		// Releasing the worker ends the last outside section, which should let the closer through
		// with true.
		o_Leave.countDown();
		assertTrue(o_Close.get(5, TimeUnit.SECONDS));
		assertTrue(o_CloserWorks.get(5, TimeUnit.SECONDS));
		o_Closer.join();

		// After leaveCloseSection the semaphore stays closed: neither a second close nor a new
		// worker is let in.
		assertFalse(o_Semaphore.enterCloseSection());
		assertFalse(o_Semaphore.enterWorkerSection());
	}
}
