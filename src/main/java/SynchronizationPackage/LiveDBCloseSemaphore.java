package SynchronizationPackage;

import java.util.HashMap;

/**
 * Lets work run on an object until it is closed, and closes it once. Worker sections never block:
 * they are refused once another thread has entered the close section, and for every thread once
 * the close section is left. The close section waits until the worker sections of all other
 * threads are left; the closing thread's own sections are not waited for, since it closes from
 * inside them and may still enter new ones until it leaves the close section.
 */
public class LiveDBCloseSemaphore
{
	// name of the owning class
	private String m_Name;

	// open worker sections per thread
	private HashMap<Thread, Integer> m_WorkerSections;

	// thread that entered the close section, null while open
	private Thread m_CloseThread;

	// close section left, the object is closed for good
	private boolean m_Closed;

	public LiveDBCloseSemaphore(String p_Name)
	{
		m_Name = p_Name;
		m_WorkerSections = new HashMap<Thread, Integer>();
		m_CloseThread = null;
		m_Closed = false;
	}

	public synchronized boolean enterWorkerSection()
	{
		Thread o_Thread = Thread.currentThread();
		if (m_Closed) return false;
		if (m_CloseThread != null && m_CloseThread != o_Thread) return false;

		Integer o_Count = m_WorkerSections.get(o_Thread);
		m_WorkerSections.put(o_Thread, (o_Count == null) ? 1 : o_Count + 1);
		return true;
	}

	// a leave without an open section of the calling thread is ignored
	public synchronized void leaveWorkerSection()
	{
		Thread o_Thread = Thread.currentThread();
		Integer o_Count = m_WorkerSections.get(o_Thread);
		if (o_Count == null) return;

		if (o_Count <= 1) m_WorkerSections.remove(o_Thread);
		else m_WorkerSections.put(o_Thread, o_Count - 1);
		notifyAll();
	}

	public synchronized boolean enterCloseSection()
	{
		if (m_Closed || m_CloseThread != null) return false;

		Thread o_Thread = Thread.currentThread();
		m_CloseThread = o_Thread;
		boolean boolInterrupted = false;
		while (m_WorkerSections.size() > (m_WorkerSections.containsKey(o_Thread) ? 1 : 0))
		{
			try
			{
				wait();
			}
			catch (InterruptedException e)
			{
				boolInterrupted = true;
			}
		}
		if (boolInterrupted) o_Thread.interrupt();
		return true;
	}

	public synchronized void leaveCloseSection()
	{
		m_Closed = true;
		notifyAll();
	}
}
