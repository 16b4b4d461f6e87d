package ValmeTec;

import TalbeNor.LiveDBSocketChannelManagement;
import TalbeNor.LiveDBSocketChannelMerger;

import SynchronizationPackage.LiveDBCloseSemaphore;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

/*
 * This class runs a selector thread and implements methods to do changes on the selector
 * as registerChannelLater(), addChannelEventInterestLater() or closing the socket channels
 * Thread safe - any thread may call any method
 */
public class LiveDBSelector implements Runnable {
	//background thread for this selector
	private Thread m_SelectorThread;
	//if true the selector thread should exit
	private boolean m_boolSelectorThreadExit;
	//the java.nio selector
	private Selector m_Selector;
	//list to handle keys from select
	private ArrayList< SelectionKey > m_KeysToHandle;
	//list with open Selector Jobs
	private ArrayList< Runnable > m_ListOpenSelectorJobs;
	//prevent use of selector and threads when close is called
	private LiveDBCloseSemaphore m_LiveDBCloseSemaphore;
	//object used for synchronization
	private final Object m_SyncObject = new Object();
	
	public LiveDBSelector() {
		initMembers(); 	
		try {
			m_Selector = Selector.open();
		} catch (IOException o_IOException) {
			LiveDBSocketChannelManagement.eventError(o_IOException, LiveDBSocketChannelManagement.ERROR_SELECTORCANNOTOPEN);
		}	
		m_ListOpenSelectorJobs = new ArrayList< Runnable >();
		m_SelectorThread = new Thread(this, "SelectorThread");
		m_boolSelectorThreadExit = false;
		// The selector thread starts inside the constructor, so jobs can be queued as soon as the
		// object exists.
		m_SelectorThread.start();
	}
	//end of LiveDBSelector
	
	private void initMembers() {
		m_KeysToHandle = new ArrayList< SelectionKey >();
		m_SelectorThread = null;
		// The exit flag starts true and the constructor sets it to false just before the thread
		// starts.
		m_boolSelectorThreadExit = true;
		m_LiveDBCloseSemaphore = new LiveDBCloseSemaphore(this.getClass().getName());
	}
	//end of initMembers()
	
	public void close() {
		// When the close semaphore refuses entry, close() returns at once without queuing a close
		// job or waiting.
		if (! m_LiveDBCloseSemaphore.enterCloseSection())
			return;
		//do all other open selector jobs before actually closing
		Runnable r_CloseSelector = new Runnable() {
			public void run() {
				closeSelectorAndChannels();
				// Set only after the selector is closed. run() checks this flag right after
				// doOpenSelectorJobs(), so jobs queued before the close job still run in order
				// first.
				m_boolSelectorThreadExit = true;
			}
		};
		//end of Runable anonymous	
		addOpenSelectorJob(r_CloseSelector);
		//wait for selector thread to close from current thread
		if (m_SelectorThread != null) {
			//which thread is calling? is it our thread that should be closed?
			if (! Thread.currentThread().equals(m_SelectorThread)) {
				//wait for the selector thread to exit
				try {
					// From any other thread, wait until the queued close job has run and the loop
					// has seen the exit flag. Joining from the selector thread itself would wait
					// forever, so the else branch runs the jobs inline.
					m_SelectorThread.join();
				} catch (InterruptedException o_InterruptedException) {
					Thread.currentThread().interrupt();
				}
			} else {
				doOpenSelectorJobs(); //do closing job from selector thread
			}
		}
		//end of if m_SelectorThread is not null
		m_LiveDBCloseSemaphore.leaveCloseSection();
	}
	//end of close()
	
	@Override
	protected void finalize() throws Throwable {
		if (m_ListOpenSelectorJobs != null)
			m_ListOpenSelectorJobs.clear();
		super.finalize();
	}
	//end of finalize()
		
	private void closeSelectorAndChannels() {
		Socket o_Socket = null;
		ServerSocket o_ServerSocket = null;
		//get all registered keys from the selector
		Set keys = null;
		try {
			keys = m_Selector.keys();
		} catch (Exception o_Exception) {}//end of try-catch	
        if (keys != null) {
        	Iterator iter = keys.iterator();
        	//iterate keys closing of all sockets  
        	while(iter.hasNext()) {
        		SelectionKey key = (SelectionKey)iter.next();
        		if (key == null)
        			continue;
        		LiveDBSocketChannelMerger o_LiveDBSocketChannelMerger = (LiveDBSocketChannelMerger)key.attachment();
        		try {
        			// Set the interest to zero before the socket is closed so the selector reports
        			// no further events for this key during shutdown.
        			clearKeyEventInterest(key); // freeze the key before we close the socket
        			// identify the channel type by its simple class name
        			String stringSimpleName = key.channel().getClass().getSimpleName();
        			// Only a channel whose class simple name is exactly "ServerSocketChannelImpl"
        			// is handled as a server channel. Every other channel is cast to
        			// SocketChannel.
        			if(stringSimpleName != null && stringSimpleName.equals("ServerSocketChannelImpl")) // its a server socket
        				{
        					// close the socket from the server socket channel
        					o_ServerSocket = ((ServerSocketChannel)key.channel()).socket();
        					if (o_ServerSocket != null)
        						o_ServerSocket.close();
        				}
        			else // not a sever so close the client socket
        				{
        					// close the socket from the client socket channel
        					o_Socket = ((SocketChannel)key.channel()).socket();
        					if (o_Socket != null)
        						o_Socket.close();
        				}
        			// Closing the channel also cancels its key with this selector.
        			key.channel().close();
        		}  catch (IOException o_IOException) {
        			LiveDBSocketChannelManagement.eventSelectorError(o_LiveDBSocketChannelMerger,
        					o_IOException, LiveDBSocketChannelManagement.ERROR_SELECTORCLOSESOCKET);	
        		}
        		//end of try-catch
        	}
        	//end of closing all sockets from Selector
		}
        // end of if keys is not null	
    
    //close selector
    try {
    m_Selector.close();
    } catch (IOException o_IOException) {
    LiveDBSocketChannelManagement.eventError(o_IOException, LiveDBSocketChannelManagement.ERROR_SELECTORCLOSE);
    }//end of try-catch
	}
	//end of closeSelectorAndChannels()
	//add a open selector job - job parameter must implement run()
	private void addOpenSelectorJob(Runnable p_SelectorChange) {
		if (p_SelectorChange == null)
			return;
		//add the selector job
		synchronized (m_SyncObject) {
		if (m_ListOpenSelectorJobs == null)
			return;
			m_ListOpenSelectorJobs.add(p_SelectorChange);
		}//end of synchronized 	
		//force selector to do this open selector job immediately
		m_Selector.wakeup();
	}
	//end of addOpenSelectorJob()
	
	//work through all open selector jobs
	private void doOpenSelectorJobs() {
		//execute Open Selector jobs
		Object[] o_ActionJobs = null;
		//copy action jobs
		synchronized(m_SyncObject) {
			if (m_ListOpenSelectorJobs != null) {
				// Copy the jobs and clear the list under the lock, then run them outside it. A job
				// may queue further jobs (handleAccept does), and those wait for the next pass
				// instead of being run in this one.
				o_ActionJobs = m_ListOpenSelectorJobs.toArray();
				m_ListOpenSelectorJobs.clear();
			}//end of if m_ListOpenSelectorJobs is not null
		}//end of synchronized	
		//end of copy action jobs
		if (o_ActionJobs != null) {
			for (int intJob = 0; intJob < o_ActionJobs.length; intJob++) {
				Runnable o_SelectorChange = (Runnable)o_ActionJobs[intJob];
				if (o_SelectorChange != null)
					o_SelectorChange.run();
			}//end of for intJob < o_ActionJobs.length
		}//end of if o_ActionJobs is not null
	}
	//end of doOpenSelectorJobs()
	
	//register this channel with the selector from the selector thread
	//the atachment Object is typically the LiveDBSocketChannelMerger
	public void registerChannelLater(final SelectableChannel p_SocketChannel, final int p_InterestOps, final Object p_Attachment) {
		if (p_SocketChannel == null) return;
		// When the semaphore refuses worker entry (for example during close), the registration is
		// dropped silently.
		if (! m_LiveDBCloseSemaphore.enterWorkerSection())
			return;
		Runnable r_RegisterChannelRun = new Runnable() {
			public void run() {
				try {
					registerChannelNow(p_SocketChannel, p_InterestOps, p_Attachment);
				} catch (IOException o_IOException) {
					//tell the object that an error occous in selector read
					LiveDBSocketChannelMerger o_LiveDBSocketChannelMerger = (LiveDBSocketChannelMerger)p_Attachment;
					//send error if there is a merger object
					if (o_LiveDBSocketChannelMerger != null)
						LiveDBSocketChannelManagement.eventSelectorError(o_LiveDBSocketChannelMerger,
						o_IOException, LiveDBSocketChannelManagement.ERROR_SELECTORREGISTERCHANEL);
				}
				//end of try-catch
			}//end of run()
		};//end of Runnable anonymous	
		addOpenSelectorJob(r_RegisterChannelRun);
		m_LiveDBCloseSemaphore.leaveWorkerSection();
	} 
	//end of registerChannelLater()
	
	//the actual work on registering the channel
	private void registerChannelNow(SelectableChannel p_SocketChannel, int p_InterestOps, Object p_Attachment) throws IOException
	{
		if (p_SocketChannel == null) return;
		// Registration and interest changes are done only on the selector thread, because
		// register() can block while another thread is inside select() on the same selector.
		if (Thread.currentThread() != m_SelectorThread)
			throw new IOException("LiveDBSelector Method can only be called from selector thread");
		if (! p_SocketChannel.isOpen())
			throw new IOException("LiveDBServerSelector: registerChannelNow: Channel is not open.");
		try	{
			//check if channel is already registered
			if (p_SocketChannel.isRegistered()) {
				// The channel is registered but has no key for this selector, so it belongs to a
				// different selector and is rejected.
				SelectionKey sk = p_SocketChannel.keyFor(m_Selector);
				if (sk == null) {
					//do not allow this channel to by registered with two diffrent selectors
					throw new IOException("LiveDBSelector Channel is already registered with other selector");	
				}//end of channel is already registered with two diffrent selectors
				sk.interestOps(p_InterestOps);
			} else {
				// A channel must be non-blocking before register(), or register() throws
				// IllegalBlockingModeException.
				p_SocketChannel.configureBlocking(false);
				p_SocketChannel.register(m_Selector, p_InterestOps, p_Attachment);
			}//end of register node channel configuration
		} catch (Exception o_Exception) {
			// Any failure, including runtime exceptions such as a closed channel or a cancelled
			// key, becomes an IOException with the original as cause. The queued job then reports
			// it through eventSelectorError.
			IOException ioe = new IOException("LiveDBSelector Error registering channel.");		
			ioe.initCause(o_Exception);							
			throw ioe;
		}//end of try-catch exception
	}
	//end of registerChannelNow()
	
	//add the interest in a new event
	private void addKeyEventInterest(SelectionKey p_SelectedKey, int p_NewInterest) throws IOException
	{
		if (p_SelectedKey == null) return;
		//avoid NullPtr exception
		if (! p_SelectedKey.isValid()) return;
		// The new interest bits are OR-ed into the current set: OP_READ (1) plus OP_WRITE (4)
		// gives 5. A key that is cancelled between the check and the update ends up as an
		// IOException.
		try {
			//get the old interest value
			int old_interest_ops = p_SelectedKey.interestOps();
			//add new interest
			p_SelectedKey.interestOps(old_interest_ops | p_NewInterest);
		} catch (CancelledKeyException o_CancelledKeyException)  {
			IOException ioe = new IOException("Failed to change channel interest.");		
			ioe.initCause(o_CancelledKeyException);							
			throw ioe;
		}
		//end of try-catch
	}
	//end of addKeyEventInterest()
	
	//clear the interest in all events
	private void clearKeyEventInterest(SelectionKey p_SelectedKey) throws IOException
	{
		if (p_SelectedKey == null) return;
		//avoid NullPtr exception
		if (! p_SelectedKey.isValid()) return;
		try {
			// An interest set of 0 keeps the key registered, but select() will report nothing for
			// it.
			p_SelectedKey.interestOps(0);
		} catch (CancelledKeyException o_CancelledKeyException)  {
			IOException ioe = new IOException("Failed to change channel interest.");		
			ioe.initCause(o_CancelledKeyException);							
			throw ioe;
		}
		//end of try-catch
	}
	
	//add interest in a new event - called from outside thread
	public void addChannelEventInterestLater(final SelectableChannel p_Channel, final int p_Interest) {
		if (p_Channel == null) 
			return;
		if (! m_LiveDBCloseSemaphore.enterWorkerSection()) 
			return;
		// A closed channel gets no job. The worker section is still left below.
		if (p_Channel.isOpen()) {
			//do open selector job
			Runnable r_ChangeInterest = new Runnable() {
				public void run() {
					try {
						SelectionKey o_SelectedKey = p_Channel.keyFor(m_Selector);
						if (o_SelectedKey == null) {
							m_LiveDBCloseSemaphore.leaveWorkerSection();
							return;
						}//end of m_Selector should contain the p_Channel channel interest
						if (o_SelectedKey.isValid())
							addKeyEventInterest(o_SelectedKey, p_Interest);
					} catch (IOException o_IOException) {
						LiveDBSocketChannelManagement.eventError(o_IOException, LiveDBSocketChannelManagement.ERROR_SELECTORCHANGEKEYINTEREST);	
					}//end of try-catch
				}//end of run()
			};//end of Runnable anonymous
			addOpenSelectorJob(r_ChangeInterest);
		}//end of if p_Channel is open
		m_LiveDBCloseSemaphore.leaveWorkerSection();
	}
	//end of addChannelEventInterestLater()
	
	//accept socket connection
	private void handleAccept(ServerSocketChannel p_ServerSocketChannel) {
		if (p_ServerSocketChannel == null) return;
		SocketChannel o_ClientSocketChannel = null;		
		try {
			o_ClientSocketChannel = p_ServerSocketChannel.accept();
			// In non-blocking mode, accept() returns null when no connection is pending: nothing
			// is set up, and OP_ACCEPT is re-armed for the next connection.
			if (o_ClientSocketChannel == null) {
				addChannelEventInterestLater(p_ServerSocketChannel, SelectionKey.OP_ACCEPT);
				return;
			}
			o_ClientSocketChannel.configureBlocking(false);
			o_ClientSocketChannel.socket().setReceiveBufferSize(LiveDBSocketChannelManagement.getSocketReceiveBufferSize());
			o_ClientSocketChannel.socket().setSendBufferSize(LiveDBSocketChannelManagement.getSocketSendBufferSize());
			o_ClientSocketChannel.socket().setSoTimeout(LiveDBSocketChannelManagement.getSocketSoTimeOut());
			//set socket lingertime
			int intLingerTime = LiveDBSocketChannelManagement.getSocketLingerTime();
			// A negative linger time turns SO_LINGER off. Zero or more enables it with that many
			// seconds: -1 turns it off, 5 lingers 5 s on close.
			if (intLingerTime < 0)
				o_ClientSocketChannel.socket().setSoLinger(false, 0);
			else 
				o_ClientSocketChannel.socket().setSoLinger(true, intLingerTime);					
			o_ClientSocketChannel.socket().setTcpNoDelay(LiveDBSocketChannelManagement.getSocketTcpNoDelay());
			//tell the application that a client has connected
			LiveDBSocketChannelManagement.eventConnectionAccept(o_ClientSocketChannel);	
		} catch (IOException o_IOException) {
			try {
				if (o_ClientSocketChannel != null)
					o_ClientSocketChannel.close();
			} catch (IOException o_IOExceptionSocketClose) {}
			LiveDBSocketChannelManagement.eventServerError(o_IOException, LiveDBSocketChannelManagement.ERROR_SELECTORCHANGEKEYINTEREST);
		}//end of try-catch
		try {
			SelectionKey o_SelectedKey = p_ServerSocketChannel.keyFor(m_Selector);
			if (o_SelectedKey == null)
				return;
			//set the event interest for server socket channel
			if (o_SelectedKey.isValid())
				addChannelEventInterestLater(p_ServerSocketChannel, SelectionKey.OP_ACCEPT);
		} catch (Exception o_Exception) {
			LiveDBSocketChannelManagement.eventServerError(o_Exception, LiveDBSocketChannelManagement.ERROR_SELECTORCHANGEKEYINTEREST);
		}//end of try-catch
	}
	//end of handleAccept()
	
	//finish connect to server
	private void handleConnect(SocketChannel p_SocketChannel, LiveDBSocketChannelMerger p_LiveDBSocketChannelMerger) {
		if (p_LiveDBSocketChannelMerger == null) return;
		if (p_SocketChannel == null) return;
		//current Socket
		Socket o_Socket = p_SocketChannel.socket();
		if (o_Socket == null) return; //pre-condition
		try {			
			//complete the socket connection
			if (! p_SocketChannel.finishConnect()) {
				//not connected send error to the user
				LiveDBSocketChannelManagement.eventConnectionFailed(p_LiveDBSocketChannelMerger);
				return;
			}//end of not completed to finish socket channel connection
			p_SocketChannel.socket().setReceiveBufferSize(LiveDBSocketChannelManagement.getSocketReceiveBufferSize());
			p_SocketChannel.socket().setSendBufferSize(LiveDBSocketChannelManagement.getSocketSendBufferSize());
			p_SocketChannel.socket().setSoTimeout(LiveDBSocketChannelManagement.getSocketSoTimeOut());
			//set socket lingertime
			int intLingerTime = LiveDBSocketChannelManagement.getSocketLingerTime();
			if (intLingerTime < 0)
				p_SocketChannel.socket().setSoLinger(false, 0);
			else 
				p_SocketChannel.socket().setSoLinger(true, intLingerTime);	
			p_SocketChannel.socket().setTcpNoDelay(LiveDBSocketChannelManagement.getSocketTcpNoDelay());
			p_SocketChannel.configureBlocking(false);
			//send connect connection event 
			LiveDBSocketChannelManagement.eventConnectionConnect(p_LiveDBSocketChannelMerger);	
		} catch (Exception o_Exception) {
			LiveDBSocketChannelManagement.eventSelectorError(p_LiveDBSocketChannelMerger,
					o_Exception, LiveDBSocketChannelManagement.ERROR_SELECTORFINISHCONNECT);
			//send error connection failed event
			LiveDBSocketChannelManagement.eventConnectionFailed(p_LiveDBSocketChannelMerger);
		}//end of try-catch
	}
	//end of handleConnect()
	
	//read data from the socket
	private void handleRead(LiveDBSocketChannelMerger p_LiveDBSocketChannelMerger) {
		if (p_LiveDBSocketChannelMerger == null) return;
		//read data
		p_LiveDBSocketChannelMerger.selectorRead();
	}
	//end of handleRead()
	
	
	//write data to the socket	
	private void handleWrite(LiveDBSocketChannelMerger p_LiveDBSocketChannelMerger) {
		if (p_LiveDBSocketChannelMerger == null) return;
		//write data
		p_LiveDBSocketChannelMerger.selectorWrite();
	}
	//end of handleWrite()
	
	
	//wake the selector up
	public void wakeUpSelector() {
		if (m_Selector != null)
			m_Selector.wakeup();
	}
	//end of wakeUpSelector()
	
	
	//tread run will read all sockets
	public void run() {
		while (true) {
			//do open selector jobs
			doOpenSelectorJobs();
			//check if we should exit the selector thread - the CloseSelector should be executed as a OpenSelectorJob
			if (m_boolSelectorThreadExit)
				break;
			//wait for server socket read
			Set<SelectionKey> o_SelectedKeys = null;
			try {
				m_Selector.select();
			} catch (ClosedSelectorException o_ClosedSelectorException) {
				LiveDBSocketChannelManagement.eventError(o_ClosedSelectorException, LiveDBSocketChannelManagement.ERROR_SELECTORSELECTKEYS);
				// close() called from the selector thread runs the close job inline, so the loop
				// must return here and not call select() again.
				close();
				return;
			} catch (IOException o_IOException) {
				LiveDBSocketChannelManagement.eventError(o_IOException, LiveDBSocketChannelManagement.ERROR_SELECTORSELECTKEYS);
				// An IOException from select() is reported and the loop retries, running any
				// pending jobs first.
				continue;
			}//end of try-catch 
			try {
				o_SelectedKeys = m_Selector.selectedKeys();
			} catch (ClosedSelectorException o_ClosedSelectorException) {
				close();
				return;
			}
			if (o_SelectedKeys == null)	continue;
			m_KeysToHandle.clear();
			//let all keys be handled
			Iterator keyIterator = o_SelectedKeys.iterator();
			while(keyIterator.hasNext()) {	
				SelectionKey selectedKey = (SelectionKey) keyIterator.next();
				// The selector never removes keys from its selected set by itself, so each key is
				// removed here or it would be reported again after the next select().
				keyIterator.remove();
				if (selectedKey == null) continue;
				if (! selectedKey.isValid()) continue;
				// Valid keys are collected first and handled afterwards, so handlers run after the
				// iteration over the selected set has finished.
				m_KeysToHandle.add(selectedKey);
			}//end of while iterator has next key
			//handle all keys to be handled
			for (int intKey = 0; intKey < m_KeysToHandle.size(); intKey++) {
				boolean boolKeyHandled = false;
				boolean boolError = false;
				SelectionKey selectedKey = m_KeysToHandle.get(intKey);
				try {
					//update interest ops for channel - this is to avoid multiple thread calls to readable and writeable
					int intReadyOps = selectedKey.readyOps();
					// Remove the ready operations from the interest set so that select() does not
					// report this key again while its event is still being handled; a job must add
					// the interest back later. With interest OP_READ|OP_WRITE (1|4 = 5) and
					// OP_READ ready (1), 5 ^ 1 = 4, which leaves only OP_WRITE armed.
					selectedKey.interestOps(selectedKey.interestOps() ^ intReadyOps);
					//check there is something to read on the server socket Channel
					if (selectedKey.isAcceptable()) {
						boolKeyHandled = true;
						//accept the channel connection
						ServerSocketChannel o_ServerSocketChannel = (ServerSocketChannel)selectedKey.channel();
						//accept incomming socket
						handleAccept(o_ServerSocketChannel);
					} else
					if (selectedKey.isConnectable()) {
						boolKeyHandled = true;
						Object o_Attachment = selectedKey.attachment();
						if (o_Attachment != null) {
							//get the socket channel
							SocketChannel o_SocketChannel = (SocketChannel)selectedKey.channel();
							//finish the connection 
							handleConnect(o_SocketChannel,
									(LiveDBSocketChannelMerger)o_Attachment);
						} else {
							boolError = true;
							LiveDBSocketChannelManagement.eventError(new Exception("LiveDBSelector isConnectable Key has no Attachment"),
									LiveDBSocketChannelManagement.ERROR_SELECTORMISSINGATTACHMENT);
						}//end of attachment is null          	
					}//end of isConnectable           	                
					//check that there not a error and that the key is readable
					if ((! boolError) && selectedKey.isReadable()) {
						boolKeyHandled = true;
						Object o_Attachment = selectedKey.attachment();
						if (o_Attachment != null) {
							//get the socket channel
							SocketChannel o_SocketChannel = (SocketChannel)selectedKey.channel();
							//get socket
							LiveDBSocketChannelMerger o_LiveDBSocketChannelMerger =
								(LiveDBSocketChannelMerger)o_Attachment;
							//check if socket is still connected
							if (! o_SocketChannel.isConnected()) {
								boolError = true;
								LiveDBSocketChannelManagement.eventConnectionLost(o_LiveDBSocketChannelMerger);
							} else {
								//read data
								handleRead(o_LiveDBSocketChannelMerger);
							}//end of check if socket is still connected
						} else {
							boolError = true;
							LiveDBSocketChannelManagement.eventError(new Exception("LiveDBSelector isReadable Key has no Attachment"),
									LiveDBSocketChannelManagement.ERROR_SELECTORMISSINGATTACHMENT);
						}//end of attachment is null          	
					}//end of isReadable                    	                          
					//check that there not a error and that the key is writeable
					if ((! boolError) && selectedKey.isWritable()) {
						boolKeyHandled = true;
						Object o_Attachment = selectedKey.attachment();
						if (o_Attachment != null) {
							//get the socket channel
							SocketChannel o_SocketChannel = (SocketChannel)selectedKey.channel();
							//get socket
							LiveDBSocketChannelMerger o_LiveDBSocketChannelMerger = (LiveDBSocketChannelMerger)o_Attachment;
							//check if socket is still connected
							if (! o_SocketChannel.isConnected()) {
								boolError = true;
								LiveDBSocketChannelManagement.eventConnectionLost(o_LiveDBSocketChannelMerger);
							} else {		
								//write write data to the socket
								handleWrite(o_LiveDBSocketChannelMerger);
							}//end of check if socket is still connected
						} else {
							boolError = true;
							LiveDBSocketChannelManagement.eventError(new Exception("LiveDBSelector isWritable Key has no Attachment"),
									LiveDBSocketChannelManagement.ERROR_SELECTORMISSINGATTACHMENT);
						}//end of attachment is null          	
					}//end of isWritable
					// The key was valid but showed none of the handled readiness states, so it is
					// reported as an error.
					if (! boolKeyHandled) {
						boolError = true;
						LiveDBSocketChannelManagement.eventError(new Exception("Unknown sekector key"),
								LiveDBSocketChannelManagement.ERROR_SELECTORMISSINGATTACHMENT);
					}
				} catch (Exception o_Exception) {
					boolError = true;
					//get socket from 
					LiveDBSocketChannelMerger o_LiveDBSocketChannelMerger = (LiveDBSocketChannelMerger)selectedKey.attachment();
					LiveDBSocketChannelManagement.eventSelectorError(o_LiveDBSocketChannelMerger,
							o_Exception, LiveDBSocketChannelManagement.ERROR_SELECTORPARSEKEY);
				}//end of try-catch
			}
			//end of for intKey = 0; intKey < m_KeysToHandle.size(); intKey++			
			m_KeysToHandle.clear();
		}//end of while true

		//clear selector jobs
		synchronized(m_SyncObject) {
			if (m_ListOpenSelectorJobs != null)
				//clear open selector jobs
				m_ListOpenSelectorJobs.clear();
		}//end of synchronized block
	}//end of run()
}//end of class
