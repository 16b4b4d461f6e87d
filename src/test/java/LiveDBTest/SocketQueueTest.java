/*
 * Fills the outgoing queue of an unconnected LiveDBSocket with plain messages, streams of mixed
 * priority and a handshake added last. It then checks the queue order and what
 * getNextOutgoingMessage hands out. The expected order is the handshake first, then plain messages
 * in the order they were added, then streams by falling priority, with equal priorities kept in
 * the order they were added.
 */
package LiveDBTest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import MelviZa.LiveDBSocket;
import SocketMessagePackage.LiveDBMessageSocketHandshake;
import SocketMessagePackage.LiveDBMessageStreamInfo;
import TalbeNor.LiveDBStream;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;

// The outgoing queue of a socket: handshake first, plain messages in order, streams by priority.
class SocketQueueTest
{
	/**
	 * Queues a 10-byte stream with data type 1, the given priority, a declared length of 10 and an
	 * empty remark.
	 */
	private static LiveDBStream stream(LiveDBSocket p_Socket, int p_Priority)
	{
		return p_Socket.addOutgoingMessageAsStream(new ByteArrayInputStream(new byte[10]), 1, p_Priority, 10, "");
	}

	@Test
	void queueOrdersHandshakeMessagesAndStreamsByFallingPriority()
	{
		// The socket is never connected; only its queue is used.
		LiveDBSocket o_Socket = new LiveDBSocket(Recorder.clientDescription("127.0.0.1", 1));
		o_Socket.addOutgoingMessage("m1");
		LiveDBStream o_Low = stream(o_Socket, 1);
		LiveDBStream o_High = stream(o_Socket, 5);
		o_Socket.addOutgoingMessage("m2");
		LiveDBStream o_HighToo = stream(o_Socket, 5);
		LiveDBStream o_Middle = stream(o_Socket, 3);
		LiveDBMessageSocketHandshake o_Handshake = new LiveDBMessageSocketHandshake(o_Socket.getID(), o_Socket.getLiveDBConnectionDescription(), 1);
		o_Socket.addOutgoingMessage(o_Handshake);

		// o_High comes before o_HighToo because both have priority 5 and o_High was added first.
		Object[] o_Expected = { o_Handshake, "m1", "m2", o_High, o_HighToo, o_Middle, o_Low };
		assertEquals(o_Expected.length, o_Socket.getOutgoingMessagesCount());
		for (int intIndex = 0; intIndex < o_Expected.length; intIndex++) assertSame(o_Expected[intIndex], o_Socket.getOutgoingMessage(intIndex));
		// Of the seven queued entries, four are streams.
		assertEquals(4, o_Socket.getOutgoingStreamCount());

		// messages leave in that order; the head stream then announces itself and waits
		assertSame(o_Handshake, o_Socket.getNextOutgoingMessage());
		assertEquals("m1", o_Socket.getNextOutgoingMessage());
		assertEquals("m2", o_Socket.getNextOutgoingMessage());
		// For a stream, the queue hands out an info message carrying the stream's ID, not the
		// stream itself.
		LiveDBMessageStreamInfo o_Info = (LiveDBMessageStreamInfo)o_Socket.getNextOutgoingMessage();
		assertEquals(o_High.getID(), o_Info.getStreamID());
		// Null comes back even though streams are still queued.
		assertEquals(null, o_Socket.getNextOutgoingMessage());
	}
}
