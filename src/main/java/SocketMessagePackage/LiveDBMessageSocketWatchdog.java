package SocketMessagePackage;

import java.io.Serializable;

// Message without data: keep-alive sent by the connection watchdog.
public class LiveDBMessageSocketWatchdog implements Serializable
{
	private static final long serialVersionUID = 1L;
}
