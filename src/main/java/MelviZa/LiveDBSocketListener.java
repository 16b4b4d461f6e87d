/*
 * Callback contract through which a LiveDBSocket reports connection status changes, unreadable
 * messages, written messages and errors, hands over received Serializable objects, and marks the
 * start, data packages, confirmations and end of incoming and outgoing streams. Every callback
 * receives the socket, so one listener can serve several sockets.
 */
package MelviZa;

import TalbeNor.LiveDBStream;

import SocketMessagePackage.LiveDBMessageStreamInfo;

import java.io.Serializable;

public interface LiveDBSocketListener
  {
  /**
   * The status is a raw int, and its values are not defined in this interface.
   */
  public void eventSocketConnectionStatus(LiveDBSocket socket, int connectionStatus);
  /**
   * Carries no payload, only the socket the unreadable message came from.
   */
  public void eventSocketMessageReadUnknown(LiveDBSocket socket);
  public void eventSocketMessageWritten(LiveDBSocket socket, Object message);
  public void eventSocketError(LiveDBSocket socket, Exception e, String message);
  
  public void parseMessage(LiveDBSocket socket, Serializable o);
  
  public void parseMessageIncomingStreamStart(LiveDBSocket socket, LiveDBStream stream, LiveDBMessageStreamInfo info);
  /**
   * End of stream, canceled and error arrive as separate flags, not one status.
   */
  public void parseMessageIncomingStreamEnd(LiveDBSocket socket, LiveDBStream stream, boolean endOfStream, boolean canceled, boolean error, String remark);
  public void parseMessageIncomingStreamPackage(LiveDBSocket socket, LiveDBStream stream, long validBytesCount);

  public void parseMessageOutgoingStreamStart(LiveDBSocket socket, LiveDBStream stream, LiveDBMessageStreamInfo info);
  /**
   * Takes the same separate end, cancel and error flags as the incoming end callback.
   */
  public void parseMessageOutgoingStreamEnd(LiveDBSocket socket, LiveDBStream stream, boolean endOfStream, boolean canceled, boolean error, String remark);
  public void parseMessageOutgoingStreamConfirmed(LiveDBSocket socket, LiveDBStream stream, long receivedBytesCount);
  }
