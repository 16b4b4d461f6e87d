package SocketMessagePackage;

import java.io.InputStream;
import java.io.Serializable;

/**
 * One package of a stream's data. The data position starts where the package's data begins and,
 * once readStream has filled it, stands where its data ends.
 */
public class LiveDBMessageStreamPackage implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String m_StreamID;
	private long m_DataPosition;
	private byte[] m_DataBytes;
	private int m_DataLengthValid;
	private boolean m_EndOfStream;
	private boolean m_Canceled;
	private boolean m_Error;

	public LiveDBMessageStreamPackage(String p_StreamID, long p_DataPosition, int p_PackageSize)
	{
		m_StreamID = p_StreamID;
		m_DataPosition = p_DataPosition;
		m_DataBytes = new byte[p_PackageSize];
		m_DataLengthValid = 0;
	}

	// fills the package up to its size and returns the count of bytes read
	public int readStream(InputStream p_InputStream)
	{
		int intCount = 0;
		try
		{
			while (intCount < m_DataBytes.length)
			{
				int intRead = p_InputStream.read(m_DataBytes, intCount, m_DataBytes.length - intCount);
				if (intRead < 0)
				{
					m_EndOfStream = true;
					break;
				}
				intCount += intRead;
			}
		}
		catch (Exception e)
		{
			m_Error = true;
		}
		m_DataLengthValid = intCount;
		m_DataPosition += intCount;
		return intCount;
	}

	public String getStreamID()
	{
		return m_StreamID;
	}

	public long getDataPosition()
	{
		return m_DataPosition;
	}

	public byte[] getDataBytes()
	{
		return m_DataBytes;
	}

	public int getDataLengthValid()
	{
		return m_DataLengthValid;
	}

	public boolean getEndOfStream()
	{
		return m_EndOfStream;
	}

	public void setEndOfStream(boolean p_EndOfStream)
	{
		m_EndOfStream = p_EndOfStream;
	}

	public boolean getCanceled()
	{
		return m_Canceled;
	}

	public void setCanceled(boolean p_Canceled)
	{
		m_Canceled = p_Canceled;
	}

	public boolean getError()
	{
		return m_Error;
	}

	public void setError(boolean p_Error)
	{
		m_Error = p_Error;
	}
}
