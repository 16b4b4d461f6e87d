/*
 * Starts a server and a client inside one process, sends a text message and then the INPUT file as
 * a stream, and returns 0 only if the server side saw the stream end. One object listens to the
 * server and to both ends of the connection, and side() tells them apart by comparing a socket
 * with m_ClientSocket. The callbacks record what happened by counting down latches and setting
 * volatile flags. run() waits on those latches, each wait with a time limit, before it moves to
 * its next step. The order is: server up, client connected, message and stream sent, stream ended,
 * client closed, server closed.
 */
import MelviZa.LiveDBSocket;
import MelviZa.LiveDBSocketListener;
import ServerPackage.LiveDBSocketServerListener;
import SocketMessagePackage.LiveDBConnectionDescription;
import SocketMessagePackage.LiveDBMessageStreamInfo;
import TalbeNor.LiveDBSocketChannelManagement;
import TalbeNor.LiveDBStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs a server and a client on 127.0.0.1: the client sends a text message and streams the file
 * INPUT, the server writes the stream into OUTPUT. Run after the build:
 *   java -cp target/classes example/LiveDBExample.java INPUT OUTPUT [PORT]
 */
public class LiveDBExample implements LiveDBSocketServerListener, LiveDBSocketListener
{
	/**
	 * The file the server side writes the incoming stream into; it is opened only when a stream
	 * starts, so a bad OUTPUT path is found late, not at startup.
	 */
	private final String m_OutputPath;
	/**
	 * Counted down both on CONNECTION_CONNECT and on failure, so run() stops waiting in either
	 * case and then reads m_ServerFailed.
	 */
	private final CountDownLatch m_ServerConnected = new CountDownLatch(1);
	private final CountDownLatch m_ServerClosed = new CountDownLatch(1);
	private final CountDownLatch m_ClientConnected = new CountDownLatch(1);
	private final CountDownLatch m_ClientClosed = new CountDownLatch(1);
	/**
	 * Counted down by the stream's end, and also when OUTPUT cannot be opened, so the 60-second
	 * wait does not run out on a write failure.
	 */
	private final CountDownLatch m_StreamEnded = new CountDownLatch(1);
	/**
	 * Volatile because listener callbacks set these flags and run() reads them after its waits.
	 */
	private volatile boolean m_ServerFailed;
	private volatile boolean m_StreamSuccess;
	/**
	 * Assigned before the listener is added and before connect(), so every callback for the client
	 * can already match this reference.
	 */
	private LiveDBSocket m_ClientSocket;

	public static void main(String[] p_Args) throws Exception
	{
		if (p_Args.length < 2)
		{
			System.err.println("usage: java -cp target/classes example/LiveDBExample.java INPUT OUTPUT [PORT]");
			System.exit(2);
		}
		// The third argument parses as a port, and a non-number throws out of main; without it,
		// the port is DEFAULT_SERVERPORT, 8765 as declared.
		int intPort = (p_Args.length > 2) ? Integer.parseInt(p_Args[2]) : LiveDBConnectionDescription.DEFAULT_SERVERPORT;
		int intExit = new LiveDBExample(p_Args[1]).run(p_Args[0], intPort);
		// Runs after run() returns, whether with 0 or 1, and before System.exit.
		LiveDBSocketChannelManagement.destruct();
		System.exit(intExit);
	}

	private LiveDBExample(String p_OutputPath)
	{
		m_OutputPath = p_OutputPath;
	}

	private int run(String p_InputPath, int p_Port) throws Exception
	{
		InputStream o_InputStream;
		try
		{
			// Opened before any server starts, so an unreadable INPUT returns 1 without network
			// setup.
			o_InputStream = new FileInputStream(p_InputPath);
		}
		catch (Exception e)
		{
			System.out.println("cannot read INPUT: " + e.getMessage());
			return 1;
		}

		// server
		LiveDBSocketChannelManagement.addLiveDBSocketServerListener(this);
		LiveDBSocketChannelManagement.actionConnectServer(LiveDBConnectionDescription.createConnectionDescription_ServerSide(
				"127.0.0.1", p_Port, "example", "1", "ExampleServer", "LiveDB example server", "1.0"));
		// A false await result means a timeout. A failure also releases the latch, and because the
		// flag is set before countDown, it is already visible here.
		if (!m_ServerConnected.await(10, TimeUnit.SECONDS) || m_ServerFailed) return 1;

		// client
		LiveDBConnectionDescription o_Description = new LiveDBConnectionDescription();
		o_Description.setServerRemoteURL("127.0.0.1");
		o_Description.setServerPort(p_Port);
		o_Description.setClientVersion("1.0");
		o_Description.setClientLicense("example");
		m_ClientSocket = new LiveDBSocket(o_Description);
		m_ClientSocket.addLiveDBSocketListener(this);
		m_ClientSocket.connect(0);
		// Only the client's own CONNECT releases this latch, because eventSocketConnectionStatus
		// filters out the server's socket.
		if (!m_ClientConnected.await(10, TimeUnit.SECONDS)) return 1;

		m_ClientSocket.addOutgoingMessage("Hello from the client");
		// The file is already open, so this is its real size; the receiver reads it back as
		// getDataBytesCount in the stream info.
		long longLength = new File(p_InputPath).length();
		m_ClientSocket.addOutgoingMessageAsStream(o_InputStream, 1, 5, longLength, p_InputPath);

		// The result is kept rather than returned, so the shutdown below also runs after a
		// timeout.
		boolean boolEnded = m_StreamEnded.await(60, TimeUnit.SECONDS);

		// The client is closed first, then the server. These waits have time limits and their
		// results are ignored; only the stream outcome decides the exit code.
		m_ClientSocket.close();
		m_ClientClosed.await(10, TimeUnit.SECONDS);
		LiveDBSocketChannelManagement.actionCloseServer(null, LiveDBSocketChannelManagement.CLOSESERVER_SUDDENLY);
		m_ServerClosed.await(10, TimeUnit.SECONDS);
		// Returns 0 only if the stream ended within 60 seconds and its end reported end of stream
		// without a cancel.
		return (boolEnded && m_StreamSuccess) ? 0 : 1;
	}

	private static void print(String p_Text)
	{
		System.out.println(p_Text);
	}

	// ----- server listener -----

	public void eventServerError(Exception p_Exception, String p_ErrorCode)
	{
		print("server error: " + p_ErrorCode + " (" + p_Exception.getMessage() + ")");
	}

	public void eventServerLiveDBSocketAdded(LiveDBSocket p_LiveDBSocket)
	{
		print("server: client added from " + p_LiveDBSocket.getLiveDBConnectionDescription().getClientRemoteIP());
		// Registers on the server's socket for this client, so that socket's stream events,
		// including the incoming stream, reach this object.
		p_LiveDBSocket.addLiveDBSocketListener(this);
	}

	public void eventServerLiveDBSocketRemoved(LiveDBSocket p_LiveDBSocket)
	{
		print("server: client removed");
	}

	public void eventServerVerbosedClientIP(String p_VerbosedClientIP, boolean p_Verbosed)
	{
		print("server: blocked IP " + p_VerbosedClientIP + " " + p_Verbosed);
	}

	public void eventServerConnectionStatus(int p_ConnectionStatus)
	{
		print("server status " + p_ConnectionStatus);
		if (p_ConnectionStatus == LiveDBSocketChannelManagement.CONNECTION_FAILED) m_ServerFailed = true;
		if (p_ConnectionStatus == LiveDBSocketChannelManagement.CONNECTION_CONNECT || m_ServerFailed) m_ServerConnected.countDown();
		if (p_ConnectionStatus == LiveDBSocketChannelManagement.CONNECTION_CLOSE) m_ServerClosed.countDown();
	}

	/**
	 * Accepts every client version, licence and close request, so no handshake is refused in the
	 * example.
	 */
	public boolean verifyClientSoftwareVersion(LiveDBSocket p_LiveDBSocket, String p_ClientVersion, LiveDBConnectionDescription p_ConnectionDescription)
	{
		return true;
	}

	public boolean verifyClientLicense(LiveDBSocket p_LiveDBSocket, String p_LicenseNumber, LiveDBConnectionDescription p_ConnectionDescription)
	{
		return true;
	}

	public boolean verifyCloseServer(LiveDBSocket p_LiveDBSocket, int p_Reason)
	{
		return true;
	}

	// ----- socket listener, for the client socket and the server's socket alike -----

	private String side(LiveDBSocket p_Socket)
	{
		return (p_Socket == m_ClientSocket) ? "client" : "server socket";
	}

	public void eventSocketConnectionStatus(LiveDBSocket p_Socket, int p_ConnectionStatus)
	{
		print(side(p_Socket) + " status " + p_ConnectionStatus);
		// Status changes of the server's socket are only printed; only the client's status moves
		// the latches.
		if (p_Socket != m_ClientSocket) return;
		if (p_ConnectionStatus == LiveDBSocketChannelManagement.CONNECTION_CONNECT) m_ClientConnected.countDown();
		if (p_ConnectionStatus == LiveDBSocketChannelManagement.CONNECTION_CLOSE) m_ClientClosed.countDown();
	}

	public void eventSocketMessageReadUnknown(LiveDBSocket p_Socket)
	{
		print(side(p_Socket) + ": unknown message");
	}

	public void eventSocketMessageWritten(LiveDBSocket p_Socket, Object p_Message)
	{
	}

	public void eventSocketError(LiveDBSocket p_Socket, Exception p_Exception, String p_Message)
	{
		print(side(p_Socket) + " error: " + p_Message + " (" + p_Exception.getMessage() + ")");
	}

	public void parseMessage(LiveDBSocket p_Socket, Serializable p_Message)
	{
		print(side(p_Socket) + " message: " + p_Message);
	}

	public void parseMessageIncomingStreamStart(LiveDBSocket p_Socket, LiveDBStream p_Stream, LiveDBMessageStreamInfo p_Info)
	{
		print(side(p_Socket) + ": stream " + p_Info.getRemark() + " starts, " + p_Info.getDataBytesCount() + " bytes");
		try
		{
			// In this example, only the server's socket receives a stream. The stream writes into
			// a fresh FileOutputStream on OUTPUT, which replaces any existing file.
			LiveDBStream.createIncomingStream(p_Socket, p_Info, new FileOutputStream(m_OutputPath));
		}
		catch (Exception e)
		{
			print("cannot write OUTPUT: " + e.getMessage());
			// On failure the wait ends at once with m_StreamSuccess still false, so run() returns
			// 1.
			m_StreamEnded.countDown();
		}
	}

	public void parseMessageIncomingStreamEnd(LiveDBSocket p_Socket, LiveDBStream p_Stream, boolean p_EndOfStream, boolean p_Canceled, boolean p_Error, String p_Remark)
	{
		print(side(p_Socket) + ": stream ends, " + p_Stream.getDataPosition() + " bytes received, success " + p_EndOfStream);
		// p_Error is not part of the test: success means end of stream reached and not canceled.
		m_StreamSuccess = p_EndOfStream && !p_Canceled;
		m_StreamEnded.countDown();
	}

	public void parseMessageIncomingStreamPackage(LiveDBSocket p_Socket, LiveDBStream p_Stream, long p_ValidBytesCount)
	{
	}

	public void parseMessageOutgoingStreamStart(LiveDBSocket p_Socket, LiveDBStream p_Stream, LiveDBMessageStreamInfo p_Info)
	{
		print(side(p_Socket) + ": stream starts sending");
	}

	public void parseMessageOutgoingStreamEnd(LiveDBSocket p_Socket, LiveDBStream p_Stream, boolean p_EndOfStream, boolean p_Canceled, boolean p_Error, String p_Remark)
	{
		print(side(p_Socket) + ": stream sent, success " + p_EndOfStream);
	}

	public void parseMessageOutgoingStreamConfirmed(LiveDBSocket p_Socket, LiveDBStream p_Stream, long p_ReceivedBytesCount)
	{
	}
}
