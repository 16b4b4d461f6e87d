/*
 * Drives the shared server through LiveDBSocketChannelManagement's static actions and checks the
 * exact status sequence the server listener saw. The cases are a bind failure on a busy port, a
 * start, a close refused by verifyCloseServer, a wait for clients that is canceled and then
 * completed, and a close requested by a client message. From the constants awaited alongside, 0 is
 * closed, 2 connected, 6 failed and 9 trying to close.
 */
package LiveDBTest;

import static LiveDBTest.Recorder.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static TalbeNor.LiveDBSocketChannelManagement.CLOSESERVER_CANCEL;
import static TalbeNor.LiveDBSocketChannelManagement.CLOSESERVER_SUDDENLY;
import static TalbeNor.LiveDBSocketChannelManagement.CLOSESERVER_WAITFORCLIENTS;

import MelviZa.LiveDBSocket;
import SocketMessagePackage.LiveDBMessageServerClose;
import TalbeNor.LiveDBSocketChannelManagement;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

// Run a server.
class ServerTest
{
	private final Recorder m_Recorder = new Recorder();

	@AfterEach
	void stop()
	{
		m_Recorder.stopServer();
	}

	private static int status()
	{
		return LiveDBSocketChannelManagement.getServerConnectionStatus();
	}

	@Test
	void portInUseFailsThenServerStartsAndHonoursRefusedClose() throws Exception
	{
		LiveDBSocketChannelManagement.addLiveDBSocketServerListener(m_Recorder);
		// A plain ServerSocket holds the port on the same address, so the library cannot bind it.
		try (ServerSocket o_Busy = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1")))
		{
			LiveDBSocketChannelManagement.actionConnectServer(Recorder.serverDescription(o_Busy.getLocalPort()));
			await("bind failure", () -> status() == LiveDBSocketChannelManagement.CONNECTION_FAILED);
			// Runs the admin thread's pending jobs so the failure's events are in before the lists
			// are checked.
			Recorder.drainAdmin();
		}
		assertEquals(List.of(1, 6), m_Recorder.serverStatuses);
		assertTrue(m_Recorder.serverErrors.contains(LiveDBSocketChannelManagement.ERROR_SERVERCANNOTBIND));

		m_Recorder.startServer();
		assertEquals(List.of(1, 6, 1, 2), m_Recorder.serverStatuses);

		// verifyCloseServer now answers false, so the sudden close is refused and the server stays
		// connected.
		m_Recorder.allowClose = false;
		LiveDBSocketChannelManagement.actionCloseServer(null, CLOSESERVER_SUDDENLY);
		Recorder.drainAdmin();
		assertEquals(LiveDBSocketChannelManagement.CONNECTION_CONNECT, status());

		// stopServer first sets allowClose back to true, so this close goes through and adds 9
		// then 0.
		m_Recorder.stopServer();
		assertEquals(List.of(1, 6, 1, 2, 9, 0), m_Recorder.serverStatuses);
	}

	@Test
	void waitForClientsClosesWhenTheLastClientHasGoneAndCanBeCanceled() throws Exception
	{
		int intPort = m_Recorder.startServer();
		LiveDBSocket o_Client = m_Recorder.connectClient(intPort);

		LiveDBSocketChannelManagement.actionCloseServer(null, CLOSESERVER_WAITFORCLIENTS);
		// With a client still connected, WAITFORCLIENTS leaves the server in 9 instead of closing
		// it.
		await("server closing", () -> status() == LiveDBSocketChannelManagement.CONNECTION_TRYCLOSE);
		// CANCEL brings the closing server back to 2, giving the 9, 2 in the list below.
		LiveDBSocketChannelManagement.actionCloseServer(null, CLOSESERVER_CANCEL);
		await("close canceled", () -> status() == LiveDBSocketChannelManagement.CONNECTION_CONNECT);

		LiveDBSocketChannelManagement.actionCloseServer(null, CLOSESERVER_WAITFORCLIENTS);
		await("server closing", () -> status() == LiveDBSocketChannelManagement.CONNECTION_TRYCLOSE);
		// A waiting server leaves its client connected.
		assertEquals(LiveDBSocketChannelManagement.CONNECTION_CONNECT, o_Client.getConnectionStatus());
		o_Client.close();
		// Closing the last client ends the server's wait and the server closes.
		await("server closed after its last client", () -> status() == LiveDBSocketChannelManagement.CONNECTION_CLOSE);
		assertEquals(List.of(1, 2, 9, 2, 9, 0), m_Recorder.serverStatuses);
	}

	@Test
	void clientAsksTheServerToCloseSuddenly() throws Exception
	{
		int intPort = m_Recorder.startServer();
		LiveDBSocket o_Client = m_Recorder.connectClient(intPort);

		// The close request travels as an ordinary message from the client, and the client ends
		// along with the server.
		o_Client.addOutgoingMessage(new LiveDBMessageServerClose(CLOSESERVER_SUDDENLY));
		await("server closed", () -> status() == LiveDBSocketChannelManagement.CONNECTION_CLOSE);
		await("client closed", () -> o_Client.getConnectionStatus() == LiveDBSocketChannelManagement.CONNECTION_CLOSE);
		// Exactly one server-side socket is removed, the one for this client.
		assertEquals(1, m_Recorder.removed.size());
	}
}
