/*
 * Checks the static settings of the socket channel management. The first test covers a custom
 * precode, which must open the server's first reply, and a maximum message length, under which the
 * server refuses a handshake. The other tests check that socket options, stream package sizes and
 * the garbage collection ratio are clamped or refused, and that IPv4 text is parsed strictly.
 * These settings are static and shared by every test in the run, so the first test restores the
 * precode, the length limit and the verbosed client IPs in a finally block.
 */
package LiveDBTest;

import static LiveDBTest.Recorder.await;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static TalbeNor.LiveDBSocketChannelManagement.*;

import LiveDBSerializingPackage.LiveDBObjectSerializing;
import SocketMessagePackage.LiveDBMessageSocketHandshake;
import TalbeNor.LiveDBStream;

import java.io.DataInputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

// Settings.
class SettingsTest
{
	/**
	 * Records what the server reports, such as added sockets and server errors, which the tests
	 * poll through await.
	 */
	private final Recorder m_Recorder = new Recorder();

	@AfterEach
	void stop()
	{
		// Runs after every test, whether or not that test started a server.
		m_Recorder.stopServer();
	}

	private static void sendHandshake(Socket p_Socket, byte[] p_Precode, int p_Port) throws Exception
	{
		LiveDBMessageSocketHandshake o_Handshake = new LiveDBMessageSocketHandshake(null, Recorder.clientDescription("127.0.0.1", p_Port), 1);
		Recorder.sendFrame(p_Socket, p_Precode, LiveDBObjectSerializing.serialize(o_Handshake).array());
	}

	@Test
	void precodeFramesEveryMessageAndMaxLengthRefusesLongerOnes() throws Exception
	{
		// Saved so the finally block can put it back; otherwise the custom precode would stay set
		// for every later test.
		byte[] o_Default = getMessagePrecode();
		// ISO-8859-1 gives one byte per character, so this precode is five bytes long.
		byte[] o_Precode = "#LDB#".getBytes(StandardCharsets.ISO_8859_1);
		try
		{
			setMessagePrecode(o_Precode);
			int intPort = m_Recorder.startServer();
			try (Socket o_Socket = new Socket("127.0.0.1", intPort))
			{
				// Makes readFully fail after ten seconds instead of blocking forever if the server
				// never answers.
				o_Socket.setSoTimeout(10000);
				sendHandshake(o_Socket, o_Precode, intPort);
				// Reads exactly as many bytes as the precode has, so the assertion checks that the
				// server's reply opens with the custom precode.
				byte[] o_Answer = new byte[o_Precode.length];
				new DataInputStream(o_Socket.getInputStream()).readFully(o_Answer);
				assertArrayEquals(o_Precode, o_Answer);
				await("client added", () -> m_Recorder.added.size() == 1);
			}

			// With a 100-byte limit the same handshake must be refused: the server reports
			// ERROR_MESSAGEUNKNOWN, and the added count stays at the one client from the first
			// connection.
			setMaxMessageLength(100);
			try (Socket o_Socket = new Socket("127.0.0.1", intPort))
			{
				sendHandshake(o_Socket, o_Precode, intPort);
				await("too long message refused", () -> m_Recorder.serverErrors.contains(ERROR_MESSAGEUNKNOWN));
				assertEquals(1, m_Recorder.added.size());
			}
		}
		finally
		{
			setMessagePrecode(o_Default);
			// Lifts the 100-byte limit again so later tests are not refused.
			setMaxMessageLength(134217728);
			clearVerbosedClientIPs();
		}
	}

	@Test
	void socketOptionsAndPackageSizesKeepTheirBounds()
	{
		// The test expects 1024 to be ignored, leaving the default, while 4096 is taken as given.
		setSocketReceiveBufferSize(1024);
		assertEquals(DEFAULT_SOCKET_RECEIVEBUFFERSIZE, getSocketReceiveBufferSize());
		setSocketReceiveBufferSize(4096);
		assertEquals(4096, getSocketReceiveBufferSize());
		setSocketSendBufferSize(1024);
		assertEquals(DEFAULT_SOCKET_SENDBUFFERSIZE, getSocketSendBufferSize());
		// Negative values are ignored and the defaults stay.
		setSocketSoTimeOut(-1);
		setSocketLingerTime(-1);
		assertEquals(DEFAULT_SOCKET_SOTIMEOUT, getSocketSoTimeOut());
		assertEquals(DEFAULT_SOCKET_LINGERTIME, getSocketLingerTime());
		setSocketTcpNoDelay(false);
		assertFalse(getSocketTcpNoDelay());

		// setPackageSize returns the size it actually set: 100 is raised to PACKAGESIZE_MIN and
		// Integer.MAX_VALUE is cut to the current maximum.
		assertEquals(LiveDBStream.PACKAGESIZE_MIN, LiveDBStream.setPackageSize(100));
		assertEquals(LiveDBStream.getPackageSizeMax(), LiveDBStream.setPackageSize(Integer.MAX_VALUE));
		// A maximum of 10 comes back as 512, and a later request for 2048 is then cut to that 512.
		assertEquals(512, LiveDBStream.setPackageSizeMax(10));
		assertEquals(512, LiveDBStream.setPackageSize(2048));
	}

	@Test
	void addressBytesAreReadOnlyFromFourNumbersUpTo255()
	{
		// Only four dot-separated numbers, each from 0 to 255, are accepted. The byte cast turns
		// 255 into -1. A value of 256, three parts, a host name or null each yield null.
		assertArrayEquals(new byte[] { 127, 0, 0, (byte)255 }, getIP4AddressBytes("127.0.0.255"));
		assertNull(getIP4AddressBytes("127.0.0.256"));
		assertNull(getIP4AddressBytes("127.0.1"));
		assertNull(getIP4AddressBytes("localhost.a.b.c"));
		assertNull(getIP4AddressBytes(null));
	}

	@Test
	void garbageCollectionRunsOnTheAdminThreadBelowTheRatio()
	{
		// The ratio is clamped to the range 0 to 1, so -1 gives 0.0 and 2.0 gives 1.0. At 0 the
		// check does not run a collection and returns false.
		setGarbageCollectionRatio(-1);
		assertEquals(0.0, getGarbageCollectionRatio());
		assertFalse(checkGarbageCollection());
		setGarbageCollectionRatio(2.0);
		assertEquals(1.0, getGarbageCollectionRatio());

		// At ratio 1.0 the check returns true. The output printed until the end line is captured,
		// so the start line must also appear in it.
		String stringPrinted = Recorder.printedUntil("End GarbageCollection manually", () -> assertTrue(checkGarbageCollection()));
		// Reset before the assertion, so a failing check does not leave the ratio at 1.0 for later
		// tests.
		setGarbageCollectionRatio(0);
		assertTrue(stringPrinted.contains("Start GarbageCollection manually"));
	}
}
