/*
 * Sends one error of each kind through LiveDBSocketChannelManagement's static event methods and
 * checks where each lands. The socket error reaches the socket listener and the server error
 * reaches the server listener. The plain error is printed to standard output as one formatted
 * line.
 */
package LiveDBTest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import MelviZa.LiveDBSocket;
import TalbeNor.LiveDBSocketChannelManagement;

import java.util.List;

import org.junit.jupiter.api.Test;

// Errors reach the socket's listeners, the server's listeners, or the log.
class ErrorsTest
{
	@Test
	void socketServerAndOtherErrorsTakeTheirOwnWay() throws Exception
	{
		Recorder o_Recorder = new Recorder();
		LiveDBSocketChannelManagement.addLiveDBSocketServerListener(o_Recorder);
		// Port 1 is never connected to; the socket only serves as the source of the socket error.
		LiveDBSocket o_Socket = o_Recorder.newClient(1);

		String stringPrinted = Recorder.printedUntil("other remark", () ->
		{
			LiveDBSocketChannelManagement.eventLiveDBSocketError(o_Socket, new Exception("socket"), "socket remark");
			LiveDBSocketChannelManagement.eventServerError(new Exception("server"), "server remark");
			LiveDBSocketChannelManagement.eventError(new Exception("other"), "other remark");
		});
		assertEquals(List.of("socket remark"), o_Recorder.socketErrors);
		assertEquals(List.of("server remark"), o_Recorder.serverErrors);
		String stringLine = stringPrinted.trim();
		// Expected line: a millisecond timestamp, then the class, the level, the exception message
		// and the remark, separated by pipes.
		assertTrue(stringLine.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} \\| LiveDBSocketChannelManagement \\| Error \\| other \\| other remark"), stringLine);
	}
}
