/*
 * Splits a non-empty byte array into consecutive chunks of at most 20 bytes, which hasNext() and
 * next() hand out in order.
 */
package de.weltalor.umd.ble.access;

import java.util.Arrays;

public class PayloadChunker {

    private static final int CHUNK_SIZE = 20;

    private int index;
    private byte[][] chunks;

    public PayloadChunker(byte[] data) {
        if (data == null || data.length == 0)
            throw new IllegalArgumentException("Data must not be null and size > 0");

        this.chunks = split(data);
        this.index = 0;
    }

    private byte[][] split(byte[] data) {
        // The chunk count is ceil(length / 20). For example, 45 bytes give 3 chunks of 20, 20 and
        // 5 bytes, because the end index is clamped to the data length.
        byte[][] result = new byte[(int) Math.ceil(data.length / (double) CHUNK_SIZE)][CHUNK_SIZE];
        int start = 0;

        for (int i = 0; i < result.length; i++) {
            int end = start + CHUNK_SIZE;
            result[i] = Arrays.copyOfRange(data, start, end > data.length ? data.length : end);
            start = end;
        }

        return result;
    }

    public boolean hasNext() {
        return chunks != null && index < chunks.length;
    }

    public byte[] next() {
        // Returns null once every chunk has been handed out.
        return hasNext() ? chunks[index++] : null;
    }
}
