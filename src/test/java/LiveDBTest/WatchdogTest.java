/*
 * Tests the watchdog: it sends keep-alives, answers a peer's keep-alive, marks a silent peer lost
 * and then closes it. Other tests cover the reconnect of a lost client, which must then deliver
 * its queued stream and message, and the clamping of the watchdog times. A raw socket plays a peer
 * that sends one handshake and one keep-alive and then stays silent; its incoming frames are read
 * by hand with readFrame. The status changes of each socket are recorded by Recorder and compared
 * as whole sequences.
 */
package LiveDBTest;

import static LiveDBTest.Recorder.await;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import LiveDBSerializingPackage.LiveDBObjectDeserializing;
import MelviZa.LiveDBSocket;
import SocketMessagePackage.LiveDBMessageSocketHandshake;
import SocketMessagePackage.LiveDBMessageSocketWatchdog;
import SocketMessagePackage.LiveDBMessageSocketWatchdogAnswer;
import TalbeNor.LiveDBSocketChannelManagement;
import TalbeNor.LiveDBSocketWatchdogConnection;
import TalbeNor.LiveDBStream;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.Serializable;
import java.net.Socket;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

// Keep connections alive, and reconnect.
class WatchdogTest
{
	private final Recorder m_Recorder = new Recorder();

	@AfterEach
	void stop()
	{
		m_Recorder.stopServer();
	}

	/**
	 * Reads one frame as laid out here. It skips as many bytes as the current precode has, without
	 * checking them, then reads a big-endian four-byte body length, then the body, which it
	 * deserializes.
	 */
	private static Serializable readFrame(DataInputStream p_In) throws Exception
	{
		p_In.readFully(new byte[LiveDBSocketChannelManagement.getMessagePrecode().length]);
		byte[] o_Body = new byte[p_In.readInt()];
		p_In.readFully(o_Body);
		return LiveDBObjectDeserializing.deserialize(o_Body);
	}

	@Test
	void silentPeerIsLostThenClosedWhileALiveClientStays() throws Exception
	{
		// Short times, so the watchdog sends keep-alives and gives up on the silent peer within
		// the test's waits.
		LiveDBSocketChannelManagement.setWatchdogConnection_Time(2000);
		LiveDBSocketChannelManagement.setWatchdogConnectionLost_Time(2500);
		int intPort = m_Recorder.startServer();
		LiveDBSocket o_Client = m_Recorder.connectClient(intPort);
		// The server-side socket of o_Client, since it was the only one added so far.
		LiveDBSocket o_LiveServerSocket = m_Recorder.lastAdded();

		try (Socket o_Silent = new Socket("127.0.0.1", intPort))
		{
			o_Silent.setSoTimeout(10000);
			Recorder.sendMessage(o_Silent, new LiveDBMessageSocketHandshake("silent", Recorder.clientDescription("127.0.0.1", intPort), 1));
			// The count is 2 because the first entry is the server side of o_Client.
			await("silent peer added", () -> m_Recorder.added.size() == 2);
			LiveDBSocket o_SilentSocket = m_Recorder.lastAdded();

			// the server sends keep-alives to the peer and answers the peer's keep-alive
			DataInputStream o_In = new DataInputStream(o_Silent.getInputStream());
			assertTrue(readFrame(o_In) instanceof LiveDBMessageSocketHandshake);
			assertTrue(readFrame(o_In) instanceof LiveDBMessageSocketWatchdog);
			// The peer sends one keep-alive. Further server keep-alives can arrive before the
			// answer, so the loop skips them.
			Recorder.sendMessage(o_Silent, new LiveDBMessageSocketWatchdog());
			Serializable o_Frame = readFrame(o_In);
			while (o_Frame instanceof LiveDBMessageSocketWatchdog) o_Frame = readFrame(o_In);
			assertTrue(o_Frame instanceof LiveDBMessageSocketWatchdogAnswer);

			// After this the peer sends nothing more, so it must be marked lost and then removed.
			await("silent peer lost", () -> m_Recorder.statusesOf(o_SilentSocket).contains(LiveDBSocketChannelManagement.CONNECTION_LOST));
			await("lost peer closed", () -> m_Recorder.removed.contains(o_SilentSocket));
			// The whole sequence must match, with no other status in between.
			assertEquals(List.of(2, 8, 0), m_Recorder.statusesOf(o_SilentSocket));
		}
		// Neither the live client nor its server socket may have passed through any status besides
		// the ones listed.
		assertEquals(List.of(2), m_Recorder.statusesOf(o_LiveServerSocket));
		assertEquals(List.of(1, 2), m_Recorder.statusesOf(o_Client));
	}

	@Test
	void lostClientReconnectsToItsServerSocketAndItsStreamGoesOn() throws Exception
	{
		// A long lost time keeps the lost sockets from being closed while the test reconnects.
		LiveDBSocketChannelManagement.setWatchdogConnectionLost_Time(60000);
		int intPort = m_Recorder.startServer();
		LiveDBSocket o_Client = m_Recorder.connectClient(intPort);
		LiveDBSocket o_ServerSocket = m_Recorder.lastAdded();

		// Raises the lost event directly on the client's channel merger instead of breaking the
		// network connection; the server side must then become lost too.
		LiveDBSocketChannelManagement.eventConnectionLost(o_Client.getLiveDBSocketChannelMerger());
		await("both ends lost", () -> o_Client.getConnectionStatus() == LiveDBSocketChannelManagement.CONNECTION_LOST
				&& o_ServerSocket.getConnectionStatus() == LiveDBSocketChannelManagement.CONNECTION_LOST);

		byte[] o_Data = new byte[20000];
		new Random(8).nextBytes(o_Data);
		// Both the stream and the message are queued while the client is lost and must be
		// delivered after the reconnect.
		LiveDBStream o_Stream = o_Client.addOutgoingMessageAsStream(new ByteArrayInputStream(o_Data), 1, 1, o_Data.length, "queued");
		o_Client.addOutgoingMessage("queued in 8");
		o_Client.connect(0);
		await("reconnected", () -> o_Client.getConnectionStatus() == LiveDBSocketChannelManagement.CONNECTION_RECONNECT);
		await("stream done", () -> m_Recorder.streamEnds.contains("out " + o_Stream.getID() + " true false"));

		await("queued message arrived", () -> m_Recorder.messagesOf(o_ServerSocket).contains("queued in 8"));
		assertArrayEquals(o_Data, m_Recorder.received.get(o_Stream.getID()).toByteArray());
		// The client's sequence ends in CONNECTION_RECONNECT, which the await above required.
		assertEquals(List.of(1, 2, 8, 1, 3), m_Recorder.statusesOf(o_Client));
		assertEquals(List.of(2, 8, 3), m_Recorder.statusesOf(o_ServerSocket));
		// No new server socket is added: the client reconnects to the one it had.
		assertEquals(1, m_Recorder.added.size());
		assertSame(o_ServerSocket, m_Recorder.lastAdded());
	}

	@Test
	void watchdogTimesAreClamped()
	{
		// 500 is raised to s_MinScheduleTime.
		LiveDBSocketChannelManagement.setWatchdogConnection_Time(500);
		assertEquals(LiveDBSocketWatchdogConnection.s_MinScheduleTime, LiveDBSocketChannelManagement.getWatchdogConnection_Time());
		// After 3000 is set, 1000 is refused and 3000 stays.
		LiveDBSocketChannelManagement.setWatchdogConnectionLost_Time(3000);
		LiveDBSocketChannelManagement.setWatchdogConnectionLost_Time(1000);
		assertEquals(3000, LiveDBSocketChannelManagement.getWatchdogConnectionLost_Time());
	}
}
