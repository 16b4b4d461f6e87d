package LiveDBSerializingPackage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;

// Bytes that are no serialized object throw, so that the caller can try another decoding.
public class LiveDBObjectDeserializing
{
	public static Serializable deserialize(byte[] p_Bytes) throws IOException, ClassNotFoundException
	{
		return deserialize(p_Bytes, 0, p_Bytes.length);
	}

	// reads the bytes from 0 to the buffer's limit, whatever its position
	public static Serializable deserialize(ByteBuffer p_ByteBuffer) throws IOException, ClassNotFoundException
	{
		return deserialize(p_ByteBuffer.array(), p_ByteBuffer.arrayOffset(), p_ByteBuffer.limit());
	}

	private static Serializable deserialize(byte[] p_Bytes, int p_Offset, int p_Length) throws IOException, ClassNotFoundException
	{
		try (ObjectInputStream o_ObjectInputStream = new ObjectInputStream(new ByteArrayInputStream(p_Bytes, p_Offset, p_Length)))
		{
			Object o_Object = o_ObjectInputStream.readObject();
			if (!(o_Object instanceof Serializable)) throw new InvalidObjectException("no serializable object");
			return (Serializable)o_Object;
		}
	}
}
