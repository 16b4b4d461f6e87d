package LiveDBTest;

import static LiveDBTest.Recorder.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import MelviZa.LiveDBSocket;
import TalbeNor.LiveDBSocketChannelManagement;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.jupiter.api.Test;

// Job 11: errors reach the socket's listeners, the server's listeners, or the log.
class ErrorsTest
{
	@Test
	void socketServerAndOtherErrorsTakeTheirOwnWay() throws Exception
	{
		Recorder o_Recorder = new Recorder();
		LiveDBSocketChannelManagement.addLiveDBSocketServerListener(o_Recorder);
		LiveDBSocket o_Socket = o_Recorder.newClient(1);

		PrintStream o_Out = System.out;
		ByteArrayOutputStream o_Captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(o_Captured, true));
		try
		{
			LiveDBSocketChannelManagement.eventLiveDBSocketError(o_Socket, new Exception("socket"), "socket remark");
			LiveDBSocketChannelManagement.eventServerError(new Exception("server"), "server remark");
			LiveDBSocketChannelManagement.eventError(new Exception("other"), "other remark");
			await("log line", () -> o_Captured.toString().contains("other remark"));
		}
		finally
		{
			System.setOut(o_Out);
		}
		assertEquals(List.of("socket remark"), o_Recorder.socketErrors);
		assertEquals(List.of("server remark"), o_Recorder.serverErrors);
		String stringLine = o_Captured.toString().trim();
		assertTrue(stringLine.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} \\| LiveDBSocketChannelManagement \\| Error \\| other \\| other remark"), stringLine);
	}
}
