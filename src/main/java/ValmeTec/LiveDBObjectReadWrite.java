/*
 * Frames serializable objects over a non-blocking socket channel: each message is the configured
 * precode bytes, a four-byte length, then the payload. read and write are driven by selector
 * readiness. Each call does one step of a small state machine kept in the fields, so partial reads
 * and writes resume on the next call. Complete incoming payloads are deserialized, falling back to
 * the management's rare-byte interpreter, and handed to LiveDBSocketChannelManagement. Outgoing
 * objects are pulled from the LiveDBSocket one at a time. Each step runs inside the close
 * semaphore's worker section and re-arms its selector interest before leaving; close drops the
 * channel references.
 */
package ValmeTec;

import LiveDBSerializingPackage.LiveDBObjectDeserializing;
import LiveDBSerializingPackage.LiveDBObjectSerializing;

import BelmeRio.RareByteInterpreterInterface;

import TalbeNor.LiveDBSocketChannelManagement;
import TalbeNor.LiveDBSocketChannelMerger;

import MelviZa.LiveDBSocket;

import SynchronizationPackage.LiveDBCloseSemaphore;

import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

public class LiveDBObjectReadWrite {
	/**
	 * Size of the reusable read and write staging arrays; body transfers move at most this many
	 * bytes per channel call.
	 */
	public static int BYTEBUFFER_READWRITE_SIZE = 1024;
	/**
	 * Expected leading bytes of every frame, taken once from LiveDBSocketChannelManagement; null
	 * means frames carry only the length.
	 */
	private byte[] m_MessagePrecode = null;
	private int m_MessagePrecodeLength;
	private LiveDBSocketChannelMerger m_LiveDBSocketChannelMerger;
	private SocketChannel m_ClientSocketChannel;
	private boolean m_FlagChannelOK;
	/**
	 * Scratch array receiving the precode of an incoming header so it can be compared byte by byte
	 * with m_MessagePrecode.
	 */
	private byte[] m_InputMessagePrecode;
	private ByteBuffer m_ByteBufferInputMessageLength;
	private int m_InputMessageLength;
	private ByteBuffer m_ByteBufferInputMessage;
	/**
	 * Read phase: false while the header is being collected, true while the body buffer of
	 * m_InputMessageLength bytes is being filled.
	 */
	private boolean m_ByteBufferInputGotLength;
	private ByteBuffer m_ByteBuffer_Read;
	private ByteBuffer m_ByteBufferOutputMessage;
	private ByteBuffer m_ByteBufferOutputMessageLength;
	private int m_OutputMessageLength;
	/**
	 * Switches the write state from sending the header to sending the payload;
	 * m_boolIsWritingMessage marks that a message is in progress at all.
	 */
	private boolean m_ByteBufferOutputSendLength;
	private boolean m_boolIsWritingMessage;
	private int m_BytesWritten;
	private Serializable m_OutgoingMessage;
	private ByteBuffer m_ByteBuffer_Write;
	/**
	 * Set when m_ByteBuffer_Write is drained or not yet loaded, so the next body step copies the
	 * next chunk of payload into it.
	 */
	private boolean m_ByteBuffer_Write_Fill;
	private LiveDBCloseSemaphore m_LiveDBCloseSemaphore;

	public LiveDBObjectReadWrite(LiveDBSocketChannelMerger p_LiveDBSocketChannelMerger) {
		initMembers();
		if (p_LiveDBSocketChannelMerger == null)
			return;

		m_LiveDBSocketChannelMerger = p_LiveDBSocketChannelMerger;
		m_ClientSocketChannel = p_LiveDBSocketChannelMerger.getSocketChannel();
		// Only a non-null merger enables the channel; otherwise m_FlagChannelOK stays false and
		// read and write return at once.
		m_FlagChannelOK = true;
	}

	private void initMembers(){
		m_LiveDBCloseSemaphore = new LiveDBCloseSemaphore(this.getClass().getName());

		m_MessagePrecode = LiveDBSocketChannelManagement.getMessagePrecode();
		if (m_MessagePrecode == null)
		{
			m_InputMessagePrecode = null;
			m_MessagePrecodeLength = 0;
		}
		else
		{
			m_MessagePrecodeLength = m_MessagePrecode.length;
			m_InputMessagePrecode = new byte[m_MessagePrecodeLength];
		}
		byte[] o_ByteArrayRead = new byte[BYTEBUFFER_READWRITE_SIZE];
		m_ByteBuffer_Read = ByteBuffer.wrap(o_ByteArrayRead);

		// message header: precode followed by the int message length
		m_ByteBufferInputGotLength = false;
		m_InputMessageLength = 0;
		// With a 2-byte precode this buffer is 6 bytes: positions 0 and 1 hold the precode and 2
		// to 5 the int length; with no precode it holds only the 4 length bytes.
		m_ByteBufferInputMessageLength = ByteBuffer.allocate( Integer.BYTES + m_MessagePrecodeLength );
		m_ByteBufferInputMessageLength.clear();

		byte[] o_ByteArrayWrite = new byte[BYTEBUFFER_READWRITE_SIZE];
		m_ByteBuffer_Write = ByteBuffer.wrap(o_ByteArrayWrite);
		m_ByteBuffer_Write_Fill = false;

		m_boolIsWritingMessage = false;
		m_ByteBufferOutputSendLength = false;
		m_OutputMessageLength = 0;
		m_ByteBufferOutputMessageLength = ByteBuffer.allocate( Integer.BYTES + m_MessagePrecodeLength );
		m_ByteBufferOutputMessageLength.clear();
	}

	public void close(){
		// When enterCloseSection returns false nothing is cleared; once the references are null,
		// later read and write calls stop at their null checks.
		if (!m_LiveDBCloseSemaphore.enterCloseSection())
			return;

		m_LiveDBSocketChannelMerger = null;
		m_ClientSocketChannel = null;

		m_LiveDBCloseSemaphore.leaveCloseSection();
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	/**
	 * Selector entry points; each runs one step of read or write.
	 */
	public void selectorRead(){
		read();
	}

	public void selectorWrite(){
		write();
	}

	public void read() {
		int	intCountBytes = 0;
		// Fields are copied to locals so a close that nulls them mid-call does not change the
		// references this call works with.
		LiveDBSocketChannelMerger o_LiveDBSocketChannelMerger = m_LiveDBSocketChannelMerger;
		SocketChannel o_ClientSocketChannel = m_ClientSocketChannel;
		if (o_LiveDBSocketChannelMerger == null)
			return;
		if (o_ClientSocketChannel == null)
			return;
		if (!m_FlagChannelOK)
			return;

		LiveDBSocket o_LiveDBSocket = o_LiveDBSocketChannelMerger.getLiveDBSocket();
		if (o_LiveDBSocket != null)
			o_LiveDBSocket.setTimeStampReaction();

		// When enterWorkerSection refuses, no reading happens; every later exit calls
		// leaveWorkerSection to balance it.
		if (!m_LiveDBCloseSemaphore.enterWorkerSection())
			return;

		if (!o_ClientSocketChannel.isConnected()){
			System.err.println("LiveDBObjectReadWrite handleRead channel not connected");
			m_LiveDBCloseSemaphore.leaveWorkerSection();
			return;
		}

		// Only one phase runs per call: when the header completes, the body is first read on the
		// next read event.
		if (!m_ByteBufferInputGotLength)
		{
			try
			{
				o_LiveDBSocket = o_LiveDBSocketChannelMerger.getLiveDBSocket();
				if (o_LiveDBSocket != null)
					o_LiveDBSocket.setTimeStampReaction();

				try
				{
					// Non-blocking mode makes read return what is available instead of waiting; a
					// failure here is only printed and the read is still attempted.
					o_ClientSocketChannel.configureBlocking(false);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				// A read may fill only part of the header; the buffer keeps its position, so the
				// next call appends the rest.
				intCountBytes = o_ClientSocketChannel.read(m_ByteBufferInputMessageLength);
			}
			catch (Exception e)
			{
				skipRestBytes( o_ClientSocketChannel );
				LiveDBSocketChannelManagement.eventSelectorError(o_LiveDBSocketChannelMerger, e, LiveDBSocketChannelManagement.ERROR_MESSAGEREADING);
				m_FlagChannelOK = false;
				if (o_LiveDBSocketChannelMerger != null)
					LiveDBSocketChannelManagement.eventConnectionLost(o_LiveDBSocketChannelMerger);
				m_ByteBufferInputMessageLength.clear();
				m_LiveDBCloseSemaphore.leaveWorkerSection();
				return;
			}

			// A count of -1 means the peer closed the stream; the connection is reported lost and
			// the partial header is discarded.
			if (intCountBytes < 0)
			{
				m_FlagChannelOK = false;
				if (o_LiveDBSocketChannelMerger != null)
					LiveDBSocketChannelManagement.eventConnectionLost(o_LiveDBSocketChannelMerger);
				m_ByteBufferInputMessageLength.clear();
				m_LiveDBCloseSemaphore.leaveWorkerSection();
				return;
			}

			if ((intCountBytes > 0) && (m_ByteBufferInputMessageLength.position() == (Integer.BYTES + m_MessagePrecodeLength) ) )
			{
				m_ByteBufferInputMessageLength.flip();
				if (m_MessagePrecodeLength > 0)
					m_ByteBufferInputMessageLength.get(m_InputMessagePrecode);
				// The absolute getInt reads the big-endian length right after the precode,
				// regardless of where the relative get left the position.
				m_InputMessageLength = m_ByteBufferInputMessageLength.getInt(m_MessagePrecodeLength);
				m_ByteBufferInputMessageLength.clear();

				boolean boolPrecodeOK = true;
				if (m_MessagePrecodeLength > 0)
				{
					for ( int intByte = 0; intByte < m_MessagePrecodeLength; intByte++ )
					{
						if (m_InputMessagePrecode[intByte] != m_MessagePrecode[intByte])
						{
							boolPrecodeOK = false;
							break;
						}
					}
				}

				// A wrong precode or a length outside 1..MESSAGE_MAXLENGTH is reported as unknown;
				// the header is discarded and the following bytes are parsed as a new header.
				if (!boolPrecodeOK || (m_InputMessageLength <= 0) || (m_InputMessageLength > LiveDBSocketChannelManagement.MESSAGE_MAXLENGTH))
				{
					LiveDBSocketChannelManagement.selectorMessageReadUnknown(o_LiveDBSocketChannelMerger);
					LiveDBSocketChannelManagement.eventSelectorError(o_LiveDBSocketChannelMerger, new Exception("MessageLength out of bounds"), LiveDBSocketChannelManagement.ERROR_MESSAGEUNKNOWN);
					m_ByteBufferInputGotLength = false;
				}
				else
				{
					m_ByteBufferInputGotLength = true;
					m_ByteBufferInputMessage = ByteBuffer.allocate(m_InputMessageLength);
				}
			}
		}
		else if (m_ByteBufferInputGotLength)
		{
			try
			{
				o_LiveDBSocket = o_LiveDBSocketChannelMerger.getLiveDBSocket();
				if (o_LiveDBSocket != null)
					o_LiveDBSocket.setTimeStampReaction();

				m_ByteBuffer_Read.clear();
				// Caps the read at the body's remaining bytes so the following frame stays in the
				// channel; a 3000-byte body is read as 1024, 1024, then at most 952 bytes.
				if (m_ByteBufferInputMessage.remaining() < m_ByteBuffer_Read.capacity())
					m_ByteBuffer_Read.limit(m_ByteBufferInputMessage.remaining());

				intCountBytes = o_ClientSocketChannel.read(m_ByteBuffer_Read);
				if (intCountBytes > 0)
					m_ByteBufferInputMessage.put(m_ByteBuffer_Read.array(), 0, intCountBytes);
			}
			catch (Exception e)
			{
				skipRestBytes( o_ClientSocketChannel );
				LiveDBSocketChannelManagement.eventSelectorError(o_LiveDBSocketChannelMerger, e, LiveDBSocketChannelManagement.ERROR_MESSAGEREADING);
				m_FlagChannelOK = false;
				if (o_LiveDBSocketChannelMerger != null)
					LiveDBSocketChannelManagement.eventConnectionLost(o_LiveDBSocketChannelMerger);
				m_ByteBufferInputMessage.clear();
				m_ByteBufferInputMessage = null;
				m_ByteBufferInputGotLength = false;
				m_LiveDBCloseSemaphore.leaveWorkerSection();
				return;
			}

			if (intCountBytes < 0)
			{
				m_FlagChannelOK = false;
				if (o_LiveDBSocketChannelMerger != null)
					LiveDBSocketChannelManagement.eventConnectionLost(o_LiveDBSocketChannelMerger);
				m_ByteBufferInputMessage.clear();
				m_ByteBufferInputMessage = null;
				m_ByteBufferInputGotLength = false;
				m_LiveDBCloseSemaphore.leaveWorkerSection();
				return;
			}

			// Dispatch happens only when the body buffer holds exactly the announced length.
			if ((intCountBytes > 0) && (m_ByteBufferInputMessage.position() == m_InputMessageLength))
			{
				boolean boolValidBytes = false;
				try
				{
					Serializable o_Message = LiveDBObjectDeserializing.deserialize(m_ByteBufferInputMessage);
					if (o_LiveDBSocketChannelMerger != null)
						LiveDBSocketChannelManagement.selectorMessageRead(o_LiveDBSocketChannelMerger, o_Message, false);
					o_Message = null;
				}
				catch (Exception e)
				{
					try
					{
						// Fallback for payloads that are not serialized objects: a non-null
						// interpreter result is delivered with the flag true; a null result or an
						// exception counts as unknown.
						RareByteInterpreterInterface o_RareByteInterpreterInterface = LiveDBSocketChannelManagement.getRareByteInterpreter();
						if (o_RareByteInterpreterInterface != null)
						{
							Serializable o_Message = o_RareByteInterpreterInterface.convertBytesToObject(m_ByteBufferInputMessage);
							if (o_Message != null)
							{
								boolValidBytes = true;
								LiveDBSocketChannelManagement.selectorMessageRead(o_LiveDBSocketChannelMerger, o_Message, true);
							}
						}
					}
					catch (Exception e_RareByteInterpreter)
					{
						boolValidBytes = false;
					}
					if (!boolValidBytes)
					{
						LiveDBSocketChannelManagement.selectorMessageReadUnknown(o_LiveDBSocketChannelMerger);
						LiveDBSocketChannelManagement.eventSelectorError(o_LiveDBSocketChannelMerger, new Exception("Message is unknown"), LiveDBSocketChannelManagement.ERROR_MESSAGEUNKNOWN);
					}
				}

				// Whatever the dispatch outcome, the body buffer is released and reading returns
				// to the header phase.
				m_ByteBufferInputMessage.clear();
				m_ByteBufferInputMessage = null;
				m_ByteBufferInputGotLength = false;
			}
		}

		// Read interest is re-registered after every step so the selector keeps calling read.
		if (o_LiveDBSocketChannelMerger != null)
			o_LiveDBSocketChannelMerger.addChannelEventInterest(SelectionKey.OP_READ);

		m_LiveDBCloseSemaphore.leaveWorkerSection();
	}

	public void write() {
		int	intCountByte = 0;
		LiveDBSocketChannelMerger o_LiveDBSocketChannelMerger = m_LiveDBSocketChannelMerger;
		SocketChannel o_ClientSocketChannel = m_ClientSocketChannel;

		if (o_LiveDBSocketChannelMerger == null)
			return;
		if (o_ClientSocketChannel == null)
			return;
		if (!m_FlagChannelOK)
			return;

		if (!m_LiveDBCloseSemaphore.enterWorkerSection())
			return;

		if (!o_ClientSocketChannel.isConnected()){
			m_LiveDBCloseSemaphore.leaveWorkerSection();
			return;
		}

		LiveDBSocket o_LiveDBSocket = o_LiveDBSocketChannelMerger.getLiveDBSocket();
		if (o_LiveDBSocket == null)
		{
			m_LiveDBCloseSemaphore.leaveWorkerSection();
			return;
		}

		RareByteInterpreterInterface o_RareByteInterpreterInterface = o_LiveDBSocket.getRareByteInterpreterInterface();

		if (!m_boolIsWritingMessage)
		{
			m_OutgoingMessage = o_LiveDBSocket.getNextOutgoingMessage();
			if (m_OutgoingMessage == null)
			{
				m_LiveDBCloseSemaphore.leaveWorkerSection();
				return;
			}
			// Objects are encoded by the socket's own interpreter when it has one, otherwise by
			// standard serialization.
			if (o_LiveDBSocket.getRareByteInterpreterInterface() != null)
			{
				try
				{
					m_ByteBufferOutputMessage = o_RareByteInterpreterInterface.convertObjectToBytes(m_OutgoingMessage);
					// A null encoding drops this message; write interest is re-armed so the next
					// queued message is tried.
					if (m_ByteBufferOutputMessage == null)
					{
						m_boolIsWritingMessage = false;
						m_ByteBufferOutputSendLength = false;
						m_OutgoingMessage = null;
						m_BytesWritten = 0;
						o_LiveDBSocketChannelMerger.addChannelEventInterest( SelectionKey.OP_WRITE );
						LiveDBSocketChannelManagement.eventSelectorError(o_LiveDBSocketChannelMerger, new IllegalArgumentException("Message langth is 0"), LiveDBSocketChannelManagement.ERROR_MESSAGEWRITING );
						m_LiveDBCloseSemaphore.leaveWorkerSection();
						return;
					}
				}
				catch(Exception e)
				{
					LiveDBSocketChannelManagement.eventSelectorError(o_LiveDBSocketChannelMerger, e, LiveDBSocketChannelManagement.ERROR_MESSAGESERIALIZING );
					m_boolIsWritingMessage = false;
					m_ByteBufferOutputSendLength = false;
					m_OutgoingMessage = null;
					m_BytesWritten = 0;
					o_LiveDBSocketChannelMerger.addChannelEventInterest( SelectionKey.OP_WRITE );
					m_LiveDBCloseSemaphore.leaveWorkerSection();
					return;
				}
			}
			else
			{
				try
				{
					m_ByteBufferOutputMessage = LiveDBObjectSerializing.serialize(m_OutgoingMessage);
				}
				catch (IOException e)
				{
					m_boolIsWritingMessage = false;
					m_ByteBufferOutputSendLength = false;
					m_OutgoingMessage = null;
					m_BytesWritten = 0;
					o_LiveDBSocketChannelMerger.addChannelEventInterest( SelectionKey.OP_WRITE );
					LiveDBSocketChannelManagement.eventSelectorError(o_LiveDBSocketChannelMerger, e, LiveDBSocketChannelManagement.ERROR_MESSAGESERIALIZING );
					m_LiveDBCloseSemaphore.leaveWorkerSection();
					return;
				}
			}
			m_ByteBufferOutputMessage.rewind();
			m_boolIsWritingMessage = true;
			m_ByteBufferOutputSendLength = false;
			m_BytesWritten = 0;

			// The announced length is the payload buffer's capacity, and completion is measured
			// against it, so the whole backing buffer is treated as the payload.
			m_OutputMessageLength = m_ByteBufferOutputMessage.capacity();
			m_ByteBufferOutputMessageLength.clear();
			if (m_MessagePrecodeLength > 0)
				m_ByteBufferOutputMessageLength.put( m_MessagePrecode );
			m_ByteBufferOutputMessageLength.putInt( m_OutputMessageLength );
			// rewind sets the position to 0 and keeps the limit at the end of precode and length,
			// so the full header is sent.
			m_ByteBufferOutputMessageLength.rewind();
		}
		if (!m_ByteBufferOutputSendLength)
		{
			try
			{
				// The header may go out over several calls; its buffer keeps its position between
				// them.
				intCountByte = o_ClientSocketChannel.write(m_ByteBufferOutputMessageLength);
			}
			catch (Exception e)
			{
				LiveDBSocketChannelManagement.eventSelectorError(o_LiveDBSocketChannelMerger, e, LiveDBSocketChannelManagement.ERROR_MESSAGEWRITING );
				m_FlagChannelOK = false;
				if (o_LiveDBSocketChannelMerger != null)
					LiveDBSocketChannelManagement.eventConnectionLost(o_LiveDBSocketChannelMerger);
				m_ByteBufferOutputMessage = null;
				m_boolIsWritingMessage = false;
				m_LiveDBCloseSemaphore.leaveWorkerSection();
				return;
			}

			if ((intCountByte > 0) && (m_ByteBufferOutputMessageLength.position() == (Integer.BYTES + m_MessagePrecodeLength)))
			{
				m_ByteBufferOutputSendLength = true;
				m_ByteBufferOutputMessageLength.clear();
				// Forces the first payload chunk to be staged; the payload itself starts on the
				// next call.
				m_ByteBuffer_Write_Fill = true;
			}
		}
		else if (m_ByteBufferOutputSendLength)
		{
			try
			{
				// A new chunk is staged only once the previous one is fully written, so partial
				// writes resume from where the socket stopped.
				if ((m_ByteBuffer_Write.remaining() <= 0) || m_ByteBuffer_Write_Fill)
				{
					m_ByteBuffer_Write.clear();
					if (m_ByteBufferOutputMessage.remaining() < m_ByteBuffer_Write.capacity())
						m_ByteBuffer_Write.limit(m_ByteBufferOutputMessage.remaining());

					int intPosition = m_ByteBufferOutputMessage.position();
					// Copies straight from the payload's backing array, which leaves its position
					// unchanged, hence the manual advance; a buffer without an accessible array
					// throws and takes the error path below.
					m_ByteBuffer_Write.put(m_ByteBufferOutputMessage.array(), intPosition, m_ByteBuffer_Write.limit());
					m_ByteBufferOutputMessage.position(intPosition + m_ByteBuffer_Write.limit());
					m_ByteBuffer_Write.position(0);
					m_ByteBuffer_Write_Fill = false;
				}

				{
					intCountByte = o_ClientSocketChannel.write(m_ByteBuffer_Write);
					if (intCountByte > 0)
					{
						m_BytesWritten += intCountByte;
						// A 2500-byte payload goes out as chunks of 1024, 1024 and 452 bytes, each
						// possibly spread over several writes.
						if (m_ByteBuffer_Write.remaining() <= 0)
							m_ByteBuffer_Write_Fill = true;
					}
				}
			}
			catch (Exception e)
			{
				LiveDBSocketChannelManagement.eventSelectorError(o_LiveDBSocketChannelMerger, e, LiveDBSocketChannelManagement.ERROR_MESSAGEWRITING );
				m_FlagChannelOK = false;
				if (o_LiveDBSocketChannelMerger != null)
					LiveDBSocketChannelManagement.eventConnectionLost(o_LiveDBSocketChannelMerger);
				m_ByteBufferOutputSendLength = false;
				m_ByteBufferOutputMessage = null;
				m_boolIsWritingMessage = false;
				m_BytesWritten = 0;
				m_LiveDBCloseSemaphore.leaveWorkerSection();
				return;
			}

			// The running byte count is compared with the announced length; once equal, the object
			// is reported as written and the state is cleared for the next message.
			if ((intCountByte > 0) && (m_BytesWritten == m_OutputMessageLength))
			{
				LiveDBSocketChannelManagement.selectorMessageWritten(o_LiveDBSocketChannelMerger, m_OutgoingMessage);

				m_ByteBufferOutputSendLength = false;
				m_boolIsWritingMessage = false;
				m_ByteBufferOutputMessage.clear();
				m_ByteBufferOutputMessage = null;
				m_OutgoingMessage = null;
			}
		}

		// Write interest is re-armed even when idle or finished, so the selector returns here and
		// pulls the next outgoing message.
		if (o_LiveDBSocketChannelMerger != null)
			o_LiveDBSocketChannelMerger.addChannelEventInterest( SelectionKey.OP_WRITE );

		m_LiveDBCloseSemaphore.leaveWorkerSection();
	}

	/**
	 * Discards the bytes the socket reports as available after a read error. The parameter is only
	 * checked for null, and the field's channel is the one used. Exceptions are ignored so the
	 * error handling continues.
	 */
	private void skipRestBytes(SocketChannel p_SocketChannel )
	{
		if (p_SocketChannel == null)
			return;
		SocketChannel o_ClientSocketChannel = m_ClientSocketChannel;
		if (o_ClientSocketChannel == null)
			return;

		try
		{
			java.net.Socket o_Socket = o_ClientSocketChannel.socket();
			if (o_Socket != null)
			{
				java.io.InputStream o_InputStream = o_Socket.getInputStream();
				if (o_InputStream != null)
				{
					int intRestBytes = o_InputStream.available();
					o_InputStream.skip(intRestBytes);
				}
			}
		}
		catch (Exception eClear)
		{
		}
	}
}
