package at.ixdavan.bauinf.io;

import java.io.ByteArrayOutputStream;

/**
 * Byte array stream exposing internal buffer of {@link ByteArrayOutputStream}.
 *
 */
public class ExposedByteArrayStream extends ByteArrayOutputStream
{
    /**
     * @return internal buffer
     */
    public byte[] getBuffer()
    {
        // This is the live array; it can be longer than size(), and later writes change it.
        return buf;
    }
}
