/*
 * Connects a client to a Recorder server before each test, sends byte arrays from the client as
 * streams, and checks Recorder's records: the data arrive whole, the stream info carries type,
 * length and remark, and both ends report how they ended. Each end is recorded as "in" or "out",
 * the stream ID and two flags. The first flag is true for a finished stream, the second is true
 * for a canceled one, and both are false after an error.
 */
package LiveDBTest;

import static LiveDBTest.Recorder.await;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import MelviZa.LiveDBSocket;
import SocketMessagePackage.LiveDBMessageStreamInfo;
import TalbeNor.LiveDBStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// Transfer a data stream.
class StreamTest
{
	private final Recorder m_Recorder = new Recorder();
	private LiveDBSocket m_Client;

	@BeforeEach
	void connect() throws Exception
	{
		// Set before the server starts, so the stream lengths below are measured against 1024-byte
		// packages.
		LiveDBStream.setPackageSize(1024);
		int intPort = m_Recorder.startServer();
		m_Client = m_Recorder.connectClient(intPort);
	}

	@AfterEach
	void stop()
	{
		m_Recorder.stopServer();
	}

	private LiveDBStream send(byte[] p_Data)
	{
		// Data type 7, priority 1, the full array length and the remark "data.bin", which the
		// first test checks on the received info.
		return m_Client.addOutgoingMessageAsStream(new ByteArrayInputStream(p_Data), 7, 1, p_Data.length, "data.bin");
	}

	@Test
	void bytesArriveWholeAndBothEndsSucceed()
	{
		// an exact multiple of the package size, and one that is not
		for (int intLength : new int[] { 3 * 1024, 5 * 1024 + 100 })
		{
			byte[] o_Data = new byte[intLength];
			// Seeded with the length, so each run sends the same bytes.
			new Random(intLength).nextBytes(o_Data);
			LiveDBStream o_Stream = send(o_Data);
			String stringID = o_Stream.getID();
			await("both ends done", () -> m_Recorder.streamEnds.contains("in " + stringID + " true false")
					&& m_Recorder.streamEnds.contains("out " + stringID + " true false"));
			assertArrayEquals(o_Data, m_Recorder.received.get(stringID).toByteArray());

			// The last info entry belongs to this stream, because each stream is awaited before
			// the next one is sent.
			LiveDBMessageStreamInfo o_Info = m_Recorder.streamInfos.get(m_Recorder.streamInfos.size() - 1);
			assertEquals(7, o_Info.getDataType());
			assertEquals(intLength, o_Info.getDataBytesCount());
			assertEquals("data.bin", o_Info.getRemark());
			// The last confirmed count must equal the whole length.
			assertEquals((long)intLength, m_Recorder.confirmed.get(m_Recorder.confirmed.size() - 1));
		}
	}

	@Test
	void receiverCancelEndsBothEndsAsCanceled()
	{
		// Set before sending, so the receiving side cancels the stream.
		m_Recorder.cancelIncoming = true;
		String stringID = send(new byte[10 * 1024]).getID();
		await("both ends canceled", () -> m_Recorder.streamEnds.contains("in " + stringID + " false true")
				&& m_Recorder.streamEnds.contains("out " + stringID + " false true"));
		// Once the stream has ended, the client no longer lists it as outgoing.
		assertNull(m_Client.getOutgoingStream(stringID));
	}

	@Test
	void senderCancelEndsBothEndsAsCanceled()
	{
		// 8 MiB, which is 8192 packages of 1024 bytes.
		LiveDBStream o_Stream = send(new byte[8 * 1024 * 1024]);
		String stringID = o_Stream.getID();
		// The cancel is sent only after the receiver has taken the stream in, so it must reach an
		// existing incoming stream.
		await("stream taken in", () -> m_Recorder.incoming.containsKey(stringID));
		o_Stream.cancel("sender cancels");
		// Checked without await: the test expects cancel to record the sender's end before it
		// returns.
		assertTrue(m_Recorder.streamEnds.contains("out " + stringID + " false true"));
		assertTrue(o_Stream.getCanceled());
		assertFalse(o_Stream.getError());
		assertNull(m_Client.getOutgoingStream(stringID));
		// the receiver is told too
		await("receiver canceled", () -> m_Recorder.streamEnds.contains("in " + stringID + " false true"));
	}

	@Test
	void readErrorEndsTheSendersStreamInError()
	{
		// Every read throws, so the sender fails on its very first package.
		InputStream o_Failing = new InputStream()
		{
			public int read() throws IOException
			{
				throw new IOException("source gone");
			}
		};
		// A length of 100 is declared even though no byte can ever be read.
		String stringID = m_Client.addOutgoingMessageAsStream(o_Failing, 7, 1, 100, "failing").getID();
		await("both ends in error", () -> m_Recorder.streamEnds.contains("out " + stringID + " false false")
				&& m_Recorder.streamEnds.contains("in " + stringID + " false false"));
		// After Recorder.drainAdmin, the test expects exactly one end record for the receiver, so
		// the error must not be reported twice.
		Recorder.drainAdmin();
		assertEquals(1, m_Recorder.streamEnds.stream().filter(s -> s.startsWith("in " + stringID)).count());
		assertNull(m_Client.getOutgoingStream(stringID));
	}
}
