/*
 * Holds a handshake message's client socket id, connection description and status as the
 * constructor got them. There are getters only, so a message keeps what it was built with, and the
 * description is serialized inside it.
 */
package SocketMessagePackage;

import java.io.Serializable;

// First message of a connection either way: the client's socket id, a description and a status.
public class LiveDBMessageSocketHandshake implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String m_SocketClientID;
	private LiveDBConnectionDescription m_LiveDBConnectionDescription;
	/**
	 * A status code that is stored and returned as given; this class does not check it.
	 */
	private int m_ConnectionStatus;

	public LiveDBMessageSocketHandshake(String p_SocketClientID, LiveDBConnectionDescription p_LiveDBConnectionDescription, int p_ConnectionStatus)
	{
		m_SocketClientID = p_SocketClientID;
		m_LiveDBConnectionDescription = p_LiveDBConnectionDescription;
		m_ConnectionStatus = p_ConnectionStatus;
	}

	public String getSocketClientID()
	{
		return m_SocketClientID;
	}

	public LiveDBConnectionDescription getLiveDBConnectionDescription()
	{
		return m_LiveDBConnectionDescription;
	}

	public int getConnectionStatus()
	{
		return m_ConnectionStatus;
	}
}
