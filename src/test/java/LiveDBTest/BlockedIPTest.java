/*
 * Tests the blocked client IP list, which static methods of LiveDBSocketChannelManagement keep,
 * with its listener events recorded by Recorder. The first test covers the list operations and the
 * event each one raises. The second connects from a blocked loopback address. The third sends raw
 * bytes that are no message and expects the sender's IP to be blocked. After each test the list is
 * cleared and the server stopped, because the list is shared across tests.
 */
package LiveDBTest;

import static LiveDBTest.Recorder.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static TalbeNor.LiveDBSocketChannelManagement.addVerbosedClientIP;
import static TalbeNor.LiveDBSocketChannelManagement.clearVerbosedClientIPs;
import static TalbeNor.LiveDBSocketChannelManagement.getVerbosedClientIP;
import static TalbeNor.LiveDBSocketChannelManagement.getVerbosedClientIPsCount;
import static TalbeNor.LiveDBSocketChannelManagement.isVerbosedClientIP;
import static TalbeNor.LiveDBSocketChannelManagement.removeVerbosedClientIP;

import MelviZa.LiveDBSocket;
import TalbeNor.LiveDBSocketChannelManagement;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

// Block client IPs.
class BlockedIPTest
{
	private final Recorder m_Recorder = new Recorder();

	@AfterEach
	void stop()
	{
		// Cleared before the server stops, so no blocked address carries over into the next test.
		clearVerbosedClientIPs();
		m_Recorder.stopServer();
	}

	@Test
	void listChangesAreToldToTheServerListener() throws Exception
	{
		m_Recorder.startServer();
		addVerbosedClientIP("10.0.0.1");
		addVerbosedClientIP("10.0.0.2");
		addVerbosedClientIP("10.0.0.1");
		addVerbosedClientIP("10.0.0.3");
		assertEquals(3, getVerbosedClientIPsCount());
		assertEquals("10.0.0.2", getVerbosedClientIP(1));
		assertNull(getVerbosedClientIP(3));
		assertTrue(isVerbosedClientIP("10.0.0.3"));

		// Removing by value returns true the first time and false once the address is gone.
		assertTrue(removeVerbosedClientIP("10.0.0.1"));
		assertFalse(removeVerbosedClientIP("10.0.0.1"));
		assertEquals("10.0.0.3", removeVerbosedClientIP(1));
		clearVerbosedClientIPs();
		assertEquals(0, getVerbosedClientIPsCount());
		assertEquals(List.of("10.0.0.1:true", "10.0.0.2:true", "10.0.0.3:true", "10.0.0.1:false", "10.0.0.3:false", "10.0.0.2:false"), m_Recorder.verbosed);
	}

	@Test
	void connectionFromABlockedIPIsClosedAtAccept() throws Exception
	{
		int intPort = m_Recorder.startServer();
		// Blocked after the server has started, so the client's own loopback address is refused
		// when the server accepts it.
		addVerbosedClientIP("127.0.0.1");
		LiveDBSocket o_Client = m_Recorder.newClient(intPort);
		o_Client.connect(0);
		// the reset reaches the client while it finishes connecting (6, 0) or after (8)
		List<Integer> o_Statuses = m_Recorder.statusesOf(o_Client);
		await("client connection ended", () -> o_Statuses.contains(LiveDBSocketChannelManagement.CONNECTION_LOST) || o_Statuses.contains(LiveDBSocketChannelManagement.CONNECTION_CLOSE));
		// The client must never reach CONNECT, and the server must never report an added socket.
		assertFalse(o_Statuses.contains(LiveDBSocketChannelManagement.CONNECTION_CONNECT));
		assertTrue(m_Recorder.added.isEmpty());
	}

	// the server closes with a reset (linger time 0) or an end of stream
	private static void assertClosed(Socket p_Socket)
	{
		try
		{
			// A 10-second timeout bounds the read. End of stream gives -1, a reset throws a
			// SocketException, and any other IOException, including a timeout, fails the test.
			p_Socket.setSoTimeout(10000);
			assertEquals(-1, p_Socket.getInputStream().read());
		}
		catch (IOException e)
		{
			assertTrue(e instanceof SocketException, e.toString());
		}
	}

	private void sendAndExpectBlock(int p_Port, byte[] p_Precode, byte[] p_Body) throws Exception
	{
		try (Socket o_Socket = new Socket("127.0.0.1", p_Port))
		{
			// Writes a raw frame on a plain Socket, bypassing LiveDBSocket, so the server gets
			// bytes no client would send.
			Recorder.sendFrame(o_Socket, p_Precode, p_Body);
			await("IP blocked", () -> m_Recorder.verbosed.contains("127.0.0.1:true"));
			await("error reported", () -> m_Recorder.serverErrors.contains(LiveDBSocketChannelManagement.ERROR_MESSAGEUNKNOWN));
			assertTrue(isVerbosedClientIP("127.0.0.1"));
			assertClosed(o_Socket);
		}
		// Resets the list and the recorded events, so the second call in the same test waits for
		// its own events and not for those of the first call.
		clearVerbosedClientIPs();
		m_Recorder.verbosed.clear();
		m_Recorder.serverErrors.clear();
	}

	@Test
	void bytesThatAreNoMessageBlockTheSendersIP() throws Exception
	{
		int intPort = m_Recorder.startServer();
		byte[] o_Body = "no java serialization".getBytes(StandardCharsets.ISO_8859_1);
		// wrong precode, then the right precode before bytes that decode to nothing
		sendAndExpectBlock(intPort, "#####".getBytes(StandardCharsets.ISO_8859_1), o_Body);
		// The precode is now correct, so it is the body, which is not Java serialization, that
		// fails to decode; both cases must report ERROR_MESSAGEUNKNOWN and block the sender.
		sendAndExpectBlock(intPort, LiveDBSocketChannelManagement.getMessagePrecode(), o_Body);
	}
}
