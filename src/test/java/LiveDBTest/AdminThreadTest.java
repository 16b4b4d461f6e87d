package LiveDBTest;

import static LiveDBTest.Recorder.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import TalbeNor.LiveDBAdminThread;
import TalbeNor.LiveDBSocketChannelManagement;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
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
		PrintStream o_Out = System.out;
		ByteArrayOutputStream o_Captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(o_Captured, true));
		try
		{
			LiveDBAdminThread o_AdminThread = new LiveDBAdminThread();
			List<String> o_Ran = Collections.synchronizedList(new ArrayList<>());
			CountDownLatch o_Gate = new CountDownLatch(1);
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
			o_AdminThread.addRunnable(o_A);
			o_AdminThread.addRunnable(0, () -> o_Ran.add("first"));
			o_AdminThread.addRunnable(() -> o_Ran.add("C"));
			o_Gate.countDown();

			await("jobs ran", () -> o_Ran.size() == 4);
			assertEquals(List.of("first", "A", "B", "C"), o_Ran);
			await("failure logged", () -> o_Captured.toString().contains(LiveDBSocketChannelManagement.ERROR_SYSTEMRUNJOB));
			assertTrue(o_Captured.toString().contains("job fails"));

			Thread o_Thread = o_AdminThread.getThread();
			o_AdminThread.close();
			assertFalse(o_Thread.isAlive());
		}
		finally
		{
			System.setOut(o_Out);
		}
	}
}
