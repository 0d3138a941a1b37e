/*
 * Static helpers that convert between big-endian byte arrays, integers and uppercase hex text, and
 * drain an InputStream into a byte array. The numeric readers check their input first and return 0
 * or -1 instead of throwing when the array is null or too short.
 */
package de.weltalor.umd.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ByteUtils {
    /**
     * Reads four bytes starting at offset as a big-endian int; for example 01 02 03 04 gives
     * 0x01020304 = 16909060. It returns 0 for a null array, a negative offset or fewer than four
     * bytes left.
     */
    public static final int readInt(byte[] x, int offset) {
        int y = 0;
        if (x != null && offset >= 0 && x.length >= offset+4) {
            int shift = 24;
            for(int i = offset; i < offset+4; ++i) {
                y |= (x[i] & 0xff) << shift;
                shift -= 8;
            }
        }
        return y;
    }

    /**
     * The caller must keep offset+size within the array or the indexing throws; a null or empty
     * array yields an empty string.
     */
    public static final String toHexRange(final int offset, final int size, final byte... sourceArray) {
        StringBuilder builder = new StringBuilder();
        if (sourceArray != null && sourceArray.length > 0) {
            for (int i = offset; i < (offset+size); i++) {
                builder.append(String.format("%02X", sourceArray[i]));
            }
        }
        return builder.toString();
    }

    public static final String toHexString(final byte... sourceArray) {
        return sourceArray != null ? toHexRange(0, sourceArray.length, sourceArray) : "";
    }

    public static final byte[] readAll(InputStream in) throws IOException {
        final byte[] buffer = new byte[8192];
        final ByteArrayOutputStream content = new ByteArrayOutputStream();
        int read;
        while ((read = in.read(buffer)) != -1) {
            content.write(buffer, 0, read);
        }
        return content.toByteArray();
    }

    public static byte[] hexToBytes(final String hex) {
        byte[] result = null;
        if (hex != null && hex.length() % 2 == 0) {
            final int len = hex.length();
            result = new byte[len / 2];
            for (int i = 0; i < len; i += 2) {
                result[i/2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                        + Character.digit(hex.charAt(i+1), 16));
            }
        }
        return result;
    }

    /**
     * Only an array of exactly two bytes is read, so {0xFF, 0x01} gives 65281 and anything else
     * gives -1.
     */
    public static final int readUnsignedShort(final byte[] data) {
        int result = -1;
        if (data != null && data.length == 2) {
            result = (data[0] & 0xFF) << 8;
            result += (data[1] & 0xFF);
        }
        return result;
    }

    public static final long readLong(byte[] x, int offset) {
        long y = 0;
        if (x != null && offset >= 0 && x.length >= offset+8) {
            int shift = 56;
            for(int i = offset; i < offset+8; ++i) {
                y |= ((long) (x[i] & 0xff)) << shift;
                shift -= 8;
            }
        }
        return y;
    }

    /**
     * Keeps only the low 16 bits, so 0x1234 becomes {0x12, 0x34}.
     */
    public static final byte[] shortToBytes(final int short_) {
        return new byte[] { (byte)(short_ >> 8 & 0xFF), (byte)(short_ & 0xFF) };
    }
}
