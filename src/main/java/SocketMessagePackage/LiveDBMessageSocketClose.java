package SocketMessagePackage;

import java.io.Serializable;

// Message without data: asks the peer to close this connection.
public class LiveDBMessageSocketClose implements Serializable
{
	private static final long serialVersionUID = 1L;
}
