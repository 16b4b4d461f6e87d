/*
 * Compiles three interpreter classes from source strings at run time and packs them into a jar in
 * a temporary directory. They are then loaded through
 * LiveDBSocketChannelManagement.loadRareByteInterpreter. One test loads the gzip interpreter by
 * short and by full name and checks that JarClassLoader defined it. Another checks that each kind
 * of load failure yields its own server error code. The last connects a client using the
 * interpreter and sends a message and a streamed object through it.
 */
package LiveDBTest;

import static LiveDBTest.Recorder.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import BelmeRio.RareByteInterpreterInterface;
import JarLoader.JarClassLoader;
import MelviZa.LiveDBSocket;
import TalbeNor.LiveDBSocketChannelManagement;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Custom byte encoding, with interpreters compiled into a jar that is not on the class path.
class RareByteTest
{
	/**
	 * Static so the BeforeAll method can build the jar once for all tests in the class.
	 */
	@TempDir
	static Path s_Dir;
	private static String s_Jar;
	private final Recorder m_Recorder = new Recorder();

	/**
	 * Writes the object with Java serialization into a GZIP stream and reads it back the same way;
	 * either direction returns null on failure.
	 */
	private static final String GZIP_SOURCE = "package BelmeRio;\n"
			+ "import java.io.*; import java.nio.ByteBuffer; import java.util.zip.*;\n"
			+ "public class GzipInterpreter implements RareByteInterpreterInterface {\n"
			+ "  public ByteBuffer convertObjectToBytes(Serializable p_Object) {\n"
			+ "    try { ByteArrayOutputStream o_Bytes = new ByteArrayOutputStream();\n"
			+ "      try (ObjectOutputStream o_Out = new ObjectOutputStream(new GZIPOutputStream(o_Bytes))) { o_Out.writeObject(p_Object); }\n"
			+ "      return ByteBuffer.wrap(o_Bytes.toByteArray()); } catch (IOException e) { return null; } }\n"
			+ "  public Serializable convertBytesToObject(ByteBuffer p_Buffer) {\n"
			+ "    try (ObjectInputStream o_In = new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(p_Buffer.array(), 0, p_Buffer.limit())))) {\n"
			+ "      return (Serializable)o_In.readObject(); } catch (Exception e) { return null; } }\n"
			+ "}\n";

	/**
	 * Its only constructor takes an int, so there is no no-argument constructor to call.
	 */
	private static final String NOCONSTRUCTOR_SOURCE = "package BelmeRio;\n"
			+ "public class NoConstructorInterpreter extends GzipInterpreter { public NoConstructorInterpreter(int p_Level) {} }\n";

	/**
	 * Its constructor always throws, so creating an instance fails.
	 */
	private static final String FAILING_SOURCE = "package BelmeRio;\n"
			+ "public class FailingInterpreter extends GzipInterpreter { public FailingInterpreter() { throw new IllegalStateException(); } }\n";

	@BeforeAll
	static void buildJar() throws Exception
	{
		Path o_Sources = Files.createDirectories(s_Dir.resolve("src/BelmeRio"));
		Path o_Classes = Files.createDirectories(s_Dir.resolve("classes"));
		// The class path is where RareByteInterpreterInterface was loaded from, so the sources can
		// implement that interface.
		List<String> o_Arguments = new ArrayList<>(List.of("-d", o_Classes.toString(), "-cp",
				new File(RareByteInterpreterInterface.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath()));
		String[][] o_NamedSources = { { "GzipInterpreter", GZIP_SOURCE }, { "NoConstructorInterpreter", NOCONSTRUCTOR_SOURCE }, { "FailingInterpreter", FAILING_SOURCE } };
		for (String[] o_Source : o_NamedSources)
		{
			Path o_File = o_Sources.resolve(o_Source[0] + ".java");
			Files.writeString(o_File, o_Source[1]);
			o_Arguments.add(o_File.toString());
		}
		// A result of 0 means all three compiled; getSystemJavaCompiler needs a JDK, since a plain
		// runtime returns null.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, o_Arguments.toArray(new String[0])));

		s_Jar = s_Dir.resolve("interpreters.jar").toString();
		// Only the three class files go into the jar, under the BelmeRio package path, so the
		// loader must find them there.
		try (JarOutputStream o_Jar = new JarOutputStream(new FileOutputStream(s_Jar)))
		{
			for (String[] o_Source : o_NamedSources)
			{
				o_Jar.putNextEntry(new JarEntry("BelmeRio/" + o_Source[0] + ".class"));
				o_Jar.write(Files.readAllBytes(o_Classes.resolve("BelmeRio/" + o_Source[0] + ".class")));
				o_Jar.closeEntry();
			}
		}
	}

	@AfterEach
	void stop()
	{
		m_Recorder.stopServer();
	}

	@Test
	void interpreterLoadsFromTheJarByShortAndFullName()
	{
		for (String stringName : new String[] { "GzipInterpreter", "BelmeRio.GzipInterpreter" })
		{
			// Cleared first, so the getter below returns the interpreter from this round's load.
			LiveDBSocketChannelManagement.setRareByteInterpreter(null);
			assertTrue(LiveDBSocketChannelManagement.loadRareByteInterpreter(s_Jar, stringName), stringName);
			RareByteInterpreterInterface o_Interpreter = LiveDBSocketChannelManagement.getRareByteInterpreter();
			// The class loader shows the class came from the jar and not from the test class path.
			assertInstanceOf(JarClassLoader.class, o_Interpreter.getClass().getClassLoader());
		}
	}

	@Test
	void loadFailuresAreReportedByCause() throws Exception
	{
		LiveDBSocketChannelManagement.addLiveDBSocketServerListener(m_Recorder);
		// Every admin job queued so far runs before the four loads begin.
		Recorder.drainAdmin();
		// A text file with a jar name, which cannot be opened as a jar.
		Path o_NoJar = Files.writeString(s_Dir.resolve("nojar.jar"), "text");
		assertFalse(LiveDBSocketChannelManagement.loadRareByteInterpreter(o_NoJar.toString(), "GzipInterpreter"));
		assertFalse(LiveDBSocketChannelManagement.loadRareByteInterpreter(s_Jar, "MissingInterpreter"));
		assertFalse(LiveDBSocketChannelManagement.loadRareByteInterpreter(s_Jar, "NoConstructorInterpreter"));
		assertFalse(LiveDBSocketChannelManagement.loadRareByteInterpreter(s_Jar, "FailingInterpreter"));
		// One error per load, in call order: bad jar, missing class, no usable constructor,
		// constructor that throws.
		assertEquals(List.of(LiveDBSocketChannelManagement.ERROR_RAREBYTEINTERPRETER_JARFILE, LiveDBSocketChannelManagement.ERROR_RAREBYTEINTERPRETER_CLASSNAME,
				LiveDBSocketChannelManagement.ERROR_RAREBYTEINTERPRETER_NOCONSTRUCTOR, LiveDBSocketChannelManagement.ERROR_RAREBYTEINTERPRETER_CREATEINSTANCE), m_Recorder.serverErrors);
	}

	@Test
	void messagesAndObjectStreamsCrossEncoded() throws Exception
	{
		assertTrue(LiveDBSocketChannelManagement.loadRareByteInterpreter(s_Jar, "GzipInterpreter"));
		int intPort = m_Recorder.startServer();
		LiveDBSocket o_Client = m_Recorder.newClient(intPort);
		// The client takes the interpreter just loaded into the shared setting.
		o_Client.setRareByteInterpreter(LiveDBSocketChannelManagement.getRareByteInterpreter());
		o_Client.connect(0);
		// Also waits for the server listener, so lastAdded returns this client's peer.
		await("client connected", () -> o_Client.getConnectionStatus() == LiveDBSocketChannelManagement.CONNECTION_CONNECT && m_Recorder.added.size() == 1);
		LiveDBSocket o_ServerSocket = m_Recorder.lastAdded();

		// the server only takes the interpreter for a handshake that needed it, and so does the client
		assertTrue(o_ServerSocket.isUsingRareByte());
		assertTrue(o_Client.isUsingRareByte());
		o_Client.addOutgoingMessage("encoded message");
		ArrayList<String> o_Object = new ArrayList<>(List.of("encoded", "object"));
		o_Client.addOutgoingMessageAsStream(o_Object, 1);
		await("both arrived", () -> m_Recorder.messagesOf(o_ServerSocket).size() == 2);
		// Both the plain message and the streamed list come out equal after crossing in the
		// encoded form.
		assertEquals(List.of("encoded message", o_Object), m_Recorder.messagesOf(o_ServerSocket));
	}
}
