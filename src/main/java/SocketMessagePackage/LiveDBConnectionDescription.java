/*
 * Holds plain string, int and flag fields for both ends of a connection. The fields are set one by
 * one or through the server-side factory, and copied as a whole by clone(target). Strings start
 * empty, the port starts at the default, and the other numbers start at zero. The class is
 * Serializable, so the whole object travels with the handshake message that carries it.
 */
package SocketMessagePackage;

import java.io.Serializable;

/**
 * Describes one connection: the server's address, names and version, and the client's version,
 * licence and addresses. It crosses the wire in the handshake.
 */
public class LiveDBConnectionDescription implements Serializable
{
	/**
	 * Fixed at 1, so both ends accept each other's bytes while the serialized fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Public, static and not final, so other code can change it. Each new description copies its
	 * current value into m_ServerPort when it is built.
	 */
	public static int DEFAULT_SERVERPORT = 8765;
	public static String DEFAULT_SERVERURL = "localhost";
	/**
	 * Every string starts empty, so a getter returns null only after a setter has stored null.
	 */
	private String m_ServerLocalURL = "";
	private String m_ServerLocalIP = "";
	private String m_ServerRemoteURL = "";
	private String m_ServerRemoteIP = "";
	private String m_ServerID = "";
	private String m_ServerTaskID = "";
	private String m_ServerName = "";
	private String m_ServerLongName = "";
	private String m_ServerVersion = "";
	private String m_ClientVersion = "";
	private String m_ClientLicense = "";
	private String m_ClientMacAddress = "";
	private String m_ClientUserName = "";
	private String m_ClientLocalIP = "";
	private String m_ClientRemoteIP = "";
	private String m_ConnectionRemark = "";
	/**
	 * Takes the default port at construction; a later change of DEFAULT_SERVERPORT does not reach
	 * descriptions that already exist.
	 */
	private int m_ServerPort = DEFAULT_SERVERPORT;
	private int m_ClientLocalPort = 0;
	private int m_ClientUserStatus = 0;
	/**
	 * The name is spelled as it stands, and the getter and setter use the same spelling.
	 */
	private boolean m_ClientTryAllInterfeces = false;

	public LiveDBConnectionDescription()
	{
	}

	public static LiveDBConnectionDescription createConnectionDescription_ServerSide(String p_ServerLocalURL, int p_ServerPort, String p_ServerID, String p_ServerTaskID, String p_ServerName, String p_ServerLongName, String p_ServerVersion)
	{
		LiveDBConnectionDescription o_LiveDBConnectionDescription = new LiveDBConnectionDescription();
		o_LiveDBConnectionDescription.setServerLocalURL(p_ServerLocalURL);
		o_LiveDBConnectionDescription.setServerPort(p_ServerPort);
		o_LiveDBConnectionDescription.setServerID(p_ServerID);
		o_LiveDBConnectionDescription.setServerTaskID(p_ServerTaskID);
		o_LiveDBConnectionDescription.setServerName(p_ServerName);
		o_LiveDBConnectionDescription.setServerLongName(p_ServerLongName);
		o_LiveDBConnectionDescription.setServerVersion(p_ServerVersion);
		return o_LiveDBConnectionDescription;
	}

	// copies every field into the target, or into a new description when the target is null
	public LiveDBConnectionDescription clone(LiveDBConnectionDescription p_Target)
	{
		// Takes a parameter, so it overloads rather than overrides Object.clone, and the class
		// does not implement Cloneable. All 20 fields are overwritten in the target. A field added
		// to the class must also be added here, or copies keep the target's old value or the
		// default.
		LiveDBConnectionDescription o_Target = (p_Target == null) ? new LiveDBConnectionDescription() : p_Target;
		o_Target.m_ServerLocalURL = m_ServerLocalURL;
		o_Target.m_ServerLocalIP = m_ServerLocalIP;
		o_Target.m_ServerRemoteURL = m_ServerRemoteURL;
		o_Target.m_ServerRemoteIP = m_ServerRemoteIP;
		o_Target.m_ServerID = m_ServerID;
		o_Target.m_ServerTaskID = m_ServerTaskID;
		o_Target.m_ServerName = m_ServerName;
		o_Target.m_ServerLongName = m_ServerLongName;
		o_Target.m_ServerVersion = m_ServerVersion;
		o_Target.m_ClientVersion = m_ClientVersion;
		o_Target.m_ClientLicense = m_ClientLicense;
		o_Target.m_ClientMacAddress = m_ClientMacAddress;
		o_Target.m_ClientUserName = m_ClientUserName;
		o_Target.m_ClientLocalIP = m_ClientLocalIP;
		o_Target.m_ClientRemoteIP = m_ClientRemoteIP;
		o_Target.m_ConnectionRemark = m_ConnectionRemark;
		o_Target.m_ServerPort = m_ServerPort;
		o_Target.m_ClientLocalPort = m_ClientLocalPort;
		o_Target.m_ClientUserStatus = m_ClientUserStatus;
		o_Target.m_ClientTryAllInterfeces = m_ClientTryAllInterfeces;
		return o_Target;
	}

	/**
	 * Getters and setters below read and store the fields as given, with no checks; for example,
	 * setServerPort accepts any int.
	 */
	public String getServerLocalURL()
	{
		return m_ServerLocalURL;
	}

	public void setServerLocalURL(String p_ServerLocalURL)
	{
		m_ServerLocalURL = p_ServerLocalURL;
	}

	public String getServerLocalIP()
	{
		return m_ServerLocalIP;
	}

	public void setServerLocalIP(String p_ServerLocalIP)
	{
		m_ServerLocalIP = p_ServerLocalIP;
	}

	public String getServerRemoteURL()
	{
		return m_ServerRemoteURL;
	}

	public void setServerRemoteURL(String p_ServerRemoteURL)
	{
		m_ServerRemoteURL = p_ServerRemoteURL;
	}

	public String getServerRemoteIP()
	{
		return m_ServerRemoteIP;
	}

	public void setServerRemoteIP(String p_ServerRemoteIP)
	{
		m_ServerRemoteIP = p_ServerRemoteIP;
	}

	public String getServerID()
	{
		return m_ServerID;
	}

	public void setServerID(String p_ServerID)
	{
		m_ServerID = p_ServerID;
	}

	public String getServerTaskID()
	{
		return m_ServerTaskID;
	}

	public void setServerTaskID(String p_ServerTaskID)
	{
		m_ServerTaskID = p_ServerTaskID;
	}

	public String getServerName()
	{
		return m_ServerName;
	}

	public void setServerName(String p_ServerName)
	{
		m_ServerName = p_ServerName;
	}

	public String getServerLongName()
	{
		return m_ServerLongName;
	}

	public void setServerLongName(String p_ServerLongName)
	{
		m_ServerLongName = p_ServerLongName;
	}

	public String getServerVersion()
	{
		return m_ServerVersion;
	}

	public void setServerVersion(String p_ServerVersion)
	{
		m_ServerVersion = p_ServerVersion;
	}

	public String getClientVersion()
	{
		return m_ClientVersion;
	}

	public void setClientVersion(String p_ClientVersion)
	{
		m_ClientVersion = p_ClientVersion;
	}

	public String getClientLicense()
	{
		return m_ClientLicense;
	}

	public void setClientLicense(String p_ClientLicense)
	{
		m_ClientLicense = p_ClientLicense;
	}

	public String getClientMacAddress()
	{
		return m_ClientMacAddress;
	}

	public void setClientMacAddress(String p_ClientMacAddress)
	{
		m_ClientMacAddress = p_ClientMacAddress;
	}

	public String getClientUserName()
	{
		return m_ClientUserName;
	}

	public void setClientUserName(String p_ClientUserName)
	{
		m_ClientUserName = p_ClientUserName;
	}

	public String getClientLocalIP()
	{
		return m_ClientLocalIP;
	}

	public void setClientLocalIP(String p_ClientLocalIP)
	{
		m_ClientLocalIP = p_ClientLocalIP;
	}

	public String getClientRemoteIP()
	{
		return m_ClientRemoteIP;
	}

	public void setClientRemoteIP(String p_ClientRemoteIP)
	{
		m_ClientRemoteIP = p_ClientRemoteIP;
	}

	public String getConnectionRemark()
	{
		return m_ConnectionRemark;
	}

	public void setConnectionRemark(String p_ConnectionRemark)
	{
		m_ConnectionRemark = p_ConnectionRemark;
	}

	public int getServerPort()
	{
		return m_ServerPort;
	}

	public void setServerPort(int p_ServerPort)
	{
		m_ServerPort = p_ServerPort;
	}

	public int getClientLocalPort()
	{
		return m_ClientLocalPort;
	}

	public void setClientLocalPort(int p_ClientLocalPort)
	{
		m_ClientLocalPort = p_ClientLocalPort;
	}

	public int getClientUserStatus()
	{
		return m_ClientUserStatus;
	}

	public void setClientUserStatus(int p_ClientUserStatus)
	{
		m_ClientUserStatus = p_ClientUserStatus;
	}

	public boolean getClientTryAllInterfeces()
	{
		return m_ClientTryAllInterfeces;
	}

	public void setClientTryAllInterfeces(boolean p_ClientTryAllInterfeces)
	{
		m_ClientTryAllInterfeces = p_ClientTryAllInterfeces;
	}
}
