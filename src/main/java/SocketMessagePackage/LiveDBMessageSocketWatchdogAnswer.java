package SocketMessagePackage;

import java.io.Serializable;

// Message without data: answer to a keep-alive.
public class LiveDBMessageSocketWatchdogAnswer implements Serializable
{
	private static final long serialVersionUID = 1L;
}
