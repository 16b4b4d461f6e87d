/*
 * Runs queued Runnable jobs one after another on a single background thread that the constructor
 * starts at once. Callers on any thread enqueue jobs with addRunnable, which appends or inserts
 * them under m_SyncAdminThread and wakes the loop in run. The loop takes the head job, releases
 * the lock and runs it. A close call from another thread queues a job that repeats close on the
 * worker thread and then joins that thread. Jobs queued before that request still run, and those
 * queued after it are dropped when the loop clears the list.
 */
package TalbeNor;

import SynchronizationPackage.LiveDBCloseSemaphore;

import java.util.ArrayList;

public class LiveDBAdminThread implements Runnable
{
	// executing thread of the adminthread
	private Thread m_ExecuteThread;
	
	// runnable list
	private ArrayList<Runnable> m_ArrayListRunnables;

	// synchronization of adminthread
	private final Object m_SyncAdminThread = new Object();
	
	// adminthread exit
	private boolean m_AdminThreadExit;

	// close semaphore
	private LiveDBCloseSemaphore m_LiveDBCloseSemaphore;
	
	public LiveDBAdminThread()
	{
		m_LiveDBCloseSemaphore = new LiveDBCloseSemaphore(getClass().getName());
		m_ArrayListRunnables = new ArrayList<Runnable>();
		m_AdminThreadExit = false;
		m_ExecuteThread = new Thread(this, this.getClass().getName());
		m_ExecuteThread.start();
	}

	// LiveDBAdminThread closing method
	public void close()
	{
		// closing is executed on the adminthread itself
		if (Thread.currentThread() != m_ExecuteThread)
		{
			// The close job is a new instance on every call, so the duplicate check in addRunnable
			// never drops it; it is queued FIFO, so it runs after every job already waiting.
			addRunnable(new Runnable()
			{
				public void run()
				{
					close();
				}
			});
			
			// Copied to a local because the worker thread sets m_ExecuteThread to null while
			// closing; the join waits until the loop has ended and cleared its list.
			Thread o_ExecuteThread = m_ExecuteThread;
			if (o_ExecuteThread != null)
			{
				try
				{
					o_ExecuteThread.join();
				}
				catch (Exception e)
				{}
			}
			return;
		}
		
		if (!m_LiveDBCloseSemaphore.enterCloseSection()) return;
		
		// The loop in run sees this flag once the close job returns, and leaves.
		m_AdminThreadExit = true;
		m_ExecuteThread = null;
		
		m_LiveDBCloseSemaphore.leaveCloseSection();
	}

	protected void finalize() throws Throwable
	{
		super.finalize();
	}
	
	public Thread getThread()
	{
		return m_ExecuteThread;
	}
	
	public void addRunnable(Runnable p_Runnable)
	{
		addRunnable(-1, p_Runnable);
	}
	
	public void addRunnable(int p_Index, Runnable p_Runnable)
	{
		if (p_Runnable == null) return;
		
		if (!m_LiveDBCloseSemaphore.enterWorkerSection()) return;

		synchronized (m_SyncAdminThread)
		{
			if (m_ArrayListRunnables.contains(p_Runnable))
			{
				m_LiveDBCloseSemaphore.leaveWorkerSection();
				return;
			}

			// A valid index inserts before the job at that position, so 0 puts a job first; -1
			// from the one-argument overload, or any index at or past the size, appends. Example:
			// with 2 jobs queued, index 5 appends the job as third.
			if (p_Index >= 0 && p_Index < m_ArrayListRunnables.size())
			{
				m_ArrayListRunnables.add(p_Index, p_Runnable);
			}
			else
			{
				m_ArrayListRunnables.add(p_Runnable);
			}

			m_LiveDBCloseSemaphore.leaveWorkerSection();
			m_SyncAdminThread.notifyAll();
		}
	}
	
	private void executeRunnable(Runnable p_Runnable)
	{
		if (p_Runnable == null) return;
		
		try
		{
			p_Runnable.run();
		}
		catch (Exception e)
		{
			LiveDBSocketChannelManagement.eventError(e, LiveDBSocketChannelManagement.ERROR_SYSTEMRUNJOB);
		}
	}
	
	// LiveDBAdminThread Thread-Methode
	public void run()
	{
		// Entering and leaving at once only checks that closing has not begun; if entry is
		// refused, the thread ends without processing anything.
		if (!m_LiveDBCloseSemaphore.enterWorkerSection()) return;
		m_LiveDBCloseSemaphore.leaveWorkerSection();
		
		Runnable o_Runnable = null;
		
		// runnable handling loop
		while (!m_AdminThreadExit)
		{
			synchronized (m_SyncAdminThread)
			{
				try
				{
					// new entry
					if (m_ArrayListRunnables.size() <= 0)
					{
						// Waits only while nothing is queued; a wake-up with an empty list reaches
						// the continue below, and the exit flag is checked after waking.
						m_SyncAdminThread.wait();
					}
						
					// looking for exit
					if (m_AdminThreadExit) break;
					
					// woken up without a queued runnable
					if (m_ArrayListRunnables.size() <= 0) continue;
					
					// fetch next runnable
					o_Runnable = m_ArrayListRunnables.get(0);
					m_ArrayListRunnables.remove(0);
					
				}
				catch (Exception e)
				{
					System.out.println("AdminThread fetch next Runnable " + e.getMessage());
				}
			}
			
			// Runs outside the lock so addRunnable callers are not blocked by a long job;
			// executeRunnable reports any Exception through
			// LiveDBSocketChannelManagement.eventError, so one failing job does not end the loop.
			if (o_Runnable != null) executeRunnable(o_Runnable);
			
			o_Runnable = null;
		}

		// clear all Runnables for gc
		synchronized (m_SyncAdminThread)
		{
			m_ArrayListRunnables.clear();
		}
	}
}
