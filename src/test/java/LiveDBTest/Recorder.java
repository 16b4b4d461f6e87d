/*
 * Acts as both server listener and socket listener for the tests. Each callback appends to a
 * synchronized list or concurrent map, which the tests poll through await. Volatile flags choose
 * the answers to the server's version, licence and close checks and how incoming streams are
 * taken. Static helpers wait, capture standard output, build frames by hand and pick free ports.
 * Instance helpers start and stop the server and connect clients, and this recorder is registered
 * on server-side sockets too, so both ends of a connection report here.
 */
package LiveDBTest;

import static org.junit.jupiter.api.Assertions.fail;

import LiveDBSerializingPackage.LiveDBObjectSerializing;
import MelviZa.LiveDBSocket;
import MelviZa.LiveDBSocketListener;
import ServerPackage.LiveDBSocketServerListener;
import SocketMessagePackage.LiveDBConnectionDescription;
import SocketMessagePackage.LiveDBMessageStreamInfo;
import TalbeNor.LiveDBSocketChannelManagement;
import TalbeNor.LiveDBStream;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * Test listener for the server and every socket: records what the library reports, and does the
 * caller's part (accepting clients, taking incoming streams into byte arrays).
 */
public class Recorder implements LiveDBSocketServerListener, LiveDBSocketListener
{
	/**
	 * Callbacks arrive on library threads while tests read on the test thread, hence synchronized
	 * lists and concurrent maps.
	 */
	public final List<Integer> serverStatuses = Collections.synchronizedList(new ArrayList<>());
	public final List<String> serverErrors = Collections.synchronizedList(new ArrayList<>());
	public final List<LiveDBSocket> added = Collections.synchronizedList(new ArrayList<>());
	public final List<LiveDBSocket> removed = Collections.synchronizedList(new ArrayList<>());
	public final List<String> verbosed = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Per-socket lists are created on first use by statusesOf and messagesOf.
	 */
	public final Map<LiveDBSocket, List<Integer>> statuses = new ConcurrentHashMap<>();
	public final Map<LiveDBSocket, List<Serializable>> messages = new ConcurrentHashMap<>();
	public final List<String> socketErrors = Collections.synchronizedList(new ArrayList<>());
	public final List<Object> written = Collections.synchronizedList(new ArrayList<>());
	public final List<LiveDBMessageStreamInfo> streamInfos = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Keyed by stream ID, holding the bytes received for each incoming stream that was taken.
	 */
	public final Map<String, ByteArrayOutputStream> received = new ConcurrentHashMap<>();
	public final Map<String, LiveDBStream> incoming = new ConcurrentHashMap<>();
	public final List<String> streamEnds = Collections.synchronizedList(new ArrayList<>());
	public final List<Long> confirmed = Collections.synchronizedList(new ArrayList<>());

	/**
	 * Answers returned by verifyClientSoftwareVersion, verifyClientLicense and verifyCloseServer;
	 * volatile because library threads may read them.
	 */
	public volatile boolean acceptVersion = true;
	public volatile boolean acceptLicense = true;
	public volatile boolean allowClose = true;
	/**
	 * With takeStreams false only the stream info is recorded; cancelIncoming cancels each stream
	 * right after it is created.
	 */
	public volatile boolean takeStreams = true;
	public volatile boolean cancelIncoming = false;

	// ----- waiting and setup -----

	public static void await(String p_What, BooleanSupplier p_Condition)
	{
		// Polls every 10 ms for up to 20 seconds and fails with the description on timeout.
		long longEnd = System.currentTimeMillis() + 20000;
		while (!p_Condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > longEnd) fail("timed out waiting for: " + p_What);
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				fail(e);
			}
		}
	}

	// waits until every job queued on the admin thread so far has run
	public static void drainAdmin()
	{
		CountDownLatch o_Latch = new CountDownLatch(1);
		LiveDBSocketChannelManagement.getLiveDBAdminThread().addRunnable(o_Latch::countDown);
		// Waits through await, so a stuck admin thread fails after the usual timeout instead of
		// hanging.
		await("admin thread idle", () -> o_Latch.getCount() == 0);
	}

	// runs the action with standard output captured until it holds the expected text, returns the output
	public static String printedUntil(String p_Expected, Runnable p_Action)
	{
		PrintStream o_Out = System.out;
		ByteArrayOutputStream o_Captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(o_Captured, true));
		try
		{
			p_Action.run();
			// Waits because the output may be printed on another thread after the action returns.
			await("output " + p_Expected, () -> o_Captured.toString().contains(p_Expected));
			return o_Captured.toString();
		}
		finally
		{
			// Standard output is restored even when the wait fails.
			System.setOut(o_Out);
		}
	}

	// sends one message the way the library frames it: precode, int length, bytes, in one write
	public static void sendFrame(Socket p_Socket, byte[] p_Precode, byte[] p_Body) throws Exception
	{
		// The length takes 4 bytes, so a 3-byte precode and a 10-byte body make a 17-byte frame.
		ByteBuffer o_Frame = ByteBuffer.allocate(p_Precode.length + 4 + p_Body.length);
		o_Frame.put(p_Precode).putInt(p_Body.length).put(p_Body);
		// The buffer is filled exactly, so its backing array is the whole frame, sent in one
		// write.
		p_Socket.getOutputStream().write(o_Frame.array());
	}

	public static void sendMessage(Socket p_Socket, Serializable p_Message) throws Exception
	{
		// Uses the library's own serializer and message precode, giving a frame in the library's
		// message format.
		sendFrame(p_Socket, LiveDBSocketChannelManagement.getMessagePrecode(), LiveDBObjectSerializing.serialize(p_Message).array());
	}

	public static int freePort() throws Exception
	{
		// Port 0 asks the system for a free port; the socket is closed on return, so the port is
		// only likely to still be free.
		try (ServerSocket o_ServerSocket = new ServerSocket(0))
		{
			return o_ServerSocket.getLocalPort();
		}
	}

	public static LiveDBConnectionDescription serverDescription(int p_Port)
	{
		return LiveDBConnectionDescription.createConnectionDescription_ServerSide("127.0.0.1", p_Port, "id", "task", "TestServer", "Test server", "2.5");
	}

	public static LiveDBConnectionDescription clientDescription(String p_Address, int p_Port)
	{
		// Sets version 1.1 and licence licence-1, which ConnectTest reads back on the server side.
		LiveDBConnectionDescription o_Description = new LiveDBConnectionDescription();
		o_Description.setServerRemoteURL(p_Address);
		o_Description.setServerPort(p_Port);
		o_Description.setClientVersion("1.1");
		o_Description.setClientLicense("licence-1");
		return o_Description;
	}

	// registers this recorder and starts the server on a free port, returns the port
	public int startServer() throws Exception
	{
		int intPort = freePort();
		// Registered before the connect, so the first status events are recorded.
		LiveDBSocketChannelManagement.addLiveDBSocketServerListener(this);
		LiveDBSocketChannelManagement.actionConnectServer(serverDescription(intPort));
		await("server connected", () -> LiveDBSocketChannelManagement.getServerConnectionStatus() == LiveDBSocketChannelManagement.CONNECTION_CONNECT);
		return intPort;
	}

	// closes the server if it runs, and unregisters this recorder
	public void stopServer()
	{
		// Reset so verifyCloseServer agrees, even after a test refused closing.
		allowClose = true;
		if (LiveDBSocketChannelManagement.getServerConnectionStatus() != LiveDBSocketChannelManagement.CONNECTION_CLOSE)
		{
			LiveDBSocketChannelManagement.actionCloseServer(null, LiveDBSocketChannelManagement.CLOSESERVER_SUDDENLY);
			await("server closed", () -> LiveDBSocketChannelManagement.getServerConnectionStatus() == LiveDBSocketChannelManagement.CONNECTION_CLOSE);
		}
		// Unregistered in every case, so this recorder stops getting events from later tests.
		LiveDBSocketChannelManagement.removeLiveDBSocketServerListener(this);
	}

	public LiveDBSocket newClient(int p_Port)
	{
		LiveDBSocket o_Socket = new LiveDBSocket(clientDescription("127.0.0.1", p_Port));
		o_Socket.addLiveDBSocketListener(this);
		return o_Socket;
	}

	// connects a new client, returns it once both ends are in status 2
	public LiveDBSocket connectClient(int p_Port)
	{
		// The count is taken before connecting, so the wait below notices this client's peer being
		// added.
		int intAdded = added.size();
		LiveDBSocket o_Socket = newClient(p_Port);
		o_Socket.connect(0);
		await("client connected", () -> o_Socket.getConnectionStatus() == LiveDBSocketChannelManagement.CONNECTION_CONNECT && added.size() > intAdded);
		return o_Socket;
	}

	public LiveDBSocket lastAdded()
	{
		// Throws if no socket has been added yet.
		return added.get(added.size() - 1);
	}

	public List<Integer> statusesOf(LiveDBSocket p_Socket)
	{
		// computeIfAbsent hands back the same list for a socket every time, so tests read the list
		// that callbacks write.
		return statuses.computeIfAbsent(p_Socket, k -> Collections.synchronizedList(new ArrayList<>()));
	}

	public List<Serializable> messagesOf(LiveDBSocket p_Socket)
	{
		return messages.computeIfAbsent(p_Socket, k -> Collections.synchronizedList(new ArrayList<>()));
	}

	// ----- server listener -----

	public void eventServerError(Exception p_Exception, String p_ErrorCode)
	{
		serverErrors.add(p_ErrorCode);
	}

	public void eventServerLiveDBSocketAdded(LiveDBSocket p_LiveDBSocket)
	{
		// The recorder listens on each server-side socket before that socket is recorded as added.
		p_LiveDBSocket.addLiveDBSocketListener(this);
		added.add(p_LiveDBSocket);
	}

	public void eventServerLiveDBSocketRemoved(LiveDBSocket p_LiveDBSocket)
	{
		removed.add(p_LiveDBSocket);
	}

	public void eventServerVerbosedClientIP(String p_VerbosedClientIP, boolean p_Verbosed)
	{
		verbosed.add(p_VerbosedClientIP + ":" + p_Verbosed);
	}

	public void eventServerConnectionStatus(int p_ConnectionStatus)
	{
		serverStatuses.add(p_ConnectionStatus);
	}

	public boolean verifyClientSoftwareVersion(LiveDBSocket p_LiveDBSocket, String p_ClientVersion, LiveDBConnectionDescription p_ConnectionDescription)
	{
		return acceptVersion;
	}

	public boolean verifyClientLicense(LiveDBSocket p_LiveDBSocket, String p_LicenseNumber, LiveDBConnectionDescription p_ConnectionDescription)
	{
		return acceptLicense;
	}

	public boolean verifyCloseServer(LiveDBSocket p_LiveDBSocket, int p_Reason)
	{
		return allowClose;
	}

	// ----- socket listener -----

	public void eventSocketConnectionStatus(LiveDBSocket p_Socket, int p_ConnectionStatus)
	{
		statusesOf(p_Socket).add(p_ConnectionStatus);
	}

	public void eventSocketMessageReadUnknown(LiveDBSocket p_Socket)
	{
	}

	public void eventSocketMessageWritten(LiveDBSocket p_Socket, Object p_Message)
	{
		written.add(p_Message);
	}

	public void eventSocketError(LiveDBSocket p_Socket, Exception p_Exception, String p_Message)
	{
		socketErrors.add(p_Message);
	}

	public void parseMessage(LiveDBSocket p_Socket, Serializable p_Message)
	{
		messagesOf(p_Socket).add(p_Message);
	}

	public void parseMessageIncomingStreamStart(LiveDBSocket p_Socket, LiveDBStream p_Stream, LiveDBMessageStreamInfo p_Info)
	{
		streamInfos.add(p_Info);
		// With takeStreams false, no output stream is created and nothing is stored for the
		// stream.
		if (!takeStreams) return;
		ByteArrayOutputStream o_OutputStream = new ByteArrayOutputStream();
		received.put(p_Info.getStreamID(), o_OutputStream);
		// The incoming stream writes its bytes into the output stream kept in received under the
		// same ID.
		LiveDBStream o_Stream = LiveDBStream.createIncomingStream(p_Socket, p_Info, o_OutputStream);
		incoming.put(p_Info.getStreamID(), o_Stream);
		// Cancelled right after creation when the test asks for it.
		if (cancelIncoming) o_Stream.cancel("receiver cancels");
	}

	public void parseMessageIncomingStreamEnd(LiveDBSocket p_Socket, LiveDBStream p_Stream, boolean p_EndOfStream, boolean p_Canceled, boolean p_Error, String p_Remark)
	{
		// Each entry is the direction, the stream ID, whether the end was reached and whether it
		// was cancelled.
		streamEnds.add("in " + p_Stream.getID() + " " + p_EndOfStream + " " + p_Canceled);
	}

	public void parseMessageIncomingStreamPackage(LiveDBSocket p_Socket, LiveDBStream p_Stream, long p_ValidBytesCount)
	{
	}

	public void parseMessageOutgoingStreamStart(LiveDBSocket p_Socket, LiveDBStream p_Stream, LiveDBMessageStreamInfo p_Info)
	{
	}

	public void parseMessageOutgoingStreamEnd(LiveDBSocket p_Socket, LiveDBStream p_Stream, boolean p_EndOfStream, boolean p_Canceled, boolean p_Error, String p_Remark)
	{
		streamEnds.add("out " + p_Stream.getID() + " " + p_EndOfStream + " " + p_Canceled);
	}

	public void parseMessageOutgoingStreamConfirmed(LiveDBSocket p_Socket, LiveDBStream p_Stream, long p_ReceivedBytesCount)
	{
		// Byte counts confirmed by the receiver, in arrival order.
		confirmed.add(p_ReceivedBytesCount);
	}
}
