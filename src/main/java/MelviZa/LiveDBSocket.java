package MelviZa;

import GUID.LiveDBUID;

import BelmeRio.RareByteInterpreterInterface;

import TalbeNor.LiveDBAdminThread;
import TalbeNor.LiveDBSocketChannelManagement;
import TalbeNor.LiveDBSocketChannelMerger;
import TalbeNor.LiveDBStream;

import SocketMessagePackage.LiveDBConnectionDescription;
import SocketMessagePackage.LiveDBMessageServerClose;
import SocketMessagePackage.LiveDBMessageSocketClose;
import SocketMessagePackage.LiveDBMessageSocketHandshake;
import SocketMessagePackage.LiveDBMessageStreamCancel;
import SocketMessagePackage.LiveDBMessageStreamConfirmation;
import SocketMessagePackage.LiveDBMessageStreamInfo;
import SocketMessagePackage.LiveDBMessageStreamPackage;

import SynchronizationPackage.LiveDBCloseSemaphore;

import java.io.InputStream;
import java.io.Serializable;
import java.nio.channels.SelectionKey;
import java.util.ArrayList;

/**
 * Die Klasse LiveDBSocket stellt für Clients und Server einen Socket zur
 * Kommunikation via LiveDB zur Verfügung. Dabei finden alle
 * Netzwerkoperationen, Auf- und Abbau in der Klasse
 * LiveDBSocketChannelManagement statt. Für Benutzer ist diese Klasse die
 * eigentliche Schnittstelle zur Kommunikation. LiveDBSocket Objekte
 * können Nachrichten empfangen (evtl als Streams) und Nachrichten versenden (auch
 * als LiveDBStream); ausgehende Streams werden für das Versenden
 * nach Priorität sortiert. Dafuer wird von nahezu
 * allen Funktionen auch eine Synchronisation verwendet.
 */

public class LiveDBSocket{
  /** Wartezeit [ms] auf einen Handschlag */
  public    static int                   TIME_WAITFORHANDSHAKE      =20000;
  /** Eindeutige ID des Sockets */
  private   String                       m_ID                        =null;
  /** Eigenschaften des Sockets */
  private   LiveDBConnectionDescription   m_LiveDBConnectionDescription =null;
  /** Objekt zum Verwalten des LiveDBSocketChannels */
  private   LiveDBSocketChannelMerger    m_LiveDBSocketChannelMerger =null;
  /** Status des Sockets */
  private   int                          m_ConnectionStatus         =LiveDBSocketChannelManagement.CONNECTION_CLOSE;
  /** Zeitpunkt des Verbindungsverlustes */
  private   long                         m_ConnectionLostTime       =0;

  /** Liste von Nachrichten die darauf warten gesendet zu werden. */
  private   ArrayList<Object>            m_OutgoingMessageObjects    =null;
  /** Liste von Nachrichten die darauf warten empfangen zu werden. */
  private   ArrayList<Serializable>      m_IncomingMessages          =null;
  /** Empfangene LiveDBStreams */
  private   ArrayList<LiveDBStream>      m_IncomingStreams           =null;
  /** Anzahl der noch zu sendenden Streams */
  private   int                  m_OutgoingStreamCount       =0;

  /** LiveDBSocket oder LiveDBServerSocket-Listener des LiveDBSocket */
  private   ArrayList<LiveDBSocketListener> m_LiveDBSocketListeners     =null;
  /** Objekt-Interface zum kodierung/dekodierung mittels ByteRare */
  private   RareByteInterpreterInterface m_RareByteInterpreterInterface =null;
  /** Zeigt an, ob das Handschlagpackage eingetroffen ist */
  private   boolean                      m_HandshakeConfirmed        =false;
  /** Zeitstempel der letzten Aktion */
  private   long                         m_TimeLastReaction          =0;
  /** Semaphore fuer Arbeits- und Schliessabschnitte des Sockets */
  private   LiveDBCloseSemaphore         m_LiveDBCloseSemaphore            =null;

  /** Listeners Liste */
  private   final Object                 m_SyncListeners             =new Object();
  /** Outgoing Liste */
  private   final Object                 m_SyncOutgoing              =new Object();
  /** Incoming Liste */
  private   final Object                 m_SyncIncoming             =new Object();
  /** Auf die Ergebnisinformationen zum aufgebauten Connect warten */
  private   final Object                 m_SyncWaitHandshake        =new Object();
  /** Zeigt an, ob der Handschlag bereits abgearbeitet wurde */
  private   boolean                      m_HandshakeHandled         =false;
  /** Referenz auf dieses Objekt */
  private   LiveDBSocket                     m_SelfReference          =null;
  
  /** Constructor of LiveDBSocket
   * @param p_LiveDBConnectionDescription Connectionparmeter-Object for connect of the client to the server */
  public LiveDBSocket(LiveDBConnectionDescription p_LiveDBConnectionDescription){
    this(null,p_LiveDBConnectionDescription);
  }

  /** Constructor of LiveDBSocket
   * @param p_ID globale ID for recursive transmitting 
   * @param p_LiveDBConnectionDescription Connectionparmeter-Object for connect of the client to the server */
  public LiveDBSocket(String p_ID,LiveDBConnectionDescription p_LiveDBConnectionDescription){
    // Runs before the id is set. The lost time starts at -1, meaning no connection loss.
    initMembers();
    this.m_SelfReference             =this;
    if(p_ID!=null)
      this.m_ID                      =p_ID;
    else{
      // Without a given id, a new one is drawn from LiveDBUID. A given id is kept as is, so
      // several sockets can share it.
      LiveDBUID.restart();
      this.m_ID                      =LiveDBUID.getUID();
    }
    // The socket keeps its own description. connect later writes the local port into it.
    this.m_LiveDBConnectionDescription =p_LiveDBConnectionDescription.clone(this.m_LiveDBConnectionDescription);
  }
      
  /** InitiateMethode der Klassenmember */
  private void initMembers(){
    this.m_LiveDBCloseSemaphore        =new LiveDBCloseSemaphore(this.getClass().getName());
    this.m_ConnectionStatus        =LiveDBSocketChannelManagement.CONNECTION_CLOSE;
    // -1 means no connection loss recorded, and getConnectionLostDate returns it as is.
    this.m_ConnectionLostTime      =-1;
    this.m_LiveDBSocketChannelMerger =null;
    this.m_OutgoingMessageObjects     =new ArrayList<Object>();
    this.m_IncomingMessages               =new ArrayList<Serializable>();
    this.m_IncomingStreams         =new ArrayList<LiveDBStream>();
    this.m_OutgoingStreamCount         =0;
    this.m_LiveDBSocketListeners         =new ArrayList<LiveDBSocketListener>();
    this.m_HandshakeConfirmed      =false;
  }
  
  @Override
  protected void finalize() throws Throwable{
    super.finalize();
  }

  /** Schliessen und Uebertragungen abbrechen und loeschen */
  public void close(){
    Runnable o_Runnable=new Runnable(){
      public void run(){
        handleClose();
      }
    };
    // handleClose always runs on the admin thread when one exists. It runs inline if the caller
    // already is that thread, or if there is no admin thread. Otherwise it is only queued, and
    // close() returns before the socket is closed.
    LiveDBAdminThread o_LiveDBAdminThread=LiveDBSocketChannelManagement.getLiveDBAdminThread();
    if(o_LiveDBAdminThread!=null){
      if(Thread.currentThread()==o_LiveDBAdminThread.getThread())
        o_Runnable.run();
      else
        o_LiveDBAdminThread.addRunnable(o_Runnable);
    }else
      o_Runnable.run();
  }
  
  /** LiveDBSocket schliessen und alle bestehenden LiveDBStreams abbrechen und auf NULL setzen */
  public void handleClose(){
    // Every public entry point uses this pattern: if the worker section cannot be entered, the
    // method returns at once with null, false, 0 or no effect.
    if(this.m_LiveDBCloseSemaphore.enterWorkerSection()==false)
      return;
    // Statuses 2 and 3 count as connected, the same as in isConnected. A connected socket is
    // closed through channel management. Only otherwise are the resources released here. The
    // worker section is left before either path.
    switch(this.m_ConnectionStatus){
      case LiveDBSocketChannelManagement.CONNECTION_CONNECT:
      case LiveDBSocketChannelManagement.CONNECTION_RECONNECT:{
        this.m_LiveDBCloseSemaphore.leaveWorkerSection();
        LiveDBSocketChannelManagement.actionCloseLiveDBSocket(this);
      }break;
      default:{
        this.m_LiveDBCloseSemaphore.leaveWorkerSection();
        this.setHandshakeConfirmed(false);
        // Returns if the close section cannot be entered.
        if(this.m_LiveDBCloseSemaphore.enterCloseSection()==false)
          return;
        this.closeMessages();
        // The merger is detached from this socket before it is closed.
        if(this.m_LiveDBSocketChannelMerger!=null){
          this.m_LiveDBSocketChannelMerger.setLiveDBSocket(null);
          this.m_LiveDBSocketChannelMerger.close();
        } 
        if(this.m_LiveDBSocketListeners!=null){
          // Listeners get status 0 before the list is cleared and dropped. After this the lists
          // are null, so the add and get methods that check for null do nothing or return empty
          // results.
          this.notifyListeners_ConnectionStatus(LiveDBSocketChannelManagement.CONNECTION_CLOSE);
          synchronized(this.m_SyncListeners){
            this.m_LiveDBSocketListeners.clear();
            this.m_LiveDBSocketListeners=null;
          }
        }
        synchronized(this.m_SyncOutgoing){
          this.m_OutgoingMessageObjects=null;
        }
        this.m_LiveDBSocketChannelMerger=null;
        synchronized(this.m_SyncIncoming){
          this.m_IncomingMessages             =null;
          this.m_IncomingStreams       =null;
        }
        this.m_LiveDBCloseSemaphore.leaveCloseSection();
      }break;
    }
  }
  
  /** Close all incoming and outgoing messages (stream-messages are canceled) */
  public void closeMessages(){
    //--- Close Streams ---
    if(this.m_IncomingStreams!=null)
    synchronized(this.m_SyncIncoming){
      if(this.m_IncomingStreams!=null){
        for(int intMessage=0;intMessage<this.m_IncomingStreams.size();intMessage++){
          LiveDBStream o_LiveDBStream=this.m_IncomingStreams.get(intMessage);
          o_LiveDBStream.cancel("Close Socket");
        }
        this.m_IncomingStreams.clear();
      }
    }
    synchronized(this.m_SyncOutgoing){
      if(this.m_OutgoingMessageObjects!=null){
        // Outgoing streams are gathered first and canceled in a second pass, so cancel never runs
        // while the index loop walks the queue. The queue is then emptied and the stream count
        // reset to 0.
        ArrayList<LiveDBStream> o_LiveDBStreams =new ArrayList<LiveDBStream>();
        int intStream;
        for(int intMessage=0;intMessage<this.m_OutgoingMessageObjects.size();intMessage++){
          Object o_Message=this.m_OutgoingMessageObjects.get(intMessage);
          if(o_Message instanceof LiveDBStream){
            o_LiveDBStreams.add((LiveDBStream)o_Message);
          }
        }
        for(intStream=0;intStream<o_LiveDBStreams.size();intStream++){
          LiveDBStream o_LiveDBStream=o_LiveDBStreams.get(intStream);
          o_LiveDBStream.cancel("Close Socket");
        }
        this.m_OutgoingMessageObjects.clear();
        this.m_OutgoingStreamCount          =0;
      }
    }
    synchronized(this.m_SyncIncoming){
      if(this.m_IncomingMessages!=null){
        this.m_IncomingMessages.clear();
      }
    }
  }

  /** set the reference to an InterpreterInterface for this connection 
   * @param p_RareByteInterpreterInterface Object with Methods for Read and Write for interpreting Messages*/
  public void setRareByteInterpreter(RareByteInterpreterInterface p_RareByteInterpreterInterface){
    this.m_RareByteInterpreterInterface=p_RareByteInterpreterInterface;
  }
  
  /** get the reference to an InterpreterInterface for this connection 
   * @return Object with Methods for Read and Write for interpreting Messages*/
  public RareByteInterpreterInterface getRareByteInterpreterInterface(){
    return this.m_RareByteInterpreterInterface;
  }
  
  /** is Rare-Mode enabled
   * @return true, if an interpreter is set*/
  public boolean isUsingRareByte(){
    if(this.m_RareByteInterpreterInterface==null)
      return false;
    else
      return true;
  }
      
  /** get the unique id of this socket
   * @return id of this socket*/
  public String getID(){
    return this.m_ID;
  }

  /** connect this socket, if not yet connected
   * @param p_LocalPort Source Port */
  public void connect(int p_LocalPort){
    if(this.m_LiveDBCloseSemaphore.enterWorkerSection()==false)
      return;
    // An already connected socket ignores the call, and the local port is left unchanged.
    if(this.isConnected())
      this.m_LiveDBCloseSemaphore.leaveWorkerSection();
    else{
      // The handshake flag is cleared before connecting, so a result from an earlier connection
      // does not count.
      this.setHandshakeConfirmed(false);
      this.m_LiveDBConnectionDescription.setClientLocalPort(p_LocalPort);
      LiveDBSocketChannelManagement.actionConnectLiveDBSocket(this);
      this.m_LiveDBCloseSemaphore.leaveWorkerSection();
    }
  }
  
  /** thread for waiting for a handshake after connecting. */
  public void waitForHandshake(){
    this.m_HandshakeConfirmed =false;
    // A timeout of 0 or less starts no wait thread, and then no failure is ever reported from
    // here.
    if(TIME_WAITFORHANDSHAKE<=0)
      return;
    Runnable o_Runnable=new Runnable(){
      public void run(){
          synchronized(m_SyncWaitHandshake){
            if(m_HandshakeHandled==false){
              try{
                long longWaitTime =TIME_WAITFORHANDSHAKE;
                long longWaitStart;
                // Guards against early wakeups: the remaining time is cut by the milliseconds that
                // really passed. Example: with 20000 ms, a wakeup after 7000 ms waits another
                // 13000 ms. The loop ends early once setHandshakeConfirmed has marked the
                // handshake as handled.
                while((longWaitTime  >0) && !m_HandshakeHandled){
                  longWaitStart=(System.nanoTime()/1000000);
                  m_SyncWaitHandshake.wait(longWaitTime);
                  longWaitTime =longWaitTime-((System.nanoTime()/1000000)-longWaitStart);
                }
              }catch(Exception p_Exception){
              }
            }
          }
          // Failure is reported only if no setHandshakeConfirmed call came in before the timeout.
          if(m_HandshakeHandled==false && m_HandshakeConfirmed==false){
            //Connection failed
            LiveDBSocketChannelManagement.eventConnectionFailed(m_LiveDBSocketChannelMerger);
          }
        }
      };
      // Reset after the runnable is built but before the thread starts. A setHandshakeConfirmed
      // call made before this line is therefore overwritten and the wait still runs.
      this.m_HandshakeHandled =false;
      Thread o_ThreadWait=new Thread(o_Runnable,this.getClass().getSimpleName()+"_waitForHandshake");
      o_ThreadWait.start();
  }
  
  /** Is the handshake of the communication connection confirmed correcty?
   * @param p_Confirmed Status of the Confirmationpackages */
  public void setHandshakeConfirmed(boolean p_Confirmed){
    // Any handshake result counts as a reaction for the watchdog. It also marks the handshake as
    // handled and wakes the wait thread, whether the result is true or false.
    this.setTimeStampReaction();
    this.m_HandshakeConfirmed =p_Confirmed;
    this.m_HandshakeHandled   =true;
    synchronized(this.m_SyncWaitHandshake){
      m_SyncWaitHandshake.notifyAll();
    }
  }
  
  /** Is the handshake of the communication connection confirmed correcty?
   * @return Handschlag bestätigt */
  public boolean getHandshakeConfirmed(){
    return this.m_HandshakeConfirmed;
  }
  
  /** set the actual timestamp beacause of new reaction */
  public void setTimeStampReaction(){
    this.m_TimeLastReaction=System.currentTimeMillis();
  }
  
  /** Get last reaction timestamp
   * @return Zeitstempel der letzten abgelaufenen Aktion*/
  public long getTimeStampReaction(){
    return this.m_TimeLastReaction;
  }
  
  /** Check and return, if the watchdog works properly for this socket, return true if watchdog not active
   * @return true (Watchdog ok oder inaktiv) */
  public boolean checkTimeStampReaction(){
    long   longActualTime            =System.currentTimeMillis();
    long   longWatchdogConnection_Time       =LiveDBSocketChannelManagement.getWatchdogConnection_Time(); //[ms]
    // Example: with a watchdog time of 30000 ms, a last reaction 29999 ms ago gives true and one
    // 30000 ms ago gives false, because the test is strictly less than.
    long   longWatchdogTimeDiff      =longActualTime-this.m_TimeLastReaction;
    // A watchdog time of 0 or less, or a watchdog that is not running, always passes.
    if(longWatchdogConnection_Time<=0)
      return true;
    if(LiveDBSocketChannelManagement.getWatchdogConnection_IsRunning()==false)
      return true;
    if(longWatchdogTimeDiff<longWatchdogConnection_Time)
      return true;
    else
      return false;
  }
  
  /** returns socket properties
   * @return connection-description */
  public LiveDBConnectionDescription getLiveDBConnectionDescription(){
    return this.m_LiveDBConnectionDescription;
  }
  
  /** Methode um den LiveDBSocketChannelMerger zu ändern, der bisherige wird geschlossen
   * @param p_LiveDBSocketChannelMerger Channel und KNoten fuer die LiveDBMessages */
  public void setLiveDBSocketChannelMerger(LiveDBSocketChannelMerger p_LiveDBSocketChannelMerger){
    if(this.m_LiveDBCloseSemaphore.enterWorkerSection()==false)
      return;
    // Passing the current merger does nothing, so it is not closed. Otherwise the old merger is
    // closed before the new one, which may be null, takes its place.
    if(this.m_LiveDBSocketChannelMerger==p_LiveDBSocketChannelMerger){
      this.m_LiveDBCloseSemaphore.leaveWorkerSection();
      return;
    }
    LiveDBSocketChannelMerger o_LiveDBSocketChannelMerger=this.m_LiveDBSocketChannelMerger;
    if(o_LiveDBSocketChannelMerger!=null){
      o_LiveDBSocketChannelMerger.close();
      o_LiveDBSocketChannelMerger  =null;
    }
    this.m_LiveDBSocketChannelMerger=p_LiveDBSocketChannelMerger;
    this.m_LiveDBCloseSemaphore.leaveWorkerSection();
  }
    
  /** Methode um den LiveDBSocketChannelMerger zu bekommen
   * @return channel and node for the LiveDBMessages */
  public LiveDBSocketChannelMerger getLiveDBSocketChannelMerger(){
    LiveDBSocketChannelMerger o_LiveDBSocketChannelMerger;
    if(this.m_LiveDBCloseSemaphore.enterWorkerSection()==false)
      return null;
    o_LiveDBSocketChannelMerger=this.m_LiveDBSocketChannelMerger;
    this.m_LiveDBCloseSemaphore.leaveWorkerSection();
    return o_LiveDBSocketChannelMerger;
  }

  /** check, if the connection of thie socket is established
   * @return true, if connection established*/
  public boolean isConnected(){
    if(this.m_LiveDBCloseSemaphore.enterWorkerSection()==false)
      return false;
    boolean boolConnected;
    if((this.m_ConnectionStatus==LiveDBSocketChannelManagement.CONNECTION_CONNECT)||(this.m_ConnectionStatus==LiveDBSocketChannelManagement.CONNECTION_RECONNECT))
      boolConnected =true;
    else
      boolConnected =false;
    this.m_LiveDBCloseSemaphore.leaveWorkerSection();
    return boolConnected;
  }

  /** Event for Connection-Changes
   * @param p_ConnectionStatus update the connectionstatus and take actions, if the state is final */
  public void setConnectionStatus(int p_ConnectionStatus){
    if(this.m_LiveDBCloseSemaphore.enterWorkerSection()==false)
      return;
    if(this.m_ConnectionStatus==p_ConnectionStatus){
      this.m_LiveDBCloseSemaphore.leaveWorkerSection();
      return;
    }
    // The new status is stored before acting on it. In case 0, handleClose then sees status 0 and
    // takes the local teardown branch instead of asking channel management to close again. Setting
    // the same status twice returns above without notifying anyone.
    this.m_ConnectionStatus=p_ConnectionStatus;
    switch(this.m_ConnectionStatus){
      // Status 0 tears the socket down. If close() is only queued on the admin thread, the
      // handshake flag below is cleared before the teardown has run.
      case LiveDBSocketChannelManagement.CONNECTION_CLOSE:{
        this.m_ConnectionLostTime=-1;
        this.close();
        this.setHandshakeConfirmed(false);
      }break;
      // On status 3, listeners are told first, then every queued outgoing stream is resumed.
      // Streams are gathered under the lock, and the resend messages are queued after the lock is
      // released, because addOutgoingMessage takes the same lock itself.
      case LiveDBSocketChannelManagement.CONNECTION_RECONNECT:{
        this.m_ConnectionLostTime=-1;
        this.notifyListeners_ConnectionStatus(this.m_ConnectionStatus);
        LiveDBStream  o_LiveDBStream=null;
        int intStream;
        ArrayList<LiveDBStream> o_LiveDBStreams;
        synchronized(this.m_SyncOutgoing){
          //Outgoing LiveDBStreams are sent again
          o_LiveDBStreams        =new ArrayList<LiveDBStream>();
          if(this.m_OutgoingMessageObjects!=null){
            for(int intMessage=0;intMessage<this.m_OutgoingMessageObjects.size();intMessage++){
              Object o_MessageObject=this.m_OutgoingMessageObjects.get(intMessage);
              if(o_MessageObject!=null){
                if(o_MessageObject instanceof LiveDBStream){
                  o_LiveDBStream=(LiveDBStream)o_MessageObject;
                  o_LiveDBStreams.add(o_LiveDBStream);
                }
              }
            }
          }
        }
        for(intStream=0;intStream<o_LiveDBStreams.size();intStream++){
          o_LiveDBStream=o_LiveDBStreams.get(intStream);
          // Nothing confirmed yet, so the other side may not know the stream, and its stream info
          // is sent again. Otherwise a package is built at the stream's current data position,
          // carrying its end, cancel and error flags.
          if(o_LiveDBStream.getDataPositionConfirmed()<=0){
            //Streaminfo-Nachricht noch erforderlich
            this.addOutgoingMessage(o_LiveDBStream.getStreamInfo());
          }else{
            LiveDBMessageStreamPackage o_StreamPackage=new LiveDBMessageStreamPackage(o_LiveDBStream.getID(),o_LiveDBStream.getDataPosition(),LiveDBStream.getPackageSize());
            o_StreamPackage.setEndOfStream     (o_LiveDBStream.getEndOfStream());
            o_StreamPackage.setCanceled(o_LiveDBStream.getCanceled());
            o_StreamPackage.setError     (o_LiveDBStream.getError());
            this.addOutgoingMessage(o_StreamPackage);
          }
        }
      }break;
      // Status 8 records when the connection was lost. Every other status clears that time back to
      // -1.
      case LiveDBSocketChannelManagement.CONNECTION_LOST:{
        this.m_ConnectionLostTime=System.currentTimeMillis();
        this.notifyListeners_ConnectionStatus(this.m_ConnectionStatus);
        this.setHandshakeConfirmed(false);
      }break;
      default:{
        this.m_ConnectionLostTime=-1;
        this.notifyListeners_ConnectionStatus(this.m_ConnectionStatus);
      }break;
    }
    this.m_LiveDBCloseSemaphore.leaveWorkerSection();
  }
  
  /** Current connection status
   * @return ConnectionStatus */
  public int getConnectionStatus(){
    return this.m_ConnectionStatus;
  }
  
  /** Timestamp of connection-loss
   * @return time of connection-loss or -1 */
  public long getConnectionLostDate(){
    return this.m_ConnectionLostTime;
  }
  
  // ***** Incoming/Outgoing ---------------------------------------------------------------------------------------
  
  /** Handle an error, pass Event to Listeners
   * @param p_Exception Exception classes 
   * @param p_Remark remark of the Exception, may be an additional information about the state*/
  public void eventError(Exception p_Exception,String p_Remark){
    if(this.m_LiveDBCloseSemaphore.enterWorkerSection()==false)
      return;
    this.notifyListeners_Error(p_Exception,p_Remark);
    this.m_LiveDBCloseSemaphore.leaveWorkerSection();
  }

  /** Handle message read error, pass Event to Listeners  */
  public void eventMessageReadUnknown(){
    if(this.m_LiveDBCloseSemaphore.enterWorkerSection()==false)
      return;
    this.notifyListeners_MessageReadUnknown();
    this.m_LiveDBCloseSemaphore.leaveWorkerSection();
  }

  /** Handle message written, pass Event to Listeners  */
  public void eventMessageWritten(Object p_Object){
    if(this.m_LiveDBCloseSemaphore.enterWorkerSection()==false)
      return;
    this.notifyListeners_MessageWritten(p_Object);
    this.m_LiveDBCloseSemaphore.leaveWorkerSection();
  }
  
  /** Received message in list incoming */
  public void addIncomingMessage(Serializable p_Message){
    if(p_Message==null)
      return;
    if(this.m_LiveDBCloseSemaphore.enterWorkerSection()==false)
      return;
    synchronized(this.m_SyncIncoming){
      if(this.m_IncomingMessages!=null)
        this.m_IncomingMessages.add(p_Message);
    }
    this.m_LiveDBCloseSemaphore.leaveWorkerSection();
  }
  
  /** Get next incoming Messageobject
   * @return Naechste Eingangsnachricht */
  public Serializable getNextIncomingMessage(){
    if(this.m_LiveDBCloseSemaphore.enterWorkerSection()==false)
      return null;
    Serializable o_Message=null;
    synchronized(this.m_SyncIncoming){
      // Messages are handed out in arrival order. The result is null when the queue is empty or
      // the socket is closed.
      if(this.m_IncomingMessages!=null)
        if(this.m_IncomingMessages.size()>0){
          o_Message=this.m_IncomingMessages.get(0);
          this.m_IncomingMessages.remove(0);
        }
    }
    this.m_LiveDBCloseSemaphore.leaveWorkerSection();
    return o_Message;
  }
  
  /** Incoming Message count
   * @return Anzahl der Eingangsnachrichten */
  public int getIncomingMessageSize(){
    if(this.m_LiveDBCloseSemaphore.enterWorkerSection()==false)
      return 0;
    int o_MessageSize=0;
    synchronized(this.m_SyncIncoming){
      if(this.m_IncomingMessages!=null)
        o_MessageSize=this.m_IncomingMessages.size();
    }
    this.m_LiveDBCloseSemaphore.leaveWorkerSection();
    return o_MessageSize;
  }
    
  /** parse incomming message- and confirm-objects
   * @param p_MessageObject Message, which should be parsed */
  public void parseMessage(Serializable p_MessageObject){
    if(p_MessageObject==null)
      return;
    LiveDBStream o_LiveDBStream;
    if(this.m_LiveDBCloseSemaphore.enterWorkerSection()==false)
      return;
    // Only the first stream info for a stream id is taken. Repeats are dropped. For data type -1
    // the incoming stream is created here. For any other type, listeners get a null stream
    // together with the info.
    if(p_MessageObject instanceof LiveDBMessageStreamInfo){
      o_LiveDBStream=null;
      LiveDBMessageStreamInfo o_StreamInfo=(LiveDBMessageStreamInfo)p_MessageObject;
      if(this.getIncomingStream(o_StreamInfo.getStreamID())!=null){
        //Only one stream per streamid
        this.m_LiveDBCloseSemaphore.leaveWorkerSection();
        return;
      }
      if(o_StreamInfo.getDataType()==LiveDBStream.DATATYPE_LIVEDBMESSAGEOBJECT){
        o_LiveDBStream=LiveDBStream.createIncomingStream(this,o_StreamInfo,null);
      }
      this.notifyListeners_ParseMessageStreamIncomingStart(o_LiveDBStream,o_StreamInfo);
    }else
    if(p_MessageObject instanceof LiveDBMessageStreamPackage){
      LiveDBMessageStreamPackage o_StreamPackage=(LiveDBMessageStreamPackage)p_MessageObject;
      o_LiveDBStream=this.getIncomingStream(o_StreamPackage.getStreamID());
      // Packages for an unknown stream id are dropped silently. After the package is handled,
      // listeners get the valid byte count, and also an end event if the package is canceled, in
      // error or at the end of the stream.
      if(o_LiveDBStream!=null){
        o_LiveDBStream.parseIncomingStreamPackage(o_StreamPackage);
        this.notifyListeners_ParseMessageStreamIncomingPackage(o_LiveDBStream,o_StreamPackage.getDataLengthValid());
        if((o_StreamPackage.getCanceled())||(o_StreamPackage.getError())||(o_StreamPackage.getEndOfStream())){
          this.notifyListeners_ParseMessageIncomingStreamEnd(o_LiveDBStream,o_StreamPackage.getEndOfStream(),o_StreamPackage.getCanceled(),o_StreamPackage.getError(),"");
        }
      }
    }else
    if(p_MessageObject instanceof LiveDBMessageStreamCancel){
      LiveDBMessageStreamCancel o_LiveDBMessageStreamCancel=(LiveDBMessageStreamCancel)p_MessageObject;
      String stringCancelStreamID=o_LiveDBMessageStreamCancel.getStreamID();
      o_LiveDBStream=this.getOutgoingStream(stringCancelStreamID);
      if(o_LiveDBStream!=null){
        o_LiveDBStream.cancel(o_LiveDBMessageStreamCancel.getCause());
      }
    }else
    if(p_MessageObject instanceof LiveDBMessageStreamConfirmation){
      LiveDBMessageStreamConfirmation o_StreamConfirmObject=(LiveDBMessageStreamConfirmation)p_MessageObject;
      o_LiveDBStream=this.getOutgoingStream(o_StreamConfirmObject.getStreamID());
      if(o_LiveDBStream!=null){
        //parseConfirmObject returns true, if the outgoing stream is closed
        boolean boolClosed=o_LiveDBStream.parseConfirmObject(o_StreamConfirmObject);
        this.notifyListeners_ParseMessageOutgoingStreamConfirmed(o_LiveDBStream,o_StreamConfirmObject.getDataPosition());
        // Only when the confirmation closes the stream are listeners told of the end and the
        // garbage collection check run.
        if(boolClosed){
          this.notifyListeners_ParseMessageOutgoingStreamEnd(o_LiveDBStream,o_LiveDBStream.getEndOfStream(),o_LiveDBStream.getCanceled(),o_LiveDBStream.getError(),"");
          LiveDBSocketChannelManagement.checkGarbageCollection();
        }
      }
    }else
    if(p_MessageObject instanceof LiveDBMessageSocketClose){
      LiveDBSocketChannelManagement.actionCloseLiveDBSocket(this);
    }else
    if(p_MessageObject instanceof LiveDBMessageServerClose){
      int intShutdownFlag=((LiveDBMessageServerClose)p_MessageObject).getCloseFlag();
      LiveDBSocketChannelManagement.actionCloseServer(this,intShutdownFlag);
    }else{
      // Plain messages go to the listeners after the worker section is left, so listener code runs
      // outside it. Stream and close messages are handled inside the section.
      this.m_LiveDBCloseSemaphore.leaveWorkerSection();
      this.notifyListeners_ParseMessage(p_MessageObject);
      return;
    }
    this.m_LiveDBCloseSemaphore.leaveWorkerSection();
  }
  
  /** Add Messageobject for the Output
   * @param p_MessageObject Message which should be send */
  public void addOutgoingMessage(Object p_MessageObject){
    if(p_MessageObject==null)
      return;
    if(this.m_LiveDBCloseSemaphore.enterWorkerSection()==false)
      return;
    synchronized(this.m_SyncOutgoing){
      if(this.m_OutgoingMessageObjects==null){
        this.m_LiveDBCloseSemaphore.leaveWorkerSection();
        return;
      }
      Object o_MessageObject;
      LiveDBStream o_NewStream;
      LiveDBStream o_OutgoingStream;
      int intOutgoing=0;
      if(p_MessageObject instanceof LiveDBMessageSocketHandshake){
        // The handshake jumps ahead of everything already queued, including earlier messages and
        // streams.
        this.m_OutgoingMessageObjects.add(0,p_MessageObject); //handshake is sent first
      }else
      if(p_MessageObject instanceof LiveDBStream){
        o_NewStream=(LiveDBStream)p_MessageObject;
        for(intOutgoing=this.m_OutgoingMessageObjects.size()-1;intOutgoing>=0;intOutgoing--){
          o_MessageObject=this.m_OutgoingMessageObjects.get(intOutgoing);
          if(!(o_MessageObject instanceof LiveDBStream)){
            break; //Stream position is behind the messages
          }else{
            o_OutgoingStream=(LiveDBStream)o_MessageObject;
            if(o_OutgoingStream.getPriority()>=o_NewStream.getPriority()){
              break; //Priority of the queued stream is higher than or equal to the new entry
            }
          }
        }
        intOutgoing++;
        // Counts only streams. It is lowered only when removeOutgoingMessage removes a stream and
        // reset to 0 by closeMessages, so a stream that is never removed stays counted.
        this.m_OutgoingStreamCount++;
        // Queue layout kept here: a handshake at the very front, then plain messages in arrival
        // order, then streams sorted by falling priority, first-come first among equal priorities.
        // The scan walks back from the tail past every stream with a lower priority and stops at
        // the first plain message or at a stream of equal or higher priority. Example: queue [msg,
        // S5, S3], new S4: S3 is skipped, the scan stops at S5 (index 1), the insert goes to index
        // 2, giving [msg, S5, S4, S3]. A new S5 would also land right after the existing S5.
        this.m_OutgoingMessageObjects.add(intOutgoing,p_MessageObject);
      }else{
        for(intOutgoing=this.m_OutgoingMessageObjects.size()-1;intOutgoing>=0;intOutgoing--){
          o_MessageObject=this.m_OutgoingMessageObjects.get(intOutgoing);
          if(!(o_MessageObject instanceof LiveDBStream)){
            break; //Message position before the streams
          }
        }
        intOutgoing++;
        // Plain messages go after the last plain message and before all streams. Example: queue
        // [msgA, S5], new msgB: S5 is skipped, the scan stops at msgA (index 0), the insert goes
        // to index 1, giving [msgA, msgB, S5]. If only streams are queued, the scan ends at -1 and
        // the message goes to index 0.
        this.m_OutgoingMessageObjects.add(intOutgoing,p_MessageObject);
      }
    }
    LiveDBSocketChannelMerger o_LiveDBSocketChannelMerger=this.m_LiveDBSocketChannelMerger;
    if(o_LiveDBSocketChannelMerger!=null){
      // Write interest is set after the lock is released, through a local copy of the merger, so a
      // merger swapped in meanwhile is not touched half set.
      o_LiveDBSocketChannelMerger.addChannelEventInterest(SelectionKey.OP_WRITE);
    }
    this.m_LiveDBCloseSemaphore.leaveWorkerSection();
  }
  
  /** Get next outgoing Messageobject
   * @return Nachricht fuer Ausgang */
  public Serializable getNextOutgoingMessage(){
    if(this.m_LiveDBCloseSemaphore.enterWorkerSection()==false)
      return null;
    Object   o_MessageObject=null;
    Object   o_StreamObject=null;
    synchronized(this.m_SyncOutgoing){
      if(this.m_OutgoingMessageObjects==null)
        o_MessageObject=null;
      else if(this.m_OutgoingMessageObjects.size()<=0)
        o_MessageObject=null;
      else{
        // Only the head entry is looked at. Plain messages are removed as they are taken. A stream
        // stays at the head and hands out one object per call until it is removed elsewhere, so
        // lower-priority streams wait until it is gone. If the head stream has nothing ready, null
        // is returned even though streams behind it may have data.
        o_MessageObject =this.m_OutgoingMessageObjects.get(0);
        if((o_MessageObject instanceof LiveDBStream)){
          o_StreamObject =((LiveDBStream)o_MessageObject).getNextOutgoingStreamObject();
          if(o_StreamObject==null){
            //LiveDBStream has currently nothing to send
            o_MessageObject =null;
          }
        }else{
          this.m_OutgoingMessageObjects.remove(o_MessageObject);
        }
      }
    }
    this.m_LiveDBCloseSemaphore.leaveWorkerSection();
    // The outgoing-start notification and the return run after the worker section and the lock are
    // left, so listener code runs outside both.
    if(o_StreamObject!=null){
      if(o_StreamObject instanceof LiveDBMessageStreamInfo)
        this.notifyListeners_ParseMessageStreamOutgoingStart((LiveDBStream)o_MessageObject,(LiveDBMessageStreamInfo)o_StreamObject);
      o_MessageObject=o_StreamObject;
    }
    if(o_MessageObject==null) 
      return null;
    else
      return (Serializable)o_MessageObject;
  }
  
  /** Outgoing Messagecount
   * @return Anzahl der Ausgangsnachrichten*/
  public int getOutgoingMessagesCount(){
    int o_SerializableCount;
    if(this.m_LiveDBCloseSemaphore.enterWorkerSection()==false)
      return 0;
    synchronized(this.m_SyncOutgoing){
      if(this.m_OutgoingMessageObjects==null)
        o_SerializableCount  =0;
      else
        o_SerializableCount=this.m_OutgoingMessageObjects.size();
    }
    this.m_LiveDBCloseSemaphore.leaveWorkerSection();
    return o_SerializableCount;
  }

  /** Get the count of active outgoing streams 
   * @return Anzahl der noch auszugebenden Streams*/
  public int getOutgoingStreamCount(){
    // Read without the lock or the semaphore, so the value can lag behind a concurrent add or
    // remove.
    return this.m_OutgoingStreamCount;
  }
  
  /** Get Outgoing message or stream-object
   * @param p_Index Messageindex
   * @return LiveDBMessage-Objekt (Message oder Streamobject) */
  public Object getOutgoingMessage(int p_Index){
    Object o_MessageObject=null;
    // A negative index or one past the end gives null and never throws.
    if(p_Index<0)
      return o_MessageObject;
    if(this.m_LiveDBCloseSemaphore.enterWorkerSection()==false)
      return o_MessageObject;
    synchronized(this.m_SyncOutgoing){
      if(this.m_OutgoingMessageObjects==null)
        o_MessageObject  =null;
      else if(p_Index<this.m_OutgoingMessageObjects.size())
        o_MessageObject=this.m_OutgoingMessageObjects.get(p_Index);
    }
    this.m_LiveDBCloseSemaphore.leaveWorkerSection();
    return o_MessageObject;
  }
  
  /** Messageobject aus der Ausgangsliste entfernen
   * @param p_MessageObject Nachricht, welche nicht weiter gesendet werden soll
   * @return true, if removed */
  public boolean removeOutgoingMessage(Object p_MessageObject){
    if(this.m_LiveDBCloseSemaphore.enterWorkerSection()==false)
      return false;
    boolean boolRemoved=false;
    boolean boolSetWriteInterest=false;
    LiveDBSocketChannelMerger o_LiveDBSocketChannelMerger=this.m_LiveDBSocketChannelMerger;
    synchronized(this.m_SyncOutgoing){
      if(this.m_OutgoingMessageObjects!=null){
        boolRemoved=this.m_OutgoingMessageObjects.remove(p_MessageObject);
        // Only a successful removal of a stream lowers the stream count.
        if((boolRemoved==true) && (p_MessageObject instanceof LiveDBStream)){
          this.m_OutgoingStreamCount--;
        }
        // Write interest is set again only if entries remain. The merger is read before the lock
        // and used after it.
        if((this.m_OutgoingMessageObjects.size()>0) && (o_LiveDBSocketChannelMerger!=null))
          boolSetWriteInterest=true;
      }
    }
    if(boolSetWriteInterest==true && o_LiveDBSocketChannelMerger!=null){
      o_LiveDBSocketChannelMerger.addChannelEventInterest(SelectionKey.OP_WRITE);
    }
    this.m_LiveDBCloseSemaphore.leaveWorkerSection();
    return boolRemoved;
  }

  /** add Message, filedata, as Stream for other side
   * @param p_MessageInputStream Inhalt (InputStream) dessen Daten hochgeladen werden sollen
   * @param p_DataType Datentyp des hochzuladenen Inputstream-Datums
   * @param p_Priority Streampriorität
   * @param p_DataBytesCount Datenlänge [Byte] oder -1
   * @param p_Remark Zusätzliche Informationen (z.B. Dateiname)
   * @return LiveDBStream-Object */
  public LiveDBStream addOutgoingMessageAsStream(InputStream p_MessageInputStream,int p_DataType,int p_Priority,long p_DataBytesCount,String p_Remark){
    if(p_MessageInputStream==null)
      return null;
    if(this.m_LiveDBCloseSemaphore.enterWorkerSection()==false)
      return null;
    // The stream object is built by LiveDBStream. This method returns null if there is no input or
    // the socket is closing.
    LiveDBStream o_LiveDBStream=LiveDBStream.createOutgoingStream(this,p_MessageInputStream,p_DataType,p_Priority,p_DataBytesCount,p_Remark);
    this.m_LiveDBCloseSemaphore.leaveWorkerSection();
    return o_LiveDBStream;
  }

  /** add serializable message as stream
   * @param p_MessageObject Nachricht die hochgeladen werden soll (Serialisierbar)
   * @param p_Priority Streampriorität
   * @return LiveDBStream-Object */
  public LiveDBStream addOutgoingMessageAsStream(Serializable p_MessageObject,int p_Priority){
    if(p_MessageObject==null)
      return null;
    if(this.m_LiveDBCloseSemaphore.enterWorkerSection()==false)
      return null;
    LiveDBStream o_LiveDBStream=LiveDBStream.createOutgoingStream(this,p_MessageObject,p_Priority);
    this.m_LiveDBCloseSemaphore.leaveWorkerSection();
    return o_LiveDBStream;
  }
  
  /** get outgoing Message as a Stream from this Message-Outgoing-Queue using the Streamid
   * @param p_StreamID ID des Streams (ermittelt bei addOutgoingMessageAsStream)
   * @return LiveDBStream LiveDBStream-Object, welches versendet wird */
  public LiveDBStream getOutgoingStream(String p_StreamID){
    if(p_StreamID==null)
      return null;
    // Null or empty ids never match. The first stream with an equal id wins, and plain messages in
    // the queue are skipped.
    if(p_StreamID.length()<=0)
      return null;
    if(this.m_LiveDBCloseSemaphore.enterWorkerSection()==false)
      return null;
    Object   o_MessageObject=null;
    LiveDBStream o_LiveDBStream =null;
    synchronized(this.m_SyncOutgoing){
      if(this.m_OutgoingMessageObjects!=null){
        for(int intMessage=0;intMessage<this.m_OutgoingMessageObjects.size();intMessage++){
          o_MessageObject=this.m_OutgoingMessageObjects.get(intMessage);
          if((o_MessageObject instanceof LiveDBStream)){
            o_LiveDBStream=(LiveDBStream)o_MessageObject;
            if(p_StreamID.equals(o_LiveDBStream.getID())){
              break;
            }else
              o_LiveDBStream=null;
          }
        }
      }
    }
    this.m_LiveDBCloseSemaphore.leaveWorkerSection();
    return o_LiveDBStream;
  }
  
  // ----- LiveDBStreams -----------------------------------------------------------------------------------------------
  
  /** Add a new incoming stream to this list
   * @param p_LiveDBStream LiveDBStream-Object, welches empfangen wird */
  public boolean addIncomingStream(LiveDBStream p_LiveDBStream){
    if(p_LiveDBStream==null)
      return false;
    String stringStreamID=p_LiveDBStream.getID();
    // A stream without an id is refused, because all lookups go by id.
    if((stringStreamID==null) || (stringStreamID.length()<=0))
      return false;
    if(this.m_LiveDBCloseSemaphore.enterWorkerSection()==false)
      return false;
    synchronized(this.m_SyncIncoming){
      if(this.m_IncomingStreams==null){
        this.m_LiveDBCloseSemaphore.leaveWorkerSection();
        return false;
      }
      LiveDBStream o_LiveDBStream;
      for(int intStream=0;intStream<this.m_IncomingStreams.size();intStream++){
        o_LiveDBStream=this.m_IncomingStreams.get(intStream);
        if(stringStreamID.equals(o_LiveDBStream.getID())){
          this.m_LiveDBCloseSemaphore.leaveWorkerSection();
          return true;
        }
      }
      this.m_IncomingStreams.add(p_LiveDBStream);
    }
    this.m_LiveDBCloseSemaphore.leaveWorkerSection();
    // The confirmation is queued only for a newly added stream, and only after both the lock and
    // the worker section are left. A duplicate id returns true without adding and without sending
    // a second confirmation.
    this.addOutgoingMessage(p_LiveDBStream.getStreamConfirmPackage());
    return true;
  }
  
  /** Get a LiveDBStream from this internal list 
   * @param p_StreamID ID of the Stream
   * @return LiveDBStream */
  public LiveDBStream getIncomingStream(String p_StreamID){
    if(p_StreamID==null)
      return null;
    if(p_StreamID.length()<=0)
      return null;
    if(this.m_LiveDBCloseSemaphore.enterWorkerSection()==false)
      return null;
    LiveDBStream o_LiveDBStream=null;
    synchronized(this.m_SyncIncoming){
      if(this.m_IncomingStreams==null){
        this.m_LiveDBCloseSemaphore.leaveWorkerSection();
        return null;
      }
      for(int intStream=0;intStream<this.m_IncomingStreams.size();intStream++){
        o_LiveDBStream=this.m_IncomingStreams.get(intStream);
        if(p_StreamID.equals(o_LiveDBStream.getID())){
          //Stream gefunden
          break;
        }else
          o_LiveDBStream=null;
      }
    }
    this.m_LiveDBCloseSemaphore.leaveWorkerSection();
    return o_LiveDBStream;
  }
    
  /** Remove a LiveDBStream from this internal list 
   * @param p_LiveDBStream LiveDBStream-Object, welches aus Eingangsliste geloescht wird
   * @return true, if the stream has been removed */
  public boolean removeIncomingStream(LiveDBStream p_LiveDBStream){
    if(p_LiveDBStream==null)
      return false;
    if(this.m_LiveDBCloseSemaphore.enterWorkerSection()==false)
      return false;
    boolean boolRemoved=false;
    synchronized(this.m_SyncIncoming){
      if(this.m_IncomingStreams!=null)
        boolRemoved=this.m_IncomingStreams.remove(p_LiveDBStream);
    }
    this.m_LiveDBCloseSemaphore.leaveWorkerSection();
    return boolRemoved;
  }

  // -------------------------------------------------------------------------------------------------------------------

  /** Add LiveDBSocketListener to the socket object 
   * @param p_LiveDBSocketListener LiveDBSocketListener, der ebenfalls per Event informiert werden soll*/
  public void addLiveDBSocketListener(LiveDBSocketListener p_LiveDBSocketListener){
    if(this.m_LiveDBCloseSemaphore.enterWorkerSection()==false)
      return;
    synchronized(this.m_SyncListeners){
      // A listener already in the list is not added a second time.
      if(this.m_LiveDBSocketListeners!=null)
        if(this.m_LiveDBSocketListeners.contains(p_LiveDBSocketListener)==false)
          this.m_LiveDBSocketListeners.add(p_LiveDBSocketListener);
    }
    this.m_LiveDBCloseSemaphore.leaveWorkerSection();
  }
  
  /** get LiveDBListener count 
   * @return count of registrated listeners*/
  public int getLiveDBSocketListenersCount(){
    if(this.m_LiveDBCloseSemaphore.enterWorkerSection()==false)
      return 0;
    int intListenerCount;
    synchronized(this.m_SyncListeners){
      if(this.m_LiveDBSocketListeners==null)
        intListenerCount=0;
      else
        intListenerCount=this.m_LiveDBSocketListeners.size();
    }
    this.m_LiveDBCloseSemaphore.leaveWorkerSection();
    return intListenerCount;
  }
  
  /** remove LiveDB-Listener from Listener-Queue 
   * @param p_Index index of the listenerqueue
   * @return return the removed LiveDBSocketListener or null */
  public LiveDBSocketListener removeLiveDBSocketListener(int p_Index){
    if(this.m_LiveDBCloseSemaphore.enterWorkerSection()==false)
      return null;
    LiveDBSocketListener o_LiveDBSocketListener;
    synchronized(this.m_SyncListeners){
      if(this.m_LiveDBSocketListeners==null)
        o_LiveDBSocketListener=null;
      else if((p_Index<0)||(p_Index>=this.m_LiveDBSocketListeners.size()))
        o_LiveDBSocketListener=null;
      else
        o_LiveDBSocketListener=this.m_LiveDBSocketListeners.remove(p_Index);
    }
    this.m_LiveDBCloseSemaphore.leaveWorkerSection();
    return o_LiveDBSocketListener;
  }
  
  /** remove LiveDBSocketListener from List 
   * @param p_LiveDBSocketListener Listener, which may be removed
   * @return true/false */
  public boolean removeLiveDBSocketListener(LiveDBSocketListener p_LiveDBSocketListener){
    if(p_LiveDBSocketListener==null)
      return false;
    if(this.m_LiveDBCloseSemaphore.enterWorkerSection()==false)
      return false;
    boolean boolFound=false;
    synchronized(this.m_SyncListeners){
      if(this.m_LiveDBSocketListeners==null)
        boolFound=false;
      else
        boolFound=this.m_LiveDBSocketListeners.remove(p_LiveDBSocketListener);
    }
    this.m_LiveDBCloseSemaphore.leaveWorkerSection();
    return boolFound;
  }
  
  // ----- Listener Notification ---------------------------------------------------------------------------------------
  
  /** Listener Support, Connectionstate-Changes */
  private void notifyListeners_ConnectionStatus(int p_ConnectionStatus){
    if(this.m_LiveDBSocketListeners==null)
      return;
    Object[]              o_Listeners =null;
    int                   intListenerSize;
    LiveDBSocketListener  o_LiveDBSocketListener;
    // The listener list is copied under the lock and the callbacks run on the copy outside it.
    // Listeners may therefore add or remove listeners during a callback without disturbing the
    // loop. Null entries are skipped. The other notify methods below follow the same pattern.
    synchronized(this.m_SyncListeners){
      if(this.m_LiveDBSocketListeners!=null)
        o_Listeners=this.m_LiveDBSocketListeners.toArray();
    } 
    if(o_Listeners!=null){
      intListenerSize=o_Listeners.length;
      for(int intListener=0;intListener<intListenerSize;intListener++){
        o_LiveDBSocketListener=(LiveDBSocketListener)o_Listeners[intListener];
        if(o_LiveDBSocketListener!=null)
          o_LiveDBSocketListener.eventSocketConnectionStatus(m_SelfReference,p_ConnectionStatus);
      }
    }
  }

  /** Listener Support, Read Error */
  private void notifyListeners_MessageReadUnknown(){
    if(this.m_LiveDBSocketListeners==null)
      return;
    Object[]              o_Listeners =null;
    int                   intListenerSize;
    LiveDBSocketListener  o_LiveDBSocketListener;
    synchronized(this.m_SyncListeners){
      if(this.m_LiveDBSocketListeners!=null)
        o_Listeners=this.m_LiveDBSocketListeners.toArray();
    } 
    if(o_Listeners!=null){
      intListenerSize=o_Listeners.length;
      for(int intListener=0;intListener<intListenerSize;intListener++){
        o_LiveDBSocketListener=(LiveDBSocketListener)o_Listeners[intListener];
        if(o_LiveDBSocketListener!=null)
          o_LiveDBSocketListener.eventSocketMessageReadUnknown(m_SelfReference);
      }
    }
  }
  
  /** Listener Support, Message written */
  private void notifyListeners_MessageWritten(Object p_MessageObject){
    if(this.m_LiveDBSocketListeners==null)
      return;
    Object[]              o_Listeners =null;
    int                   intListenerSize;
    LiveDBSocketListener  o_LiveDBSocketListener;
    synchronized(this.m_SyncListeners){
      if(this.m_LiveDBSocketListeners!=null)
        o_Listeners=this.m_LiveDBSocketListeners.toArray();
    } 
    if(o_Listeners!=null){
      intListenerSize=o_Listeners.length;
      for(int intListener=0;intListener<intListenerSize;intListener++){
        o_LiveDBSocketListener=(LiveDBSocketListener)o_Listeners[intListener];
        if(o_LiveDBSocketListener!=null)
          o_LiveDBSocketListener.eventSocketMessageWritten(m_SelfReference,p_MessageObject);
      }
    }
  }

  /** Listener Support, Error */
  private void notifyListeners_Error(Exception p_Exception,String p_Remark){
    if(this.m_LiveDBSocketListeners==null)
      return;
    Object[]              o_Listeners =null;
    int                   intListenerSize;
    LiveDBSocketListener  o_LiveDBSocketListener;
    synchronized(this.m_SyncListeners){
      if(this.m_LiveDBSocketListeners!=null)
        o_Listeners=this.m_LiveDBSocketListeners.toArray();
    } 
    if(o_Listeners!=null){
      intListenerSize=o_Listeners.length;
      for(int intListener=0;intListener<intListenerSize;intListener++){
        o_LiveDBSocketListener=(LiveDBSocketListener)o_Listeners[intListener];
        if(o_LiveDBSocketListener!=null)
          o_LiveDBSocketListener.eventSocketError(m_SelfReference,p_Exception,p_Remark);
      }
    }
  }
   
  /** Listener Support, Messagereceived */
  private void notifyListeners_ParseMessage(Serializable p_MessageObject){
    if(this.m_LiveDBSocketListeners==null)
      return;
    Object[]              o_Listeners =null;
    int                   intListenerSize;
    LiveDBSocketListener  o_LiveDBSocketListener;
    synchronized(this.m_SyncListeners){
      if(this.m_LiveDBSocketListeners!=null)
        o_Listeners=this.m_LiveDBSocketListeners.toArray();
    } 
    if(o_Listeners!=null){
      intListenerSize=o_Listeners.length;
      for(int intListener=0;intListener<intListenerSize;intListener++){
        o_LiveDBSocketListener=(LiveDBSocketListener)o_Listeners[intListener];
        if(o_LiveDBSocketListener!=null)
          o_LiveDBSocketListener.parseMessage(m_SelfReference,p_MessageObject);
      }
    }
  }
  
  /** Listener Support, Start Incoming Stream */
  private void notifyListeners_ParseMessageStreamIncomingStart(LiveDBStream p_LiveDBStream,LiveDBMessageStreamInfo p_StreamInfo){
    if(this.m_LiveDBSocketListeners==null)
      return;
    Object[]              o_Listeners =null;
    int                   intListenerSize;
    LiveDBSocketListener  o_LiveDBSocketListener;
    synchronized(this.m_SyncListeners){
      if(this.m_LiveDBSocketListeners!=null)
        o_Listeners=this.m_LiveDBSocketListeners.toArray();
    } 
    if(o_Listeners!=null){
      intListenerSize=o_Listeners.length;
      for(int intListener=0;intListener<intListenerSize;intListener++){
        o_LiveDBSocketListener=(LiveDBSocketListener)o_Listeners[intListener];
        if(o_LiveDBSocketListener!=null)
          o_LiveDBSocketListener.parseMessageIncomingStreamStart(m_SelfReference,p_LiveDBStream,p_StreamInfo);
      }
    }
  }

  /** Listener Support, End Incoming Stream */
  public void notifyListeners_ParseMessageIncomingStreamEnd(LiveDBStream p_LiveDBStream,boolean p_EndOfStream,boolean p_Canceled,boolean p_Error,String p_CancelRemark){
    if(this.m_LiveDBSocketListeners==null)
      return;
    Object[]              o_Listeners =null;
    int                   intListenerSize;
    LiveDBSocketListener  o_LiveDBSocketListener;
    synchronized(this.m_SyncListeners){
      if(this.m_LiveDBSocketListeners!=null)
        o_Listeners=this.m_LiveDBSocketListeners.toArray();
    } 
    if(o_Listeners!=null){
      intListenerSize=o_Listeners.length;
      for(int intListener=0;intListener<intListenerSize;intListener++){
        o_LiveDBSocketListener=(LiveDBSocketListener)o_Listeners[intListener];
        if(o_LiveDBSocketListener!=null)
          o_LiveDBSocketListener.parseMessageIncomingStreamEnd(m_SelfReference,p_LiveDBStream,p_EndOfStream,p_Canceled,p_Error,p_CancelRemark);
      }
    }
  }
  
  /** Listener Support, Incoming Stream package received */
  private void notifyListeners_ParseMessageStreamIncomingPackage(LiveDBStream p_LiveDBStream,long p_ValidBytesCount){
    if(this.m_LiveDBSocketListeners==null)
      return;
    Object[]              o_Listeners =null;
    int                   intListenerSize;
    LiveDBSocketListener  o_LiveDBSocketListener;
    synchronized(this.m_SyncListeners){
      if(this.m_LiveDBSocketListeners!=null)
        o_Listeners=this.m_LiveDBSocketListeners.toArray();
    } 
    if(o_Listeners!=null){
      intListenerSize=o_Listeners.length;
      for(int intListener=0;intListener<intListenerSize;intListener++){
        o_LiveDBSocketListener=(LiveDBSocketListener)o_Listeners[intListener];
        if(o_LiveDBSocketListener!=null)
          o_LiveDBSocketListener.parseMessageIncomingStreamPackage(m_SelfReference,p_LiveDBStream,p_ValidBytesCount);
      }
    }
  }

  /** Listener Support, Outgoing Stream begins */
  private void notifyListeners_ParseMessageStreamOutgoingStart(LiveDBStream p_LiveDBStream,LiveDBMessageStreamInfo p_StreamInfo){
    if(this.m_LiveDBSocketListeners==null)
      return;
    Object[]              o_Listeners =null;
    int                   intListenerSize;
    LiveDBSocketListener  o_LiveDBSocketListener;
    synchronized(this.m_SyncListeners){
      if(this.m_LiveDBSocketListeners!=null)
        o_Listeners=this.m_LiveDBSocketListeners.toArray();
    } 
    if(o_Listeners!=null){
      intListenerSize=o_Listeners.length;
      for(int intListener=0;intListener<intListenerSize;intListener++){
        o_LiveDBSocketListener=(LiveDBSocketListener)o_Listeners[intListener];
        if(o_LiveDBSocketListener!=null)
          o_LiveDBSocketListener.parseMessageOutgoingStreamStart(m_SelfReference,p_LiveDBStream,p_StreamInfo);
      }
    }
  }
  
  /** Listener Support, Outgoing Stream ends*/
  public void notifyListeners_ParseMessageOutgoingStreamEnd(LiveDBStream p_LiveDBStream,boolean p_EndOfStream,boolean p_Canceled,boolean p_Error,String p_CancelRemark){
    if(this.m_LiveDBSocketListeners==null)
      return;
    Object[]              o_Listeners =null;
    int                   intListenerSize;
    LiveDBSocketListener  o_LiveDBSocketListener;
    synchronized(this.m_SyncListeners){
      if(this.m_LiveDBSocketListeners!=null)
        o_Listeners=this.m_LiveDBSocketListeners.toArray();
    } 
    if(o_Listeners!=null){
      intListenerSize=o_Listeners.length;
      for(int intListener=0;intListener<intListenerSize;intListener++){
        o_LiveDBSocketListener=(LiveDBSocketListener)o_Listeners[intListener];
        if(o_LiveDBSocketListener!=null)
          o_LiveDBSocketListener.parseMessageOutgoingStreamEnd(m_SelfReference,p_LiveDBStream,p_EndOfStream,p_Canceled,p_Error,p_CancelRemark);
      }
    }
  }
  
  /** Listener Support, Outgoing Stream confirmed */
  private void notifyListeners_ParseMessageOutgoingStreamConfirmed(LiveDBStream p_LiveDBStream, long p_ReceivedBytesCount){
    if(this.m_LiveDBSocketListeners==null)
      return;
    Object[]              o_Listeners =null;
    int                   intListenerSize;
    LiveDBSocketListener  o_LiveDBSocketListener;
    synchronized(this.m_SyncListeners){
      if(this.m_LiveDBSocketListeners!=null)
        o_Listeners=this.m_LiveDBSocketListeners.toArray();
    } 
    if(o_Listeners!=null){
      intListenerSize=o_Listeners.length;
      for(int intListener=0;intListener<intListenerSize;intListener++){
        o_LiveDBSocketListener=(LiveDBSocketListener)o_Listeners[intListener];
        if(o_LiveDBSocketListener!=null)
          o_LiveDBSocketListener.parseMessageOutgoingStreamConfirmed(m_SelfReference, p_LiveDBStream, p_ReceivedBytesCount);
      }
    }
  }
  
}
