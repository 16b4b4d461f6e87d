/*
 * Turns one object into a heap buffer of its Java serialization bytes, in the form
 * LiveDBObjectDeserializing reads back.
 */
package LiveDBSerializingPackage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;

public class LiveDBObjectSerializing
{
	// the buffer wraps exactly the object's Java serialization bytes
	public static ByteBuffer serialize(Serializable p_Object) throws IOException
	{
		ByteArrayOutputStream o_ByteArrayOutputStream = new ByteArrayOutputStream();
		// Closing the stream flushes its buffered bytes into the array, so toByteArray has to run
		// after this block.
		try (ObjectOutputStream o_ObjectOutputStream = new ObjectOutputStream(o_ByteArrayOutputStream))
		{
			o_ObjectOutputStream.writeObject(p_Object);
		}
		return ByteBuffer.wrap(o_ByteArrayOutputStream.toByteArray());
	}
}
