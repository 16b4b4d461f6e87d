package SocketMessagePackage;

import java.io.Serializable;

// A client asks the server to close, with one of the CLOSESERVER_* flags.
public class LiveDBMessageServerClose implements Serializable
{
	private static final long serialVersionUID = 1L;

	private int m_CloseFlag;

	public LiveDBMessageServerClose(int p_CloseFlag)
	{
		m_CloseFlag = p_CloseFlag;
	}

	public int getCloseFlag()
	{
		return m_CloseFlag;
	}
}
