/*
 * Runs an NIO server channel and any number of client connections, tracking each peer as a
 * LiveDBSocket grouped in LiveDBSocketList objects: one list for the server and one per remote
 * server address. Public action, event and selector methods wrap their work in Runnables that run
 * inline on the admin thread or are queued on it, each gated by a shared close semaphore that
 * destruct takes over. A client sends a handshake with CONNECTION_TRYCONNECTION and the server
 * answers CONNECT, RECONNECT or TRYCLOSE. selectorMessageRead handles handshake, close, watchdog
 * and stream control directly and passes other messages to the parser manager, while two watchdogs
 * probe and expire silent connections.
 */
package TalbeNor;

import GUID.LiveDBUID;

import JarLoader.JarClassLoader;

import LogEventPackage.LogEvent;

import BelmeRio.RareByteInterpreterInterface;

import ValmeTec.LiveDBSelector;

import ServerPackage.LiveDBSocketServerListener;

import SocketMessagePackage.LiveDBConnectionDescription;
import SocketMessagePackage.LiveDBMessageServerClose;
import SocketMessagePackage.LiveDBMessageSocketClose;
import SocketMessagePackage.LiveDBMessageSocketHandshake;
import SocketMessagePackage.LiveDBMessageSocketWatchdog;
import SocketMessagePackage.LiveDBMessageSocketWatchdogAnswer;
import SocketMessagePackage.LiveDBMessageStreamCancel;
import SocketMessagePackage.LiveDBMessageStreamConfirmation;
import SocketMessagePackage.LiveDBMessageStreamInfo;
import SocketMessagePackage.LiveDBMessageStreamPackage;

import MelviZa.LiveDBSocket;

import SynchronizationPackage.LiveDBCloseSemaphore;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;

// Statische Klasse für die Socketverwaltung, es können mehrere Verbindungen gehalten werden
public class LiveDBSocketChannelManagement  {


    // Allgemeine Vorgaben und Einstellungen
    // Jede Message wird mit einer bestimmten ByteFolge eingeleitet MESSAGE_PRECODE - muss beim Vorbereiten des OutBuffers eingesetzt werden
    // beim ReadBuffer wird erkannt, dass eine neue Message beginnt, wenn man MessageCodeBytes findet

    // Eine Message kann max. die Länge nBytes haben, wird dies beim Sliden überschritten, wird die Message verworfen
    public static int MESSAGE_MAXLENGTH = 134217728;

    // Vorcode für die Messages (Konstante innerhalb einer Applikation): IRGENDWAS HIER MUSS SICH JEDE APPLIKATION FUER SICH AUSSUCHEN!!!!!!!!!!!!!!!!!!!!

    public static byte[] MESSAGE_PRECODE = "/////".getBytes(Charset.forName("ISO-8859-15"));

    // Globale Parameter des Applikationsservers für TCPSockets
    public static final int CONNECTION_CLOSE                = 0;        //    Verbindung wurde geschlossen
    public static final int CONNECTION_TRYCONNECTION        = 1;        //    die Verbindugn wird versucht, Server nimmt vom Client ConnectionRequest entgegen
    public static final int CONNECTION_CONNECT              = 2;        //    die Verbindugn ist aufgebaut
    public static final int CONNECTION_RECONNECT            = 3;        //    die Verbindung wird versucht zu reaktivieren
    public static final int CONNECTION_FAILED               = 6;        //    Verbindung wurde mit einem Fehler geschlossen
    public static final int CONNECTION_LOST                 = 8;        //    Verbindung ist verlohren
    public static final int CONNECTION_TRYCLOSE             = 9;        //    Verbindung wird geschlossen

    /**
     * Close modes read by handleCloseServer: NOEFFECT only asks the listeners and stops, SUDDENLY
     * sends a close request to every server socket at once, WAITFORCLIENTS marks the server
     * TRYCLOSE and lets the removal of the last socket finish the close, and CANCEL turns a
     * TRYCLOSE server back into CONNECT. The same values arrive from peers inside a
     * LiveDBMessageServerClose.
     */
    public static final int CLOSESERVER_NOEFFECT            = 0;
    public static final int CLOSESERVER_SUDDENLY            = 1;
    public static final int CLOSESERVER_WAITFORCLIENTS      = 2;
    public static final int CLOSESERVER_CANCEL              = 9;


    // allgemeine Einstellungen für Serverconnectionsocket
    // Puffergröße für den InputBuffer in Bytes
    public static final int DEFAULT_SOCKET_RECEIVEBUFFERSIZE        = 32768;
    // Puffergröße für den OutputBuffer in Bytes
    public static final int DEFAULT_SOCKET_SENDBUFFERSIZE           = 32768;
    // Zeit für SoTimeout in ms
    public static final int DEFAULT_SOCKET_SOTIMEOUT                = 5000;
    // Zeit in s, die für das Senden von Daten beim Close zugelassen ist (SO_LINGER)
    public static final int DEFAULT_SOCKET_LINGERTIME               = 0;
    // default is TRUE
    public static final boolean DEFAULT_SOCKET_TCP_NODELAY          = true;

    /**
     * Live socket options, read each time a channel is created or bound; the setters below reject
     * out-of-range values, so a rejected call leaves the previous value, initially the matching
     * DEFAULT_ constant, in force.
     */
    private static int m_SocketSendBufferSize   = DEFAULT_SOCKET_SENDBUFFERSIZE;
    private static int m_SocketReceiveBufferSize= DEFAULT_SOCKET_RECEIVEBUFFERSIZE;
    private static int m_SocketSoTimeOut        = DEFAULT_SOCKET_SOTIMEOUT;
    private static int m_SocketLingerTime       = DEFAULT_SOCKET_LINGERTIME;
    private static boolean  m_SocketTcpNoDelay  = DEFAULT_SOCKET_TCP_NODELAY;


    // allgemeine Fehlerverwaltung
    public static String ERROR_SERVERCANNOTOPEN                 = "Server can't open";
    /**
     * Server-side remarks, passed with an exception to eventServerError when the listening channel
     * cannot be opened or bound, or to eventLiveDBSocketError when a server refuses a client; like
     * every ERROR_ string here they are public and not final, so other code can reassign them at
     * runtime.
     */
    public static String ERROR_SERVERCANNOTBIND                 = "Server cannot bind to port";
    public static String ERROR_SERVERNOSELECTOR                 = "Server has no selector";
    public static String ERROR_SERVERREFUSECONNECTION           = "Server refuse the connection";

    /**
     * Client-side remarks, reported per socket from handleConnectLiveDBSocket and from
     * LiveDBSocketList when resolving, opening, binding or connecting a client channel fails.
     */
    public static String ERROR_CLIENTUNRESOLVEDSERVER           = "Client cannot resolve serveraddress";
    public static String ERROR_CLIENTCANNOTOPEN                 = "Client cannot open socketchannel";
    public static String ERROR_CLIENTCANNOTBIND                 = "Client cannot bind to port";
    public static String ERROR_CLIENTCANNOTCONNECTSERVER        = "Client cannot connect to the server";

    public static String ERROR_SELECTORACCEPTSOCKET             = "Selector cannot accept new socket";
    public static String ERROR_SELECTORCANNOTOPEN               = "Selector can't open";
    public static String ERROR_SELECTORCLOSESOCKET              = "Selector closing socket";
    public static String ERROR_SELECTORCLOSE                    = "Selector cannot close";
    public static String ERROR_SELECTORREGISTERCHANEL           = "Selector cannot register channel";
    public static String ERROR_SELECTORCHANGEKEYINTEREST        = "Selector cannot change key event interest";
    public static String ERROR_SELECTORFINISHCONNECT            = "Client cannot connect to the server, error occured while selector finishes the connection";
    public static String ERROR_SELECTORSELECTKEYS               = "Error while Selector.getkeys()";
    public static String ERROR_SELECTORMISSINGATTACHMENT        = "Selector key has no attachment";
    public static String ERROR_SELECTORPARSEKEY                 = "Selector error while parsing key event";
    public static String ERROR_MESSAGEREADING                   = "Error while reading from the socketchannel";
    public static String ERROR_MESSAGEWRITING                   = "Error while writing into the socketchannel";
    public static String ERROR_MESSAGEDESERIALIZING             = "Cannot deserialize incoming message";
    public static String ERROR_MESSAGESERIALIZING               = "Cannot serialize outgoing message";
    public static String ERROR_MESSAGEUNKNOWN                   = "Unknown message - PERHABS HACKER ATTACK!";
    public static String ERROR_MESSAGEPARSING                   = "Error while parsing a message: ";

    public static String ERROR_STREAMWRITE_READINPUTBUFFER      = "Error stream outgoing reading from InputBuffer";
    public static String ERROR_STREAMREAD_WRITEOUTPUTBUFFER     = "Error stream incoming writing to OutputBuffer";

    /**
     * The four interpreter remarks match the four failure exits of loadRareByteInterpreter in
     * order: jar not valid, class not found, no public no-argument constructor, and instantiation
     * or cast failure.
     */
    public static String ERROR_SYSTEMRUNJOB                     = "Error while running a system's job";
    public static String ERROR_RAREBYTEINTERPRETER_JARFILE      = "load RareByteInterpreter: jar-file is invalid";
    public static String ERROR_RAREBYTEINTERPRETER_CLASSNAME    = "load RareByteInterpreter: class not found";
    public static String ERROR_RAREBYTEINTERPRETER_NOCONSTRUCTOR= "load RareByteInterpreter: cannot find constructor";
    public static String ERROR_RAREBYTEINTERPRETER_CREATEINSTANCE= "load RareByteInterpreter: create instance failed";



    // Server section
    private static LiveDBConnectionDescription m_ServerConnectionDescription;
    /**
     * Public, so other code can read where the server listens; after a successful bind it holds
     * the channel's real local address, so a requested port 0 shows the port the system picked.
     */
    public static InetSocketAddress m_ServerInetSocketAddress;
    /**
     * Server state as one of the CONNECTION_* codes; change it only through
     * setServerConnectionStatus so the listeners are told about each change.
     */
    private static int m_ServerConnectionStatus = CONNECTION_CLOSE;
    /**
     * Holds the sockets accepted by the server together with the selector that watches the
     * listening channel; null while no server runs and set back to null by finishCloseServer and
     * destruct.
     */
    private static LiveDBSocketList m_ServerLiveDBSocketList;
    /**
     * Listeners receive status, error, socket add/remove and blocked-IP events and can veto a
     * server close or a client handshake; guarded by m_SyncServerListeners and never set to null,
     * only cleared.
     */
    private static ArrayList<LiveDBSocketServerListener> m_ServerListeners = new ArrayList<>();
    /**
     * IPs whose new connections are closed right after accept; destruct sets the field to null,
     * after which every method treats the block list as absent and blocks nothing.
     */
    private static ArrayList<String> m_ServerVerbosedClientIPs = new ArrayList<>();

    // Client section
    private static ArrayList<LiveDBSocketList> m_ClientLiveDBSocketLists = new ArrayList<>();

    // globally used RareByteInterpreter (only one is supported)
    private static RareByteInterpreterInterface m_RareByteInterpreter = null;


    // globally used AdminThread (Administration of the list of Sockets)
    private static LiveDBAdminThread s_LiveDBAdminThread = new LiveDBAdminThread();

    // globally used Parsermanager
    private static boolean m_IsInitialized = false;
    /**
     * Shared parser manager that is handed each socket with freshly queued incoming messages;
     * destruct closes it and sets it to null, after which handleSelectorMessageRead still stores
     * messages on the socket but no longer asks anything to parse them.
     */
    private static LiveDBParserManager m_ParserManager = new LiveDBParserManager(-1);

    // watchdog for connections
    private static LiveDBSocketWatchdogConnection m_LiveDBSocketWatchdogConnection                  = new LiveDBSocketWatchdogConnection();
    /**
     * Interval between keep-alive rounds in milliseconds, passed to the watchdog on start and
     * whenever setWatchdogConnection_Time changes it.
     */
    private static long m_WatchdogConnectionTime                                                    = LiveDBSocketWatchdogConnection.s_DefaultScheduleTime;
    /**
     * Scratch list reused by handleWatchdogConnection_Check while holding m_SyncLiveDBSocketLists;
     * its content is copied into a local list and cleared before the lock is released, so
     * eventConnectionLost runs outside the lock.
     */
    private static ArrayList<LiveDBSocket> m_WatchdogLostLiveDBSockets                              = new ArrayList<>();
    /**
     * Second watchdog, whose ticks call eventWatchdogConnectionLost to close server sockets that
     * stayed in CONNECTION_LOST too long.
     */
    private static LiveDBSocketWatchdogConnectionLost m_LiveDBSocketWatchdogConnectionLost          = new LiveDBSocketWatchdogConnectionLost();
    /**
     * How long a server socket may remain CONNECTION_LOST, measured from its lost date, before
     * handleWatchdogConnectionLost closes it.
     */
    private static long m_WatchdogConnectionLostTime                                                = LiveDBSocketWatchdogConnectionLost.s_DefaultScheduleTime;
    /**
     * Scratch list for handleWatchdogConnectionLost, filled and emptied under
     * m_SyncLiveDBSocketLists like the lost list above.
     */
    private static ArrayList<LiveDBSocket> m_WatchdogCloseLiveDBSockets                             = new ArrayList<>();
    /**
     * Watchdog jobs are single static Runnables, so every tick queues the same object instead of
     * allocating one; each re-enters the worker section itself because it may run later on the
     * admin thread, after the caller has left its own section.
     */
    private static Runnable s_RunnableWatchdogConnection_Send                                       = new Runnable()
    {
        @Override
        public void run()
        {
            if(!m_LiveDBCloseSemaphore.enterWorkerSection()) return;
            handleWatchdogConnection_Send();
            m_LiveDBCloseSemaphore.leaveWorkerSection();
        }
    };
    private static Runnable s_RunnableWatchdogConnection_Check                                       = new Runnable()
    {
        @Override
        public void run()
        {
            if(!m_LiveDBCloseSemaphore.enterWorkerSection()) return;
            handleWatchdogConnection_Check();
            m_LiveDBCloseSemaphore.leaveWorkerSection();
        }
    };
    private static Runnable s_RunnableWatchdogConnectionLost                                        = new Runnable()
    {
        @Override
        public void run()
        {
            if(!m_LiveDBCloseSemaphore.enterWorkerSection()) return;
            handleWatchdogConnectionLost();
            m_LiveDBCloseSemaphore.leaveWorkerSection();
        }
    };

    // allgemeine Verwaltung des Speichers
    // Garbagecollection ausführen bei welchem Verbrauch? Ratio: 0=keine GC, sonst GC, wenn der Anteil freien Speichers unter der Ratio liegt
    private static Runtime m_Runtime                                    = Runtime.getRuntime();
    /**
     * Ratio of free to total heap below which checkGarbageCollection requests a manual collection;
     * 0 disables the check, and setGarbageCollectionRatio keeps it within 0..1.
     */
    private static double m_GarbageCollectionRatio                      = 0.0;
    /**
     * True from the moment a GC job is created until that job has finished collecting, so at most
     * one such job is pending; read and written under m_SyncGarbageCollection.
     */
    private static boolean m_GarbageCollectorRequest                    = false;

    // Mechanism to save destructionsafe finishing
    private static LiveDBCloseSemaphore m_LiveDBCloseSemaphore          = new LiveDBCloseSemaphore("LiveDBSocketChannelManagement");

    // some objects for synchronisation
    public static final Object m_SyncLiveDBSocketLists                  = new Object();
    /**
     * Separate monitors per shared structure: socket lists, listener list, blocked-IP list and GC
     * flag. Throughout the class, data is copied under the monitor and callbacks or closes run
     * after it is released, so callbacks can change the structures without concurrent modification
     * errors.
     */
    public static final Object m_SyncServerListeners                    = new Object();
    public static final Object m_SyncServerVerbosedClientIP             = new Object();
    public static final Object m_SyncGarbageCollection                  = new Object();



    /*****************************************************************************************************************************************
     *****************************************************************************************************************************************
     ****************************Administration und Initialisierungen an der Klasse **********************************************************
     *****************************************************************************************************************************************
     *****************************************************************************************************************************************
     *****************************************************************************************************************************************/


    // Jede Applikation kann ein MessagePrecode nutzen (mit "/////" als Standard)
    // Entsprechend muss jeder NetworkPartner diesen Messagecode verarbeiten können
    public static void setMessagePrecode(byte[] p_MessagePrecode)
    {
        // Stores the caller's array itself, not a copy; both peers must use the same bytes, and a
        // null argument is stored as given.
        MESSAGE_PRECODE = p_MessagePrecode;
    }

    /**
     * Returns the live array, so writing into it changes the precode used for all later messages.
     */
    public static byte[] getMessagePrecode()
    {
        // user must not modify the PRECODE
        return MESSAGE_PRECODE;

    }

    /**
     * Stored without any range check, so zero or negative values are accepted as given.
     */
    public static void setMaxMessageLength(int p_MaxMessageLength)
    {
        MESSAGE_MAXLENGTH = p_MaxMessageLength;
    }






    // Ressourcen und Objekte vor dem Beenden der Klasse schließen
    public static void destruct()
    {
        // destruct takes the close section of the same semaphore every worker path enters; if that
        // is refused, nothing below runs and no resource is released.
        if(!m_LiveDBCloseSemaphore.enterCloseSection()) return;
        synchronized(m_SyncServerListeners)
        {
            // Listeners are emptied first, so the socket and list closes below raise no listener
            // callbacks: every notify method iterates a copy of this now empty list.
            if(m_ServerListeners != null) m_ServerListeners.clear();
        }
        // Both watchdogs are closed before any socket list, so their rounds do not walk lists that
        // are being torn down.
        if(m_LiveDBSocketWatchdogConnection != null) m_LiveDBSocketWatchdogConnection.close();
        if(m_LiveDBSocketWatchdogConnectionLost != null) m_LiveDBSocketWatchdogConnectionLost.close();

        // clear ClientLiveDBSocketLists
        LiveDBSocketList o_LiveDBSocketList = null;
        // Client lists are copied and the shared list cleared under the lock, then closed outside
        // it; closing a list runs finishCloseLiveDBSocket per socket and, once a list is empty,
        // handleLiveDBSocketListEmpty removes it from m_ClientLiveDBSocketLists, which must not
        // happen while that list is being iterated.
        ArrayList<LiveDBSocketList> o_LiveDBSocketLists = null;
        synchronized (m_SyncLiveDBSocketLists)
        {
            o_LiveDBSocketLists = new ArrayList<>();
            int intListCount = m_ClientLiveDBSocketLists.size();
            // The copy is built from last to first, so lists close in reverse order of creation.
            for(int intList = intListCount-1; intList>=0; intList--)
            {
                o_LiveDBSocketList = m_ClientLiveDBSocketLists.get(intList);
                if(o_LiveDBSocketList != null) o_LiveDBSocketLists.add(o_LiveDBSocketList);
            }
            m_ClientLiveDBSocketLists.clear();
        }
        for(int intList = 0; intList<o_LiveDBSocketLists.size(); intList++)
        {
            o_LiveDBSocketList = o_LiveDBSocketLists.get(intList);
            if(o_LiveDBSocketList != null) o_LiveDBSocketList.close();
        }

        // Setting the field to null, not just clearing it, makes addVerbosedClientIP,
        // isVerbosedClientIP and the unknown-message handler ignore the block list from now on.
        synchronized(m_SyncServerVerbosedClientIP)
        {
            if(m_ServerVerbosedClientIPs != null)
            {
                m_ServerVerbosedClientIPs.clear();
                m_ServerVerbosedClientIPs = null;
            }
        }

        // close m_ServerLiveDBSocketList
        synchronized(m_SyncLiveDBSocketLists)
        {
            // The server list field is nulled under the lock before the list closes, so the
            // finishCloseLiveDBSocket calls made by close no longer find these sockets as server
            // sockets and no removal notifications are raised.
            o_LiveDBSocketList = m_ServerLiveDBSocketList;
            m_ServerLiveDBSocketList = null;
        }
        if(o_LiveDBSocketList != null)
        {
            o_LiveDBSocketList.close();
            o_LiveDBSocketList = null;
        }

        // Parser manager and admin thread are released last and their fields set to null;
        // handleSelectorMessageRead reads the parser field into a local and checks it for null
        // before use.
        if(m_ParserManager != null)
        {
            m_ParserManager.close();
            m_ParserManager = null;
        }
        if(s_LiveDBAdminThread != null)
        {
            s_LiveDBAdminThread.close();
            s_LiveDBAdminThread = null;
        }
        m_LiveDBCloseSemaphore.leaveCloseSection();
    }


    // etwas, was für Destructor steht
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    // Initialisierung
    // Nutzung der Klasse kann trotzdem ohne Initailisierung erfolgen, dann wird erst im Moment des Verbindungsaufbaus diese Initialisierung angewendet
    public static void initialize()
    {
        // Turns off the JVM's positive and negative DNS caching through the well-known security
        // properties, so every name lookup resolves anew and checkServerAddress can see an address
        // that was unresolvable before; guarded to run once and also called lazily by both connect
        // actions.
        if(m_IsInitialized) return;
        Security.setProperty("networkaddress.cache.ttl" , "0");
        Security.setProperty("networkaddress.cache.negative.ttl" , "0");
        m_IsInitialized = true;
    }




    /*****************************************************************************************************************************************
     *****************************************************************************************************************************************
     ****************************  Einstellungen an der Klasse *******************************************************************************
     *****************************************************************************************************************************************
     *****************************************************************************************************************************************
     *****************************************************************************************************************************************/

    // Größe des ReadBuffer für den Socket festlegen
    public static void setSocketReceiveBufferSize(int p_ReadBufferSize)
    {
        // Values of 1024 bytes or less are ignored and the previous size kept; e.g. 512 leaves the
        // default 32768 in place, while 65536 replaces it.
        if(p_ReadBufferSize <= 1024) return;
        m_SocketReceiveBufferSize = p_ReadBufferSize;
    }

    public static int getSocketReceiveBufferSize()
    {
        return m_SocketReceiveBufferSize;
    }

    // Größe des SendBuffer für den Socket festlegen
    public static void setSocketSendBufferSize(int p_SendBufferSize)
    {
        // Same 1024-byte floor as the receive buffer; the value is used only by
        // createSocketChannel for client channels.
        if(p_SendBufferSize <= 1024) return;
        m_SocketSendBufferSize = p_SendBufferSize;
    }

    public static int getSocketSendBufferSize()
    {
        return m_SocketSendBufferSize;
    }

    // Zeitdefinition für SoTimeout
    public static void setSocketSoTimeOut(int p_SOTimeOut)
    {
        // Negative values are ignored; 0 is accepted, which java.net.Socket treats as an infinite
        // timeout.
        if(p_SOTimeOut < 0) return;
        m_SocketSoTimeOut = p_SOTimeOut;
    }

    public static int getSocketSoTimeOut()
    {
        return m_SocketSoTimeOut;
    }

    // Zeitdefinition für Linger
    public static void setSocketLingerTime(int p_LingerTime)
    {
        // Negative values are ignored; 0, the default, makes createSocketChannel call
        // setSoLinger(true, 0), so closing a client socket does not wait for unsent data.
        if(p_LingerTime < 0) return;
        m_SocketLingerTime = p_LingerTime;
    }

    public static int getSocketLingerTime()
    {
        return m_SocketLingerTime;
    }

    // NoDelay für Socketkommunikation festlegen
    public static void setSocketTcpNoDelay(boolean p_TCPNoDelay)
    {
        // Read by createSocketChannel for each new client channel; the listening channel does not
        // use it.
        m_SocketTcpNoDelay = p_TCPNoDelay;
    }

    public static boolean getSocketTcpNoDelay()
    {
        return m_SocketTcpNoDelay;
    }




    /*****************************************************************************************************************************************
     *****************************************************************************************************************************************
     ****************************  Library Schnittstellennahe Funktionen *********************************************************************
     *****************************************************************************************************************************************
     *****************************************************************************************************************************************
     *****************************************************************************************************************************************/

    // Einstiegspunkt zum Verbindungsaufbau - einem ApplicationServer
    public static void actionConnectServer(final LiveDBConnectionDescription p_LiveDBConnectionDescription)
    {
        // Lazily applies initialize so DNS caching is already off when the listening address is
        // resolved.
        if(!m_IsInitialized) initialize();
        // Common pattern of every action and event method: enter the worker section while
        // scheduling, wrap the handler in a Runnable that enters the section again when it
        // actually runs, possibly much later on the admin thread, run it inline if already on the
        // admin thread, otherwise queue it, then leave. The handlers therefore run on the admin
        // thread, one after another.
        if(!m_LiveDBCloseSemaphore.enterWorkerSection()) return;
        Runnable o_Runnable = new Runnable()
        {
            @Override
            public void run()
            {
                if(!m_LiveDBCloseSemaphore.enterWorkerSection()) return;
                handleConnectServer(p_LiveDBConnectionDescription);
                m_LiveDBCloseSemaphore.leaveWorkerSection();
            }
        };
        // Inline execution on the admin thread makes a call issued from a running admin job take
        // effect immediately instead of after everything already queued.
        if(Thread.currentThread() == s_LiveDBAdminThread.getThread()) o_Runnable.run();
        else s_LiveDBAdminThread.addRunnable(o_Runnable);
        m_LiveDBCloseSemaphore.leaveWorkerSection();
    }

    /**
     * Opens and binds the listening channel, creates the server list with its selector and
     * registers the channel for OP_ACCEPT. Each failure reports a server error, sets
     * CONNECTION_FAILED and closes what was opened so far. A server already in CONNECT or
     * RECONNECT makes the call a no-op, while any other state, e.g. FAILED from a previous
     * attempt, allows a new attempt.
     */
    private static void handleConnectServer(LiveDBConnectionDescription p_LiveDBConnectionDescription)
    {
        // Falls keine Verbindungsbeschreibung existiert, abbrechen
        if(p_LiveDBConnectionDescription == null) return;

        // falls bereits eine Verbindung existiert, abbrechen
        if(isServerConnected()) return;

        // Alles in Ordnung, neuen Status setzen
        setServerConnectionStatus(CONNECTION_TRYCONNECTION);

        // Verbindungsbeschreibung setzen
        m_ServerConnectionDescription = p_LiveDBConnectionDescription;
        // Ports outside 0..65534 fall back to DEFAULT_SERVERPORT; e.g. -1 and 65535 both become
        // the default, while 0 is kept and lets bind pick a free port.
        int intServerPort = m_ServerConnectionDescription.getServerPort();
        String stringServerURL = m_ServerConnectionDescription.getServerLocalURL();
        if(intServerPort  < 0 || intServerPort > 65534) intServerPort = LiveDBConnectionDescription.DEFAULT_SERVERPORT;

        // Bindung aktivieren
        ServerSocketChannel o_ServerSocketChannel = null;
        try
        {
            o_ServerSocketChannel = ServerSocketChannel.open();
        }
        catch(Exception e)
        {
            eventServerError(e, ERROR_SERVERCANNOTOPEN);
            setServerConnectionStatus(CONNECTION_FAILED);
            return;
        }
        try
        {
            // Reuse-address lets a restarted server bind a port still held by old connections; all
            // three options are best effort, a failure is swallowed and binding proceeds with
            // system defaults.
            o_ServerSocketChannel.socket().setReuseAddress(true);
            o_ServerSocketChannel.socket().setReceiveBufferSize(m_SocketReceiveBufferSize);
            o_ServerSocketChannel.socket().setSoTimeout(m_SocketSoTimeOut);
        }
        catch(Exception e)
        {
        }
        // An empty local URL binds to the wildcard address on all interfaces; a dotted IPv4
        // literal is turned into an address without DNS; anything else is resolved as a host name.
        m_ServerInetSocketAddress = null;
        try
        {
            if(stringServerURL == null || stringServerURL.length() <= 0)
            {
                m_ServerInetSocketAddress = new InetSocketAddress(intServerPort);
            }
            else
            {
                m_ServerInetSocketAddress = getInetSocketAddressIP4(stringServerURL, intServerPort);
                if(m_ServerInetSocketAddress == null)
                {
                    // If the name cannot be resolved, the address stays unresolved, bind throws an
                    // IOException and the catch below reports ERROR_SERVERCANNOTBIND.
                    m_ServerInetSocketAddress = new InetSocketAddress(stringServerURL, intServerPort);
                }
            }
            o_ServerSocketChannel.socket().bind(m_ServerInetSocketAddress);
        }
        catch (IOException e)
        {
            try{ o_ServerSocketChannel.close(); }
            catch(Exception e2) {}
            o_ServerSocketChannel = null;
            eventServerError(e, ERROR_SERVERCANNOTBIND);
            setServerConnectionStatus(CONNECTION_FAILED);
            return;
        }
        // Re-read after bind so the stored address carries the actual port and address; the
        // description's local URL then becomes this host's name rather than what the caller
        // passed, and its local IP the bound address.
        m_ServerInetSocketAddress = (InetSocketAddress)o_ServerSocketChannel.socket().getLocalSocketAddress();
        m_ServerConnectionDescription.setServerLocalURL(getServerHostName());
        m_ServerConnectionDescription.setServerLocalIP(m_ServerInetSocketAddress.getAddress().getHostAddress());

        // ich habe jetzt einen funktionierenden ServerChannel -> Jetzt registriere ich diesen Channel bei einem noch zu erzeugenden Selector
        // Ein Selector ist eine Klasse, die die Kanäle auf neue Aktivitäten überwacht. Er wartet auf neue Aktionen an den Sockets.
        m_ServerLiveDBSocketList = new LiveDBSocketList(p_LiveDBConnectionDescription);
        // The list opens its own selector on construction; a null selector here means it is
        // unusable, so channel and list are closed again and the server is marked failed.
        LiveDBSelector o_ServerSelector = m_ServerLiveDBSocketList.getLiveDBSelector();
        if(o_ServerSelector == null)
        {
            try{ o_ServerSocketChannel.close(); }
            catch(Exception se) {}
            eventServerError(new Exception("Connection Server failed there is no ServerSelector") , ERROR_SERVERNOSELECTOR);
            setServerConnectionStatus(CONNECTION_FAILED);

            m_ServerLiveDBSocketList.close();
            m_ServerLiveDBSocketList = null;
            return;
        }
        // Status becomes CONNECT before registration; registerChannelLater defers registering the
        // listening channel with the selector, with no attachment since accepted channels get
        // their own merger.
        setServerConnectionStatus(CONNECTION_CONNECT);
        o_ServerSelector.registerChannelLater(o_ServerSocketChannel, SelectionKey.OP_ACCEPT, null);

        // Watchdogthread ebenfalls erneut starten
        if(m_LiveDBSocketWatchdogConnection != null) m_LiveDBSocketWatchdogConnection.start(m_WatchdogConnectionTime);
        // Both watchdogs are started with the current intervals every time a server comes up, so
        // keep-alives run even if no client handshake started them.
        if(m_LiveDBSocketWatchdogConnectionLost != null) m_LiveDBSocketWatchdogConnectionLost.start(m_WatchdogConnectionLostTime);
    }



    // Invariable Testmethode zum sichern Prüfen, ob eine IP4-Adresse gesetzt ist
    // null, wenn die Adresse nicht IP4-Konform ist
    public static byte[] getIP4AddressBytes(String p_Inet4AddressString)
    {
        if(p_Inet4AddressString == null) return null;
        // String.split drops trailing empty parts, so "1.2.3.4." still splits into four parts and
        // is accepted.
        String[] stringArray = p_Inet4AddressString.split("\\.");
        if(stringArray.length != 4) return null;

        // jetzt gehe ich von 4 Bytes aus
        byte[] o_AddressBytes = new byte[4];
        for(int intByte=0; intByte<4; intByte++)
        {
            String stringByte = stringArray[intByte];
            int intByteContent;
            try
            {
                intByteContent = Integer.valueOf(stringByte);
            }
            catch(Exception e)
            {
                return null;
            }
            if(intByteContent < 0 || intByteContent > 255) return null;
            o_AddressBytes[intByte] = (byte)(intByteContent & 0xff);
        }
        return o_AddressBytes;
    }



    // InetSocketAdresse erzeugen, wenn möglich IP4-Adresse
    public static InetSocketAddress getInetSocketAddressIP4(String p_IP4Address, int p_Port)
    {
        // Returns null for anything that is not a dotted IPv4 literal, letting callers fall back
        // to name resolution; getByAddress with four bytes builds the address without any DNS
        // lookup.
        if(p_IP4Address == null) return null;
        byte[] o_IP4AddressBytes = getIP4AddressBytes(p_IP4Address);
        if(o_IP4AddressBytes == null) return null;
        InetSocketAddress o_InetSocketAddress;
        try
        {
            Inet4Address o_Inet4Address = (Inet4Address)Inet4Address.getByAddress(o_IP4AddressBytes);
            o_InetSocketAddress = new InetSocketAddress(o_Inet4Address, p_Port);
            return o_InetSocketAddress;
        }
        catch(Exception e)
        {
            return null;
        }
    }




    // Herrausfinden, wie mein Name ist
    public static String getServerHostName()
    {
        // Falls back to an empty name when the local host cannot be determined; getLocalHost may
        // itself need a name lookup.
        String stringHostName = "";
        try
        {
            InetAddress o_InetAddressLocal = InetAddress.getLocalHost();
            stringHostName = o_InetAddressLocal.getHostName();
        }
        catch(Exception e)
        {
            stringHostName = "";
        }
        return stringHostName;
    }






    // Server schließen
    public static void actionCloseServer(final LiveDBSocket p_LiveDBSocket, final int p_CloseType)
    {
        // The socket argument is passed only to the listeners' verifyCloseServer, so they can
        // judge who asked for the close; the close type decides what happens.
        if(!m_LiveDBCloseSemaphore.enterWorkerSection()) return;
        Runnable o_Runnable = new Runnable()
        {
            @Override
            public void run()
            {
                if(!m_LiveDBCloseSemaphore.enterWorkerSection()) return;
                handleCloseServer(p_LiveDBSocket, p_CloseType);
                m_LiveDBCloseSemaphore.leaveWorkerSection();
            }
        };
        if(Thread.currentThread() == s_LiveDBAdminThread.getThread()) o_Runnable.run();
        else s_LiveDBAdminThread.addRunnable(o_Runnable);
        m_LiveDBCloseSemaphore.leaveWorkerSection();
    }

    /**
     * Every listener must approve the close; the first veto stops both the asking and the close.
     * Values other than the four CLOSESERVER_* constants match no case and change nothing.
     */
    private static void handleCloseServer(LiveDBSocket p_LiveDBSocket, int p_CloseType)
    {
        boolean boolOK = true;

        // Listeners are copied under their lock and asked after it is released, so a listener may
        // add or remove listeners inside verifyCloseServer.
        if(m_ServerListeners != null)
        {
            ArrayList<LiveDBSocketServerListener> o_LiveDBSocketServerListeners = null;
            synchronized(m_SyncServerListeners)
            {
                o_LiveDBSocketServerListeners = new ArrayList<>();
                int intListenerSize = m_ServerListeners.size();
                for(int intListener=0; intListener<intListenerSize;intListener++)
                {
                    LiveDBSocketServerListener o_LiveDBServerListener = m_ServerListeners.get(intListener);
                    if(o_LiveDBServerListener != null) o_LiveDBSocketServerListeners.add(o_LiveDBServerListener);
                }
            }
            for(int intListener=0; intListener<o_LiveDBSocketServerListeners.size();intListener++)
            {
                LiveDBSocketServerListener o_LiveDBServerListener = o_LiveDBSocketServerListeners.get(intListener);
                // Checked before each call, so after a listener returns false no later listener is
                // asked.
                if(!boolOK) break;
                if(o_LiveDBServerListener != null) boolOK = o_LiveDBServerListener.verifyCloseServer(p_LiveDBSocket, p_CloseType);
            }
        }
        if(!boolOK) return;

        // Local copy, because finishCloseServer and destruct set m_ServerLiveDBSocketList to null,
        // possibly while this method is still working.
        LiveDBSocketList o_ServerLiveDBSocketList = m_ServerLiveDBSocketList;
        switch(p_CloseType)
        {
            case CLOSESERVER_NOEFFECT:
                return;
            case CLOSESERVER_SUDDENLY:
            {
                // SUDDENLY with no sockets closes the server at once; otherwise each socket gets a
                // close request, and the close is completed later by handleLiveDBSocketListEmpty
                // when the last socket leaves the list while the status is still TRYCLOSE.
                setServerConnectionStatus(CONNECTION_TRYCLOSE);
                if(o_ServerLiveDBSocketList == null || o_ServerLiveDBSocketList.getLiveDBSocketCount() <= 0)
                {
                    finishCloseServer();
                    return;
                }
                // Sockets are copied under the lock first, because actionCloseLiveDBSocket may
                // remove a socket from this list immediately when called on the admin thread.
                ArrayList<LiveDBSocket> o_LiveDBSockets = null;
                synchronized (m_SyncLiveDBSocketLists)
                {
                    o_LiveDBSockets = new ArrayList<>(o_ServerLiveDBSocketList.getLiveDBSocketCount());
                    for(int intSocket=0; intSocket<o_ServerLiveDBSocketList.getLiveDBSocketCount();intSocket++)
                    {
                        LiveDBSocket o_LiveDBSocket = o_ServerLiveDBSocketList.getLiveDBSocket(intSocket);
                        if(o_LiveDBSocket != null) o_LiveDBSockets.add(o_LiveDBSocket);
                    }
                }
                for(int intSocket=0; intSocket<o_LiveDBSockets.size();intSocket++)
                {
                    LiveDBSocket o_LiveDBSocket = o_LiveDBSockets.get(intSocket);
                    actionCloseLiveDBSocket(o_LiveDBSocket);
                }
                return;
            }
            case CLOSESERVER_WAITFORCLIENTS:
            {
                // WAITFORCLIENTS only marks TRYCLOSE: new handshakes are then answered with a
                // refusal, and existing clients stay until the last one is removed, which calls
                // finishCloseServer through handleLiveDBSocketListEmpty.
                setServerConnectionStatus(CONNECTION_TRYCLOSE);
                if(o_ServerLiveDBSocketList == null || o_ServerLiveDBSocketList.getLiveDBSocketCount() <= 0)
                {
                    finishCloseServer();
                    return;
                }
                // finishCloseServer wird nach dem Beenden des letzten Clients aufgerufen
                return;
            }
            case CLOSESERVER_CANCEL:
            {
                // CANCEL only reverts a pending close; a server in any other state keeps that
                // state.
                if(m_ServerConnectionStatus == CONNECTION_TRYCLOSE) setServerConnectionStatus(CONNECTION_CONNECT);
                return;
            }
        }
    }

    // Finish Close Server
    private static void finishCloseServer()
    {
        // The list is closed before the field is cleared, so the finishCloseLiveDBSocket calls
        // made during close still find each socket in the server list, set it to CLOSE and notify
        // the listeners of its removal.
        LiveDBSocketList o_ServerLiveDBSocketList = m_ServerLiveDBSocketList;
        if(o_ServerLiveDBSocketList != null)
        {
            o_ServerLiveDBSocketList.close();
            m_ServerLiveDBSocketList = null;
        }
        // The status turns CLOSE only after every server socket and the selector are closed, so
        // listeners see CLOSE last.
        setServerConnectionStatus(CONNECTION_CLOSE);
    }


    // Setzen des neuen Status - allg. Internbenutzung
    private static void setServerConnectionStatus(int p_ServerConnectionStatus)
    {
        // Repeated values are dropped, so listeners only hear real changes; e.g. CONNECT followed
        // by CONNECT notifies once. Listeners are called on whatever thread sets the status.
        if(m_ServerConnectionStatus == p_ServerConnectionStatus) return;
        m_ServerConnectionStatus = p_ServerConnectionStatus;
        notifyServerListeners_ConnectionStatus(m_ServerConnectionStatus);
    }

    // Connectionstatus zurückgeben
    public static int getServerConnectionStatus()
    {
        // Reports CONNECTION_CLOSE whenever the semaphore refuses worker entry, whatever the
        // stored value is.
        if(!m_LiveDBCloseSemaphore.enterWorkerSection()) return CONNECTION_CLOSE;
        int intConnectionStatus = m_ServerConnectionStatus;
        m_LiveDBCloseSemaphore.leaveWorkerSection();
        return intConnectionStatus;
    }

    // Teste einfach: der Socket ist verbunden, wenn CONNECTION_CONNECT oder CONNECTION_RECONNECT gesetzt ist
    private static boolean isServerConnected()
    {
        if(m_ServerConnectionStatus != CONNECTION_CONNECT && m_ServerConnectionStatus != CONNECTION_RECONNECT) return false;
        return true;
    }


    // Connectiondescription des Servers liefern
    public static LiveDBConnectionDescription getServerConnectionDescription()
    {
        // Returns the very object the server uses; after a successful bind its local URL and local
        // IP hold the values resolved in handleConnectServer.
        return m_ServerConnectionDescription;
    }



    // LiveDBSocketServerListener für Statusveränderungen
    public static void addLiveDBSocketServerListener(final LiveDBSocketServerListener p_LiveDBServerListener)
    {
        // The registration itself is queued on the admin thread unless called there, so the
        // listener receives events only after that job has run.
        if(!m_LiveDBCloseSemaphore.enterWorkerSection()) return;
        Runnable o_Runnable = new Runnable()
        {
            @Override
            public void run()
            {
                if(!m_LiveDBCloseSemaphore.enterWorkerSection()) return;
                handleAddLiveDBSocketServerListener(p_LiveDBServerListener);
                m_LiveDBCloseSemaphore.leaveWorkerSection();
            }
        };
        if(Thread.currentThread() == s_LiveDBAdminThread.getThread()) o_Runnable.run();
        else s_LiveDBAdminThread.addRunnable(o_Runnable);
        m_LiveDBCloseSemaphore.leaveWorkerSection();
    }

    /**
     * Null and already registered listeners are ignored, so each listener is stored, and therefore
     * notified, once per event.
     */
    private static void handleAddLiveDBSocketServerListener(LiveDBSocketServerListener p_LiveDBServerListener)
    {
        if(p_LiveDBServerListener == null) return;
        synchronized(m_SyncServerListeners)
        {
            if(m_ServerListeners == null) return;
            if(m_ServerListeners.contains(p_LiveDBServerListener)) return;
            m_ServerListeners.add(p_LiveDBServerListener);
        }
    }


    // Entferne ServerListener
    public static void removeLiveDBSocketServerListener(final LiveDBSocketServerListener p_LiveDBServerListener)
    {
        if(!m_LiveDBCloseSemaphore.enterWorkerSection()) return;
        Runnable o_Runnable = new Runnable()
        {
            @Override
            public void run()
            {
                if(!m_LiveDBCloseSemaphore.enterWorkerSection()) return;
                handleRemoveLiveDBSocketServerListener(p_LiveDBServerListener);
                m_LiveDBCloseSemaphore.leaveWorkerSection();
            }
        };
        if(Thread.currentThread() == s_LiveDBAdminThread.getThread()) o_Runnable.run();
        else s_LiveDBAdminThread.addRunnable(o_Runnable);
        m_LiveDBCloseSemaphore.leaveWorkerSection();
    }

    /**
     * Removing a listener that was never added, or null, changes nothing.
     */
    private static void handleRemoveLiveDBSocketServerListener(LiveDBSocketServerListener p_LiveDBServerListener)
    {
        if(p_LiveDBServerListener == null) return;
        synchronized(m_SyncServerListeners)
        {
            if(m_ServerListeners != null) m_ServerListeners.remove(p_LiveDBServerListener);
        }
    }


    /**
     * Returns 0 when the semaphore refuses worker entry; the count is read under the listener
     * lock.
     */
    public int getLiveDBSocketServerListenerCount()
    {
        if(!m_LiveDBCloseSemaphore.enterWorkerSection()) return 0;
        int intListenerCount;
        synchronized(m_SyncServerListeners)
        {
            if(m_ServerListeners == null) intListenerCount = 0;
            else intListenerCount = m_ServerListeners.size();
        }
        m_LiveDBCloseSemaphore.leaveWorkerSection();
        return intListenerCount;
    }




    // interne Liste an Listeners erzeugen und Eventausführung gewährleisten
    private static void notifyServerListeners_ConnectionStatus(int p_ConnectionStatus)
    {
        // Takes an array snapshot of the listeners under the lock and calls them after releasing
        // it, so a listener may register or remove listeners from its callback; the other notify
        // methods below use the same snapshot scheme. Callbacks run on the calling thread.
        if(m_ServerListeners == null) return;
        Object[] o_Listeners = null;
        synchronized (m_SyncServerListeners)
        {
            if(m_ServerListeners == null) return;
            o_Listeners = m_ServerListeners.toArray();
        }
        if(o_Listeners != null)
        {
            int intListenerSize = o_Listeners.length;
            for(int intListener=0; intListener<intListenerSize;intListener++)
            {
                LiveDBSocketServerListener o_LiveDBServerListener = (LiveDBSocketServerListener)o_Listeners[intListener];
                if(o_LiveDBServerListener != null) o_LiveDBServerListener.eventServerConnectionStatus(p_ConnectionStatus);
            }
        }
    }
    /**
     * Reached from handleLiveDBSocketError for errors without a socket, from handleServerError and
     * from the failure exits of loadRareByteInterpreter.
     */
    private static void notifyServerListeners_Error(Exception p_Exception, String p_Remark)
    {
        if(m_ServerListeners == null) return;
        Object[] o_Listeners = null;
        synchronized (m_SyncServerListeners)
        {
            if(m_ServerListeners == null) return;
            o_Listeners = m_ServerListeners.toArray();
        }
        if(o_Listeners != null)
        {
            int intListenerSize = o_Listeners.length;
            for(int intListener=0; intListener<intListenerSize;intListener++)
            {
                LiveDBSocketServerListener o_LiveDBServerListener = (LiveDBSocketServerListener)o_Listeners[intListener];
                if(o_LiveDBServerListener != null) o_LiveDBServerListener.eventServerError(p_Exception, p_Remark);
            }
        }
    }
    /**
     * Called only from handleServerReceivedHandshake, after an accepted new client socket has been
     * added to the server list.
     */
    private static void notifyServerListeners_LiveDBSocketAdded(LiveDBSocket p_LiveDBSocket)
    {
        if(m_ServerListeners == null) return;
        Object[] o_Listeners = null;
        synchronized (m_SyncServerListeners)
        {
            if(m_ServerListeners == null) return;
            o_Listeners = m_ServerListeners.toArray();
        }
        if(o_Listeners != null)
        {
            int intListenerSize = o_Listeners.length;
            for(int intListener=0; intListener<intListenerSize;intListener++)
            {
                LiveDBSocketServerListener o_LiveDBServerListener = (LiveDBSocketServerListener)o_Listeners[intListener];
                if(o_LiveDBServerListener != null) o_LiveDBServerListener.eventServerLiveDBSocketAdded(p_LiveDBSocket);
            }
        }
    }
    /**
     * Called only from finishCloseLiveDBSocket, and only when the socket was actually removed from
     * the server list.
     */
    private static void notifyServerListeners_LiveDBSocketRemoved(LiveDBSocket p_LiveDBSocket)
    {
        if(m_ServerListeners == null) return;
        Object[] o_Listeners = null;
        synchronized (m_SyncServerListeners)
        {
            if(m_ServerListeners == null) return;
            o_Listeners = m_ServerListeners.toArray();
        }
        if(o_Listeners != null)
        {
            int intListenerSize = o_Listeners.length;
            for(int intListener=0; intListener<intListenerSize;intListener++)
            {
                LiveDBSocketServerListener o_LiveDBServerListener = (LiveDBSocketServerListener)o_Listeners[intListener];
                if(o_LiveDBServerListener != null) o_LiveDBServerListener.eventServerLiveDBSocketRemoved(p_LiveDBSocket);
            }
        }
    }

    /**
     * p_New is true when an IP was added to the block list and false when one was removed,
     * including each IP removed by clearVerbosedClientIPs.
     */
    private static void notifyServerListeners_VerbosedIP(String p_VerbosedIP, boolean p_New)
    {
        if(m_ServerListeners == null) return;
        Object[] o_Listeners = null;
        synchronized (m_SyncServerListeners)
        {
            if(m_ServerListeners == null) return;
            o_Listeners = m_ServerListeners.toArray();
        }
        if(o_Listeners != null)
        {
            int intListenerSize = o_Listeners.length;
            for(int intListener=0; intListener<intListenerSize;intListener++)
            {
                LiveDBSocketServerListener o_LiveDBServerListener = (LiveDBSocketServerListener)o_Listeners[intListener];
                if(o_LiveDBServerListener != null) o_LiveDBServerListener.eventServerVerbosedClientIP(p_VerbosedIP, p_New);
            }
        }
    }









    /*****************************************************************************************************************************************
     *****************************************************************************************************************************************
     ****************************  LiveDB-Socket Connection zu den Clients *******************************************************************
     *****************************************************************************************************************************************
     *****************************************************************************************************************************************
     *****************************************************************************************************************************************/

    // Verbindungsaufbau zur Gegenstelle - nur Clientseitig
    // Wenn erfolgreich, wird die Verbindung behandelt: Handshake -> ist Handshake ok, wird die Verbindung beiderseits als CONNECTED behandelt!
    public static void actionConnectLiveDBSocket(final LiveDBSocket p_LiveDBSocket)
    {
        // Null sockets are rejected before the semaphore is touched, so no job is queued for them.
        if(!m_IsInitialized) initialize();
        if(p_LiveDBSocket == null) return;
        if(!m_LiveDBCloseSemaphore.enterWorkerSection()) return;
        Runnable o_Runnable = new Runnable()
        {
            @Override
            public void run()
            {
                if(!m_LiveDBCloseSemaphore.enterWorkerSection()) return;
                handleConnectLiveDBSocket(p_LiveDBSocket);
                m_LiveDBCloseSemaphore.leaveWorkerSection();
            }
        };
        if(Thread.currentThread() == s_LiveDBAdminThread.getThread()) o_Runnable.run();
        else s_LiveDBAdminThread.addRunnable(o_Runnable);
        m_LiveDBCloseSemaphore.leaveWorkerSection();
    }

    /**
     * Finds or creates the client list for the socket's server address and hands the socket to it.
     * Sockets that are already connected or have no description are left untouched.
     */
    private static void handleConnectLiveDBSocket(LiveDBSocket p_LiveDBSocket)
    {
        if(p_LiveDBSocket == null) return;
        if(p_LiveDBSocket.getLiveDBConnectionDescription() == null) return;
        if(p_LiveDBSocket.isConnected()) return;

        // getClientSocketList also clamps the port and rewrites the description's remote URL and
        // IP to the resolved numeric address; null means the server address could not be resolved.
        LiveDBSocketList o_ServerSocketList = getClientSocketList(p_LiveDBSocket.getLiveDBConnectionDescription());
        if(o_ServerSocketList == null)
        {
            eventLiveDBSocketError(p_LiveDBSocket, new Exception("Server address unresolved") , ERROR_CLIENTUNRESOLVEDSERVER);
            // Status handling
            p_LiveDBSocket.setConnectionStatus(CONNECTION_FAILED);

            // during connection failing the finishCloseLiveDBSocket JUST call ClientSocketLists.removeLiveSocket without calling ClientSockeLists.connectLiveSocket
            // that's why we need to callback our connection failing here manually.
            p_LiveDBSocket.setConnectionStatus(CONNECTION_CLOSE);
        }
        else
        {
            // TRYCONNECTION is set before connectLiveDBSocket, which on any failure itself moves
            // the socket to FAILED and then CLOSE.
            p_LiveDBSocket.setConnectionStatus(CONNECTION_TRYCONNECTION);
            o_ServerSocketList.connectLiveDBSocket(p_LiveDBSocket);
        }
    }






    // Verbindung zum Server unterbrechen
    public static void actionCloseLiveDBSocket(final LiveDBSocket p_LiveDBSocket)
    {
        if(!m_LiveDBCloseSemaphore.enterWorkerSection()) return;
        Runnable o_Runnable = new Runnable()
        {
            @Override
            public void run()
            {
                if(!m_LiveDBCloseSemaphore.enterWorkerSection()) return;
                handleCloseLiveDBSocket(p_LiveDBSocket);
                m_LiveDBCloseSemaphore.leaveWorkerSection();
            }
        };
        if(Thread.currentThread() == s_LiveDBAdminThread.getThread()) o_Runnable.run();
        else s_LiveDBAdminThread.addRunnable(o_Runnable);
        m_LiveDBCloseSemaphore.leaveWorkerSection();
    }

    /**
     * A connected socket is closed politely: status TRYCLOSE and a close message queued to the
     * peer. The peer handles that message with finishCloseLiveDBSocket, and the resulting
     * connection loss, seen here with status TRYCLOSE in handleConnectionLost, completes the local
     * close. A socket that is not connected is removed at once.
     */
    private static void handleCloseLiveDBSocket(LiveDBSocket p_LiveDBSocket)
    {
        if(p_LiveDBSocket == null) return;
        if(p_LiveDBSocket.isConnected())
        {
            // Verbindung wirklich schließen
            // Nachricht an Gegenstelle: closesocket
            // Schließe Status des Sockets
            p_LiveDBSocket.setConnectionStatus(CONNECTION_TRYCLOSE);
            // Nachricht, dass diese Verbindung gleich geschlossen werden soll:
            LiveDBMessageSocketClose o_LiveDBSocketClose = new LiveDBMessageSocketClose();
            p_LiveDBSocket.addOutgoingMessage(o_LiveDBSocketClose);
        }
        else finishCloseLiveDBSocket(p_LiveDBSocket);
    }


    // Wenn eine Socketverbindung endgültig terminiert wird, muss diese Methode aufgerufen werden
    public static void finishCloseLiveDBSocket(LiveDBSocket p_LiveDBSocket)
    {
        // Closes the socket's channel merger, then removes the socket from the server list or else
        // from the first client list that holds it, setting CONNECTION_CLOSE only when a removal
        // happened; a socket found in no list keeps its status. Listeners hear only of server-side
        // removals.
        if(p_LiveDBSocket == null) return;

        // ChannelMerger soll freigegeben werden
        LiveDBSocketChannelMerger o_LiveDBSocketChannelMerger = p_LiveDBSocket.getLiveDBSocketChannelMerger();
        // The merger is closed before the list search, so the channel is released even when the
        // socket is in no list.
        if(o_LiveDBSocketChannelMerger != null) o_LiveDBSocketChannelMerger.close();

        // Local copy of the field, which finishCloseServer and destruct may set to null
        // concurrently.
        LiveDBSocketList o_ServerLiveDBSocketList = m_ServerLiveDBSocketList;
        if(o_ServerLiveDBSocketList != null)
        {
            boolean boolRemoved = false;
            synchronized (m_SyncLiveDBSocketLists)
            {
                boolRemoved = o_ServerLiveDBSocketList.removeLiveDBSocket(p_LiveDBSocket);
            }
            // listeners only get active while socket gets removed from a list!!!
            if(boolRemoved)
            {
                p_LiveDBSocket.setConnectionStatus(CONNECTION_CLOSE);
                notifyServerListeners_LiveDBSocketRemoved(p_LiveDBSocket);
                return;
            }
        } // if(o_ServerLiveDBSocketList != null)

        // wenn ich von der Serverliste kein Ergebnis bekomme, gehe ich die Clientlisten durch und hoffe, hier zu finden
        // ich muss durch eine Kopie der Liste gehen, ansonsten kommt ein ConcurrencyException
        ArrayList<LiveDBSocketList> o_LiveDBSocketLists = null;
        synchronized (m_SyncLiveDBSocketLists)
        {
            // the copy is filled backwards
            o_LiveDBSocketLists = new ArrayList<>();
            for(int intList=m_ClientLiveDBSocketLists.size()-1; intList>=0;intList--)
            {
                LiveDBSocketList o_LiveDBSocketList = m_ClientLiveDBSocketLists.get(intList);
                if(o_LiveDBSocketList != null) o_LiveDBSocketLists.add(o_LiveDBSocketList);
            }
        }
        for(int intList=0; intList<o_LiveDBSocketLists.size();intList++)
        {
            LiveDBSocketList o_LiveDBSocketList = o_LiveDBSocketLists.get(intList);
            if(o_LiveDBSocketList != null)
            {
                // The search stops at the first list that actually removed the socket; such a
                // removal can empty the list, which handleLiveDBSocketListEmpty then closes and
                // drops.
                if(o_LiveDBSocketList.removeLiveDBSocket(p_LiveDBSocket))
                {
                    p_LiveDBSocket.setConnectionStatus(CONNECTION_CLOSE);
                    return;
                }
            }
        }
    }

    /**
     * Resolves the description's remote address and returns the client list whose server address
     * equals it, creating and registering a new list when none matches. Returns null when the
     * remote URL is empty or does not resolve.
     */
    private static LiveDBSocketList getClientSocketList(LiveDBConnectionDescription p_LiveDBConnectionDescription)
    {
        String stringServerURL = p_LiveDBConnectionDescription.getServerRemoteURL();
        if(stringServerURL == null || stringServerURL.length() <= 0) return null;
        int intServerPort = p_LiveDBConnectionDescription.getServerPort();

        if(stringServerURL.length() <= 0) stringServerURL = LiveDBConnectionDescription.DEFAULT_SERVERURL;
        if(intServerPort < 0 || intServerPort > 65534) intServerPort = LiveDBConnectionDescription.DEFAULT_SERVERPORT;
        // The clamped port is written back into the description, so the list created below and
        // later lookups use the same port; e.g. 70000 becomes DEFAULT_SERVERPORT here.
        p_LiveDBConnectionDescription.setServerPort(intServerPort);

        // IPv4 literals are used directly; anything else is looked up by name, and a failed lookup
        // leaves an unresolved address, which returns null below.
        InetSocketAddress o_ServerSocketAddress = getInetSocketAddressIP4(stringServerURL, intServerPort);
        if(o_ServerSocketAddress == null)
        {
            o_ServerSocketAddress = new InetSocketAddress(p_LiveDBConnectionDescription.getServerRemoteURL(), p_LiveDBConnectionDescription.getServerPort());
        }
        if(o_ServerSocketAddress == null || o_ServerSocketAddress.isUnresolved()) return null;
        InetAddress o_ServerInetAddress = o_ServerSocketAddress.getAddress();
        if(o_ServerInetAddress == null) return null;

        LiveDBSocketList o_LiveDBSocketList = null;
        ArrayList<LiveDBSocketList> o_LiveDBSocketLists = null;
        synchronized (m_SyncLiveDBSocketLists)
        {
            o_LiveDBSocketLists = new ArrayList<>(m_ClientLiveDBSocketLists.size());
            o_LiveDBSocketLists.addAll(m_ClientLiveDBSocketLists);
        }
        for(int intSocketList=0; intSocketList<o_LiveDBSocketLists.size();intSocketList++)
        {
            o_LiveDBSocketList = o_LiveDBSocketLists.get(intSocketList);
            if(o_LiveDBSocketList != null)
            {
                // checkServerAddress lets a list whose stored address is still unresolved resolve
                // it before the comparison. InetSocketAddress.equals compares the resolved address
                // and port, so a description naming a host and one naming its IP share one list.
                o_LiveDBSocketList.checkServerAddress();
                InetSocketAddress o_LiveDBSocketListServerAddress = o_LiveDBSocketList.getServerInetSocketAddress();
                if(o_ServerSocketAddress.equals(o_LiveDBSocketListServerAddress)) break;
                o_LiveDBSocketList = null;
            }
        }
        // With no matching list a new one is created and resolved before it becomes visible to
        // other threads through m_ClientLiveDBSocketLists.
        if(o_LiveDBSocketList == null)
        {
            o_LiveDBSocketList = new LiveDBSocketList(p_LiveDBConnectionDescription);
            o_LiveDBSocketList.checkServerAddress();
            synchronized (m_SyncLiveDBSocketLists)
            {
                m_ClientLiveDBSocketLists.add(o_LiveDBSocketList);
            }
        }
        // fertig, gibt LiveDBSocketList zurück
        p_LiveDBConnectionDescription.setServerRemoteURL(o_ServerInetAddress.getHostAddress());
        // Remote URL and remote IP are both set to the numeric address, so the description no
        // longer holds the host name the caller supplied.
        p_LiveDBConnectionDescription.setServerRemoteIP(o_ServerInetAddress.getHostAddress());
        return o_LiveDBSocketList;
    }
















    /*****************************************************************************************************************************************
     *****************************************************************************************************************************************
     ****************************  Serververwaltung  *****************************************************************************************
     *****************************************************************************************************************************************
     *****************************************************************************************************************************************
     *****************************************************************************************************************************************/


    // Liste mit IP-Adressen, deren Verbindungen abgewiesen werden
    public static void addVerbosedClientIP(String p_VerbosedClientIP)
    {
        // Future connections from this IP are closed right after accept; duplicates are ignored,
        // and listeners are told only when the IP was really added, after both the lock and the
        // worker section have been left.
        if(p_VerbosedClientIP == null) return;
        if(!m_LiveDBCloseSemaphore.enterWorkerSection()) return;
        boolean boolAdded = false;
        synchronized (m_SyncServerVerbosedClientIP)
        {
            if(m_ServerVerbosedClientIPs != null)
            {
                if(!m_ServerVerbosedClientIPs.contains(p_VerbosedClientIP)) boolAdded = m_ServerVerbosedClientIPs.add(p_VerbosedClientIP);
            }
        }
        m_LiveDBCloseSemaphore.leaveWorkerSection();
        if(boolAdded) notifyServerListeners_VerbosedIP(p_VerbosedClientIP, true);
    }


    /**
     * Listeners hear of the removal, with p_New false, only when the IP was actually in the list.
     */
    public static boolean removeVerbosedClientIP(String p_VerbosedClientIP)
    {
        if(!m_LiveDBCloseSemaphore.enterWorkerSection()) return false;
        boolean boolRemoved = false;
        synchronized (m_SyncServerVerbosedClientIP)
        {
            if(m_ServerVerbosedClientIPs != null) boolRemoved = m_ServerVerbosedClientIPs.remove(p_VerbosedClientIP);
        }
        m_LiveDBCloseSemaphore.leaveWorkerSection();
        if(boolRemoved) notifyServerListeners_VerbosedIP(p_VerbosedClientIP, false);
        return boolRemoved;
    }


    /**
     * Negative or too large indexes return null without notifying anyone.
     */
    public static String removeVerbosedClientIP(int p_Index)
    {
        if(p_Index < 0) return null;
        if(!m_LiveDBCloseSemaphore.enterWorkerSection()) return null;
        String stringVerbosedClientIP = null;
        synchronized (m_SyncServerVerbosedClientIP)
        {
            if(m_ServerVerbosedClientIPs != null)
            {
                if(p_Index >= m_ServerVerbosedClientIPs.size()) stringVerbosedClientIP = null;
                else stringVerbosedClientIP = m_ServerVerbosedClientIPs.remove(p_Index);
            }
        }
        m_LiveDBCloseSemaphore.leaveWorkerSection();
        if(stringVerbosedClientIP != null) notifyServerListeners_VerbosedIP(stringVerbosedClientIP, false);
        return stringVerbosedClientIP;
    }

    /**
     * The semaphore is entered and left at once, acting only as a gate: when it refuses entry the
     * call returns; the clearing and notifications run outside the worker section.
     */
    public static void clearVerbosedClientIPs()
    {
        if(!m_LiveDBCloseSemaphore.enterWorkerSection()) return;
        m_LiveDBCloseSemaphore.leaveWorkerSection();
        ArrayList<String> o_ServerVerbosedClientIPs = null;
        synchronized (m_SyncServerVerbosedClientIP)
        {
            o_ServerVerbosedClientIPs = new ArrayList<>();
            if(m_ServerVerbosedClientIPs != null)
            {
                int intSize = m_ServerVerbosedClientIPs.size();
                // Entries are taken from the end so indexes stay valid while removing; listeners
                // are then told about each IP, outside the lock, in reverse order of insertion.
                for(int intIP=intSize-1; intIP>=0; intIP--)
                {
                    String stringVerbosedIP = m_ServerVerbosedClientIPs.get(intIP);
                    o_ServerVerbosedClientIPs.add(stringVerbosedIP);
                    m_ServerVerbosedClientIPs.remove(intIP);
                }
            }
        }
        for(int intIP=0; intIP<o_ServerVerbosedClientIPs.size(); intIP++)
        {
            String stringVerbosedIP = o_ServerVerbosedClientIPs.get(intIP);
            notifyServerListeners_VerbosedIP(stringVerbosedIP, false);
        }
    }

    public static int getVerbosedClientIPsCount()
    {
        if(!m_LiveDBCloseSemaphore.enterWorkerSection()) return 0;
        int intVerbosedCount = 0;
        synchronized (m_SyncServerVerbosedClientIP)
        {
            if(m_ServerVerbosedClientIPs != null) intVerbosedCount = m_ServerVerbosedClientIPs.size();
        }
        m_LiveDBCloseSemaphore.leaveWorkerSection();
        return intVerbosedCount;
    }

    public static String getVerbosedClientIP(int p_Index)
    {
        if(p_Index < 0) return null;
        if(!m_LiveDBCloseSemaphore.enterWorkerSection()) return null;
        String stringVerbosedClientIP = null;
        synchronized (m_SyncServerVerbosedClientIP)
        {
            if(m_ServerVerbosedClientIPs != null)
            {
                if(p_Index >= m_ServerVerbosedClientIPs.size()) stringVerbosedClientIP = null;
                else stringVerbosedClientIP = m_ServerVerbosedClientIPs.get(p_Index);
            }
        }
        m_LiveDBCloseSemaphore.leaveWorkerSection();
        return stringVerbosedClientIP;
    }

    /**
     * Also called by handleConnectionAccept while it already holds m_SyncServerVerbosedClientIP;
     * Java monitors are reentrant, so the nested synchronized block does not block.
     */
    public static boolean isVerbosedClientIP(String p_ClientIP)
    {
        if(p_ClientIP == null) return false;
        if(!m_LiveDBCloseSemaphore.enterWorkerSection()) return false;
        boolean boolVerbosedClientIP = false;
        synchronized (m_SyncServerVerbosedClientIP)
        {
            if(m_ServerVerbosedClientIPs != null)
            {
                boolVerbosedClientIP = m_ServerVerbosedClientIPs.contains(p_ClientIP);
            }
        }
        m_LiveDBCloseSemaphore.leaveWorkerSection();
        return boolVerbosedClientIP;
    }



    // Verbindung annehmen, besser: eigentlich werden die raw-Daten an den SocketChannelMerger gehändigt, der in Folge erzeugt wird
    public static void eventConnectionAccept(final SocketChannel p_ClientSocketChannel)
    {
        // Reports a newly accepted channel; the real work runs on the admin thread.
        if(p_ClientSocketChannel == null) return;
        if(!m_LiveDBCloseSemaphore.enterWorkerSection()) return;
        Runnable o_Runnable = new Runnable()
        {
            @Override
            public void run()
            {
                if(!m_LiveDBCloseSemaphore.enterWorkerSection()) return;
                handleConnectionAccept(p_ClientSocketChannel);
                m_LiveDBCloseSemaphore.leaveWorkerSection();
            }
        };
        if(Thread.currentThread() == s_LiveDBAdminThread.getThread()) o_Runnable.run();
        else s_LiveDBAdminThread.addRunnable(o_Runnable);
        m_LiveDBCloseSemaphore.leaveWorkerSection();
    }

    /**
     * Closes channels coming from blocked IPs; otherwise wraps the channel in a merger bound to
     * the server selector and registers it for OP_READ. No LiveDBSocket exists for the channel
     * until the client's handshake arrives.
     */
    private static void handleConnectionAccept(SocketChannel p_ClientSocketChannel)
    {
        if(p_ClientSocketChannel == null) return;

        // Without a server list or selector the method returns and leaves the accepted channel
        // untouched.
        LiveDBSocketList o_ServerLiveDBSocketList = m_ServerLiveDBSocketList;
        if(o_ServerLiveDBSocketList == null) return;
        LiveDBSelector o_ServerSelector = o_ServerLiveDBSocketList.getLiveDBSelector();
        if(o_ServerSelector == null) return;

        // And this is the point to verify the remote IP-address
        String stringClientRemoteIP;
        boolean boolVerbosed = false;
        try
        {
            // If the remote address cannot be read, the IP stays null and the block check is
            // skipped, so the connection is accepted.
            InetSocketAddress o_RemoteInetSocketAddress = (InetSocketAddress)p_ClientSocketChannel.socket().getRemoteSocketAddress();
            if(o_RemoteInetSocketAddress == null) stringClientRemoteIP = null;
            else stringClientRemoteIP = o_RemoteInetSocketAddress.getAddress().getHostAddress();
        }
        catch(Exception e)
        {
            stringClientRemoteIP = null;
        }

        if(stringClientRemoteIP != null)
        {

            synchronized (m_SyncServerVerbosedClientIP)
            {
                boolVerbosed = isVerbosedClientIP(stringClientRemoteIP);
            }
        }

        // A blocked client's channel is closed before any merger is created, so it never reaches
        // the selector.
        if(boolVerbosed)
        {
            try
            {
                p_ClientSocketChannel.close();
            }
            catch (Exception e)
            {
            }
            return;
        }




        // jetzt erzeuge ich mir einen ChannelMerger
        // die Socketverschmelzung ist abhängig von einem SocketChannel und einem Selector
        // es muss noch keine LiveDBSocket gebunden sein
        // der ChannelMerger wird beim Registrieren als Attachment gesetzt
        LiveDBSocketChannelMerger o_LiveDBSocketChannelMerger = new LiveDBSocketChannelMerger(p_ClientSocketChannel, o_ServerSelector);

        // The merger becomes the selection key's attachment, which is how read events for this
        // channel find it.
        o_ServerSelector.registerChannelLater(p_ClientSocketChannel, SelectionKey.OP_READ, o_LiveDBSocketChannelMerger);
    }


    /**
     * Decides the server's answer to a client handshake. A known client ID reuses its socket and
     * answers RECONNECT, an unknown one gets a new socket and CONNECT, and a closing server or any
     * listener veto turns the answer into TRYCLOSE. The socket and merger are then linked and the
     * answer handshake is queued on the socket.
     */
    private static void handleServerReceivedHandshake(LiveDBSocketChannelMerger p_LiveDBSocketChannelMerger, LiveDBMessageSocketHandshake p_LiveDBSocketHandshake, boolean p_UseRareByteInterpreter)
    {
        // this function is called on the serverside while client sends its handshake

        if(p_LiveDBSocketHandshake == null) return;
        if(p_LiveDBSocketChannelMerger == null) return;

        // there are three different answers:
        // a new connection, a reconnect of a known client or a refused connection
        int intAnswerConnectionStatus = CONNECTION_CLOSE;
        LiveDBSocket o_LiveDBSocket = null;
        String stringSocketClientID = p_LiveDBSocketHandshake.getSocketClientID();
        // A missing client ID is replaced by a fresh UID, so such a client never matches an
        // existing socket and is always treated as new.
        if(stringSocketClientID == null || stringSocketClientID.length() <= 0) stringSocketClientID = LiveDBUID.getUID();
        LiveDBConnectionDescription o_HandshakeConnectionDescription = p_LiveDBSocketHandshake.getLiveDBConnectionDescription();
        boolean boolNewConnected = false;

        // Calculate incoming connectiondescription
        String stringClientRemoteIP;
        // An exception while reading the remote address stores an empty IP, while a missing
        // address stores null.
        try
        {
            InetSocketAddress o_RemoteInetSocketAddress = (InetSocketAddress)p_LiveDBSocketChannelMerger.getSocketChannel().socket().getRemoteSocketAddress();
            if(o_RemoteInetSocketAddress == null) stringClientRemoteIP = null;
            else stringClientRemoteIP = o_RemoteInetSocketAddress.getAddress().getHostAddress();
        }
        catch(Exception e)
        {
            stringClientRemoteIP = "";
        }
        // The new description takes the server's own identity from the server description and the
        // client's fields from the handshake, except the client's remote IP, which is the address
        // actually seen on the connection.
        LiveDBConnectionDescription o_LiveDBConnectionDescription = LiveDBConnectionDescription.createConnectionDescription_ServerSide(m_ServerConnectionDescription.getServerLocalURL(), m_ServerConnectionDescription.getServerPort(),
                m_ServerConnectionDescription.getServerID(), m_ServerConnectionDescription.getServerTaskID(), m_ServerConnectionDescription.getServerName(), m_ServerConnectionDescription.getServerLongName(), m_ServerConnectionDescription.getServerVersion());

        o_LiveDBConnectionDescription.setServerLocalIP(m_ServerConnectionDescription.getServerLocalIP());
        o_LiveDBConnectionDescription.setServerPort(m_ServerConnectionDescription.getServerPort());
        o_LiveDBConnectionDescription.setServerRemoteIP(o_HandshakeConnectionDescription.getServerRemoteIP());
        o_LiveDBConnectionDescription.setServerRemoteURL(o_HandshakeConnectionDescription.getServerRemoteURL());
        o_LiveDBConnectionDescription.setClientVersion(o_HandshakeConnectionDescription.getClientVersion());
        o_LiveDBConnectionDescription.setClientLicense(o_HandshakeConnectionDescription.getClientLicense());
        o_LiveDBConnectionDescription.setClientMacAddress(o_HandshakeConnectionDescription.getClientMacAddress());
        o_LiveDBConnectionDescription.setClientUserStatus(o_HandshakeConnectionDescription.getClientUserStatus());
        o_LiveDBConnectionDescription.setClientUserName(o_HandshakeConnectionDescription.getClientUserName());
        o_LiveDBConnectionDescription.setClientLocalIP(o_HandshakeConnectionDescription.getClientLocalIP());
        o_LiveDBConnectionDescription.setClientLocalPort(o_HandshakeConnectionDescription.getClientLocalPort());
        o_LiveDBConnectionDescription.setClientRemoteIP(stringClientRemoteIP);


        // jetzt muss ich die Connectiondescription untersuchen, ob ich diesen Client so annehme
        boolean boolAccept = true;
        // synchronized options for o_ServerLiveDBSocketList
        LiveDBSocketList o_ServerLiveDBSocketList = m_ServerLiveDBSocketList;
        // A handshake arriving after the server list is gone is dropped and gets no answer.
        if(o_ServerLiveDBSocketList == null) return;

        // suche nach der StringClientID
        o_LiveDBSocket = o_ServerLiveDBSocketList.getLiveDBSocket(stringSocketClientID);
        if(o_LiveDBSocket == null)
        {
            // Neue Verbindung
            intAnswerConnectionStatus = CONNECTION_CONNECT;
            o_LiveDBSocket = new LiveDBSocket(stringSocketClientID, o_LiveDBConnectionDescription);
            // p_UseRareByteInterpreter tells whether this handshake came in through the
            // interpreter; the socket is set to use the global interpreter, or none, to match.
            if(p_UseRareByteInterpreter) o_LiveDBSocket.setRareByteInterpreter(m_RareByteInterpreter);
            else o_LiveDBSocket.setRareByteInterpreter(null);
            boolNewConnected = true;
        }
        else
        {
            // der Client hat schon eine Verbindung erhalten und probiert nur, diese neu aufzusetzen
            intAnswerConnectionStatus = CONNECTION_RECONNECT;
            if(p_UseRareByteInterpreter) o_LiveDBSocket.setRareByteInterpreter(m_RareByteInterpreter);
            else o_LiveDBSocket.setRareByteInterpreter(null);
            boolNewConnected = false;
        }
        if(m_ServerConnectionStatus == CONNECTION_TRYCLOSE)
        {
            // der Server nimmt grundsätzlich keine neuen Verbindungen mehr auf
            // ich lasse die Verbindungsaufnahme zu, da ich dadurch über Objekteinstellungen zum Client wieder klar kommuniziere, was ich von der Verbindung halte
            boolAccept = false;
        }
        else
        {
            // Notifiziere alle SocketServerListeners, ob die Verbindung i.O. wäre zu akzeptieren -> BEIDE MÜSSEN TRUE SEIN, da von jedem einzelnen false reicht
            ArrayList<LiveDBSocketServerListener> o_ServerListeners = null;
            synchronized(m_SyncServerListeners)
            {
                if(m_ServerListeners != null)
                {
                    o_ServerListeners = new ArrayList<>();
                    int intListenerSize = m_ServerListeners.size();
                    for(int intServerListener=0; intServerListener<intListenerSize;intServerListener++)
                    {
                        LiveDBSocketServerListener o_LiveDBServerListener = m_ServerListeners.get(intServerListener);
                        if(o_LiveDBServerListener != null) o_ServerListeners.add(o_LiveDBServerListener);
                    }
                }
            }
            if(o_ServerListeners != null)
            {
                // Asking stops at the first listener that rejects; both checks of that listener
                // still run, even when the version check already failed.
                for(int intServerListener=0; intServerListener<o_ServerListeners.size() && boolAccept;intServerListener++)
                {
                    LiveDBSocketServerListener o_LiveDBServerListener = o_ServerListeners.get(intServerListener);
                    if(o_LiveDBServerListener != null)
                    {
                        if(!o_LiveDBServerListener.verifyClientSoftwareVersion(o_LiveDBSocket, o_HandshakeConnectionDescription.getClientVersion(), o_LiveDBConnectionDescription)) boolAccept = false;
                        if(!o_LiveDBServerListener.verifyClientLicense(o_LiveDBSocket, o_HandshakeConnectionDescription.getClientLicense(), o_LiveDBConnectionDescription)) boolAccept = false;
                    }
                }
            }
        }
        // A rejected client is never added to the server list, but still gets a socket and merger
        // so the TRYCLOSE answer can be sent back.
        if(!boolAccept)
        {
            // die Verbindung wurde nicht akzeptiert, ich schicke dem Client einen CloseSignal zurück (s.u.)
            intAnswerConnectionStatus = CONNECTION_TRYCLOSE;
        }
        else if(boolNewConnected)
        {
            // Verbindung wurde akzeptiert und neue Connection, füge ich dem Serversocket diesen Socket hinzu
            synchronized (m_SyncLiveDBSocketLists)
            {
                o_ServerLiveDBSocketList.addLiveDBSocket(o_LiveDBSocket);
            }
            notifyServerListeners_LiveDBSocketAdded(o_LiveDBSocket);
        }


        // Verbindungsbeschreibung in den Socket übernehmen
        // muss nach den Tests erfolgen, ob die Verbindung akzeptiert wird
        o_LiveDBConnectionDescription.clone(o_LiveDBSocket.getLiveDBConnectionDescription());

        // nachträgliches Setzen der LiveDB-Socket-Verbindung
        o_LiveDBSocket.setLiveDBSocketChannelMerger(p_LiveDBSocketChannelMerger);
        // Linking socket and merger both ways lets later messages on this channel reach the socket
        // through handleSelectorMessageRead, which drops messages while the merger has no socket.
        p_LiveDBSocketChannelMerger.setLiveDBSocket(o_LiveDBSocket);

        // bei abgewiesener Verbindung ist als intAnswerConnectionStatus CONNECTION_TRYCLOSE gesetzt
        o_LiveDBSocket.setConnectionStatus(intAnswerConnectionStatus);

        // um die Verbindung zu bestätigen, schicke ich den Handshake Server->ConnectionClient und setze den Status der Verbindung auf Confirmed
        // das ist die HandshakeConnection, die ich zurückwerfe
        LiveDBMessageSocketHandshake o_LiveDBSocketHandshake = new LiveDBMessageSocketHandshake(o_LiveDBSocket.getID(), o_LiveDBSocket.getLiveDBConnectionDescription(), intAnswerConnectionStatus);
        // The answer carries the socket's ID, its full description and the decided status.
        o_LiveDBSocket.addOutgoingMessage(o_LiveDBSocketHandshake);
        // The handshake counts as confirmed on the server even for a refused client; the watchdogs
        // consider only confirmed sockets.
        o_LiveDBSocket.setHandshakeConfirmed(true);
    }



    // Verbindung herstellen - zum RemoteServer
    public static void eventConnectionConnect(final LiveDBSocketChannelMerger p_LiveDBSocketChannelMerger)
    {
        // Reports that a client channel has finished connecting; the handshake is sent from the
        // admin thread.
        if(p_LiveDBSocketChannelMerger == null) return;
        if(!m_LiveDBCloseSemaphore.enterWorkerSection()) return;
        Runnable o_Runnable = new Runnable()
        {
            @Override
            public void run()
            {
                if(!m_LiveDBCloseSemaphore.enterWorkerSection()) return;
                handleConnectionConnect(p_LiveDBSocketChannelMerger);
                m_LiveDBCloseSemaphore.leaveWorkerSection();
            }
        };
        if(Thread.currentThread() == s_LiveDBAdminThread.getThread()) o_Runnable.run();
        else s_LiveDBAdminThread.addRunnable(o_Runnable);
        m_LiveDBCloseSemaphore.leaveWorkerSection();
    }

    /**
     * Runs on the client once the channel has connected: enables reads so the server's answer can
     * arrive, then queues the opening handshake with TRYCONNECTION, which the server routes to
     * handleServerReceivedHandshake.
     */
    private static void handleConnectionConnect(LiveDBSocketChannelMerger p_LiveDBSocketChannelMerger)
    {
        if(p_LiveDBSocketChannelMerger  == null) return;
        LiveDBSocket o_LiveDBSocket = p_LiveDBSocketChannelMerger.getLiveDBSocket();
        if(o_LiveDBSocket == null) return;

        // zunächst mal aktiviere für diesen Socketchannel das Lesen
        p_LiveDBSocketChannelMerger.addChannelEventInterest(SelectionKey.OP_READ);

        // um die Verbindung zu bestätigen, schicke ich den Handshake Client->ConnectionServer
        LiveDBMessageSocketHandshake o_LiveDBSocketHandshake = new LiveDBMessageSocketHandshake(o_LiveDBSocket.getID(), o_LiveDBSocket.getLiveDBConnectionDescription(), CONNECTION_TRYCONNECTION);
        // The handshake carries the socket's current ID and description; a socket with no merger
        // socket attached is ignored above.
        o_LiveDBSocket.addOutgoingMessage(o_LiveDBSocketHandshake);
        // !!!!!!!!!!!!!!!!!!!!! Hier kann noch gar kein confirmation-Schritt gesetzt sein, da Client noch nicht vollständig alles erhalten hat
    }




    // Antwort des Servers auf den Handshake des Clients
    private static void handleClientReceivedHandshake(LiveDBSocketChannelMerger p_LiveDBSocketChannelMerger, LiveDBMessageSocketHandshake p_LiveDBSocketHandshake, boolean p_UseRareByteInterpreter)
    {
        // this function is called on the clientside while server answers the handshake

        if(p_LiveDBSocketChannelMerger == null) return;
        // Runs on the client when the server answers: copies the server's identity fields into the
        // socket's description, applies the returned status and, on refusal, reports the error and
        // removes the socket; on success it starts the keep-alive watchdog if it is not running
        // yet.
        if(p_LiveDBSocketHandshake == null) return;
        LiveDBSocket o_LiveDBSocket = p_LiveDBSocketChannelMerger.getLiveDBSocket();
        if(o_LiveDBSocket == null) return;

        if(p_UseRareByteInterpreter) o_LiveDBSocket.setRareByteInterpreter(m_RareByteInterpreter);
        else o_LiveDBSocket.setRareByteInterpreter(null);


        // die Serverdaten aus dem Handshake in die Connectiondescription übernehmen
        LiveDBConnectionDescription o_HandshakeConnectionDescription = p_LiveDBSocketHandshake.getLiveDBConnectionDescription();
        LiveDBConnectionDescription o_LiveDBSocketConnectionDescription = o_LiveDBSocket.getLiveDBConnectionDescription();
        o_LiveDBSocketConnectionDescription.setServerID(o_HandshakeConnectionDescription.getServerID());
        o_LiveDBSocketConnectionDescription.setServerTaskID(o_HandshakeConnectionDescription.getServerTaskID());
        o_LiveDBSocketConnectionDescription.setServerLocalURL(o_HandshakeConnectionDescription.getServerLocalURL());
        o_LiveDBSocketConnectionDescription.setServerLocalIP(o_HandshakeConnectionDescription.getServerLocalIP());
        o_LiveDBSocketConnectionDescription.setServerName(o_HandshakeConnectionDescription.getServerName());
        o_LiveDBSocketConnectionDescription.setServerLongName(o_HandshakeConnectionDescription.getServerLongName());
        o_LiveDBSocketConnectionDescription.setServerVersion(o_HandshakeConnectionDescription.getServerVersion());
        o_LiveDBSocketConnectionDescription.setConnectionRemark(o_HandshakeConnectionDescription.getConnectionRemark());

        // A TRYCLOSE answer is turned into FAILED; e.g. a server that is shutting down or vetoed
        // the client answers TRYCLOSE, and the client socket ends as FAILED and then CLOSE through
        // finishCloseLiveDBSocket.
        int intConnectionStatus = p_LiveDBSocketHandshake.getConnectionStatus();
        // a server that refuses the client, or is closing, answers TRYCLOSE: the connection has failed
        if(intConnectionStatus == CONNECTION_TRYCLOSE) intConnectionStatus = CONNECTION_FAILED;
        // Confirmation is set before the status; the watchdog rounds only consider confirmed
        // sockets in CONNECT.
        o_LiveDBSocket.setHandshakeConfirmed(true);

        // den vom Server gesendeten Status übernehmen
        o_LiveDBSocket.setConnectionStatus(intConnectionStatus);


        // The refusal error includes the server's connection remark, copied into the description
        // above.
        if(intConnectionStatus == CONNECTION_FAILED)
        {
            // PROBLEM! Verbindung kann so nicht aufgebaut werden
            eventLiveDBSocketError(o_LiveDBSocket, new Exception("Server refuses the connection: " + o_LiveDBSocketConnectionDescription.getConnectionRemark()) , ERROR_SERVERREFUSECONNECTION);
            finishCloseLiveDBSocket(o_LiveDBSocket);
        }
        else if(m_LiveDBSocketWatchdogConnection != null && !m_LiveDBSocketWatchdogConnection.getIsRunning())
        {
            // A process that never started a server gets its keep-alive watchdog here, on the
            // first accepted answer.
            m_LiveDBSocketWatchdogConnection.start(m_WatchdogConnectionTime);
        }
    }






    // Verbindung unterbrochen
    public static void eventConnectionLost(final LiveDBSocketChannelMerger p_LiveDBSocketChannelMerger)
    {
        if(p_LiveDBSocketChannelMerger == null) return;
        if(!m_LiveDBCloseSemaphore.enterWorkerSection()) return;
        Runnable o_Runnable = new Runnable()
        {
            @Override
            public void run()
            {
                if(!m_LiveDBCloseSemaphore.enterWorkerSection()) return;
                handleConnectionLost(p_LiveDBSocketChannelMerger);
                m_LiveDBCloseSemaphore.leaveWorkerSection();
            }
        };
        if(Thread.currentThread() == s_LiveDBAdminThread.getThread()) o_Runnable.run();
        else s_LiveDBAdminThread.addRunnable(o_Runnable);
        m_LiveDBCloseSemaphore.leaveWorkerSection();
    }

    /**
     * Clears the handshake flag, then either completes a requested close (TRYCLOSE) or marks the
     * socket LOST and closes its merger. A lost socket stays in its list; server sockets are
     * closed later by the lost watchdog.
     */
    private static void handleConnectionLost(LiveDBSocketChannelMerger p_LiveDBSocketChannelMerger)
    {
        if(p_LiveDBSocketChannelMerger == null) return;
        LiveDBSocket o_LiveDBSocket = p_LiveDBSocketChannelMerger.getLiveDBSocket();
        if(o_LiveDBSocket == null) return;

            try
            {
                // Cleared first, so the watchdog rounds skip this socket until a new handshake
                // confirms it again.
                o_LiveDBSocket.setHandshakeConfirmed(false);
                int intConnectionStatus = o_LiveDBSocket.getConnectionStatus();
                switch(intConnectionStatus)
                {
                    case CONNECTION_TRYCLOSE:
                    {
                        // the network is closing -> handle closing socket storage
                        finishCloseLiveDBSocket(o_LiveDBSocket);
                        return;
                    }

                    // CONNECT, RECONNECT and every other status except TRYCLOSE end up LOST,
                    // including FAILED and CLOSE.
                    case CONNECTION_CONNECT:
                    case CONNECTION_RECONNECT:
                    {
                        o_LiveDBSocket.setConnectionStatus(CONNECTION_LOST);
                        break;
                    }
                    default:
                    {
                        o_LiveDBSocket.setConnectionStatus(CONNECTION_LOST);
                        break;
                    }
                }

                // Only the merger is closed; on the server the LiveDBSocket stays listed, so a
                // client reconnecting with the same ID is answered RECONNECT and reuses it.
                p_LiveDBSocketChannelMerger.close();
            }
            catch(Exception e)
            {
            }
        }

    // Verbindungsaufbau fehlgeschlagen
    public static void eventConnectionFailed(final LiveDBSocketChannelMerger p_LiveDBSocketChannelMerger)
    {
        if(p_LiveDBSocketChannelMerger == null) return;
        if(!m_LiveDBCloseSemaphore.enterWorkerSection()) return;
        Runnable o_Runnable = new Runnable()
        {
            @Override
            public void run()
            {
                if(!m_LiveDBCloseSemaphore.enterWorkerSection()) return;
                handleConnectionFailed(p_LiveDBSocketChannelMerger);
                m_LiveDBCloseSemaphore.leaveWorkerSection();
            }
        };
        if(Thread.currentThread() == s_LiveDBAdminThread.getThread()) o_Runnable.run();
        else s_LiveDBAdminThread.addRunnable(o_Runnable);
        m_LiveDBCloseSemaphore.leaveWorkerSection();
    }

    /**
     * Marks the socket FAILED and removes it from its list.
     */
    private static void handleConnectionFailed(LiveDBSocketChannelMerger p_LiveDBSocketChannelMerger)
    {
        if(p_LiveDBSocketChannelMerger == null) return;
        LiveDBSocket o_LiveDBSocket = p_LiveDBSocketChannelMerger.getLiveDBSocket();
        // A merger without a socket passes null on, which finishCloseLiveDBSocket ignores.
        if(o_LiveDBSocket != null) o_LiveDBSocket.setConnectionStatus(CONNECTION_FAILED);
        finishCloseLiveDBSocket(o_LiveDBSocket);
    }











    /*****************************************************************************************************************************************
     *****************************************************************************************************************************************
     ****************************  Socketkommunikation TCP  **********************************************************************************
     *****************************************************************************************************************************************
     *****************************************************************************************************************************************
     *****************************************************************************************************************************************/


    /**
     * Message arrives in an evaluation queue, here it can be evaluated
     */
    public static void selectorMessageRead(final LiveDBSocketChannelMerger p_LiveDBSocketChannelMerger, final Serializable p_Message, boolean p_RareByteInterpreterUsed)
    {
        // Called for each decoded message. Control messages are handled here or queued as admin
        // jobs so a slow parser cannot delay them; everything else is stored on the socket and
        // handed to the parser manager. Each branch leaves the worker section it entered before
        // returning.
        if(p_LiveDBSocketChannelMerger == null) return;
        if(p_Message == null) return;
        if(!m_LiveDBCloseSemaphore.enterWorkerSection()) return;

        // optimize handling
        // a handshake must be treated directly without a parser
        // a close message must been directly treaten to do not block all socketmanagement (no single clientsocket should block others)
        // an outgoing confirmation for a handshake must be directly treaten to be able start any necessary watchdogconnection
        if(p_Message instanceof LiveDBMessageSocketHandshake)
        {
            // Negative statuses are treated as a new connection attempt; e.g. -1 is routed to the
            // server-side handshake handler.
            final LiveDBMessageSocketHandshake o_LiveDBSocketHandshake = (LiveDBMessageSocketHandshake)p_Message;
            // the connectionstatus is directly read from the handshake without evaluation
            int intConnectionStatus = o_LiveDBSocketHandshake.getConnectionStatus();
            // falls dort fehlerhafter Status steht, gebe ich diesem den defaultwert des Verbindungsaufbaus
            if(intConnectionStatus < 0) intConnectionStatus = CONNECTION_TRYCONNECTION;
            // Status values with no case here, such as CONNECTION_CLOSE or CONNECTION_LOST, are
            // dropped without any job.
            switch(intConnectionStatus)
            {
                // handling for incoming clientconnections
                case CONNECTION_TRYCONNECTION:
                {
                    // TRYCONNECTION comes from a client opening a connection, so this side acts as
                    // the server.
                    Runnable o_Runnable = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if(!m_LiveDBCloseSemaphore.enterWorkerSection()) return;
                            handleServerReceivedHandshake(p_LiveDBSocketChannelMerger, o_LiveDBSocketHandshake, p_RareByteInterpreterUsed);
                            m_LiveDBCloseSemaphore.leaveWorkerSection();
                        }
                    };
                    if(Thread.currentThread() == s_LiveDBAdminThread.getThread()) o_Runnable.run();
                    else s_LiveDBAdminThread.addRunnable(o_Runnable);
                    break;
                }

                // handling for answers from server
                case CONNECTION_CONNECT:
                // CONNECT, FAILED and TRYCLOSE answers first call closeMessages on the client
                // socket and then fall through into the RECONNECT case, so all four statuses share
                // the same client-side handler; RECONNECT alone skips closeMessages.
                case CONNECTION_FAILED:
                case CONNECTION_TRYCLOSE:
                {
                    LiveDBSocket o_LiveDBSocket = p_LiveDBSocketChannelMerger.getLiveDBSocket();
                    if(o_LiveDBSocket != null) o_LiveDBSocket.closeMessages();
                }
                case CONNECTION_RECONNECT:
                {
                    Runnable o_Runnable = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if(!m_LiveDBCloseSemaphore.enterWorkerSection()) return;
                            handleClientReceivedHandshake(p_LiveDBSocketChannelMerger, o_LiveDBSocketHandshake, p_RareByteInterpreterUsed);
                            m_LiveDBCloseSemaphore.leaveWorkerSection();
                        }
                    };
                    if(Thread.currentThread() == s_LiveDBAdminThread.getThread()) o_Runnable.run();
                    else s_LiveDBAdminThread.addRunnable(o_Runnable);
                    break;
                }
            }
            m_LiveDBCloseSemaphore.leaveWorkerSection();
            return;
        }
        else if(p_Message instanceof LiveDBMessageSocketClose)
        {
            // A close message ends the socket locally without sending anything back; the socket is
            // looked up when the job runs.
            Runnable o_Runnable = new Runnable()
            {
                @Override
                public void run()
                {
                    if(!m_LiveDBCloseSemaphore.enterWorkerSection()) return;
                    finishCloseLiveDBSocket(p_LiveDBSocketChannelMerger.getLiveDBSocket());
                    m_LiveDBCloseSemaphore.leaveWorkerSection();
                }
            };
            if(Thread.currentThread() == s_LiveDBAdminThread.getThread()) o_Runnable.run();
            else s_LiveDBAdminThread.addRunnable(o_Runnable);
            m_LiveDBCloseSemaphore.leaveWorkerSection();
            return;
        }
        else if(p_Message instanceof LiveDBMessageServerClose)
        {
            // verarbeite ServerClose
            LiveDBMessageServerClose o_LiveDBServerClose = (LiveDBMessageServerClose)p_Message;
            // The close flag is one of the CLOSESERVER_* values and goes through the same listener
            // approval as a locally requested close.
            int intShutdownFlag = o_LiveDBServerClose.getCloseFlag();
            actionCloseServer(p_LiveDBSocketChannelMerger.getLiveDBSocket(), intShutdownFlag);
            m_LiveDBCloseSemaphore.leaveWorkerSection();
            return;
        }
        else if(p_Message instanceof LiveDBMessageSocketWatchdog)
        {
            // this watchdog must be answered
            // it's not possible to run over parser call (else answertime ist far to long)
            // the answer is only enqueued if no other messages than streams are waiting
            LiveDBSocket o_LiveDBSocket = p_LiveDBSocketChannelMerger.getLiveDBSocket();
            if(o_LiveDBSocket != null)
            {
                // The answer is only added when no non-stream message is waiting; e.g. 5 queued
                // messages of which 2 are stream messages leave 3, and no answer is queued.
                if(o_LiveDBSocket.getOutgoingMessagesCount() - o_LiveDBSocket.getOutgoingStreamCount() <= 0)
                {
                    LiveDBMessageSocketWatchdogAnswer o_LiveDBMessageSocketWatchdogAnswer = new LiveDBMessageSocketWatchdogAnswer();
                    o_LiveDBSocket.addOutgoingMessage(o_LiveDBMessageSocketWatchdogAnswer);
                }
            }
            m_LiveDBCloseSemaphore.leaveWorkerSection();
            return;
        }
        else if(p_Message instanceof LiveDBMessageSocketWatchdogAnswer)
        {
            // no special treatment for a watchdog answer
            m_LiveDBCloseSemaphore.leaveWorkerSection();
            return;
        }
        else if(p_Message instanceof LiveDBMessageStreamInfo)
        {
            // there is a requested stream, make its confirmation in forground
            LiveDBMessageStreamInfo o_LiveDBMessageStreamInfo = (LiveDBMessageStreamInfo)p_Message;
            // A known stream gets its confirmation queued at once and the message ends here; an
            // unknown stream ID falls through to the parser path below.
            LiveDBSocket o_LiveDBSocket = p_LiveDBSocketChannelMerger.getLiveDBSocket();
            if(o_LiveDBSocket != null)
            {
                LiveDBStream o_LiveDBStream = o_LiveDBSocket.getIncomingStream(o_LiveDBMessageStreamInfo.getStreamID());
                if(o_LiveDBStream != null)
                {
                    LiveDBMessageStreamConfirmation o_LiveDBMessageStreamConfirmation = o_LiveDBStream.getStreamConfirmPackage();
                    o_LiveDBSocket.addOutgoingMessage(o_LiveDBMessageStreamConfirmation);
                    m_LiveDBCloseSemaphore.leaveWorkerSection();
                    return;
                }
            }
        }
        else if(p_Message instanceof LiveDBMessageStreamPackage)
        {
            // if there is no stream anymore, we send a confirm - to confirm that we HAVE received all data
            LiveDBMessageStreamPackage o_LiveDBMessageStreamPackage = (LiveDBMessageStreamPackage)p_Message;
            // A package for a stream this side no longer holds is answered directly: the final
            // package is confirmed at its data position, any other package gets a cancel so the
            // sender stops sending. Packages of known streams continue to the parser path.
            LiveDBSocket o_LiveDBSocket = p_LiveDBSocketChannelMerger.getLiveDBSocket();
            if(o_LiveDBSocket != null)
            {
                LiveDBStream o_LiveDBStream = o_LiveDBSocket.getIncomingStream(o_LiveDBMessageStreamPackage.getStreamID());
                if(o_LiveDBStream == null)
                {
                    // there is no stream anymore, stream is stopped from receiver
                    if(o_LiveDBMessageStreamPackage.getEndOfStream())
                    {
                        // if this was the last stream package, we can remove the stream silently
                        LiveDBMessageStreamConfirmation o_StreamConfirmObject = new LiveDBMessageStreamConfirmation(o_LiveDBMessageStreamPackage.getStreamID(), o_LiveDBMessageStreamPackage.getDataPosition());
                        o_LiveDBSocket.addOutgoingMessage(o_StreamConfirmObject);
                    }
                    else
                    {
                        // if this was not the last stream package, we close the stream manually on sender
                        LiveDBMessageStreamCancel o_LiveDBMessageStreamCancel = new LiveDBMessageStreamCancel(o_LiveDBMessageStreamPackage.getStreamID(), "Receiver has closed the stream");
                        o_LiveDBSocket.addOutgoingMessage(o_LiveDBMessageStreamCancel);
                    }
                    m_LiveDBCloseSemaphore.leaveWorkerSection();
                    return;
                }
            }
        }
        else if(p_Message instanceof LiveDBMessageStreamConfirmation)
        {
            // if there is an outgoing stream, pass the confirmation to it
            LiveDBMessageStreamConfirmation o_LiveDBMessageStreamConfirmation = (LiveDBMessageStreamConfirmation)p_Message;
            // The confirmation is handed to the outgoing stream and, since this branch does not
            // return, is then also passed to the parser path below.
            LiveDBSocket o_LiveDBSocket = p_LiveDBSocketChannelMerger.getLiveDBSocket();
            if(o_LiveDBSocket != null)
            {
                LiveDBStream o_LiveDBStream = o_LiveDBSocket.getOutgoingStream(o_LiveDBMessageStreamConfirmation.getStreamID());
                if(o_LiveDBStream != null)
                {
                    o_LiveDBStream.selectorConfirmObject(o_LiveDBMessageStreamConfirmation);
                }
            }
        }


        // invoke parser manager
        m_LiveDBCloseSemaphore.leaveWorkerSection();
        // a message right behind a handshake waits on the admin thread until the handshake's job has attached its socket
        if(p_LiveDBSocketChannelMerger.getLiveDBSocket() == null && Thread.currentThread() != s_LiveDBAdminThread.getThread())
        {
            // The worker section is already left here, so the queued job enters it again on its
            // own when it runs.
            s_LiveDBAdminThread.addRunnable(new Runnable()
            {
                @Override
                public void run()
                {
                    if(!m_LiveDBCloseSemaphore.enterWorkerSection()) return;
                    handleSelectorMessageRead(p_LiveDBSocketChannelMerger, p_Message);
                    m_LiveDBCloseSemaphore.leaveWorkerSection();
                }
            });
            return;
        }
        // On the admin thread, or once a socket is attached, the message is handled immediately.
        handleSelectorMessageRead(p_LiveDBSocketChannelMerger, p_Message);
    }

    /**
     * Drops messages on a merger that still has no socket; otherwise appends the message to the
     * socket's incoming queue and asks the parser manager to parse that socket.
     */
    private static void handleSelectorMessageRead(LiveDBSocketChannelMerger p_LiveDBSocketChannelMerger, Serializable p_Message)
    {
        if(p_LiveDBSocketChannelMerger == null) return;
        if(p_Message == null) return;
        LiveDBSocket o_LiveDBSocket = p_LiveDBSocketChannelMerger.getLiveDBSocket();
        if(o_LiveDBSocket == null) return;

        // The message is stored before the parser manager check, so after destruct has nulled the
        // manager messages still pile up on the socket.
        o_LiveDBSocket.addIncomingMessage(p_Message);

        // use parsermanager to parse the message
        LiveDBParserManager o_LiveDBParserManager = m_ParserManager;
        if(o_LiveDBParserManager == null) return;
        o_LiveDBParserManager.invokeParsing(o_LiveDBSocket);
    }


    /**
     * parse a message (can include any length - depends on message)
     */
    public static void parseMessage(final LiveDBSocket p_LiveDBSocket, final Serializable p_Message)
    {
        // Entry point used to parse one message; runs the socket's own parseMessage inside the
        // worker section and does nothing when entry is refused.
        if(p_LiveDBSocket == null) return;
        if(p_Message == null) return;
        if(!m_LiveDBCloseSemaphore.enterWorkerSection()) return;
        p_LiveDBSocket.parseMessage(p_Message);
        m_LiveDBCloseSemaphore.leaveWorkerSection();
    }


    // Fehler: gebe SocketVerbindung frei
    // nicht unbedingt verkoppelt -> es könnte vorher keine Message angekommen sein
    public static void selectorMessageReadUnknown(final LiveDBSocketChannelMerger p_LiveDBSocketChannelMerger)
    {
        // Runs the handler on the calling thread; only the notifications and socket callbacks
        // inside it are moved to the admin thread.
        if(p_LiveDBSocketChannelMerger == null) return;
        if(!m_LiveDBCloseSemaphore.enterWorkerSection()) return;
        handleSelectorMessageReadUnknown(p_LiveDBSocketChannelMerger);
        m_LiveDBCloseSemaphore.leaveWorkerSection();
    }

    /**
     * An unreadable message on a channel with no socket closes the channel and puts the sender's
     * IP on the block list, telling listeners through a queued job; on a channel with a socket,
     * the socket's eventMessageReadUnknown runs on the admin thread.
     */
    private static void handleSelectorMessageReadUnknown(LiveDBSocketChannelMerger p_LiveDBSocketChannelMerger)
    {
        if(p_LiveDBSocketChannelMerger == null) return;
        LiveDBSocket o_LiveDBSocket = p_LiveDBSocketChannelMerger.getLiveDBSocket();
        // Local copy of the admin thread field, which destruct sets to null; with null, the jobs
        // below are not run at all.
        final LiveDBAdminThread o_LiveDBAdminThread = s_LiveDBAdminThread;
        if(o_LiveDBSocket == null)
        {
            SocketChannel o_SocketChannel = p_LiveDBSocketChannelMerger.getSocketChannel();
            if(o_SocketChannel != null)
            {
                // And this is the point to verify the remote IP-address
                String stringVerbosedClientIP = null;
                try
                {
                    InetSocketAddress o_RemoteInetSocketAddress = (InetSocketAddress)o_SocketChannel.socket().getRemoteSocketAddress();
                    if(o_RemoteInetSocketAddress == null) stringVerbosedClientIP = null;
                    else stringVerbosedClientIP = o_RemoteInetSocketAddress.getAddress().getHostAddress();
                }
                catch(Exception e)
                {
                    stringVerbosedClientIP = null;
                }

                // eine Connection, die  keiner ClientSocket zugeordnet ist, wird geschlossen
                p_LiveDBSocketChannelMerger.close();

                if(stringVerbosedClientIP != null)
                {
                    synchronized (m_SyncServerVerbosedClientIP)
                    {
                        // The IP is added directly under the lock instead of through
                        // addVerbosedClientIP, so the worker section is not entered twice; later
                        // accepts from this IP are closed right away.
                        if(m_ServerVerbosedClientIPs != null && !m_ServerVerbosedClientIPs.contains(stringVerbosedClientIP))
                        {
                            final String stringVerbosedClientIPFinal = stringVerbosedClientIP;
                            m_ServerVerbosedClientIPs.add(stringVerbosedClientIPFinal);
                            Runnable o_Runnable = new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if(!m_LiveDBCloseSemaphore.enterWorkerSection()) return;
                                    notifyServerListeners_VerbosedIP(stringVerbosedClientIPFinal, true);
                                    m_LiveDBCloseSemaphore.leaveWorkerSection();
                                }
                            };
                            if(o_LiveDBAdminThread != null)
                            {
                                if(Thread.currentThread() == o_LiveDBAdminThread.getThread()) o_Runnable.run();
                                else o_LiveDBAdminThread.addRunnable(o_Runnable);
                            }
                        }
                    }
                }
            }
            return;
        }
        // The socket is captured now; the job later calls it even if it has been removed from its
        // list meanwhile.
        Runnable o_Runnable = new Runnable()
        {
            @Override
            public void run()
            {
                if(!m_LiveDBCloseSemaphore.enterWorkerSection()) return;
                o_LiveDBSocket.eventMessageReadUnknown();
                m_LiveDBCloseSemaphore.leaveWorkerSection();
            }
        };
        if(o_LiveDBAdminThread != null)
        {
            if(Thread.currentThread() == o_LiveDBAdminThread.getThread()) o_Runnable.run();
            else o_LiveDBAdminThread.addRunnable(o_Runnable);
        }
    }




    // Information: eine Datenpackage an den Client verschickt
    public static void selectorMessageWritten(final LiveDBSocketChannelMerger p_LiveDBSocketChannelMerger, final Object p_Object)
    {
        // Handshakes, watchdogs, stream packages and stream confirmations are not reported; every
        // other written object reaches the socket's eventMessageWritten on the admin thread.
        if(p_LiveDBSocketChannelMerger == null) return;
        if(p_Object instanceof LiveDBMessageSocketHandshake) return;
        if(p_Object instanceof LiveDBMessageSocketWatchdog) return;

        if(p_Object instanceof LiveDBMessageStreamPackage) return;
        if(p_Object instanceof LiveDBMessageStreamConfirmation) return;

        if(!m_LiveDBCloseSemaphore.enterWorkerSection()) return;
        Runnable o_Runnable = new Runnable()
        {
            @Override
            public void run()
            {
                if(!m_LiveDBCloseSemaphore.enterWorkerSection()) return;
                handleSelectorMessageWritten(p_LiveDBSocketChannelMerger, p_Object);
                m_LiveDBCloseSemaphore.leaveWorkerSection();
            }
        };
        if(Thread.currentThread() == s_LiveDBAdminThread.getThread()) o_Runnable.run();
        else s_LiveDBAdminThread.addRunnable(o_Runnable);
        m_LiveDBCloseSemaphore.leaveWorkerSection();
        // Each reported write is also the point where memory use is checked, on the calling
        // thread.
        checkGarbageCollection();
    }

    private static void handleSelectorMessageWritten(LiveDBSocketChannelMerger p_LiveDBSocketChannelMerger, Object p_Object)
    {
        if(p_LiveDBSocketChannelMerger == null) return;
        LiveDBSocket o_LiveDBSocket = p_LiveDBSocketChannelMerger.getLiveDBSocket();
        if(o_LiveDBSocket == null) return;
        o_LiveDBSocket.eventMessageWritten(p_Object);
    }







    // joint: socketerror etwas passiert
    public static void eventSelectorError(final LiveDBSocketChannelMerger p_LiveDBSocketChannelMerger, final Exception p_Exception, final String p_Remark )
    {
        // The socket is looked up when the job runs, not when it is queued, so a handshake handled
        // in between may already have attached one; with no socket the error goes to the server
        // listeners.
        if(p_LiveDBSocketChannelMerger == null) return;
        if(p_Exception == null) return;
        if(!m_LiveDBCloseSemaphore.enterWorkerSection()) return;
        Runnable o_Runnable = new Runnable()
        {
            @Override
            public void run()
            {
                if(!m_LiveDBCloseSemaphore.enterWorkerSection()) return;
                final LiveDBSocket o_LiveDBSocket = p_LiveDBSocketChannelMerger.getLiveDBSocket();
                handleLiveDBSocketError(o_LiveDBSocket, p_Exception, p_Remark);
                m_LiveDBCloseSemaphore.leaveWorkerSection();
            }
        };
        if(Thread.currentThread() == s_LiveDBAdminThread.getThread()) o_Runnable.run();
        else s_LiveDBAdminThread.addRunnable(o_Runnable);
        m_LiveDBCloseSemaphore.leaveWorkerSection();
    }














    /*****************************************************************************************************************************************
     *****************************************************************************************************************************************
     *****************************************************************************************************************************************
     ****************************  Fehlermanagement ******************************************************************************************
     *****************************************************************************************************************************************
     *****************************************************************************************************************************************
     *****************************************************************************************************************************************/

    // Fehlerbehandlung für einen Socket
    public static void eventLiveDBSocketError(final LiveDBSocket p_LiveDBSocket, final Exception p_Exception, final String p_Remark)
    {
        // Requires both a socket and an exception; the error reaches the socket's eventError on
        // the admin thread.
        if(p_LiveDBSocket == null) return;
        if(p_Exception == null) return;
        if(!m_LiveDBCloseSemaphore.enterWorkerSection()) return;
        Runnable o_Runnable = new Runnable()
        {
            @Override
            public void run()
            {
                if(!m_LiveDBCloseSemaphore.enterWorkerSection()) return;
                handleLiveDBSocketError(p_LiveDBSocket, p_Exception, p_Remark);
                m_LiveDBCloseSemaphore.leaveWorkerSection();
            }
        };
        if(Thread.currentThread() == s_LiveDBAdminThread.getThread()) o_Runnable.run();
        else s_LiveDBAdminThread.addRunnable(o_Runnable);
        m_LiveDBCloseSemaphore.leaveWorkerSection();
    }

    /**
     * Errors without a socket go to the server listeners instead.
     */
    private static void handleLiveDBSocketError(LiveDBSocket p_LiveDBSocket, Exception p_Exception, String p_Remark)
    {
        if(p_LiveDBSocket == null)
        {
            notifyServerListeners_Error(p_Exception, p_Remark);
            return;
        }
        p_LiveDBSocket.eventError(p_Exception, p_Remark);
    }


    /**
     * Used for failures of the listening channel; when called from handleConnectServer on the
     * admin thread the listeners are notified inline.
     */
    public static void eventServerError(final Exception p_Exception, final String p_Remark)
    {
        if(p_Exception == null) return;
        if(!m_LiveDBCloseSemaphore.enterWorkerSection()) return;
        Runnable o_Runnable = new Runnable()
        {
            @Override
            public void run()
            {
                if(!m_LiveDBCloseSemaphore.enterWorkerSection()) return;
                handleServerError(p_Exception, p_Remark);
                m_LiveDBCloseSemaphore.leaveWorkerSection();
            }
        };
        if(Thread.currentThread() == s_LiveDBAdminThread.getThread()) o_Runnable.run();
        else s_LiveDBAdminThread.addRunnable(o_Runnable);
        m_LiveDBCloseSemaphore.leaveWorkerSection();
    }

    private static void handleServerError(Exception p_Exception, String p_Remark)
    {
        notifyServerListeners_Error(p_Exception, p_Remark);
    }

    // Fehlerbehandlung dieser Klasse
    public static void eventError(final Exception p_Exception, final String p_Remark)
    {
        // Errors of the management itself are only written to the log, never passed to listeners.
        if(p_Exception == null) return;
        if(!m_LiveDBCloseSemaphore.enterWorkerSection()) return;
        Runnable o_Runnable = new Runnable()
        {
            @Override
            public void run()
            {
                if(!m_LiveDBCloseSemaphore.enterWorkerSection()) return;
                handleManagementError(p_Exception, p_Remark);
                m_LiveDBCloseSemaphore.leaveWorkerSection();
            }
        };
        if(Thread.currentThread() == s_LiveDBAdminThread.getThread()) o_Runnable.run();
        else s_LiveDBAdminThread.addRunnable(o_Runnable);
        m_LiveDBCloseSemaphore.leaveWorkerSection();
    }

    private static void handleManagementError(Exception p_Exception, String p_Remark)
    {
        if(p_Exception != null) LogEvent.write("LiveDBSocketChannelManagement", "Error", p_Exception.getMessage(), p_Remark);
        else LogEvent.write("LiveDBSocketChannelManagement", "Error", "unknown", p_Remark);
    }























    /*****************************************************************************************************************************************
     *****************************************************************************************************************************************
     *****************************************************************************************************************************************
     ****************************  WatchdogConnection Management Verbindungsmanagement *******************************************************
     *****************************************************************************************************************************************
     *****************************************************************************************************************************************
     *****************************************************************************************************************************************/





    public static void setWatchdogConnection_Time(long p_Milliseconds)
    {
        // Values at or below the minimum are raised to it, unlike setWatchdogConnectionLost_Time,
        // which ignores them; e.g. 0 becomes s_MinScheduleTime. A change is forwarded to a running
        // watchdog.
        if(p_Milliseconds <= LiveDBSocketWatchdogConnection.s_MinScheduleTime) p_Milliseconds = LiveDBSocketWatchdogConnection.s_MinScheduleTime;
        if(m_WatchdogConnectionTime == p_Milliseconds) return;
        m_WatchdogConnectionTime = p_Milliseconds;
        if(m_LiveDBSocketWatchdogConnection != null) m_LiveDBSocketWatchdogConnection.setWatchdogConnection_Time(p_Milliseconds);
    }

    public static long getWatchdogConnection_Time()
    {
        return m_WatchdogConnectionTime;
    }
    public static boolean getWatchdogConnection_IsRunning()
    {
        if(m_LiveDBSocketWatchdogConnection == null) return false;
        return m_LiveDBSocketWatchdogConnection.getIsRunning();
    }


    // Check the reactions of all connected sockets (server and client side)
    public static void eventWatchdogConnection_Check()
    {
        // Called per watchdog tick; the shared static Runnable is queued or run inline and enters
        // the worker section again itself.
        if(!m_LiveDBCloseSemaphore.enterWorkerSection()) return;
        if(Thread.currentThread() == s_LiveDBAdminThread.getThread()) s_RunnableWatchdogConnection_Check.run();
        else s_LiveDBAdminThread.addRunnable(s_RunnableWatchdogConnection_Check);
        m_LiveDBCloseSemaphore.leaveWorkerSection();
    }
    public static void eventWatchdogConnection_Send()
    {
        // Here the worker section is left before the Runnable is queued or run; the Runnable
        // enters it again on its own.
        if(!m_LiveDBCloseSemaphore.enterWorkerSection()) return;
        m_LiveDBCloseSemaphore.leaveWorkerSection();
        if(Thread.currentThread() == s_LiveDBAdminThread.getThread()) s_RunnableWatchdogConnection_Send.run();
        else s_LiveDBAdminThread.addRunnable(s_RunnableWatchdogConnection_Send);
    }


    /**
     * Resets each socket's reaction time stamp to now, so silence from before the watchdog started
     * does not count as a missed reaction. Public and not queued: it runs on the caller's thread
     * under the list lock.
     */
    public static void handleWatchdogConnectionStarted()
    {
        // reset all existing last client reactions to current timestmap
        synchronized (m_SyncLiveDBSocketLists)
        {
            if(m_ServerLiveDBSocketList != null)
            {
                for(int intSocket=0; intSocket<m_ServerLiveDBSocketList.getLiveDBSocketCount(); intSocket++)
                {
                    LiveDBSocket o_LiveDBSocket = m_ServerLiveDBSocketList.getLiveDBSocket(intSocket);
                    if(o_LiveDBSocket != null) o_LiveDBSocket.setTimeStampReaction();
                }
            }
        }
        synchronized (m_SyncLiveDBSocketLists)
        {
            for(int intList=0; intList<m_ClientLiveDBSocketLists.size(); intList++)
            {
                LiveDBSocketList o_LiveDBSocketList = m_ClientLiveDBSocketLists.get(intList);
                if(o_LiveDBSocketList != null)
                {
                    for(int intSocket=0; intSocket<o_LiveDBSocketList.getLiveDBSocketCount(); intSocket++)
                    {
                        LiveDBSocket o_LiveDBSocket = o_LiveDBSocketList.getLiveDBSocket(intSocket);
                        o_LiveDBSocket.setTimeStampReaction();
                    }
                }
            }
        }
    }


    // start (Runnable seperately) sending a watchdog message to all connected sockets
    private static void handleWatchdogConnection_Send()
    {
        // Queues the shared watchdog message on each confirmed CONNECT socket that has no waiting
        // non-stream message. Server sockets are filtered under the lock, client sockets are
        // collected under it and filtered after release; the same message object is queued on
        // every socket.
        ArrayList<LiveDBSocket> o_LiveDBSockets = null;
        synchronized (m_SyncLiveDBSocketLists)
        {
            if(m_ServerLiveDBSocketList != null)
            {
                o_LiveDBSockets = new ArrayList<>();
                for(int intSocket=0; intSocket<m_ServerLiveDBSocketList.getLiveDBSocketCount(); intSocket++)
                {
                    LiveDBSocket o_LiveDBSocket = m_ServerLiveDBSocketList.getLiveDBSocket(intSocket);
                    if( o_LiveDBSocket != null &&
                            o_LiveDBSocket.getHandshakeConfirmed() &&
                            o_LiveDBSocket.getConnectionStatus() == CONNECTION_CONNECT &&
                            o_LiveDBSocket.getOutgoingMessagesCount() - o_LiveDBSocket.getOutgoingStreamCount() <= 0)
                        o_LiveDBSockets.add(o_LiveDBSocket);
                }
            }
        }
        if(o_LiveDBSockets != null)
        {
            for(int intSocket=0; intSocket<o_LiveDBSockets.size(); intSocket++)
            {
                LiveDBSocket o_LiveDBSocket = o_LiveDBSockets.get(intSocket);
                o_LiveDBSocket.addOutgoingMessage(LiveDBSocketWatchdogConnection.m_LiveDBSocketWatchdog);
            }
            o_LiveDBSockets.clear();
        }
        o_LiveDBSockets = null;
        synchronized (m_SyncLiveDBSocketLists)
        {
            if(m_ClientLiveDBSocketLists != null)
            {
                o_LiveDBSockets = new ArrayList<>();
                for(int intList=m_ClientLiveDBSocketLists.size()-1; intList>=0; intList--)
                {
                    LiveDBSocketList o_LiveDBSocketList = m_ClientLiveDBSocketLists.get(intList);
                    if(o_LiveDBSocketList != null)
                    {
                        for(int intSocket=o_LiveDBSocketList.getLiveDBSocketCount()-1; intSocket>=0; intSocket--)
                        {
                            LiveDBSocket o_LiveDBSocket = o_LiveDBSocketList.getLiveDBSocket(intSocket);
                            if(o_LiveDBSocket != null) o_LiveDBSockets.add(o_LiveDBSocket);
                        }
                    }
                }
            }
        }
        if(o_LiveDBSockets != null)
        {
            for(int intSocket=0; intSocket<o_LiveDBSockets.size(); intSocket++)
            {
                LiveDBSocket o_LiveDBSocket = o_LiveDBSockets.get(intSocket);
                if( o_LiveDBSocket != null &&
                        o_LiveDBSocket.getHandshakeConfirmed() &&
                        o_LiveDBSocket.getConnectionStatus() == CONNECTION_CONNECT &&
                        o_LiveDBSocket.getOutgoingMessagesCount() - o_LiveDBSocket.getOutgoingStreamCount() <= 0)
                    o_LiveDBSocket.addOutgoingMessage(LiveDBSocketWatchdogConnection.m_LiveDBSocketWatchdog);
            }
        }
    }

    // starts (Runnable separately) checking if all connected sockets sent any message (no matter which one including watchdogreactions)
    private static void handleWatchdogConnection_Check()
    {
        // every socket should react in time to feel itself "alive"
        // if not -> the connection is handled as lost
        ArrayList<LiveDBSocket> o_LostLiveDBSockets = null;
        // One pass for the server list and one for all client lists: a confirmed CONNECT socket
        // whose checkTimeStampReaction fails is reported lost, the others get a watchdog when no
        // non-stream message is waiting. Sockets in LOST, RECONNECT or unconfirmed are skipped.
        ArrayList<LiveDBSocket> o_LiveDBSockets_Alive = null;

        synchronized (m_SyncLiveDBSocketLists)
        {
            if(m_ServerLiveDBSocketList != null)
            {
                // With no server sockets the alive list stays null, so nothing is sent in this
                // half.
                if(m_ServerLiveDBSocketList.getLiveDBSocketCount() <= 0) o_LiveDBSockets_Alive = null;
                else o_LiveDBSockets_Alive = new ArrayList<>();
                o_LostLiveDBSockets = null;
                // The shared scratch list is cleared and refilled under the lock and copied before
                // release, so eventConnectionLost runs outside the lock.
                m_WatchdogLostLiveDBSockets.clear();

                for(int intSocket=0; intSocket<m_ServerLiveDBSocketList.getLiveDBSocketCount(); intSocket++)
                {
                    LiveDBSocket o_LiveDBSocket = m_ServerLiveDBSocketList.getLiveDBSocket(intSocket);
                    if(o_LiveDBSocket != null && o_LiveDBSocket.getHandshakeConfirmed() && o_LiveDBSocket.getConnectionStatus() == CONNECTION_CONNECT)
                    {
                        // a connected socket:
                        // check if about the server received some data, else test failed
                        if(!o_LiveDBSocket.checkTimeStampReaction())
                        {
                            // remove from connected sockets
                            m_WatchdogLostLiveDBSockets.add(o_LiveDBSocket);
                        }
                        else if(o_LiveDBSocket.getOutgoingMessagesCount() - o_LiveDBSocket.getOutgoingStreamCount() <= 0)
                        {
                            o_LiveDBSockets_Alive.add(o_LiveDBSocket);
                        }
                    }
                }
                // Copying and clearing under the lock leaves the scratch list empty for the client
                // pass and the next round.
                if(m_WatchdogLostLiveDBSockets.size() > 0)
                {
                    o_LostLiveDBSockets = new ArrayList<>(m_WatchdogLostLiveDBSockets.size());
                    o_LostLiveDBSockets.addAll(m_WatchdogLostLiveDBSockets);
                    m_WatchdogLostLiveDBSockets.clear();
                }
            }
        }
        if(o_LiveDBSockets_Alive != null)
        {
            for(int intSocket=0; intSocket<o_LiveDBSockets_Alive.size(); intSocket++)
            {
                LiveDBSocket o_LiveDBSocket = o_LiveDBSockets_Alive.get(intSocket);
                o_LiveDBSocket.addOutgoingMessage(LiveDBSocketWatchdogConnection.m_LiveDBSocketWatchdog);
            }
        }
        if(o_LostLiveDBSockets != null)
        {
            for(int intLostSocket=o_LostLiveDBSockets.size()-1; intLostSocket>=0; intLostSocket--)
            {
                LiveDBSocket o_LiveDBSocket = o_LostLiveDBSockets.get(intLostSocket);
                // Each lost socket takes the regular lost path, which marks it LOST and closes its
                // merger; a socket without merger is ignored by eventConnectionLost.
                eventConnectionLost(o_LiveDBSocket.getLiveDBSocketChannelMerger());
            }
        }



        // second part for Clients

        // check the client side server connections

        o_LiveDBSockets_Alive = null;
        // Second half: the same check for every client socket, walking lists and sockets from last
        // to first.
        o_LostLiveDBSockets = null;
        synchronized (m_SyncLiveDBSocketLists)
        {
            if(m_ClientLiveDBSocketLists != null)
            {
                if(m_ClientLiveDBSocketLists.size() <= 0) o_LiveDBSockets_Alive = null;
                else o_LiveDBSockets_Alive = new ArrayList<>();
                m_WatchdogLostLiveDBSockets.clear();
                o_LostLiveDBSockets = null;
                for(int intList=m_ClientLiveDBSocketLists.size()-1; intList>=0; intList--)
                {
                    LiveDBSocketList o_LiveDBSocketList = m_ClientLiveDBSocketLists.get(intList);
                    if(o_LiveDBSocketList != null)
                    {
                        for(int intSocket=o_LiveDBSocketList.getLiveDBSocketCount()-1; intSocket>=0; intSocket--)
                        {
                            LiveDBSocket o_LiveDBSocket = o_LiveDBSocketList.getLiveDBSocket(intSocket);
                            if(o_LiveDBSocket != null && o_LiveDBSocket.getHandshakeConfirmed() && o_LiveDBSocket.getConnectionStatus() == CONNECTION_CONNECT)
                            {
                                // a connected socket:
                                // check if about the server received some data, else test failed
                                if(!o_LiveDBSocket.checkTimeStampReaction())
                                {
                                    // remove from connected sockets
                                    m_WatchdogLostLiveDBSockets.add(o_LiveDBSocket);
                                }
                                else if(o_LiveDBSocket.getOutgoingMessagesCount() - o_LiveDBSocket.getOutgoingStreamCount() <= 0)
                                {
                                    o_LiveDBSockets_Alive.add(o_LiveDBSocket);
                                }
                            }
                        }
                    }
                }
                if(m_WatchdogLostLiveDBSockets.size() > 0)
                {
                    o_LostLiveDBSockets = new ArrayList<>(m_WatchdogLostLiveDBSockets.size());
                    o_LostLiveDBSockets.addAll(m_WatchdogLostLiveDBSockets);
                    m_WatchdogLostLiveDBSockets.clear();
                }
            }
        }
        if(o_LiveDBSockets_Alive != null)
        {
            for(int intSocket=0; intSocket<o_LiveDBSockets_Alive.size(); intSocket++)
            {
                LiveDBSocket o_LiveDBSocket = o_LiveDBSockets_Alive.get(intSocket);
                o_LiveDBSocket.addOutgoingMessage(LiveDBSocketWatchdogConnection.m_LiveDBSocketWatchdog);
            }
        }
        if(o_LostLiveDBSockets != null)
        {
            for(int intLostSocket=o_LostLiveDBSockets.size()-1; intLostSocket>=0; intLostSocket--)
            {
                LiveDBSocket o_LiveDBSocket = o_LostLiveDBSockets.get(intLostSocket);
                eventConnectionLost(o_LiveDBSocket.getLiveDBSocketChannelMerger());
            }
        }

    }








    /*****************************************************************************************************************************************
     *****************************************************************************************************************************************
     *****************************************************************************************************************************************
     ****************************  WatchdogConnectionLost Management Verbindungsmanagement ***************************************************
     *****************************************************************************************************************************************
     *****************************************************************************************************************************************
     *****************************************************************************************************************************************/



    public static void setWatchdogConnectionLost_Time(long p_Milliseconds)
    {
        // Values at or below the minimum are ignored and the previous interval kept.
        if(p_Milliseconds <= LiveDBSocketWatchdogConnectionLost.s_MinScheduleTime) return;
        if(m_WatchdogConnectionLostTime == p_Milliseconds) return;
        m_WatchdogConnectionLostTime = p_Milliseconds;
        if(m_LiveDBSocketWatchdogConnectionLost!= null) m_LiveDBSocketWatchdogConnectionLost.setWatchdogConnectionLost_Time(m_WatchdogConnectionLostTime);
    }

    public static long getWatchdogConnectionLost_Time()
    {
        return m_WatchdogConnectionLostTime;
    }


    public static void eventWatchdogConnectionLost()
    {
        // Always queued, even when called on the admin thread, unlike the other watchdog events.
        if(!m_LiveDBCloseSemaphore.enterWorkerSection()) return;
        s_LiveDBAdminThread.addRunnable(s_RunnableWatchdogConnectionLost);
        m_LiveDBCloseSemaphore.leaveWorkerSection();
    }


    // closes server side sockets which are lost longer than the watchdog time
    private static void handleWatchdogConnectionLost()
    {
        // Closes server sockets that have been LOST for longer than m_WatchdogConnectionLostTime;
        // client sockets are not checked. E.g. with 60000 ms, a socket lost at time 100000 is
        // closed by the first round after time 160000.
        ArrayList<LiveDBSocket> o_CloseLiveDBSockets = null;
        long longTimeWatchdog = System.currentTimeMillis();
        synchronized (m_SyncLiveDBSocketLists)
        {
            if(m_ServerLiveDBSocketList != null)
            {
                m_WatchdogCloseLiveDBSockets.clear();
                for(int intSocket=0; intSocket<m_ServerLiveDBSocketList.getLiveDBSocketCount(); intSocket++)
                {
                    LiveDBSocket o_LiveDBSocket = m_ServerLiveDBSocketList.getLiveDBSocket(intSocket);
                    if(o_LiveDBSocket != null && o_LiveDBSocket.getConnectionStatus() == CONNECTION_LOST)
                    {
                        // a lost connection is kept for a certain time before it gets closed
                        long longConnectionLostTime = o_LiveDBSocket.getConnectionLostDate();
                        // A lost date of 0 or less never expires, so such a socket stays LOST
                        // until something else closes it.
                        if(longConnectionLostTime > 0 && longTimeWatchdog - longConnectionLostTime > m_WatchdogConnectionLostTime)
                        {
                            m_WatchdogCloseLiveDBSockets.add(o_LiveDBSocket);
                        }
                    }
                }
                if(m_WatchdogCloseLiveDBSockets.size() > 0)
                {
                    o_CloseLiveDBSockets = new ArrayList<>(m_WatchdogCloseLiveDBSockets.size());
                    o_CloseLiveDBSockets.addAll(m_WatchdogCloseLiveDBSockets);
                    m_WatchdogCloseLiveDBSockets.clear();
                }
            }
        }
        if(o_CloseLiveDBSockets != null)
        {
            for(int intCloseSocket=0; intCloseSocket<o_CloseLiveDBSockets.size(); intCloseSocket++)
            {
                LiveDBSocket o_LiveDBSocket = o_CloseLiveDBSockets.get(intCloseSocket);
                // Closed through the normal close action, after the list lock is released.
                actionCloseLiveDBSocket(o_LiveDBSocket);
            }
        }
    }


    /**
     * Raised from removeLiveDBSocket(int) when that removal left the list empty.
     */
    private static void eventLiveDBSocketListEmpty(final LiveDBSocketList p_LiveDBSocketList)
    {
        if(p_LiveDBSocketList == null) return;
        if(!m_LiveDBCloseSemaphore.enterWorkerSection()) return;
        Runnable o_Runnable = new Runnable()
        {
            @Override
            public void run()
            {
                if(!m_LiveDBCloseSemaphore.enterWorkerSection()) return;
                handleLiveDBSocketListEmpty(p_LiveDBSocketList);
                m_LiveDBCloseSemaphore.leaveWorkerSection();
            }
        };
        if(Thread.currentThread() == s_LiveDBAdminThread.getThread()) o_Runnable.run();
        else s_LiveDBAdminThread.addRunnable(0, o_Runnable);
        m_LiveDBCloseSemaphore.leaveWorkerSection();
    }

    /**
     * An empty server list finishes a pending server close (TRYCLOSE) and is otherwise kept for
     * new clients; an empty client list is closed and dropped, so the next connect to that server
     * builds a new list.
     */
    private static void handleLiveDBSocketListEmpty(LiveDBSocketList p_LiveDBSocketList)
    {
        if(p_LiveDBSocketList == null) return;
        if(p_LiveDBSocketList == m_ServerLiveDBSocketList)
        {
            if(m_ServerConnectionStatus == CONNECTION_TRYCLOSE)
            {
                Runnable o_Runnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(!m_LiveDBCloseSemaphore.enterWorkerSection()) return;
                        finishCloseServer();
                        m_LiveDBCloseSemaphore.leaveWorkerSection();
                    }
                };
                if(Thread.currentThread() == s_LiveDBAdminThread.getThread()) o_Runnable.run();
                else s_LiveDBAdminThread.addRunnable(0, o_Runnable);
            }
            return;
        }
        // Closed before it leaves m_ClientLiveDBSocketLists, so getClientSocketList may still see
        // it briefly and hand out a closing list.
        p_LiveDBSocketList.close();
        synchronized (m_SyncLiveDBSocketLists)
        {
            if(m_ClientLiveDBSocketLists != null) m_ClientLiveDBSocketLists.remove(p_LiveDBSocketList);
        }
    }




    /*****************************************************************************************************************************************
     *****************************************************************************************************************************************
     *****************************************************************************************************************************************
     ****************************  globales Speichermanagement *******************************************************************************
     *****************************************************************************************************************************************
     *****************************************************************************************************************************************
     *****************************************************************************************************************************************/




    public static long getFreeMemory()
    {
        return m_Runtime.freeMemory();
    }
    public static long getMaximalMemory()
    {
        return m_Runtime.maxMemory();
    }
    public static long getTotalMemory()
    {
        return m_Runtime.totalMemory();
    }


    // Ratio-Wert für die Garbagecollection setzen/auslesen: wird auf 0.0 bis 1.0 begrenzt, 0.0 -> keine GC
    public static void setGarbageCollectionRatio(double p_Ratio)
    {
        // Clamps into 0..1; e.g. -0.3 becomes 0.0 and disables the check, 1.5 becomes 1.0, which
        // requests a collection whenever any heap is in use.
        if(p_Ratio < 0.0) m_GarbageCollectionRatio = 0.0;
        else if(p_Ratio > 1.0) m_GarbageCollectionRatio = 1.0;
        else m_GarbageCollectionRatio = p_Ratio;
    }
    public static double getGarbageCollectionRatio()
    {
        return m_GarbageCollectionRatio;
    }


    // Prüfe über FreeMemory/TotalMemory, ob eine Garbagecollection angestoßen werden soll
    public static boolean checkGarbageCollection()
    {
        // Returns true when a collection is requested now or already pending, false when disabled,
        // refused or memory is sufficient.
        if(m_GarbageCollectionRatio <= 0.0) return false;
        if(!m_LiveDBCloseSemaphore.enterWorkerSection()) return false;
        // Free divided by total heap; e.g. ratio 0.2 with 50 MB free of 400 MB gives 0.125, so a
        // GC job is created, while 100 MB free gives 0.25 and nothing happens.
        if((double)getFreeMemory()/getTotalMemory() >= m_GarbageCollectionRatio)
        {
            m_LiveDBCloseSemaphore.leaveWorkerSection();
            return false;
        }
        synchronized(m_SyncGarbageCollection)
        {
            if(m_GarbageCollectorRequest)
            {
                // while addRunnable is performed asynchronous, it is possible that runnable is added twice
                m_LiveDBCloseSemaphore.leaveWorkerSection();
                return true;
            }
            m_GarbageCollectorRequest = true;
            Runnable o_Runnable = new Runnable()
            {
                @Override
                public void run()
                {
                    if(!m_LiveDBCloseSemaphore.enterWorkerSection()) return;
                    LogEvent.write("Start GarbageCollection manually", "FreeMemory: " + getFreeMemory(), "TotalMemory: " + getTotalMemory(), "MaximalMemory: " + getMaximalMemory());
                    // The collection runs on the admin thread between two log entries, and the
                    // flag is reset only after gc returns, so checks during the collection do not
                    // queue another job.
                    m_Runtime.gc();
                    LogEvent.write("End GarbageCollection manually", "FreeMemory: " + getFreeMemory(), "TotalMemory: " + getTotalMemory(), "MaximalMemory: " + getMaximalMemory());
                    synchronized(m_SyncGarbageCollection)
                    {
                        m_GarbageCollectorRequest = false;
                    }
                    m_LiveDBCloseSemaphore.leaveWorkerSection();
                }
            };
            if(Thread.currentThread() == s_LiveDBAdminThread.getThread()) o_Runnable.run();
            else s_LiveDBAdminThread.addRunnable(o_Runnable);
        }
        m_LiveDBCloseSemaphore.leaveWorkerSection();
        return true;
    }





    /*****************************************************************************************************************************************
     *****************************************************************************************************************************************
     *****************************************************************************************************************************************
     **************************   RareByteInterpreter *********************************************************************************************
     *****************************************************************************************************************************************
     *****************************************************************************************************************************************
     *****************************************************************************************************************************************/


    public static boolean loadRareByteInterpreter(String p_JarPathName, String p_ClassName)
    {
        // Loads a class from a jar, instantiates it with its public no-argument constructor and
        // makes it the single interpreter handed to sockets at later handshakes. Each failure
        // notifies the server listeners with a matching remark and returns false, leaving the
        // previous interpreter in place.
        if(p_JarPathName == null) return false;
        if(p_ClassName == null) return false;
        if(!m_LiveDBCloseSemaphore.enterWorkerSection()) return false;

        // Create JarClassLoader from filename
        JarClassLoader o_JarClassLoader = new JarClassLoader(p_JarPathName);
        if(!o_JarClassLoader.isValid())
        {
            notifyServerListeners_Error(new Exception("load RareByteInterpreter invalid JarFile" + p_JarPathName), ERROR_RAREBYTEINTERPRETER_JARFILE);
            m_LiveDBCloseSemaphore.leaveWorkerSection();
            return false;
        }


        // Load class from JarClassLoader
        // full classname with package
        String stringClassPathName;

        // Class names are placed in the BelmeRio package: "X" becomes "BelmeRio.X", while
        // "BelmeRio.X" is kept; the bare prefix "BelmeRio." is only 9 characters and gets the
        // prefix a second time.
        if(p_ClassName.length() > 9 && p_ClassName.substring(0,9).equals("BelmeRio."))  stringClassPathName = p_ClassName;
        else stringClassPathName = "BelmeRio." + p_ClassName;

        Class<?> o_Class;

        try
        {
            o_Class = o_JarClassLoader.loadClass(stringClassPathName);
        }
        catch(ClassNotFoundException e_ClassNotFoundException)
        {
            notifyServerListeners_Error(e_ClassNotFoundException, ERROR_RAREBYTEINTERPRETER_CLASSNAME);
            m_LiveDBCloseSemaphore.leaveWorkerSection();
            return false;
        }

        Constructor o_Constructor;
        // Load constructor
        try
        {
            // Only public constructors without parameters are found here; any other constructor
            // signature fails with ERROR_RAREBYTEINTERPRETER_NOCONSTRUCTOR.
            o_Constructor = o_Class.getConstructor();
        }
        catch (Exception e_Exception)
        {
            notifyServerListeners_Error(e_Exception, ERROR_RAREBYTEINTERPRETER_NOCONSTRUCTOR);
            m_LiveDBCloseSemaphore.leaveWorkerSection();
            return false;
        }

        // Create instance from constructor
        try
        {
            // A class that does not implement RareByteInterpreterInterface fails this cast with a
            // ClassCastException, reported with ERROR_RAREBYTEINTERPRETER_CREATEINSTANCE.
            m_RareByteInterpreter = (RareByteInterpreterInterface) o_Constructor.newInstance();
        }
        catch (Exception e_Exception)
        {
            notifyServerListeners_Error(e_Exception, ERROR_RAREBYTEINTERPRETER_CREATEINSTANCE);
            m_LiveDBCloseSemaphore.leaveWorkerSection();
            return false;
        }

        m_LiveDBCloseSemaphore.leaveWorkerSection();
        return true;
    }




    /**
     * Replaces the interpreter directly, without the semaphore; sockets pick it up at their next
     * handshake.
     */
    public static void setRareByteInterpreter(RareByteInterpreterInterface p_RareByteInterpreterInterface)
    {
        m_RareByteInterpreter = p_RareByteInterpreterInterface;
    }
    public static RareByteInterpreterInterface getRareByteInterpreter()
    {
        return m_RareByteInterpreter;
    }










    public static LiveDBAdminThread getLiveDBAdminThread()
    {
        return s_LiveDBAdminThread;
    }






    /*****************************************************************************************************************************************
     *****************************************************************************************************************************************
     *****************************************************************************************************************************************
     ****************************  globale Events der gesamten Klasse *******************************************************************************
     *****************************************************************************************************************************************
     *****************************************************************************************************************************************
     *****************************************************************************************************************************************/



    public void eventLanguageChanged(Locale p_OldLanguage, Locale p_SelectedLanguage)
    {
    }










/*****************************************************************************************************************************************
 *****************************************************************************************************************************************
 *****************************************************************************************************************************************
 ****************************  LiveDBSocketList                   ************************************************************************
 *****************************************************************************************************************************************
 *****************************************************************************************************************************************
 *****************************************************************************************************************************************/






    // Verwaltung der Clientsockets, die sich in einer Verbindung zum gleichen Server befinden
    // Bei mehreren fremden Servern enstehen mehrere Listenobjekte
    // Der Server hat nur eine ServerSocketList
    public static class LiveDBSocketList
    {
        // Server Remoteverbindung, auf die Ich mich Verbinden will
        private LiveDBConnectionDescription m_LiveDBConnectionDescription;
        /**
         * Resolved address of the remote server; getClientSocketList compares it to find the list
         * for a description.
         */
        private InetSocketAddress m_ServerInetSocketAddress;
        // für diese Liste notwendiger Selector
        // manages the socketchannels transmission
        private LiveDBSelector m_LiveDBSelector;
        /**
         * Sockets of this list, guarded by m_SyncLiveDBSockets; the list's own semaphore governs
         * its lifetime separately from the class-wide one.
         */
        private ArrayList<LiveDBSocket> m_LiveDBSockets;
        private LiveDBCloseSemaphore m_InnerCloseSemaphore;

        /**
         * Per-list monitor, so lists for different servers do not block each other while their
         * socket lists change.
         */
        private final Object m_SyncLiveDBSockets = new Object();

        //-----------------------------------------------------------------------
        public LiveDBSocketList(LiveDBConnectionDescription p_LiveDBConnectionDescription)
        {
            // initialisiere separate Privatevariablen für diese Klasse
            initMembers();
            // The selector is created with the list, so each list, and thus each remote server and
            // the local server, has a selector of its own.
            m_LiveDBConnectionDescription = p_LiveDBConnectionDescription;

            // Selector für die Kanäle dieser Liste
            m_LiveDBSelector = new LiveDBSelector();
        }


        //-----------------------------------------------------------------------
        // private Initialisierung
        private void initMembers()
        {
            // The semaphore carries the class name, matching how the outer class names its own
            // semaphore.
            m_InnerCloseSemaphore = new LiveDBCloseSemaphore(getClass().getName());
            m_LiveDBSockets = new ArrayList<>();
        }


        //-----------------------------------------------------------------------
        public void close()
        {
            // Closes each socket by setting TRYCLOSE and calling finishCloseLiveDBSocket, newest
            // first, then the selector, then empties the list. No close message is sent; the
            // channels are just released.
            if(!m_InnerCloseSemaphore.enterCloseSection()) return;

            // close all LiveDBSocket connections
            ArrayList<LiveDBSocket> o_LiveDBSockets = null;
            synchronized (m_SyncLiveDBSockets)
            {
                if(m_LiveDBSockets != null)
                {
                    o_LiveDBSockets = new ArrayList<>(m_LiveDBSockets.size());
                    o_LiveDBSockets.addAll(m_LiveDBSockets);
                }
            }
            if(o_LiveDBSockets != null)
            {
                // finishCloseLiveDBSocket removes each socket from this list, so the loop walks a
                // copy taken under the lock.
                for(int intSocket=o_LiveDBSockets.size()-1; intSocket>=0; intSocket--)
                {
                    LiveDBSocket o_LiveDBSocket = o_LiveDBSockets.get(intSocket);
                    if(o_LiveDBSocket != null)
                    {
                        o_LiveDBSocket.setConnectionStatus(CONNECTION_TRYCLOSE);
                        finishCloseLiveDBSocket(o_LiveDBSocket);
                    }
                }
            }

            // The selector is closed only after every socket's merger has been closed.
            if(m_LiveDBSelector != null) m_LiveDBSelector.close();
            synchronized (m_SyncLiveDBSockets)
            {
                if(m_LiveDBSockets != null) m_LiveDBSockets.clear();
            }
            m_InnerCloseSemaphore.leaveCloseSection();
        }

        public InetSocketAddress getServerInetSocketAddress()
        {
            return m_ServerInetSocketAddress;
        }


        public static boolean checkServerAdressIsLoopback(String p_ServerURL, int p_ServerPort)
        {
            // Resolves the URL by name on each call, independently of the address stored in the
            // list.
            boolean boolIsLoopback = false;
            InetSocketAddress o_ServerInetSocketAddress = new InetSocketAddress(p_ServerURL, p_ServerPort);
            InetAddress o_ServerInetAddress = o_ServerInetSocketAddress.getAddress();
            boolIsLoopback = o_ServerInetAddress.isLoopbackAddress();
            return boolIsLoopback;
        }

        //-----------------------------------------------------------------------
        public boolean checkServerAddress()
        {
            // returs true, if address is resolved
            // returns false if address cannot be resolved
            boolean boolServerAddressOk = true;
            // Keeps an already resolved address; otherwise resolves again, IPv4 literal first,
            // then by name. The first resolution only stores the result; a later one that stays
            // unresolved or yields a new IP reports every connected socket of this list as lost.
            // Returns whether the address is resolved.
            boolean boolServerAddressChanged = false;
            if(!m_InnerCloseSemaphore.enterWorkerSection()) return false;
            InetSocketAddress o_ServerInetSocketAddress = null;

            // Once resolved, the address is not looked up again by this method, so a changed IP is
            // only noticed while the stored address is unresolved.
            if(m_ServerInetSocketAddress != null && !m_ServerInetSocketAddress.isUnresolved())
            {
                m_InnerCloseSemaphore.leaveWorkerSection();
                return true;
            }
            o_ServerInetSocketAddress = getInetSocketAddressIP4(m_LiveDBConnectionDescription.getServerRemoteURL(), m_LiveDBConnectionDescription.getServerPort());
            if(o_ServerInetSocketAddress == null)
            {
                o_ServerInetSocketAddress = new InetSocketAddress(m_LiveDBConnectionDescription.getServerRemoteURL(), m_LiveDBConnectionDescription.getServerPort());
            }
            String stringServerIP;
            if(o_ServerInetSocketAddress.isUnresolved())
            {
                boolServerAddressOk = false;
                stringServerIP = "";
            }
            else stringServerIP = o_ServerInetSocketAddress.getAddress().getHostAddress();


            if(m_ServerInetSocketAddress == null)
            {
                m_ServerInetSocketAddress = o_ServerInetSocketAddress;
                m_LiveDBConnectionDescription.setServerRemoteIP(stringServerIP);
                m_InnerCloseSemaphore.leaveWorkerSection();
                return boolServerAddressOk;
            }

            // prüfe, ob hier eventuelle neue Adresse von o_ServerInetSocketAddress gefunden wird
            m_ServerInetSocketAddress = o_ServerInetSocketAddress;
            if(boolServerAddressOk && !m_LiveDBConnectionDescription.getServerRemoteIP().equals(stringServerIP)) boolServerAddressChanged = true;

            if(!boolServerAddressOk || boolServerAddressChanged)
            {
                m_ServerInetSocketAddress = o_ServerInetSocketAddress;
                m_LiveDBConnectionDescription.setServerRemoteIP(stringServerIP);
                ArrayList<LiveDBSocket> o_LiveDBSockets = null;
                synchronized (m_SyncLiveDBSockets)
                {
                    // copy all connected sockets
                    if(m_LiveDBSockets != null)
                    {
                        o_LiveDBSockets = new ArrayList<>();
                        // iterate backwards
                        for(int intLiveDBSocket=m_LiveDBSockets.size()-1; intLiveDBSocket>=0; intLiveDBSocket--)
                        {
                            LiveDBSocket o_LiveDBSocket = m_LiveDBSockets.get(intLiveDBSocket);
                            // Only connected sockets are reported lost; others are left to their
                            // current state.
                            if(o_LiveDBSocket != null && o_LiveDBSocket.isConnected())
                            {
                                o_LiveDBSockets.add(o_LiveDBSocket);
                            }
                        }
                    }
                }
                if(o_LiveDBSockets != null)
                {
                    for(int intSocket=0; intSocket<o_LiveDBSockets.size(); intSocket++)
                    {
                        LiveDBSocket o_LiveDBSocket = o_LiveDBSockets.get(intSocket);
                        if(o_LiveDBSocket != null) eventConnectionLost(o_LiveDBSocket.getLiveDBSocketChannelMerger());
                    }
                }
            }
            m_InnerCloseSemaphore.leaveWorkerSection();
            return boolServerAddressOk;
        }


        //-----------------------------------------------------------------------
        // Client-Verbindung zum Server
        // Hole die Verbindungsbeschreibung aus dem Socket und erzeuge hiermit einen SocketChannel
        // Registriere den Channel bei dem Selector dieser Liste
        public void connectLiveDBSocket(LiveDBSocket p_LiveDBSocket)
        {
            // Opens a non-blocking channel, binds it locally and starts connecting. With
            // try-all-interfaces it falls back to every address of each active non-loopback
            // interface, the server's IP family first. On success the socket joins this list and
            // its channel is registered for OP_CONNECT; each failure ends with FAILED and then
            // CLOSE on the socket.
            if(p_LiveDBSocket == null) return;
            SocketChannel o_SocketChannel = null;
            if(!m_InnerCloseSemaphore.enterWorkerSection()) return;

            // server definieren: Adresse + Port + Verbindungsbeschreibung (wird von eigentlicher Verbindungsbeschreibung des Hauptobjekts angewendet)
            LiveDBConnectionDescription o_LiveDBConnectionDescription = p_LiveDBSocket.getLiveDBConnectionDescription();
            boolean boolTryAllInterfaces = o_LiveDBConnectionDescription.getClientTryAllInterfeces();
            int intLocalPort = o_LiveDBConnectionDescription.getClientLocalPort();

            // An unresolvable server address ends the attempt before any channel is opened.
            if(!checkServerAddress())
            {
                eventLiveDBSocketError(p_LiveDBSocket, new Exception("ServerLiveDBSocketList.connect Unresolvable ServerAddress: URL=" + m_LiveDBConnectionDescription.getServerRemoteURL() + " Port=" + m_LiveDBConnectionDescription.getServerPort()), ERROR_CLIENTUNRESOLVEDSERVER);
                m_InnerCloseSemaphore.leaveWorkerSection();
                // Status handling
                p_LiveDBSocket.setConnectionStatus(CONNECTION_FAILED);

                // during connection failing the finishCloseLiveDBSocket JUST call ClientSocketLists.removeLiveSocket without calling ClientSockeLists.connectLiveSocket
                // that's why we need to callback our connection failing here manually.
                p_LiveDBSocket.setConnectionStatus(CONNECTION_CLOSE);
                return;
            }
            boolean boolBindOK = false;
            boolean boolConnectionOK = false;
            Exception o_Exception;

            String stringLocalURL = o_LiveDBConnectionDescription.getClientLocalIP();
            // verify local IP from configuration

            // if the server is reached over a loopback address, the local loopback address is used
            if(checkServerAdressIsLoopback(m_LiveDBConnectionDescription.getServerRemoteURL(), m_LiveDBConnectionDescription.getServerPort()) && m_ServerInetSocketAddress.getAddress().isLoopbackAddress())
            {
                if(m_ServerInetSocketAddress.getAddress() instanceof Inet4Address) stringLocalURL = "127.0.0.1";
                else stringLocalURL = "::1";
            }


            // Without a configured local IP, a loopback server gets the loopback address, any
            // other server this host's address, or loopback if that cannot be found.
            if(stringLocalURL == null || stringLocalURL.length() <= 0)
            {
                if(checkServerAdressIsLoopback(m_LiveDBConnectionDescription.getServerRemoteURL(), m_LiveDBConnectionDescription.getServerPort()))
                {
                    stringLocalURL = InetAddress.getLoopbackAddress().getHostAddress();
                }
                else
                {
                    try
                    {
                        stringLocalURL = InetAddress.getLocalHost().getHostAddress();
                    }
                    catch(Exception e)
                    {
                        stringLocalURL = InetAddress.getLoopbackAddress().getHostAddress();
                    }
                }
            }

            o_SocketChannel = createSocketChannel(p_LiveDBSocket);
            if(o_SocketChannel == null)
            {
                m_InnerCloseSemaphore.leaveWorkerSection();
                // Status handling
                p_LiveDBSocket.setConnectionStatus(CONNECTION_FAILED);

                // during connection failing the finishCloseLiveDBSocket JUST call ClientSocketLists.removeLiveSocket without calling ClientSockeLists.connectLiveSocket
                // that's why we need to callback our connection failing here manually.
                p_LiveDBSocket.setConnectionStatus(CONNECTION_CLOSE);
                return;
            }


            // auch den Client definieren - falls möglich (ein Port und eine Adresse)
            if(intLocalPort < 0 || intLocalPort > 65534) intLocalPort = 0;
            // Out-of-range local ports become 0 on the line before, which lets bind pick any free
            // port.
            o_Exception = bindSocket(p_LiveDBSocket, o_SocketChannel, stringLocalURL, intLocalPort);
            if(o_Exception != null)
            {
                try{ o_SocketChannel.close(); }
                catch(Exception e) {}
                o_SocketChannel = null;
                // Without try-all, a bind failure ends the attempt; with it, the channel is
                // dropped and the interface scan below takes over.
                if(!boolTryAllInterfaces)
                {
                    eventLiveDBSocketError(p_LiveDBSocket, o_Exception, ERROR_CLIENTCANNOTBIND);
                    m_InnerCloseSemaphore.leaveWorkerSection();
                    // Status handling
                    p_LiveDBSocket.setConnectionStatus(CONNECTION_FAILED);

                    // during connection failing the finishCloseLiveDBSocket JUST call ClientSocketLists.removeLiveSocket without calling ClientSockeLists.connectLiveSocket
                    // that's why we need to callback our connection failing here manually.
                    p_LiveDBSocket.setConnectionStatus(CONNECTION_CLOSE);
                    return;
                }
            }
            else boolBindOK = true;

            if(boolBindOK)
            {
                // jetzt versuche ich die Verbindung herzustellen, falls ich von einem richtigen Bindingversuch ausgehe
                try
                {
                    // On a non-blocking channel connect usually returns before the connection
                    // exists; completion follows through the OP_CONNECT registration below, so
                    // only immediate errors are caught here.
                    o_SocketChannel.connect(m_ServerInetSocketAddress);

                    // war keine Exception, die mich in eine separate Behandlung geführt hat, d.h. ist alles in Ordnung!!!!!!!
                    o_LiveDBConnectionDescription.setClientLocalIP(stringLocalURL);
                    boolConnectionOK = true;
                }
                catch(Exception e)
                {
                    // der Verbindungsaufbau vom localOBjekt zum remoteObjekt konnte nicht mehr hergestellt werden
                    boolConnectionOK = false;
                    try{ if(o_SocketChannel != null) o_SocketChannel.close(); }
                    catch(Exception ce) {}
                    if(!boolTryAllInterfaces)
                    {
                        eventLiveDBSocketError(p_LiveDBSocket, e, ERROR_CLIENTCANNOTCONNECTSERVER);
                        m_InnerCloseSemaphore.leaveWorkerSection();
                        // Status handling
                        p_LiveDBSocket.setConnectionStatus(CONNECTION_FAILED);

                        // during connection failing the finishCloseLiveDBSocket JUST call ClientSocketLists.removeLiveSocket without calling ClientSockeLists.connectLiveSocket
                        // that's why we need to callback our connection failing here manually.
                        p_LiveDBSocket.setConnectionStatus(CONNECTION_CLOSE);
                        return;
                    }
                }
            }

            // Reached only when the first attempt failed and try-all is enabled; IPv4 and IPv6
            // addresses of active, non-loopback interfaces are collected separately.
            if(!boolConnectionOK && boolTryAllInterfaces)
            {
                // local address is declined by any reason -> try to bind to all available addresses of the active interfaces
                // collect IP4 and IP6 addresses separately
                ArrayList<InetAddress> o_IP4Addresses = new ArrayList<>();
                ArrayList<InetAddress> o_IP6Addresses = new ArrayList<>();
                try
                {
                    Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                    for (NetworkInterface o_NetworkInterface : Collections.list(interfaces))
                    {
                        if(o_NetworkInterface.isLoopback()) continue;
                        try
                        {
                            if(!o_NetworkInterface.isUp()) continue;
                        }
                        catch(Exception e)
                        {
                            // it is able that method is not available for each net interface type
                            // continue in this case
                            continue;
                        }
                        Enumeration<InetAddress> addresses = o_NetworkInterface.getInetAddresses();
                        for (InetAddress o_InetAddress : Collections.list(addresses))
                        {
                            if(o_InetAddress == null) continue;
                            // set into the correct arraylist for next step
                            if(o_InetAddress instanceof Inet6Address)
                            {
                                o_IP6Addresses.add(o_InetAddress);
                            }
                            if(o_InetAddress instanceof Inet4Address)
                            {
                                o_IP4Addresses.add(o_InetAddress);
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    // A failure while listing interfaces keeps whatever addresses were collected
                    // so far, and the scan still runs over them.
                    boolConnectionOK = false;
                    if(o_SocketChannel != null)
                    {
                        try{ o_SocketChannel.close(); }
                        catch(Exception ce) { }
                        o_SocketChannel = null;
                    }
                }

                // in which direction we start the scan?
                boolean boolFirstTryIP6 = false;
                // The server's IP family decides the order: an IPv6 server tries local IPv6
                // addresses first, then IPv4, and an IPv4 server the other way round.
                if(m_ServerInetSocketAddress.getAddress() instanceof Inet6Address) boolFirstTryIP6 = true;

                // Two passes, one per family; the second runs only if the first found no
                // connection.
                for(int intList=0; intList<2; intList++)
                {
                    ArrayList<InetAddress> o_InetAddresses;
                    if(intList == 0)
                    {
                        // first try to test ServerAddress direction IP-version
                        if(boolFirstTryIP6) o_InetAddresses = o_IP6Addresses;
                        else o_InetAddresses = o_IP4Addresses;

                    }
                    else
                    {
                        // now switch the IP-direction and try to connect with another IP-version
                        // if and only if there was no success in first step

                        if(boolFirstTryIP6) o_InetAddresses = o_IP4Addresses;
                        else o_InetAddresses = o_IP6Addresses;
                    }

                    // is there any valid address I can test for my connection at the given IPNr
                    for(int intInetAddress=0; intInetAddress<o_InetAddresses.size(); intInetAddress++)
                    {
                        InetAddress o_InetAddressTry = o_InetAddresses.get(intInetAddress);
                        if(o_InetAddressTry == null) continue;
                        // Each try uses a fresh channel, because a socket cannot be bound a second
                        // time once bind has been attempted.
                        if(o_SocketChannel != null)
                        {
                            try{ o_SocketChannel.close(); }
                            catch(Exception ce) { }
                            o_SocketChannel = null;
                        }

                        o_SocketChannel = createSocketChannel(p_LiveDBSocket);
                        if(o_SocketChannel == null)
                        {
                            // Failing to open a channel aborts the whole scan, not just this
                            // address.
                            m_InnerCloseSemaphore.leaveWorkerSection();
                            // Status handling
                            p_LiveDBSocket.setConnectionStatus(CONNECTION_FAILED);

                            // during connection failing the finishCloseLiveDBSocket JUST call ClientSocketLists.removeLiveSocket without calling ClientSockeLists.connectLiveSocket
                            // that's why we need to callback our connection failing here manually.
                            p_LiveDBSocket.setConnectionStatus(CONNECTION_CLOSE);
                            return;
                        }

                        // use this interface to connect to the server
                        stringLocalURL = o_InetAddressTry.getHostAddress();
                        o_Exception = bindSocket(p_LiveDBSocket, o_SocketChannel, stringLocalURL, intLocalPort);
                        if(o_Exception != null)
                        {
                            try{ o_SocketChannel.close(); }
                            catch(Exception e) {}
                            o_SocketChannel = null;
                        }
                        else
                        {
                            boolConnectionOK = false;
                            try
                            {
                                o_SocketChannel.connect(m_ServerInetSocketAddress);
                                boolConnectionOK = true;
                            }
                            catch(Exception e)
                            {
                                // der Verbindungsaufbau vom localOBjekt zum remoteObjekt konnte nicht mehr hergestellt werden
                                boolConnectionOK = false;
                                try{ if(o_SocketChannel != null) o_SocketChannel.close(); }
                                catch(Exception ce) {}
                            }
                            // The first address that binds and connects wins and is recorded as
                            // the client's local IP.
                            if(boolConnectionOK)
                            {
                                // is this a valid record, create the ConnectionDescription
                                p_LiveDBSocket.getLiveDBConnectionDescription().setClientLocalIP(stringLocalURL);
                                break;
                            }
                        }
                    }
                    if(boolConnectionOK) break;
                }
            }
            // end of Connect if connection failed and we should use "try all interfaces"

            if(!boolConnectionOK)
            {
                // falls ich hier noch keine Verbindung habe, habe ich nicht mehr viel Hoffnung
                o_Exception = new Exception("All Interfaces tested, no match found");
                eventLiveDBSocketError(p_LiveDBSocket, o_Exception, ERROR_CLIENTCANNOTCONNECTSERVER);
                m_InnerCloseSemaphore.leaveWorkerSection();

                // Status handling
                p_LiveDBSocket.setConnectionStatus(CONNECTION_FAILED);

                // during connection failing the finishCloseLiveDBSocket JUST call ClientSocketLists.removeLiveSocket without calling ClientSockeLists.connectLiveSocket
                // that's why we need to callback our connection failing here manually.
                p_LiveDBSocket.setConnectionStatus(CONNECTION_CLOSE);
                return;
            }

            // ich habe jetzt einen funktionierenden Channel -> ich erzeuge den ChannelMerger
            LiveDBSocketChannelMerger o_LiveDBSocketChannelMerger = new LiveDBSocketChannelMerger(p_LiveDBSocket, o_SocketChannel, m_LiveDBSelector);
            // Socket and merger refer to each other before registration, so the OP_CONNECT
            // handling finds the socket through the merger.
            p_LiveDBSocket.setLiveDBSocketChannelMerger(o_LiveDBSocketChannelMerger);

            // The socket joins the list before the channel is registered, so it is listed by the
            // time the connection completes and the handshake arrives.
            addLiveDBSocket(p_LiveDBSocket);

            // auf den Handshake warten
            p_LiveDBSocket.waitForHandshake();

            // den Channel beim Selector für den Verbindungsaufbau registrieren
            m_LiveDBSelector.registerChannelLater(o_SocketChannel, SelectionKey.OP_CONNECT, o_LiveDBSocketChannelMerger);

            m_InnerCloseSemaphore.leaveWorkerSection();
        }


        private SocketChannel createSocketChannel(LiveDBSocket p_LiveDBSocket)
        {
            // Opens a client channel and applies the class-wide socket options; on any failure it
            // closes the channel, reports ERROR_CLIENTCANNOTOPEN on the socket and returns null.
            SocketChannel o_SocketChannel = null;
            try
            {
                o_SocketChannel = SocketChannel.open();
                Socket o_Socket = o_SocketChannel.socket();
                o_Socket.setReuseAddress(true);
                o_Socket.setReceiveBufferSize(m_SocketReceiveBufferSize);
                o_Socket.setSendBufferSize(m_SocketSendBufferSize);
                o_Socket.setSoTimeout(m_SocketSoTimeOut);
                int intLingerTime = LiveDBSocketChannelManagement.getSocketLingerTime();
                if(intLingerTime < 0) o_Socket.setSoLinger(false, 0);
                else o_Socket.setSoLinger(true, intLingerTime);
                o_Socket.setTcpNoDelay(LiveDBSocketChannelManagement.getSocketTcpNoDelay());

                // A channel must be in non-blocking mode before it can be registered with a
                // selector.
                o_SocketChannel.configureBlocking(false);
                return o_SocketChannel;
            }
            catch (Exception e)
            {
                try
                {
                    if(o_SocketChannel != null) o_SocketChannel.close();
                }
                catch(Exception ce) {}
                eventLiveDBSocketError(p_LiveDBSocket, e, ERROR_CLIENTCANNOTOPEN);
                return null;
            }
        }

        /**
         * Returns the bind exception instead of throwing, so callers can move on to another
         * interface; only IOException is caught, which includes binding to an unresolved local
         * name.
         */
        private Exception bindSocket(LiveDBSocket p_LiveDBSocket, SocketChannel p_SocketChannel, String p_LocalURL, int p_Port)
        {
            // bind Socket
            Socket o_Socket = p_SocketChannel.socket();
            try
            {
                InetSocketAddress o_LocalSocketAddress = new InetSocketAddress(p_LocalURL, p_Port);
                o_Socket.bind(o_LocalSocketAddress);
            }
            catch(IOException e)
            {
                return e;
            }
            return null;
        }




        //-----------------------------------------------------------------------
        // Standard Getter und Setter
        //-----------------------------------------------------------------------
        public LiveDBSelector getLiveDBSelector()
        {
            // Returns null once the inner semaphore refuses entry, which handleConnectServer
            // treats as a missing selector.
            if(!m_InnerCloseSemaphore.enterWorkerSection()) return null;
            LiveDBSelector o_LiveDBSelector = m_LiveDBSelector;
            m_InnerCloseSemaphore.leaveWorkerSection();
            return o_LiveDBSelector;
        }

        public int getLiveDBSocketCount()
        {
            // Returns 0 when the inner semaphore refuses entry.
            if(!m_InnerCloseSemaphore.enterWorkerSection()) return 0;
            if(m_LiveDBSockets == null)
            {
                m_InnerCloseSemaphore.leaveWorkerSection();
                return 0;
            }
            int intSize = m_LiveDBSockets.size();
            m_InnerCloseSemaphore.leaveWorkerSection();
            return intSize;
        }


        //-----------------------------------------------------------------------
        // Standard Getter und Setter fuer Verbindungen
        //-----------------------------------------------------------------------
        public void addLiveDBSocket(LiveDBSocket p_LiveDBSocket)
        {
            // Duplicates are ignored, so connecting the same socket twice lists it once.
            if(p_LiveDBSocket == null) return;
            if(!m_InnerCloseSemaphore.enterWorkerSection()) return;
            if(m_LiveDBSockets == null)
            {
                m_InnerCloseSemaphore.leaveWorkerSection();
                return;
            }
            synchronized(m_SyncLiveDBSockets)
            {
                if(m_LiveDBSockets == null || m_LiveDBSockets.contains(p_LiveDBSocket))
                {
                    m_InnerCloseSemaphore.leaveWorkerSection();
                    return;
                }
                m_LiveDBSockets.add(p_LiveDBSocket);
            }
            m_InnerCloseSemaphore.leaveWorkerSection();
        }


        public LiveDBSocket getLiveDBSocket(int p_Index)
        {
            // Negative or too large indexes return null.
            if(!m_InnerCloseSemaphore.enterWorkerSection()) return null;
            LiveDBSocket o_LiveDBSocket;
            synchronized(m_SyncLiveDBSockets)
            {
                // Die Connection wird in der Liste an der enstsprechenden Stelle geholt
                if(p_Index < 0 || m_LiveDBSockets == null || p_Index >= m_LiveDBSockets.size())
                {
                    m_InnerCloseSemaphore.leaveWorkerSection();
                    return null;
                }
                o_LiveDBSocket = m_LiveDBSockets.get(p_Index);
            }
            m_InnerCloseSemaphore.leaveWorkerSection();
            return o_LiveDBSocket;
        } // getLiveDBSocket(int p_Index)


        // getLiveDBSocket(String p_ID)
        // holt sich den Clientsocket mit der angegeben ID. Falls dieser nicht zurückgegeben werden kann, wird null zurückgegeben.
        public LiveDBSocket getLiveDBSocket(String p_ID)
        {
            // Linear search by ID, the first match wins; null or empty IDs return null without
            // searching.
            if(p_ID == null || p_ID.length() <= 0) return null;
            if(!m_InnerCloseSemaphore.enterWorkerSection()) return null;

            String stringID;
            int intSocket;
            LiveDBSocket o_LiveDBSocket = null;
            synchronized(m_SyncLiveDBSockets)
            {
                if(m_LiveDBSockets != null)
                {
                    for(intSocket=0; intSocket<m_LiveDBSockets.size(); intSocket++)
                    {
                        // Socket mit passender ID suchen
                        o_LiveDBSocket = m_LiveDBSockets.get(intSocket);
                        stringID       = o_LiveDBSocket.getID();
                        if(p_ID.equals(stringID)) break;
                        o_LiveDBSocket = null;
                    } // for intSocket
                }
            }
            // gibt schlussendlich das Objekt zurueck, das so gesucht wurde
            m_InnerCloseSemaphore.leaveWorkerSection();
            return o_LiveDBSocket;
        } // getLiveDBSocket(String p_ID)


        /**
         * When this removal left the list empty, the empty event is raised through the admin
         * thread.
         */
        public LiveDBSocket removeLiveDBSocket(int p_Index)
        {
            if(!m_InnerCloseSemaphore.enterWorkerSection()) return null;
            boolean boolIsEmpty = false;
            LiveDBSocket o_LiveDBSocket;
            synchronized(m_SyncLiveDBSockets)
            {
                if(p_Index < 0 || m_LiveDBSockets == null || p_Index >= m_LiveDBSockets.size())
                {
                    m_InnerCloseSemaphore.leaveWorkerSection();
                    return null;
                }
                o_LiveDBSocket = m_LiveDBSockets.get(p_Index);
                m_LiveDBSockets.remove(p_Index);
                if(m_LiveDBSockets.size() <= 0) boolIsEmpty = true;
            }
            m_InnerCloseSemaphore.leaveWorkerSection();
            if(o_LiveDBSocket != null && boolIsEmpty) eventLiveDBSocketListEmpty(this);
            return o_LiveDBSocket;
        }

        /**
         * Unlike the index variant, an emptied list is handled immediately on the calling thread
         * through handleLiveDBSocketListEmpty, which may close this very list or finish the server
         * close.
         */
        public boolean removeLiveDBSocket(LiveDBSocket p_LiveDBSocket)
        {
            if(!m_InnerCloseSemaphore.enterWorkerSection()) return false;
            boolean boolRemoved = false;
            synchronized(m_SyncLiveDBSockets)
            {
                if(m_LiveDBSockets != null) boolRemoved = m_LiveDBSockets.remove(p_LiveDBSocket);
            }
            m_InnerCloseSemaphore.leaveWorkerSection();
            // The size is read after the lock is released, so a socket added in between keeps the
            // list alive.
            if(boolRemoved && m_LiveDBSockets.size() <= 0) handleLiveDBSocketListEmpty(this);
            return boolRemoved;
        }
    } // class LiveDBSocketList










}
