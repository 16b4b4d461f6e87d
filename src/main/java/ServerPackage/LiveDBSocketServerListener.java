package ServerPackage;

import SocketMessagePackage.LiveDBConnectionDescription;

import MelviZa.LiveDBSocket;

/**
 * Callbacks the socket server raises for errors, added or removed clients, blocked client IPs and
 * connection status. The verify methods answer with a boolean on a client's software version,
 * license or request to close the server.
 */
public interface LiveDBSocketServerListener
{
	// error handling
	void eventServerError(Exception p_Exception, String p_ErrorCode);

	// client management
	void eventServerLiveDBSocketAdded(LiveDBSocket p_LiveDBSocket);
	void eventServerLiveDBSocketRemoved(LiveDBSocket p_LiveDBSocket);

	void eventServerVerbosedClientIP(String p_VerbosedClientIP, boolean p_Verbosed);
	
	// connection status
	void eventServerConnectionStatus(int p_ConnectionStatus);
	
	//// verifying
	
	// client software version
	boolean verifyClientSoftwareVersion(LiveDBSocket p_LiveDBSocket, String p_ClientVersion, LiveDBConnectionDescription p_ConnectionDescription);
	
	// client license
	boolean verifyClientLicense(LiveDBSocket p_LiveDBSocket, String p_LicenseNumber, LiveDBConnectionDescription p_ConnectionDescription);
	
	// client wants to close server
	boolean verifyCloseServer(LiveDBSocket p_LiveDBSocket, int p_Reason);
}
