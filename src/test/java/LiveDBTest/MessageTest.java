/*
 * Each test starts a server, connects one client and keeps both ends. The Recorder's parseMessage
 * callback collects what each socket receives. The tests check that messages arrive in order in
 * both directions and that objects sent as streams are rebuilt whole at the receiver. They also
 * check that closing the client closes the server-side socket and tells the server listener.
 */
package LiveDBTest;

import static LiveDBTest.Recorder.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import MelviZa.LiveDBSocket;
import TalbeNor.LiveDBSocketChannelManagement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// Exchange messages, send an object as a stream, close a connection.
class MessageTest
{
	private final Recorder m_Recorder = new Recorder();
	private LiveDBSocket m_Client;
	private LiveDBSocket m_ServerSocket;

	@BeforeEach
	void connect() throws Exception
	{
		int intPort = m_Recorder.startServer();
		m_Client = m_Recorder.connectClient(intPort);
		// Taken right after connectClient, which waits for the added list to grow, so this is the
		// client's peer.
		m_ServerSocket = m_Recorder.lastAdded();
	}

	@AfterEach
	void stop()
	{
		m_Recorder.stopServer();
	}

	@Test
	void messagesArriveInOrderBothWays()
	{
		List<Serializable> o_Sent = new ArrayList<>();
		for (int intMessage = 0; intMessage < 50; intMessage++) o_Sent.add("message " + intMessage);
		// The last message is a map rather than a string, so non-string Serializable content must
		// come through equal as well.
		o_Sent.add(new TreeMap<>(java.util.Map.of("key", 42)));
		for (Serializable o_Message : o_Sent) m_Client.addOutgoingMessage(o_Message);
		await("server got all", () -> m_Recorder.messagesOf(m_ServerSocket).size() == o_Sent.size());
		assertEquals(o_Sent, m_Recorder.messagesOf(m_ServerSocket));
		// The written callback receives the message object itself, so the first string is found
		// among the written messages.
		assertTrue(m_Recorder.written.contains("message 0"));

		m_ServerSocket.addOutgoingMessage("answer");
		await("client got the answer", () -> m_Recorder.messagesOf(m_Client).size() == 1);
		assertEquals(List.of("answer"), m_Recorder.messagesOf(m_Client));
	}

	@Test
	void objectSentAsStreamIsRebuiltForTheReceiver()
	{
		// an object that cannot be serialized is reported, and does not hold up the streams behind it
		ArrayList<Object> o_Broken = new ArrayList<>(List.of(new Object()));
		// The list holds a plain Object, which is not Serializable, so serializing fails; the
		// returned info reports the error and the listener gets ERROR_MESSAGESERIALIZING.
		assertTrue(m_Client.addOutgoingMessageAsStream(o_Broken, 3).getError());
		assertTrue(m_Recorder.socketErrors.contains(LiveDBSocketChannelManagement.ERROR_MESSAGESERIALIZING));
		ArrayList<String> o_Object = new ArrayList<>();
		for (int intLine = 0; intLine < 5000; intLine++) o_Object.add("line " + intLine);
		m_Client.addOutgoingMessageAsStream(o_Object, 3);
		// The receiver gets one message equal to the whole list, not pieces of it, and nothing for
		// the failed stream before it.
		await("object arrived", () -> m_Recorder.messagesOf(m_ServerSocket).size() == 1);
		assertEquals(o_Object, m_Recorder.messagesOf(m_ServerSocket).get(0));
	}

	@Test
	void closeTellsThePeerAndEndsBothSockets()
	{
		// Only the client calls close; the server side learns of it over the connection.
		m_Client.close();
		await("both closed", () -> m_Client.getConnectionStatus() == LiveDBSocketChannelManagement.CONNECTION_CLOSE
				&& m_ServerSocket.getConnectionStatus() == LiveDBSocketChannelManagement.CONNECTION_CLOSE);
		// The server listener's removal event is awaited on its own, since it need not arrive
		// together with the status change.
		await("server told", () -> m_Recorder.removed.contains(m_ServerSocket));
		assertTrue(m_Recorder.statusesOf(m_Client).contains(LiveDBSocketChannelManagement.CONNECTION_CLOSE));
		assertTrue(m_Recorder.statusesOf(m_ServerSocket).contains(LiveDBSocketChannelManagement.CONNECTION_CLOSE));
	}
}
