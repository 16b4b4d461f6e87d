/*
 * Holds a stream id, fixed at construction, and a data position. Unlike the id, the position can
 * still be changed after construction through setDataPosition.
 */
package SocketMessagePackage;

import java.io.Serializable;

// The receiver confirms the stream's data up to this position.
public class LiveDBMessageStreamConfirmation implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String m_StreamID;
	private long m_DataPosition;

	public LiveDBMessageStreamConfirmation(String p_StreamID, long p_DataPosition)
	{
		m_StreamID = p_StreamID;
		m_DataPosition = p_DataPosition;
	}

	public String getStreamID()
	{
		return m_StreamID;
	}

	public long getDataPosition()
	{
		return m_DataPosition;
	}

	public void setDataPosition(long p_DataPosition)
	{
		m_DataPosition = p_DataPosition;
	}
}
