package TalbeNor;

import SocketMessagePackage.LiveDBMessageSocketWatchdog;

import SynchronizationPackage.LiveDBCloseSemaphore;

public class LiveDBSocketWatchdogConnection {
	
	// All time informations are in milliseconds.
	public static long s_MinScheduleTime = 2000; // minimum two seconds one check	
	public static long s_DefaultScheduleTime = 10000; // Default ten seconds one check

	public static LiveDBMessageSocketWatchdog m_LiveDBSocketWatchdog = new LiveDBMessageSocketWatchdog();
	
	private long m_ScheduleTime_Send; // Send Keep-Alive
	private long m_ScheduleTime_Check; // Check if the Keep-Alive by the dedicated host is received. 
	
	private Thread m_TimerThread;
	private final Object m_SyncTimer = new Object(); // Wrapper for m_TimerStop etc. 
	private Runnable m_TimerRunnable;
	private boolean m_TimerStop;	
	private boolean m_IsRunning;
	
	private LiveDBCloseSemaphore m_LiveDBCloseSemaphore = new LiveDBCloseSemaphore(this.getClass().getName());
	
	public LiveDBSocketWatchdogConnection() {
		m_TimerStop = false;
		m_IsRunning = false;
		// per default set the time to the default value.
		m_ScheduleTime_Check = s_DefaultScheduleTime;
		
		m_TimerRunnable = new Runnable() {
			
			@Override
			public void run() {
				long longWaitTime;
				long longWaitStart;
				boolean boolCheck = false;
				
				// A check time of zero or less disables monitoring and the thread ends at once.
				if (m_ScheduleTime_Check <= 0) {
					// If the ScheduleTime is set to 0, then avoid monitoring.
					m_IsRunning = false;
					return;
				}
				m_IsRunning = true;
				
				// On start handling is performed.
				LiveDBSocketChannelManagement.handleWatchdogConnectionStarted();
				
				// Call first the Send Watchdog and after n seconds gets the receive watchdog called. 								
				m_ScheduleTime_Send = m_ScheduleTime_Check / 2;
				
				// Sends and checks alternate every half period: with a check time of 10000 ms, a
				// send goes out after 5000 ms and a check after 10000 ms, so each check sees one
				// full period since the previous check.
				while(m_TimerStop == false) {
					synchronized(m_SyncTimer) {
						// An interrupt from stop() leaves wait() with an exception and ends the
						// thread through the break.
						try {
							// Do wait until time is reached.
							longWaitTime = m_ScheduleTime_Send;
							while (longWaitTime > 0 && ! m_TimerStop) {
								// wait() can return early on notify or spuriously, so the time
								// actually slept is subtracted, measured with the monotonic
								// nanoTime in milliseconds.
								longWaitStart = System.nanoTime() / 1000000L;
								m_SyncTimer.wait(longWaitTime);
								longWaitTime -= (System.nanoTime() / 1000000L) - longWaitStart; 
							}

						} catch (Exception e) {
							// Should not occur.
							break;
						}
					}

					if (m_TimerStop == false) {
						try {
							// The first pass after start always sends; checks follow on every
							// second pass.
							if (boolCheck != false) {
								eventWatchdogConnection_Check();
								boolCheck = false;
							} else {
								eventWatchdogConnection_Send();
								boolCheck = true;
							}
						} catch (Exception e1) {
							// A failing handler only skips this cycle; the timer keeps running.
							continue;
						}
					} else {
						break;
					}
				}
				
				m_IsRunning = false;
			}
		};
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
	
	private void eventWatchdogConnection_Send() {
		if (m_LiveDBCloseSemaphore.enterWorkerSection() == false) {
			return;
		}
		try {
			LiveDBSocketChannelManagement.eventWatchdogConnection_Send();
		} finally {
			m_LiveDBCloseSemaphore.leaveWorkerSection();
		}
	}
	
	private void eventWatchdogConnection_Check() {
		if (m_LiveDBCloseSemaphore.enterWorkerSection() == false) {
			return;
		}
		try {
			LiveDBSocketChannelManagement.eventWatchdogConnection_Check();
		} finally {
			m_LiveDBCloseSemaphore.leaveWorkerSection();
		}
	}
	
	public void setWatchdogConnection_Time(long p_ScheduleTime) {
		// Read before stop() clears it, so the watchdog restarts only if it was running. Values
		// below 2000 become 2000 (500 gives 2000), and zero or less keeps it stopped.
		boolean boolWasRunning = m_IsRunning;
		stop();
		if (p_ScheduleTime <= 0) {
			m_ScheduleTime_Check = 0;
		} else if (p_ScheduleTime < s_MinScheduleTime) { 
			m_ScheduleTime_Check = s_MinScheduleTime;
		} else {
			m_ScheduleTime_Check = p_ScheduleTime;
		}
		if (boolWasRunning != false && m_ScheduleTime_Check > 0) {
			start(m_ScheduleTime_Check);
		}
		return;
	}
	
	public long getWatchdogConnection_Time() {
		return (m_ScheduleTime_Check);
	}
	
	public void start(long p_ScheduleTime) {
		if (m_LiveDBCloseSemaphore.enterWorkerSection() == false) {
			return;
		}
		
		// Ends any earlier timer so only one thread runs.
		stop();
		
		if (p_ScheduleTime <= 0) {
			m_ScheduleTime_Check = 0;
			m_LiveDBCloseSemaphore.leaveWorkerSection();
			return;
		}
		
		if (p_ScheduleTime < s_MinScheduleTime) {
			m_ScheduleTime_Check = s_MinScheduleTime;
		} else {
			m_ScheduleTime_Check = p_ScheduleTime;
		}
		
		m_TimerStop = false;
		m_TimerThread = new Thread(m_TimerRunnable, "TimerThread");
		m_TimerThread.start();
		m_LiveDBCloseSemaphore.leaveWorkerSection();
	}
	
	public void stop() {
		
		// Set before the notify so the woken thread sees it and leaves its wait loop.
		m_TimerStop = true;
		
		if (m_TimerThread != null) {
			synchronized(m_SyncTimer) {				
				try {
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
			
			// Interrupt only when the thread is still running after the one-second join.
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
	
	public boolean getIsRunning() {
		return (m_IsRunning);
	}
}
