/*
 * Holds the id of the stream to cancel and a cause text, both fixed at construction and read back
 * through getters.
 */
package SocketMessagePackage;

import java.io.Serializable;

// The receiver cancels a stream; the sender ends it.
public class LiveDBMessageStreamCancel implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String m_StreamID;
	private String m_Cause;

	public LiveDBMessageStreamCancel(String p_StreamID, String p_Cause)
	{
		m_StreamID = p_StreamID;
		m_Cause = p_Cause;
	}

	public String getStreamID()
	{
		return m_StreamID;
	}

	public String getCause()
	{
		return m_Cause;
	}
}
