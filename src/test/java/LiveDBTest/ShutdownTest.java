/*
 * Starts a server with one connected client, then calls destruct. It waits until no live thread
 * whose name starts with one of the library's thread names remains, and then expects the server
 * status to read CONNECTION_CLOSE.
 */
package LiveDBTest;

import static LiveDBTest.Recorder.await;
import static org.junit.jupiter.api.Assertions.assertEquals;

import TalbeNor.LiveDBSocketChannelManagement;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

// Destruct ends every thread of the library.
class ShutdownTest
{
	/**
	 * Matched by prefix with startsWith, so thread names that carry a suffix are also counted.
	 */
	private static final List<String> THREAD_NAMES = List.of("SelectorThread", "TimerThread", "LiveDBSocketWatchdogConnectionLost", "ClientParserThread",
			"TalbeNor.LiveDBAdminThread", "LiveDBSocket_waitForHandshake");

	private static List<String> libraryThreads()
	{
		// Takes a snapshot of all threads at the moment of the call. Threads that are no longer
		// alive are dropped before their names are compared.
		return Thread.getAllStackTraces().keySet().stream().filter(Thread::isAlive).map(Thread::getName)
				.filter(stringName -> THREAD_NAMES.stream().anyMatch(stringName::startsWith)).collect(Collectors.toList());
	}

	@Test
	void destructEndsAllLibraryThreads() throws Exception
	{
		Recorder o_Recorder = new Recorder();
		int intPort = o_Recorder.startServer();
		o_Recorder.connectClient(intPort);

		LiveDBSocketChannelManagement.destruct();
		// Threads may end after destruct returns, so the test waits rather than checking once.
		await("library threads ended", () -> libraryThreads().isEmpty());
		assertEquals(LiveDBSocketChannelManagement.CONNECTION_CLOSE, LiveDBSocketChannelManagement.getServerConnectionStatus());
	}
}
