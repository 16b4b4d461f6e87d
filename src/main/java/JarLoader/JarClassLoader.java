package JarLoader;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.JarFile;

/**
 * Loads classes from one jar file. Its parent is the loader of this library, so a loaded class
 * that implements one of the library's interfaces casts to it.
 */
public class JarClassLoader extends URLClassLoader
{
	private String m_JarPathName;

	public JarClassLoader(String p_JarPathName)
	{
		super(new URL[0], JarClassLoader.class.getClassLoader());
		m_JarPathName = p_JarPathName;
		try
		{
			addURL(new File(p_JarPathName).toURI().toURL());
		}
		catch (MalformedURLException e)
		{
		}
	}

	// true only when the path names a jar file that can be opened
	public boolean isValid()
	{
		try (JarFile o_JarFile = new JarFile(m_JarPathName))
		{
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
