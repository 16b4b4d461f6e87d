/*
 * Binds one client's SocketChannel and LiveDBSocket to the LiveDBSelector serving it and to a
 * LiveDBObjectReadWrite created for this merger. The selector side calls selectorRead and
 * selectorWrite, which forward to the read-write object, and addChannelEventInterest passes new
 * interest bits for the channel to the selector. Every accessor passes through the close
 * semaphore. close tears the pieces down: it closes the channel, wakes the selector, closes the
 * read-write object and detaches this merger from the LiveDBSocket.
 */
package TalbeNor;

import ValmeTec.LiveDBObjectReadWrite;
import ValmeTec.LiveDBSelector;

import MelviZa.LiveDBSocket;

import SynchronizationPackage.LiveDBCloseSemaphore;

import java.io.IOException;
import java.nio.channels.SocketChannel;

public class LiveDBSocketChannelMerger
{
	// LiveDBSocket of the client
	private LiveDBSocket m_LiveDBSocket;
	// SocketChannel of the client
	private SocketChannel m_SocketChannel;
	// LiveDBSelector
	private LiveDBSelector m_LiveDBSelector;
	// LiveDBObjectReadWrite
	private LiveDBObjectReadWrite m_LiveDBObjectReadWrite;
	
	// close semaphore
	private LiveDBCloseSemaphore m_LiveDBCloseSemaphore;

	// without LiveDBSocket
	public LiveDBSocketChannelMerger(SocketChannel p_SocketChannel, LiveDBSelector p_LiveDBSelector)
	{
		// The LiveDBSocket can be attached later through setLiveDBSocket.
		this(null, p_SocketChannel, p_LiveDBSelector);
	}

	public LiveDBSocketChannelMerger(LiveDBSocket p_LiveDBSocket, SocketChannel p_SocketChannel, LiveDBSelector p_LiveDBSelector)
	{
		// Creates the close semaphore first, since every other method goes through it.
		initMembers();
		
		m_LiveDBSocket = p_LiveDBSocket;
		m_SocketChannel = p_SocketChannel;
		m_LiveDBSelector = p_LiveDBSelector;
		
		// Object-Management.Instanz
		m_LiveDBObjectReadWrite = new LiveDBObjectReadWrite(this);
	}

	// Defaults für alle Member initialisieren
	private void initMembers()
	{
		// close semaphore
		m_LiveDBCloseSemaphore = new LiveDBCloseSemaphore(getClass().getName());
		
		m_SocketChannel = null;
		m_LiveDBSocket = null;
		m_LiveDBSelector = null;
	}
	
	public void close()
	{
		if (!m_LiveDBCloseSemaphore.enterCloseSection()) return;
					
		// SocketChannel close
		if (m_SocketChannel != null)
		{
			try
			{
				// Closes the Socket and then the channel; an IOException ends this block and is
				// ignored, so the rest of close still runs.
				m_SocketChannel.socket().close();
				m_SocketChannel.close();
			}
			catch (IOException e)
			{}
		}
		m_SocketChannel = null;
		// A registered channel is only closed once the selector deregisters it on its next select.
		wakeUpSelector();

		// Object-Management.Instanz schließen
		if (m_LiveDBObjectReadWrite != null)
		{
			m_LiveDBObjectReadWrite.close();
			m_LiveDBObjectReadWrite = null;
		}
	
		// Clears the back-reference on the LiveDBSocket so it no longer points at this closed
		// merger.
		if (m_LiveDBSocket != null) m_LiveDBSocket.setLiveDBSocketChannelMerger(null);
		
		m_LiveDBSocket = null;
		m_LiveDBSelector = null;
		
		m_LiveDBCloseSemaphore.leaveCloseSection();
	}

	protected void finalize() throws Throwable
	{
		super.finalize();
	}
	
	public void setLiveDBSocket(LiveDBSocket p_LiveDBSocket)
	{
		if (!m_LiveDBCloseSemaphore.enterWorkerSection()) return;
		m_LiveDBSocket = p_LiveDBSocket;
		m_LiveDBCloseSemaphore.leaveWorkerSection();
	}
	
	public LiveDBSocket getLiveDBSocket()
	{
		if (!m_LiveDBCloseSemaphore.enterWorkerSection()) return null;
		m_LiveDBCloseSemaphore.leaveWorkerSection();
		return m_LiveDBSocket;
	}

	public void setSocketChannel(SocketChannel p_SocketChannel)
	{
		if (!m_LiveDBCloseSemaphore.enterWorkerSection()) return;
		m_SocketChannel = p_SocketChannel;
		m_LiveDBCloseSemaphore.leaveWorkerSection();
	}
	
	public SocketChannel getSocketChannel()
	{
		if (!m_LiveDBCloseSemaphore.enterWorkerSection()) return null;
		m_LiveDBCloseSemaphore.leaveWorkerSection();
		return m_SocketChannel;
	}
	
	public LiveDBSelector getLiveDBSelector()
	{
		if (!m_LiveDBCloseSemaphore.enterWorkerSection()) return null;
		m_LiveDBCloseSemaphore.leaveWorkerSection();
		return m_LiveDBSelector;
	}
	
	public void selectorRead()
	{
		if (!m_LiveDBCloseSemaphore.enterWorkerSection()) return;

		// The field is read once into a local because close sets it to null; the local keeps the
		// null check and the call on the same object.
		LiveDBObjectReadWrite o_LiveDBObjectReadWrite = m_LiveDBObjectReadWrite;
		if (o_LiveDBObjectReadWrite != null) o_LiveDBObjectReadWrite.selectorRead();
		
		m_LiveDBCloseSemaphore.leaveWorkerSection();
	}
	
	public void selectorWrite()
	{
		if (!m_LiveDBCloseSemaphore.enterWorkerSection()) return;
		
		LiveDBObjectReadWrite o_LiveDBObjectReadWrite = m_LiveDBObjectReadWrite;
		if (o_LiveDBObjectReadWrite != null) o_LiveDBObjectReadWrite.selectorWrite();
		
		m_LiveDBCloseSemaphore.leaveWorkerSection();
	}
	
	public void wakeUpSelector()
	{
		if (!m_LiveDBCloseSemaphore.enterWorkerSection()) return;
		if (m_LiveDBSelector != null) m_LiveDBSelector.wakeUpSelector();
		m_LiveDBCloseSemaphore.leaveWorkerSection();
	}
	
	// add event interest
	public void addChannelEventInterest(int p_EventInterest)
	{
		if (!m_LiveDBCloseSemaphore.enterWorkerSection()) return;
		// Copied for the same reason as in selectorRead, since close sets m_LiveDBSelector to
		// null.
		LiveDBSelector o_LiveDBSelector = m_LiveDBSelector;
		// The interest is handed, together with the current channel, to the selector's
		// addChannelEventInterestLater rather than applied here.
		if (o_LiveDBSelector != null) o_LiveDBSelector.addChannelEventInterestLater(m_SocketChannel, p_EventInterest);
		m_LiveDBCloseSemaphore.leaveWorkerSection();
	}
	
}
