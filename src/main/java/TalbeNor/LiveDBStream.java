package TalbeNor;

import GUID.LiveDBUID;

import LiveDBSerializingPackage.LiveDBObjectDeserializing;
import LiveDBSerializingPackage.LiveDBObjectSerializing;

import BelmeRio.RareByteInterpreterInterface;

import SocketMessagePackage.LiveDBMessageStreamCancel;
import SocketMessagePackage.LiveDBMessageStreamConfirmation;
import SocketMessagePackage.LiveDBMessageStreamInfo;
import SocketMessagePackage.LiveDBMessageStreamPackage;

import MelviZa.LiveDBSocket;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;

public class LiveDBStream
{
	//Stream Data Type
	public static final int DATATYPE_UNKNOWN=0;
	public static final int DATATYPE_LIVEDBMESSAGEOBJECT=-1;
	
	//Min package size for Stream transfer
	public static final int PACKAGESIZE_MIN=512;
	//Max message package size for Stream transfer
	private static int PACKAGESIZE_MAX=1048576;
	
	private static int m_PackageSize=8192;

	
	private LiveDBSocket m_LiveDBSocket;
	private String m_ID;
	private int m_Priority;
	private int m_DataType;
	private long m_DataBytesCount;
	private long m_DataPosition;
	private boolean m_EndOfStream;
	private boolean m_Error;
	
	private OutputStream m_OutputStream;
	private InputStream m_InputStream;
	private boolean m_InternalHandled;
	
	private LiveDBMessageStreamInfo m_StreamInfo;
	
	private boolean m_IsConfirmed;
	private long m_ConfirmedPosition;
	private Object m_LastStreamObject;
	
	private LiveDBMessageStreamConfirmation m_StreamConfirmPackage;
	
	private boolean m_Canceled;
	private boolean m_TransferActive;
	private String m_Remark;
	private boolean m_IsOutgoing;
	
	/**
	 * Create an outgoing Stream from an InputStream.
	 */
	public static LiveDBStream createOutgoingStream(LiveDBSocket p_LiveDBSocket,InputStream p_InputStream,int p_DataType,int p_Priority,long p_DataBytesCount,String p_Remark)
	{
		if(p_LiveDBSocket==null)return null;
		if(p_InputStream==null)return null;
		LiveDBStream o_LiveDBStream=new LiveDBStream(p_LiveDBSocket,p_InputStream,p_DataType,p_Priority,p_DataBytesCount,p_Remark);
		p_LiveDBSocket.addOutgoingMessage(o_LiveDBStream);
		return o_LiveDBStream;
	}
	
	/**
	 * Create an outgoing Stream from a Serializable MessageObject.
	 * DataType=DATATYPE_UNKNOWN, DataBytesCount=0, Remark=""
	 */
	public static LiveDBStream createOutgoingStream(LiveDBSocket p_LiveDBSocket,Serializable p_MessageObject,int p_Priority)
	{
		if(p_LiveDBSocket==null)return null;
		if(p_MessageObject==null)return null;
		LiveDBStream o_LiveDBStream=new LiveDBStream(p_LiveDBSocket,p_MessageObject,DATATYPE_UNKNOWN,p_Priority,0,"");
		//An object that could not be serialized is not queued
		if(!o_LiveDBStream.getError())p_LiveDBSocket.addOutgoingMessage(o_LiveDBStream);
		return o_LiveDBStream;
	}

	//Create an outgoing Stream. MessageObject is either of type InputStream or of type Serializable or null.
	public LiveDBStream(LiveDBSocket p_LiveDBSocket,Object p_MessageObject,int p_DataType,int p_Priority,long p_DataBytesCount,String p_Remark)
	{
		initOutgoing();
		m_LiveDBSocket=p_LiveDBSocket;
		m_DataType=p_DataType;
		m_Priority=p_Priority;
		m_Remark=p_Remark;
		//If MessageObject is null, create a stream without data
		if(p_MessageObject==null)
		{
			m_OutputStream=null;
			m_DataBytesCount=0;
			return;
		}
		//The DataBytesCount is taken from the constructor argument
		m_DataBytesCount=p_DataBytesCount;
		//Create The InputStream
		if(p_MessageObject instanceof InputStream)
		{
			createInputStream((InputStream)p_MessageObject);
		}
		else
		{
			if(p_MessageObject instanceof Serializable)
			{
				createSerializableStream((Serializable)p_MessageObject);
			}
			else
			{
				m_DataType=DATATYPE_UNKNOWN;
				m_InputStream=null;
			}
		}
		m_StreamInfo=new LiveDBMessageStreamInfo(getID(),getPriority(),getInternalHandled(),getDataType(),getDataBytesCount(),getRemark());
	}
	
	private void initOutgoing()
	{
		m_IsOutgoing=true;
		m_ID=LiveDBUID.getUID();
		m_EndOfStream=false;
		m_Error=false;
		m_DataPosition=0;
		m_Canceled=false;
		m_TransferActive=false;
		m_Remark=null;
		m_ConfirmedPosition=-1;
		m_InternalHandled=false;
	}
	
	//Create from Serializable
	private void createSerializableStream(Serializable p_MessageObject)
	{
		//The object is serialized first to know the stream length
		m_DataType=DATATYPE_LIVEDBMESSAGEOBJECT;
		m_InputStream=null;
		m_DataBytesCount=0;
		LiveDBSocket o_LiveDBSocket=m_LiveDBSocket;
		if(o_LiveDBSocket==null)return;
		//Generate ByteBuffer for a Messageobject
		ByteBuffer o_ByteBuffer;
		//Use Rare Byte Interpreter to convert the MessageObject into a Bytebuffer if we have a Rare Byte Interpreter
		if(o_LiveDBSocket.getRareByteInterpreterInterface()!=null)
		{
			RareByteInterpreterInterface o_RareByteInterpreterInterface=o_LiveDBSocket.getRareByteInterpreterInterface();
			//Serialize Object
			o_ByteBuffer=o_RareByteInterpreterInterface.convertObjectToBytes(p_MessageObject);
			if(o_ByteBuffer==null)return;
		}
		else
		{
			//Serialize Object
			try
			{
				o_ByteBuffer=LiveDBObjectSerializing.serialize(p_MessageObject);
			}
			catch(Exception e)
			{
				m_Error=true;
				o_LiveDBSocket.eventError(e,LiveDBSocketChannelManagement.ERROR_MESSAGESERIALIZING);
				return;
			}
		}
		//The whole Object is in one ByteBuffer, which becomes the InputStream
		m_DataBytesCount=o_ByteBuffer.limit();
		m_InputStream=new ByteArrayInputStream(o_ByteBuffer.array());
		m_InternalHandled=true;
	}
	
	//Create from InputStream
	private void createInputStream(InputStream p_InputStream)
	{
		m_InputStream=p_InputStream;
	}
	
	public InputStream getInputStream()
	{
		return m_InputStream;
	}
	
	public void selectorConfirmObject(LiveDBMessageStreamConfirmation p_StreamConfirmObject)
	{
		if(p_StreamConfirmObject==null)return;
	}
	
	public boolean parseConfirmObject(LiveDBMessageStreamConfirmation p_StreamConfirmObject)
	{
		boolean boolClosed=false;
		boolean boolConfirmedAll=false;
		LiveDBSocket o_LiveDBSocket=m_LiveDBSocket;
		//Update the Stream in the position
		m_ConfirmedPosition=p_StreamConfirmObject.getDataPosition();
		//State the Confirmation
		m_IsConfirmed=true;
		//If this is the Last Confirmation
		if(m_EndOfStream)
		{
			if(p_StreamConfirmObject.getDataPosition()==m_DataPosition)
			{
				boolConfirmedAll=true;
			}
		}
		//If this is the last Confirmation or We have got a Cancel (or Error)
		if(boolConfirmedAll||m_Canceled||m_Error)
		{
			if(m_Canceled||m_Error)m_ConfirmedPosition=0;
			if(o_LiveDBSocket!=null)o_LiveDBSocket.removeOutgoingMessage(this);
			close();
			boolClosed=true;
		}
		if(o_LiveDBSocket!=null)
		{
			//Select ready to write
			LiveDBSocketChannelMerger o_LiveDBSocketChannelMerger=o_LiveDBSocket.getLiveDBSocketChannelMerger();
			if(o_LiveDBSocketChannelMerger!=null)o_LiveDBSocketChannelMerger.addChannelEventInterest(SelectionKey.OP_WRITE);
		}
		//Return TRUE if the Stream was closed
		return boolClosed;
	}
	
	//Get the last ConfirmedPosition (between -1 and DataBytesCount)
	public long getDataPositionConfirmed()
	{
		return m_ConfirmedPosition;
	}
	
	//Returns the next object to send for this outgoing Stream, or null if there is nothing to send now
	public Object getNextOutgoingStreamObject()
	{
		LiveDBSocket o_LiveDBSocket=m_LiveDBSocket;
		//If we have no InputStream, we are done with this Stream and will not find NextOut-object
		if(m_InputStream==null)
		{
			m_EndOfStream=true;
			return null;
		}
		//If we need to Initiate the Stream
		if(!m_TransferActive)
		{
			if(o_LiveDBSocket!=null)
			{
				m_TransferActive=true;
				//Save the Header as the Last Package sent
				m_LastStreamObject=m_StreamInfo;
				//Reset/Updated parameters
				m_DataPosition=0;
				m_IsConfirmed=false;
				return m_StreamInfo;
			}
			return null;
		}
		//Wait for Confirmation of the Last transferred Package or a Cancel 
		if((!m_IsConfirmed)&&(!m_Canceled)&&(!m_Error))return null;
		//Abort if Error
		if(m_Error)
		{
			if(o_LiveDBSocket!=null)
			{
				o_LiveDBSocket.removeOutgoingMessage(this);
				close();
				o_LiveDBSocket.notifyListeners_ParseMessageOutgoingStreamEnd(this,false,m_Canceled,m_Error,"");
			}
			return null;
		}
		//Create New Package
		LiveDBMessageStreamPackage o_StreamPackage=new LiveDBMessageStreamPackage(m_ID,m_DataPosition,m_PackageSize);
		//Abort if Canceled, no need to send more
		if(m_Canceled)
		{
			o_StreamPackage.setCanceled(m_Canceled);
			m_LastStreamObject=o_StreamPackage;
			return o_StreamPackage;
		}
		//If the last Package is not confirmed yet, send it again
		if(m_DataPosition>m_ConfirmedPosition)
		{
			m_IsConfirmed=false;
			return m_LastStreamObject;
		}
		//Nothing more to read after the end of the stream
		if(m_EndOfStream)return null;
		//Read Data from the InputStream
		m_DataPosition+=o_StreamPackage.readStream(m_InputStream);
		if(o_StreamPackage.getEndOfStream())m_EndOfStream=true;
		if(o_StreamPackage.getError())m_Error=true;
		m_LastStreamObject=o_StreamPackage;
		m_IsConfirmed=false;
		return o_StreamPackage;
	}
	
	public static LiveDBStream createIncomingStream(LiveDBSocket p_LiveDBSocket,LiveDBMessageStreamInfo p_StreamInfo,OutputStream p_OutputStream)
	{
		if(p_LiveDBSocket==null)return null;
		if(p_StreamInfo==null)return null;
		LiveDBStream o_LiveDBStream=new LiveDBStream(p_LiveDBSocket,p_StreamInfo,p_OutputStream);
		p_LiveDBSocket.addIncomingStream(o_LiveDBStream);
		return o_LiveDBStream;
	}
	
	//OutputStream can by NULL if StreamType = DATATYPE_LIVEDBMESSAGEOBJECT which will hold data internally as an ByteArrayOutputStream
	public LiveDBStream(LiveDBSocket p_LiveDBSocket,LiveDBMessageStreamInfo p_StreamInfo,OutputStream p_OutputStream)
	{
		initIncoming();
		m_LiveDBSocket=p_LiveDBSocket;
		if(p_StreamInfo!=null)
		{
			m_ID=p_StreamInfo.getStreamID();
			m_DataType=p_StreamInfo.getDataType();
			m_DataBytesCount=p_StreamInfo.getDataBytesCount();
			m_Priority=p_StreamInfo.getPriority();
			m_Remark=p_StreamInfo.getRemark();
		}
		//If we want to transfer it interanly, dont use the given OutputStream
		if((m_DataType==DATATYPE_LIVEDBMESSAGEOBJECT)&&(m_OutputStream==null))
		{
			m_OutputStream=new ByteArrayOutputStream();
			m_InternalHandled=true;
		}
		else
		{
			//Save the Given OutputStream
			m_OutputStream=p_OutputStream;
		}
		//Create The StreamInfo
		m_StreamInfo=new LiveDBMessageStreamInfo(getID(),getPriority(),getInternalHandled(),getDataType(),getDataBytesCount(),getRemark());
		//Create the StreamConfirmPackage
		m_StreamConfirmPackage=new LiveDBMessageStreamConfirmation(m_ID,0);
	}
	
	private void initIncoming()
	{
		m_IsOutgoing=false;
		m_ID="";
		m_DataType=DATATYPE_UNKNOWN;
		m_DataBytesCount=0;
		m_Priority=0;
		m_Remark=null;
		m_InternalHandled=false;
		m_DataPosition=0;
		m_Canceled=false;
	}
	
	//Get the StreamConfirmPackage updated with the current data position
	public LiveDBMessageStreamConfirmation getStreamConfirmPackage()
	{
		m_StreamConfirmPackage.setDataPosition(m_DataPosition);
		return m_StreamConfirmPackage;
	}
	
	//Select the incoming StreamPackage
	public void selectorIncomingStreamPackage(LiveDBMessageStreamPackage p_StreamPackage)
	{
		if(p_StreamPackage==null)return;
		if(p_StreamPackage.getCanceled())return;
		if(p_StreamPackage.getError())return;
	}
	
	public void parseIncomingStreamPackage(LiveDBMessageStreamPackage p_StreamPackage)
	{
		if(p_StreamPackage==null)return;
		LiveDBSocket o_LiveDBSocket=m_LiveDBSocket;
		//A package sent again (after a reconnect or a repeated confirmation) that does not continue the data is only confirmed, and ends nothing
		if((!p_StreamPackage.getCanceled())&&(!p_StreamPackage.getError())&&(p_StreamPackage.getDataPosition()-p_StreamPackage.getDataLengthValid()!=m_DataPosition))
		{
			p_StreamPackage.setEndOfStream(false);
			if(o_LiveDBSocket!=null)o_LiveDBSocket.addOutgoingMessage(getStreamConfirmPackage());
			return;
		}
		//Get StreamData
		m_DataPosition+=p_StreamPackage.getDataLengthValid();
		//Write StreamData to OutputStream
		if(m_OutputStream!=null)
		{
			if(p_StreamPackage.getDataLengthValid()>0)
			{
				try
				{
					m_OutputStream.write(p_StreamPackage.getDataBytes(),0,p_StreamPackage.getDataLengthValid());
				}
				catch(Exception e)
				{
					m_Error=true;
					LiveDBSocketChannelManagement.eventError(e,LiveDBSocketChannelManagement.ERROR_STREAMREAD_WRITEOUTPUTBUFFER);
				}
			}
		}
		//Call for a confirmation of this Package
		if(o_LiveDBSocket!=null)
		{
			o_LiveDBSocket.addOutgoingMessage(getStreamConfirmPackage());
		}
		if(p_StreamPackage.getEndOfStream())m_EndOfStream=true;
		if(p_StreamPackage.getError())m_Error=true;
		if(p_StreamPackage.getCanceled())m_Canceled=true;
		//If this is the last Package, finish up
		if(m_EndOfStream)
		{
			if((m_OutputStream!=null)&&(m_OutputStream instanceof ByteArrayOutputStream))
			{
				if(m_InternalHandled&&(m_DataType==DATATYPE_LIVEDBMESSAGEOBJECT))
				{
					try
					{
						//Deliver the MessageObject to the socket instead of through the OutputStream
						m_OutputStream.flush();
						//Extract bytes
						ByteArrayOutputStream o_ByteArrayOutputStream=(ByteArrayOutputStream)m_OutputStream;
						byte[] o_ByteArray=o_ByteArrayOutputStream.toByteArray();
						Serializable o_MessageObject;
						//Convert Byte[] to MessageObject
						RareByteInterpreterInterface o_RareByteInterpreterInterface=null;
						if(o_LiveDBSocket!=null)o_RareByteInterpreterInterface=o_LiveDBSocket.getRareByteInterpreterInterface(); 
						if(o_RareByteInterpreterInterface!=null)
						{
							//Unserialize the Object with the RareByteInterpreter
							ByteBuffer o_ByteBuffer=ByteBuffer.wrap(o_ByteArray);
							o_MessageObject=o_RareByteInterpreterInterface.convertBytesToObject(o_ByteBuffer);
						}
						else
						{
							//Deserialize Object
							o_MessageObject=LiveDBObjectDeserializing.deserialize(o_ByteArray);
						}
						if(o_LiveDBSocket!=null)o_LiveDBSocket.addIncomingMessage(o_MessageObject);
					}
					catch(Exception e)
					{
						if(o_LiveDBSocket!=null)
						{
							o_LiveDBSocket.eventError(e,LiveDBSocketChannelManagement.ERROR_MESSAGEDESERIALIZING);
						}
					}
				}
			}
		}
		//Remove the Stream if Ended
		if(o_LiveDBSocket!=null)
		{
			if(m_Error)
			{
				o_LiveDBSocket.removeIncomingStream(this);
				close();
			}
			else if(m_Canceled)
			{
				o_LiveDBSocket.removeIncomingStream(this);
				close();
			}
			else if(m_EndOfStream)
			{
				o_LiveDBSocket.removeIncomingStream(this);
				close();
			}
		}
	}
	
	public OutputStream getOutputStream()
	{
		return m_OutputStream;
	}
	
	public void close()
	{
		try
		{
			if(m_InputStream!=null)m_InputStream.close();
			if(m_OutputStream!=null)
			{
				m_OutputStream.flush();
				m_OutputStream.close();
			}
		}
		catch(Exception e)
		{
			m_Error=true;
			LiveDBSocketChannelManagement.eventError(e,m_IsOutgoing?LiveDBSocketChannelManagement.ERROR_STREAMWRITE_READINPUTBUFFER:LiveDBSocketChannelManagement.ERROR_STREAMREAD_WRITEOUTPUTBUFFER);
		}
		m_EndOfStream=true;
		m_LiveDBSocket=null;	
	}
	
	public String getID()
	{
		return m_ID;
	}
	
	public boolean setDataType(int p_DataType)
	{
		if(p_DataType<0)return false;
		if(m_DataType==DATATYPE_LIVEDBMESSAGEOBJECT)return false;
		m_DataType=p_DataType;
		return true;
	}
	
	public int getDataType()
	{
		return m_DataType;
	}
	
	public long getDataBytesCount()
	{
		return m_DataBytesCount;
	}
	
	public long getDataPosition()
	{
		return m_DataPosition;
	}
	
	public int getPriority()
	{
		return m_Priority;
	}
	
	public boolean getEndOfStream()
	{
		return m_EndOfStream;
	}
	
	public boolean getError()
	{
		return m_Error;
	}
	
	public void cancel(String p_Cause)
	{
		if(p_Cause==null)p_Cause="";
		LiveDBSocket o_LiveDBSocket=m_LiveDBSocket;
		if(m_Canceled||m_EndOfStream||m_Error)return;
		m_Canceled=true;
		m_IsConfirmed=true;
		//Removing the Stream from the socket lists
		if(m_IsOutgoing)
		{
			if(o_LiveDBSocket!=null)
			{
				//Tell the other side with a canceled package, queued ahead of the streams
				LiveDBMessageStreamPackage o_StreamPackage=new LiveDBMessageStreamPackage(m_ID,m_DataPosition,0);
				o_StreamPackage.setCanceled(true);
				o_LiveDBSocket.addOutgoingMessage(o_StreamPackage);
				o_LiveDBSocket.removeOutgoingMessage(this);
				close();
				o_LiveDBSocket.notifyListeners_ParseMessageOutgoingStreamEnd(this,false,m_Canceled,m_Error,p_Cause);
				//Select ready to write
				LiveDBSocketChannelMerger o_LiveDBSocketChannelMerger=o_LiveDBSocket.getLiveDBSocketChannelMerger();
				if(o_LiveDBSocketChannelMerger!=null)o_LiveDBSocketChannelMerger.addChannelEventInterest(SelectionKey.OP_WRITE);
			}
		}
		else
		{
			//Send a Cancel statement to the other side
			if(o_LiveDBSocket!=null)
			{
				LiveDBMessageStreamCancel o_LiveDBMessageStreamCancel=new LiveDBMessageStreamCancel(m_ID,p_Cause);
				o_LiveDBSocket.addOutgoingMessage(o_LiveDBMessageStreamCancel);
				o_LiveDBSocket.removeIncomingStream(this);
				close();
				o_LiveDBSocket.notifyListeners_ParseMessageIncomingStreamEnd(this,false,m_Canceled,m_Error,p_Cause);
			}
		}
	}
	
	public boolean getCanceled()
	{
		return m_Canceled;
	}
	
	public String getRemark()
	{
		return m_Remark;
	}
	
	public LiveDBMessageStreamInfo getStreamInfo()
	{
		return m_StreamInfo;
	}
	
	public boolean getInternalHandled()
	{
		return m_InternalHandled;
	}
	
	public static int setPackageSize(int p_PackageSize)
	{
		if(p_PackageSize<PACKAGESIZE_MIN)m_PackageSize=PACKAGESIZE_MIN;
		else if(p_PackageSize>PACKAGESIZE_MAX)m_PackageSize=PACKAGESIZE_MAX;
		else m_PackageSize=p_PackageSize;
		return m_PackageSize;
	}
	
	public static int getPackageSize()
	{
		return m_PackageSize;
	}
	
	public static int setPackageSizeMax(int p_PackageSize)
	{
		if(p_PackageSize<PACKAGESIZE_MIN)PACKAGESIZE_MAX=PACKAGESIZE_MIN;
		else PACKAGESIZE_MAX=p_PackageSize;
		return PACKAGESIZE_MAX;
	}
	
	public static int getPackageSizeMax()
	{
		return PACKAGESIZE_MAX;
	}
}
