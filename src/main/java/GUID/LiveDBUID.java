package GUID;

import java.security.SecureRandom;

/**
 * Ids for sockets and streams: a base drawn from the time and random bits at (re)start, and a
 * running counter, so that ids repeat neither in this process nor across processes.
 */
public class LiveDBUID
{
	private static final SecureRandom m_Random = new SecureRandom();

	private static String m_Base = createBase();

	private static long m_Counter = 0;

	private static String createBase()
	{
		return Long.toHexString(System.currentTimeMillis()) + "-" + Long.toHexString(m_Random.nextLong());
	}

	public static synchronized String getUID()
	{
		return m_Base + "-" + (m_Counter++);
	}

	public static synchronized void restart()
	{
		m_Base = createBase();
		m_Counter = 0;
	}
}
