/*
 * Points LiveDBParserManager at a temporary directory and starts it three times, with its ini file
 * missing, valid, and non-numeric. Each start is judged by counting live threads named
 * ClientParserThread. The manager is then closed, and the file is read back to see whether it was
 * rewritten with the default count.
 */
package LiveDBTest;

import static LiveDBTest.Recorder.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import TalbeNor.LiveDBParserManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The parser thread count from LiveDBParserManager.ini.
class ParserManagerIniTest
{
	private static long parserThreads()
	{
		// Counts live threads whose names start with ClientParserThread.
		return Thread.getAllStackTraces().keySet().stream().filter(o_Thread -> o_Thread.getName().startsWith("ClientParserThread") && o_Thread.isAlive()).count();
	}

	private static String startWith(Path p_Ini, String p_Content, int p_ExpectedThreads) throws Exception
	{
		// A null content leaves the file as the previous start left it, or absent on the first
		// call.
		if (p_Content != null) Files.writeString(p_Ini, p_Content);
		LiveDBParserManager o_ParserManager = new LiveDBParserManager(-1);
		assertEquals(p_ExpectedThreads, parserThreads());
		o_ParserManager.close();
		// Waiting for zero keeps this start's threads out of the next start's count.
		await("parser threads ended", () -> parserThreads() == 0);
		return Files.readString(p_Ini);
	}

	@Test
	void countIsReadAndAMissingOrNonNumericFileIsWrittenWithTheDefault(@TempDir Path p_Dir) throws Exception
	{
		LiveDBParserManager.setINIPath(p_Dir.toString());
		assertEquals(p_Dir + File.separator, LiveDBParserManager.INIPATH);
		LiveDBParserManager.setDefaultParserThreadCount(3);
		Path o_Ini = p_Dir.resolve(LiveDBParserManager.INIFILENAME);

		// No file: the default of 3 is used and written; a valid 2 is used and the file left
		// unchanged; the text ten falls back to 3 and the file is rewritten.
		assertTrue(startWith(o_Ini, null, 3).startsWith("ParserThreadsCount=3="));
		assertEquals("ParserThreadsCount=2\n", startWith(o_Ini, "ParserThreadsCount=2\n", 2));
		assertTrue(startWith(o_Ini, "ParserThreadsCount=ten\n", 3).startsWith("ParserThreadsCount=3="));
	}
}
