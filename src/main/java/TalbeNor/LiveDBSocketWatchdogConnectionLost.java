package TalbeNor;

import SynchronizationPackage.LiveDBCloseSemaphore;

/**
 * This class contains a watchdog which checks the status of the connection within a channel.
 * 
 * HINT: To avoid that the channel or socket is closed while within a worker write the checks starts here with the entry of the worker and ends with the leave. 
 *
 */
public class LiveDBSocketWatchdogConnectionLost {

	public static long s_MinScheduleTime = 2000; // minimum two seconds one check	
	public static long s_DefaultScheduleTime = 10000; // Default ten seconds one check
	
	private long m_ScheduleTime;
	
	private Thread m_TimerThread;
	private final Object m_SyncTimer = new Object(); // Wrapper for m_TimerStop etc. 
	private Runnable m_TimerRunnable;
	private boolean m_TimerStop;	
	private boolean m_IsRunning;
	
	private LiveDBCloseSemaphore m_LiveDBCloseSemaphore = new LiveDBCloseSemaphore(this.getClass().getName());
	
	public LiveDBSocketWatchdogConnectionLost() {
		m_TimerStop = false;
		m_IsRunning = false;
		m_TimerRunnable = new Runnable() {
			
			@Override
			public void run() {
				long longWaitTime;
				long longWaitStart;
				
				m_IsRunning = true;
				// A timer thread that start() has replaced ends as well.
				while(m_TimerStop == false && m_TimerThread == Thread.currentThread()) {
					synchronized(m_SyncTimer) {
						// An interrupt from stop() is swallowed here; the loop still ends, because
						// stop() sets m_TimerStop before interrupting.
						try {
							// Do wait until time is reached.
							longWaitTime = m_ScheduleTime;
							// Sleeps the remaining time in milliseconds, since wait() may return
							// early on notify or spuriously.
							while (longWaitTime > 0 && !m_TimerStop) {
								longWaitStart = System.nanoTime() / 1000000L;
								m_SyncTimer.wait(longWaitTime);
								longWaitTime -= (System.nanoTime() / 1000000L) - longWaitStart; 
							}

						} catch (Exception e) {
							// Should not occur.
						}
					}

					if (m_TimerStop == false) {
						// This call has no try, so an exception from the handler ends the timer
						// thread.
						eventWatchdogConnectionLost();						
					}
				}
				
				m_IsRunning = false;
			}
		};
	}
	
	private void eventWatchdogConnectionLost() {
		if (m_LiveDBCloseSemaphore.enterWorkerSection() == false) {
			return;
		}
		LiveDBSocketChannelManagement.eventWatchdogConnectionLost();
		m_LiveDBCloseSemaphore.leaveWorkerSection();
	}
		
	public void close() {
		if (m_LiveDBCloseSemaphore.enterCloseSection() == false) {
			return;
		}
		stop();
		m_LiveDBCloseSemaphore.leaveCloseSection();
	}


	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}
	
	public void setWatchdogConnectionLost_Time(long p_ScheduleTime) {
		// A started timer counts as running before its thread has set m_IsRunning.
		boolean boolWasRunning = (m_TimerThread != null);
		stop();
		
		// Unlike the keep-alive watchdog, zero and negative values are not a disable: they are
		// raised to 2000 ms, so the restart condition below holds whenever it was running.
		if (p_ScheduleTime < s_MinScheduleTime) { 
			m_ScheduleTime = s_MinScheduleTime;
		} else {
			m_ScheduleTime = p_ScheduleTime;
		}
		
		if (boolWasRunning != false && m_ScheduleTime > 0) {
			start(m_ScheduleTime);
		}
		return;
	}
	
	public void start(long p_ScheduleTime) {
		if (m_LiveDBCloseSemaphore.enterWorkerSection() == false) {
			return;
		}
		
		// Ends any earlier timer so only one thread runs.
		stop();
		
		if (p_ScheduleTime < s_MinScheduleTime) { 
			m_ScheduleTime = s_MinScheduleTime;
		} else {
			m_ScheduleTime = p_ScheduleTime;
		}
		
		// Cleared after stop() above set it, otherwise the new thread would exit at once.
		m_TimerStop = false;
		m_TimerThread = new Thread(m_TimerRunnable, this.getClass().getSimpleName());
		m_TimerThread.start();
		m_LiveDBCloseSemaphore.leaveWorkerSection();
	}
	
	public void stop() {
		
		m_TimerStop = true;
		
		if (m_TimerThread != null) {
			synchronized(m_SyncTimer) {				
				try {
					// Called while holding the monitor, as notifyAll requires.
					m_SyncTimer.notifyAll();
				} catch (Exception e) {
					// No object is waiting - no problem.
				}
			}
		
			try {
				// Wait up to one second for the timer thread to end.
				m_TimerThread.join(1000);
			} catch (Exception e) {
			
			}
			
			if (m_IsRunning != false) {
				// Force to interrupt if it takes too long.
				try {
					m_TimerThread.interrupt();
				} catch (Exception e) {
					;
				}
			}
			m_TimerThread = null;
		}
	}		
}
