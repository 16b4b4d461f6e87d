/*
 * Holds the values that announce a stream: its id, priority, an internal-handling flag, a data
 * type, its byte count and a remark. All are fixed at construction and read through getters.
 */
package SocketMessagePackage;

import java.io.Serializable;

// Announces a stream to the receiver, before its first package.
public class LiveDBMessageStreamInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String m_StreamID;
	private int m_Priority;
	private boolean m_InternalHandled;
	private int m_DataType;
	/**
	 * The byte count as the sender passed it in; the example passes the input file's length and
	 * prints it when the stream starts.
	 */
	private long m_DataBytesCount;
	private String m_Remark;

	public LiveDBMessageStreamInfo(String p_StreamID, int p_Priority, boolean p_InternalHandled, int p_DataType, long p_DataBytesCount, String p_Remark)
	{
		m_StreamID = p_StreamID;
		m_Priority = p_Priority;
		m_InternalHandled = p_InternalHandled;
		m_DataType = p_DataType;
		m_DataBytesCount = p_DataBytesCount;
		m_Remark = p_Remark;
	}

	public String getStreamID()
	{
		return m_StreamID;
	}

	public int getPriority()
	{
		return m_Priority;
	}

	public boolean getInternalHandled()
	{
		return m_InternalHandled;
	}

	public int getDataType()
	{
		return m_DataType;
	}

	public long getDataBytesCount()
	{
		return m_DataBytesCount;
	}

	public String getRemark()
	{
		return m_Remark;
	}
}
