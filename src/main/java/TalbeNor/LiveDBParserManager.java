/*
 * Spreads incoming-message handling for many LiveDBSocket connections over a fixed pool of parser
 * threads, all running this object's run method. invokeParsing queues a socket on the pending
 * list. A parser thread moves it to the in-action list, takes one message and hands it to
 * LiveDBSocketChannelManagement.parseMessage, then removes it and re-queues it at the tail if it
 * still has messages. Both lists and the wait/notify hand-off share m_SyncParserThreads, so a
 * socket is never on either list twice and is worked on by one thread at a time, which keeps its
 * messages in order. The pool size comes from an INI file, a static default or the constructor
 * argument.
 */
package TalbeNor;

import MelviZa.LiveDBSocket;

import SynchronizationPackage.LiveDBCloseSemaphore;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

public class LiveDBParserManager implements Runnable
{
	public static String INIPATH = "";
	public static String INIFILENAME = "LiveDBParserManager.ini";
	private static String m_IniLineSeperator = "\n";
	private static String m_IniFieldSeperator = "=";

	// default number of parser threads
	private static int DEFAULT_PARSERTHREADSCOUNT = 10;

	// Quantity of parser threads
	private int m_ParserThreadsCount = 0;

	// parser threads
	private ArrayList<Thread> m_ArrayListParserThreads; 
	// parser exit
	private boolean m_ParserThreadsExit;
	// pending sockets
	private ArrayList<LiveDBSocket> m_ArrayListSocketsPending;
	// sockets in parsing process
	private ArrayList<LiveDBSocket> m_ArrayListSocketsInAction;
	
	// close semaphore
	private LiveDBCloseSemaphore m_LiveDBCloseSemaphore;

	// synchronisation
	private final Object m_SyncParserThreads = new Object();
	
	// parser amount
	public static void setDefaultParserThreadCount(int p_ParserThreadCount)
	{
		// Zero or negative counts are ignored and the previous default stays.
		if (p_ParserThreadCount <= 0) return;
		
		DEFAULT_PARSERTHREADSCOUNT = p_ParserThreadCount;
	}

	// INI access
	public static void setINIPath(String p_IniPath)
	{
		if (p_IniPath == null) return;
		
		// Appends the platform separator when it is missing, so the file name can be concatenated
		// directly; for example "conf" becomes "conf/" where the separator is "/". An empty path
		// stays empty, so the INI file resolves relative to the working directory.
		if (p_IniPath.length() > 0 && !p_IniPath.substring(p_IniPath.length() - 1, p_IniPath.length()).equals(File.separator)) p_IniPath += File.separator;
		
		INIPATH = p_IniPath;
	}

	// constructor
	public LiveDBParserManager(int p_NumberOfThreads)
	{
		// semaphore for closing
		m_LiveDBCloseSemaphore = new LiveDBCloseSemaphore(this.getClass().getName());
		
		// Order of precedence: a missing or unreadable INI file gets the default and has it
		// written back; a readable file with no positive count falls back to the default without a
		// rewrite; a positive constructor argument overrides both. Example: the INI says 4 and the
		// argument is 0, so 4 threads start.
		if (!readIni())
		{
			m_ParserThreadsCount = DEFAULT_PARSERTHREADSCOUNT;
			writeIni();
		}
		else if (m_ParserThreadsCount <= 0)
		{
			m_ParserThreadsCount = DEFAULT_PARSERTHREADSCOUNT;
		}
		
		if (p_NumberOfThreads > 0) m_ParserThreadsCount = p_NumberOfThreads;
		
		// lists for socket administration
		m_ArrayListSocketsPending = new ArrayList<LiveDBSocket>();
		m_ArrayListSocketsInAction = new ArrayList<LiveDBSocket>();

		m_ArrayListParserThreads = new ArrayList<Thread>();
		
		Thread o_ParserThread;
		
		// Every thread shares this instance as its Runnable, so they all run the same loop over
		// the shared lists.
		for (int intParserThread = 0; intParserThread < m_ParserThreadsCount; intParserThread++)
		{
			o_ParserThread = new Thread(this, "ClientParserThread" + intParserThread);
			m_ArrayListParserThreads.add(o_ParserThread);
			o_ParserThread.start();
		}
	}

	// read INI
	private boolean readIni()
	{
		boolean boolOK = true;
		File o_FileIni = null;
		FileReader o_FileReaderIni = null;
		BufferedReader o_BufferedReader = null;
		
		String stringLine = null;
		String[] stringValuePair = null;
		String stringPropertyName = null;
		String stringPropertyValue = null;

		try
		{
			o_FileIni = new File(INIPATH + INIFILENAME);
			if (!o_FileIni.exists()) return false;
			o_FileReaderIni = new FileReader(o_FileIni);
			o_BufferedReader = new BufferedReader(o_FileReaderIni);

			stringLine = o_BufferedReader.readLine();

			while (stringLine != null)
			{
				// name/value-pair read
				stringValuePair = stringLine.split(m_IniFieldSeperator);
				if (stringValuePair == null)
				{
					stringLine = o_BufferedReader.readLine();
					continue;
				}
				// Lines are split on every "=", and writeIni emits the name, the value and a
				// description as three fields, so index 1 is the value. Example:
				// "ParserThreadsCount=4=Amount..." yields 4. Lines without a second field, or with
				// a blank one, are skipped.
				if (stringValuePair.length < 2)
				{
					stringLine = o_BufferedReader.readLine();
					continue;
				}
				if (stringValuePair[1].trim().length() > 0)
				{
					stringPropertyName = stringValuePair[0].trim();
					stringPropertyValue = stringValuePair[1].trim();
					if (stringPropertyName.equals("ParserThreadsCount"))
					{
						// A non-numeric value throws NumberFormatException, which is caught below,
						// so readIni reports failure and the constructor falls back to the default
						// and rewrites the file.
						m_ParserThreadsCount = Integer.valueOf(stringPropertyValue);
					}
				}
				stringLine = o_BufferedReader.readLine();
			}
		}
		catch (IOException | NumberFormatException e_IOException)
		{
			boolOK = false;
		}

		try
		{
			if (o_BufferedReader != null) o_BufferedReader.close();
		
			if (o_FileReaderIni != null) o_FileReaderIni.close();
		}
		catch (IOException e)
		{}
		
		return boolOK;
	}
	
	public final static Object s_SyncWriteIni = new Object();

	// write Method of the ParserManager-Ini
	public void writeIni()
	{
		// The static lock serializes writes from all instances, since they all use the same file
		// path.
		synchronized (s_SyncWriteIni)
		{
			File o_FileOutput = null;
			FileWriter o_FileWriter = null;
			BufferedWriter o_BufferedWriter = null;
		
			if (!m_LiveDBCloseSemaphore.enterWorkerSection()) return;
			
			try
			{
				o_FileOutput = new File(INIPATH + INIFILENAME);
				// Alte Datei löschen, wenn vorhanden!
				if (o_FileOutput.exists())
				{
					// The old file is deleted and recreated rather than truncated; if the deletion
					// fails, nothing is written and the existing file is kept.
					if (!o_FileOutput.delete())
					{
						m_LiveDBCloseSemaphore.leaveWorkerSection();
						return;
					}
				}
				o_FileOutput.createNewFile();
				if (!o_FileOutput.exists())
				{
					m_LiveDBCloseSemaphore.leaveWorkerSection();
					return;
				}
				
				o_FileWriter = new FileWriter(o_FileOutput);
				o_BufferedWriter = new BufferedWriter(o_FileWriter);
				
				String stringPropertyName = null;
				String stringPropertyValue = null;
				String stringLine = null;

				stringPropertyName = "ParserThreadsCount";
				stringPropertyValue = String.valueOf(m_ParserThreadsCount);
				stringLine = stringPropertyName + m_IniFieldSeperator + stringPropertyValue + m_IniFieldSeperator + "Amount of Parser-Threads, which handles incoming messages asynchronously" + m_IniLineSeperator;
				o_BufferedWriter.write(stringLine);

			}
			catch (IOException e)
			{}
			
			try
			{
				if (o_BufferedWriter != null) o_BufferedWriter.close();
		
				if (o_FileWriter != null) o_FileWriter.close();
			}
			catch (IOException e)
			{}
			
			m_LiveDBCloseSemaphore.leaveWorkerSection();
			return;
		}
	}

	
	public void close()
	{
		if (!m_LiveDBCloseSemaphore.enterCloseSection()) return;

		// Set before notifying, so woken parser threads see it and leave their loop instead of
		// waiting again.
		m_ParserThreadsExit = true;

		synchronized(m_SyncParserThreads)
		{
			m_SyncParserThreads.notifyAll();
		}

		Thread o_Thread = null;
		for (int intCount = m_ArrayListParserThreads.size(), intParserThread = 0; intParserThread < intCount; intParserThread++)
		{
			// Always takes the first entry, because each pass removes the thread it handled.
			o_Thread = m_ArrayListParserThreads.get(0);
			
			try
			{
				// A parser thread that calls close cannot join itself, so it is only removed from
				// the list.
				if (Thread.currentThread() != o_Thread)
				{
					// Waits up to 2000 ms per thread; a thread still running is interrupted, which
					// makes it return from its wait in run.
					o_Thread.join(2000);
		
					if (o_Thread.isAlive()) o_Thread.interrupt();
				}
				
				m_ArrayListParserThreads.remove(o_Thread);
			}
			catch (InterruptedException e)
			{
			}
		}

		if (m_ArrayListParserThreads != null) m_ArrayListParserThreads.clear();
		
		synchronized (m_SyncParserThreads)
		{
			m_ArrayListSocketsPending.clear();
			m_ArrayListSocketsInAction.clear();
		}
		
		m_LiveDBCloseSemaphore.leaveCloseSection();
	}
	
	protected void finalize() throws Throwable
	{
		super.finalize();
	}
	
	public void invokeParsing(LiveDBSocket p_LiveDBSocket)
	{
		if (p_LiveDBSocket == null) return;

		if (!m_LiveDBCloseSemaphore.enterWorkerSection()) return;
		
		synchronized (m_SyncParserThreads)
		{
			// Checking both lists keeps a socket that a thread is currently parsing from being
			// queued again; that thread re-queues it after the current message if more are
			// waiting.
			if (m_ArrayListSocketsPending.contains(p_LiveDBSocket) || (m_ArrayListSocketsInAction.contains(p_LiveDBSocket)))
			{
				m_LiveDBCloseSemaphore.leaveWorkerSection();
				return;
			}
			
			m_ArrayListSocketsPending.add(p_LiveDBSocket);

			m_LiveDBCloseSemaphore.leaveWorkerSection();
			m_SyncParserThreads.notifyAll();
		}
	}
	
	private LiveDBSocket getNextPendingLiveDBSocket()
	{
		if (!m_LiveDBCloseSemaphore.enterWorkerSection()) return null;

		LiveDBSocket o_LiveDBSocket;
		
		synchronized (m_SyncParserThreads)
		{
			if (m_ArrayListSocketsPending.size() == 0)
			{
				m_LiveDBCloseSemaphore.leaveWorkerSection();
				return null;
			}
			
			// FIFO: the oldest pending socket moves to the in-action list under the same lock, so
			// no other thread can take it.
			o_LiveDBSocket = m_ArrayListSocketsPending.get(0);
			m_ArrayListSocketsPending.remove(0);

			m_ArrayListSocketsInAction.add(o_LiveDBSocket);
		}
		
		m_LiveDBCloseSemaphore.leaveWorkerSection();
		return o_LiveDBSocket;
	}
	
	private void parseMessage(LiveDBSocket p_LiveDBSocket, Serializable p_Message)
	{
		if (p_LiveDBSocket == null) return;
		if (p_Message == null) return;
		
		if (!m_LiveDBCloseSemaphore.enterWorkerSection()) return;
		
		try
		{
			// Exceptions from message handling are reported on the socket itself, with
			// ERROR_MESSAGEPARSING followed by a space and the message's simple class name, so the
			// parser thread keeps running.
			LiveDBSocketChannelManagement.parseMessage(p_LiveDBSocket, p_Message);
		}
		catch (Exception e)
		{
			// Exceptions bei der Message-Behandlung
			p_LiveDBSocket.eventError(e, LiveDBSocketChannelManagement.ERROR_MESSAGEPARSING + " " + p_Message.getClass().getSimpleName());
		}
		
		m_LiveDBCloseSemaphore.leaveWorkerSection();
	}
	
	// LiveDBParserThread Thread-Methode 
	public void run()
	{
		Serializable o_Message = null;
		LiveDBSocket o_LiveDBSocket = null;

		while (!m_ParserThreadsExit)
		{
			// wait for pending sockets
			synchronized (m_SyncParserThreads)
			{
				try
				{
					// Waits only while nothing is pending; an interrupt, which close sends after
					// its join timeout, ends this thread.
					if (m_ArrayListSocketsPending.size() <= 0) m_SyncParserThreads.wait();
				}
				catch (InterruptedException e)
				{
					return;
				}
					
				// looking for exit
				if (m_ParserThreadsExit) continue;
					
				// fetch next socket
				o_LiveDBSocket = getNextPendingLiveDBSocket();
				// Another thread may have taken the socket after the same notify, so an empty
				// fetch just loops back to wait.
				if (o_LiveDBSocket == null) continue;
					
				// fetch messages from socket
				o_Message = o_LiveDBSocket.getNextIncomingMessage();
			}
				
			// message handling for socket
			if (o_Message != null)
			{
				parseMessage(o_LiveDBSocket, o_Message);
			}
				
			synchronized (m_SyncParserThreads)
			{
				m_ArrayListSocketsInAction.remove(o_LiveDBSocket);

				// Each turn handles one message and then re-queues the socket at the tail, so busy
				// sockets take turns. Example: with A holding 3 messages and B holding 1, pending
				// in that order, a single thread parses A, B, A, A.
				if (o_LiveDBSocket.getIncomingMessageSize() <= 0) o_LiveDBSocket = null;
			}

			// Called outside the lock, since invokeParsing takes m_SyncParserThreads and the close
			// semaphore itself.
			if (o_LiveDBSocket != null) invokeParsing(o_LiveDBSocket);
				
			o_LiveDBSocket = null;
		}
	}
}
