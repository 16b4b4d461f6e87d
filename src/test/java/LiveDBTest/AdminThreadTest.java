/*
 * Queues jobs on one admin thread while its first job blocks on a latch, so that every later job
 * is queued before any runs. Opening the latch through Recorder then checks that a throwing job's
 * message is printed, that the loop keeps running, and the order the jobs ran in. Finally, close()
 * must have ended the thread.
 */
package LiveDBTest;

import static LiveDBTest.Recorder.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import TalbeNor.LiveDBAdminThread;
import TalbeNor.LiveDBSocketChannelManagement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

// LiveDBAdminThread: jobs in order, an index ahead, no job twice, a failing job reported.
class AdminThreadTest
{
	@Test
	void jobsRunInOrderAndAFailureIsLoggedWhileTheLoopGoesOn() throws Exception
	{
		LiveDBAdminThread o_AdminThread = new LiveDBAdminThread();
		List<String> o_Ran = Collections.synchronizedList(new ArrayList<>());
		CountDownLatch o_Gate = new CountDownLatch(1);
		// The blocking first job holds the loop, so the index-0 insert below lands ahead of jobs
		// already waiting.
		o_AdminThread.addRunnable(() ->
		{
			try
			{
				o_Gate.await();
			}
			catch (InterruptedException e)
			{
			}
		});
		Runnable o_A = () -> o_Ran.add("A");
		o_AdminThread.addRunnable(o_A);
		o_AdminThread.addRunnable(() -> o_Ran.add("B"));
		o_AdminThread.addRunnable(() ->
		{
			throw new IllegalStateException("job fails");
		});
		// The same Runnable instance as the earlier o_A; the expected list has "A" once, so the
		// second add must not run it again.
		o_AdminThread.addRunnable(o_A);
		o_AdminThread.addRunnable(0, () -> o_Ran.add("first"));
		o_AdminThread.addRunnable(() -> o_Ran.add("C"));

		String stringPrinted = Recorder.printedUntil(LiveDBSocketChannelManagement.ERROR_SYSTEMRUNJOB, o_Gate::countDown);
		assertTrue(stringPrinted.contains("job fails"));
		await("jobs ran", () -> o_Ran.size() == 4);
		// "first" runs before A despite being added later, C still runs after the throwing job,
		// and the second o_A is absent, so the list holds exactly 4 entries.
		assertEquals(List.of("first", "A", "B", "C"), o_Ran);

		Thread o_Thread = o_AdminThread.getThread();
		o_AdminThread.close();
		// Checked right after close(), so close() has to return only once the thread has ended.
		assertFalse(o_Thread.isAlive());
	}
}
