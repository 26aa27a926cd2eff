/*
 * Converts objects to and from byte arrays with Java serialization; on any failure both methods
 * print the stack trace and return null instead of throwing.
 */
package at.ixdavan.bauinf.db;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

public class ObjectSerializer {
	public static byte[] serialize(Object data) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		try {
			ObjectOutput out = new ObjectOutputStream(bos);
			out.writeObject(data);
			// Closing flushes the object stream's buffered data into bos, so toByteArray must come
			// after it to get the complete bytes.
			out.close();
			return bos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static Object deserialize(byte[] b) {
		try {
			ObjectInputStream is = new ObjectInputStream(new ByteArrayInputStream(b));
			Object result = is.readObject();
			is.close();
			return result;
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
}
