/*
 * Connects LiveDBSocket clients to a server started through the shared Recorder. It covers a good
 * handshake, a refused version or licence, an empty server address and a port with nobody
 * listening. Each failure case waits until the client is closed, then compares the whole status
 * sequence and the error codes the Recorder collected. The server is stopped and the recorder
 * unregistered after every test.
 */
package LiveDBTest;

import static LiveDBTest.Recorder.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import MelviZa.LiveDBSocket;
import SocketMessagePackage.LiveDBConnectionDescription;
import TalbeNor.LiveDBSocketChannelManagement;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

// Connect a client.
class ConnectTest
{
	private final Recorder m_Recorder = new Recorder();

	@AfterEach
	void stop()
	{
		m_Recorder.stopServer();
	}

	/**
	 * Both the socket's own status and the listener's record must show the close, so the status
	 * list is complete before a test compares it.
	 */
	private void awaitClosed(LiveDBSocket p_Socket)
	{
		await("client closed", () -> p_Socket.getConnectionStatus() == LiveDBSocketChannelManagement.CONNECTION_CLOSE
				&& m_Recorder.statusesOf(p_Socket).contains(LiveDBSocketChannelManagement.CONNECTION_CLOSE));
	}

	@Test
	void handshakeConnectsBothEndsAndExchangesDescriptions() throws Exception
	{
		int intPort = m_Recorder.startServer();
		LiveDBSocket o_Client = m_Recorder.connectClient(intPort);
		// This is the client's peer, because connectClient waits for the added list to grow before
		// returning.
		LiveDBSocket o_ServerSocket = m_Recorder.lastAdded();

		await("server socket connected", () -> o_ServerSocket.getConnectionStatus() == LiveDBSocketChannelManagement.CONNECTION_CONNECT);
		// 1 then 2, where 2 is CONNECTION_CONNECT as awaited in connectClient.
		assertEquals(List.of(1, 2), m_Recorder.statusesOf(o_Client));
		LiveDBConnectionDescription o_ClientView = o_Client.getLiveDBConnectionDescription();
		assertEquals("TestServer", o_ClientView.getServerName());
		assertEquals("2.5", o_ClientView.getServerVersion());
		LiveDBConnectionDescription o_ServerView = o_ServerSocket.getLiveDBConnectionDescription();
		assertEquals("127.0.0.1", o_ServerView.getClientRemoteIP());
		assertEquals("1.1", o_ServerView.getClientVersion());
		assertEquals("licence-1", o_ServerView.getClientLicense());
		// After the handshake both ends carry the same ID.
		assertEquals(o_Client.getID(), o_ServerSocket.getID());
	}

	@Test
	void refusedVersionOrLicenceFailsTheClient() throws Exception
	{
		// longer than the wait below: the client must fail on the server's answer
		LiveDBSocket.TIME_WAITFORHANDSHAKE = 60000;
		int intPort = m_Recorder.startServer();
		// Round 0 refuses the version and accepts the licence, round 1 the reverse; each must end
		// as 1, 6, 0 with one refusal error.
		for (int intRefusal = 0; intRefusal < 2; intRefusal++)
		{
			m_Recorder.acceptVersion = (intRefusal != 0);
			m_Recorder.acceptLicense = (intRefusal == 0);
			LiveDBSocket o_Client = m_Recorder.newClient(intPort);
			o_Client.connect(0);
			awaitClosed(o_Client);
			assertEquals(List.of(1, 6, 0), m_Recorder.statusesOf(o_Client));
		}
		assertEquals(List.of(LiveDBSocketChannelManagement.ERROR_SERVERREFUSECONNECTION, LiveDBSocketChannelManagement.ERROR_SERVERREFUSECONNECTION), m_Recorder.socketErrors);
		// A refused client is never handed to the server listener as an added socket.
		assertTrue(m_Recorder.added.isEmpty());
	}

	@Test
	void emptyServerAddressFailsUnresolved()
	{
		// Built with an empty address and no server running; the client fails before any
		// connecting status, giving 6 then 0.
		LiveDBSocket o_Client = new LiveDBSocket(Recorder.clientDescription("", 1));
		o_Client.addLiveDBSocketListener(m_Recorder);
		o_Client.connect(0);
		awaitClosed(o_Client);
		assertEquals(List.of(6, 0), m_Recorder.statusesOf(o_Client));
		assertEquals(List.of(LiveDBSocketChannelManagement.ERROR_CLIENTUNRESOLVEDSERVER), m_Recorder.socketErrors);
	}

	@Test
	void nobodyListeningFailsToFinishTheConnection() throws Exception
	{
		// freePort closes its ServerSocket before returning, so nothing listens on this port.
		LiveDBSocket o_Client = m_Recorder.newClient(Recorder.freePort());
		o_Client.connect(0);
		awaitClosed(o_Client);
		assertEquals(List.of(1, 6, 0), m_Recorder.statusesOf(o_Client));
		// Checked with contains, since this error need not be the only one reported.
		assertTrue(m_Recorder.socketErrors.contains(LiveDBSocketChannelManagement.ERROR_SELECTORFINISHCONNECT));
	}
}
