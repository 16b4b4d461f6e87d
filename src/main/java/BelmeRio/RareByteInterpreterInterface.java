/*
 * Defines the pair of conversions between raw message bytes and serializable objects.
 */
package BelmeRio;

import java.io.Serializable;
import java.nio.ByteBuffer;

public interface RareByteInterpreterInterface {
	public Serializable convertBytesToObject(ByteBuffer pByteBufferInputMessage);

	public ByteBuffer convertObjectToBytes(Serializable pSerializableObject);
}
