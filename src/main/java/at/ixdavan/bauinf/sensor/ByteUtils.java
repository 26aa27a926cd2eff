package at.ixdavan.bauinf.sensor;

/**
 * Utility class with functions to convert bytes.
 * 
 */
public class ByteUtils {
    /** mask to subtract sign bit from int to get signed byte as unsigned */
    public static final int BYTE_MASK = 0xFF;   // only used in readUnsigned..(...) methods


    /**
     * Read unsigned short value from array from specified start position.
     * @param buffer        buffer to read byte values from 
     * @param startIndex    start index in buffer
     * @return              the int value decoded from the byte array
     */
    public static final int readUnsignedShort(int[] buffer, int startIndex) {
        // Big-endian: bytes 0x12, 0x34 give 0x1234 = 4660.
        return ((buffer[startIndex] & BYTE_MASK) << 8) + (buffer[startIndex + 1] & BYTE_MASK);
    }


    /**
     * Read unsigned int value (24 bit) from array from specified start position.
     * @param buffer        buffer to read byte values from 
     * @param startIndex    start index in buffer
     * @return              the int value decoded from the byte array
     */
    public static final int readUnsignedInt24(int[] buffer, int startIndex) {
        // Big-endian: bytes 0x01, 0x00, 0x00 give 65536.
        return ((buffer[startIndex] & BYTE_MASK) << 16) + ((buffer[startIndex + 1] & BYTE_MASK) << 8) + (buffer[startIndex + 2] & BYTE_MASK);
    }


    /**
     * Read signed short value from array from specified start position.
     * @param buffer        buffer to read byte values from 
     * @param startIndex    start index in buffer
     * @return              the short value filled with bytes from array 
     */
    public static final short readShort(int[] buffer, int startIndex) {
        // The cast keeps the low 16 bits as two's complement, so 0xFF, 0xFE gives -2.
        return (short) readUnsignedShort(buffer, startIndex);
    }


    /**
     * Read unsigned int value from array from specified offset.
     * @param buffer        buffer to read byte values from 
     * @param startIndex    start index in buffer
     * @return              the long value filled with bytes from array 
     */
    public final static long readUnsignedInt32(int[] buffer, int startIndex) {
        long result = 0;
        for (int i = 0; i < 4; i++) {
            // Without BYTE_MASK, entries are expected to lie in 0..255, and a negative entry
            // corrupts the sum. Shift binds weaker than minus, so the shifts are 24, 16, 8, 0.
            result += ((long) buffer[startIndex + i]) << 24 - i * 8;
        }
        return result;
    }


    /**
     * Read signed int value from array from specified start position.
     * @param buffer        buffer to read byte values from 
     * @param startIndex    start index in buffer
     * @return              the int value filled with bytes from array 
     */
    public final static int readInt(int[] buffer, int startIndex) {
        int result = 0;
        for (int i = 0; i < 4; i++) {
            // Entries 0..255 expected. A first byte of 0x80 or more gives a negative int, since
            // the shift by 24 overflows into the sign bit.
            result += buffer[startIndex + i] << 24 - i * 8;
        }
        return result;
    }


    /**
     * Read float value (32 bit) from array from specified start position.
     * @param buffer        buffer to read byte values from 
     * @param startIndex    start index in buffer
     * @return              the float value filled with bytes from array 
     */
    public final static float readFloat(int[] buffer, int startIndex) {
        int result = 0;
        for (int i = 0; i < 4; i++) {
            // Builds the IEEE 754 bit pattern big-endian, so 0x3F, 0x80, 0x00, 0x00 gives 1.0f.
            result += buffer[startIndex + i] << 24 - i * 8;
        }
        return Float.intBitsToFloat(result);
    }


    /**
     * Format an integer array as hex string.
     * @param data          the byte values
     * @param byteMask      bit mask to subtract sign from bytes in <code>data</code>
     * @param startIndex    the first index to add to the hex string
     * @param separator     the separator char between the bytes 
     * @return              the formatted hex string with separators between the bytes
     */
    public final static String formatHex(int[] data, int byteMask, int startIndex, char separator) {
        // The digit count of the mask sets the padding width, so 0xFF pads to 2 digits and 0xFFFF
        // to 4.
        int hexLen = Integer.toHexString(byteMask).length();
        StringBuilder result = new StringBuilder(data.length * 3);
        
        for (int i = startIndex; i < data.length; i++) {
            String hex = Integer.toHexString(data[i] & byteMask);
            // Zero padding is at most 7 digits, since 4 + 2 + 1 covers widths up to an 8-digit
            // mask.
            int toAdd = hexLen - hex.length();
            
            if (toAdd >= 4) {
                result.append("0000");
                toAdd -= 4;
            }
            if (toAdd >= 2) {
                result.append("00");
                toAdd -= 2;
            }
            if (toAdd == 1) {
                result.append('0');
            }
            result.append(hex);

            // The separator also follows the last value.
            result.append(separator);
        }

        return result.toString();
    }


    /**
     * Convert a <i>float</i> value int o an array of bytes. 
     * @param value  the <i>float</i> value to convert
     * @return the converted <i>float</i>, never <code>null</code>
     */
    public final static int[] floatToBytes(float value) {
        int bits = Float.floatToIntBits(value);
        return new int[] {
            (bits & 0xFF000000) >>> 24,
            (bits & 0x00FF0000) >> 16,
            (bits & 0x0000FF00) >> 8,
            (bits & 0x000000FF)
        };
    }


    /**
     * Convert a <i>int</i> value int o an array of bytes. 
     * @param value  the <i>int</i> value to convert
     * @return the converted <i>int</i>, never <code>null</code>
     */
    public final static int[] intToBytes(int value) {
        return new int[] {
            (value & 0xFF000000) >>> 24,
            (value & 0x00FF0000) >> 16,
            (value & 0x0000FF00) >> 8,
            (value & 0x000000FF)
        };
    }


    /**
     * Convert a <i>short</i> value int o an array of bytes. 
     * @param value  the <i>short</i> value to convert
     * @return the converted <i>short</i>, never <code>null</code>
     */
    public final static int[] shortToBytes(short value) {
        return new int[] {
            (value & 0x0000FF00) >> 8,
            (value & 0x000000FF)
        };
    }


    /**
     * Convert a <i>long</i> value int an array of bytes. 
     * @param value  the <i>long</i> value to convert
     * @return the converted <i>long</i>, never <code>null</code>
     */
    public final static int[] longToBytes(long value) {
        return new int[] {
            (int) (value & 0xFF000000) >>> 24,
            (int) (value & 0x00FF0000) >> 16,
            (int) (value & 0x0000FF00) >> 8,
            (int) (value & 0x000000FF)
        };
    }


    /**
     * Convert 16bit <i>int</i> value to two bytes. 
     * @param value  the <i>int</i> value to convert
     * @return the converted value, never <code>null</code>
     */
    public final static int[] intToTwoBytes(int value) {
        return new int[] {
            (value & 0x0000FF00) >> 8,
            (value & 0x000000FF)
        };
    }
}
