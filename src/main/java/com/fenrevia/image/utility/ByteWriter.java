package com.fenrevia.image.utility;

import java.io.ByteArrayOutputStream;

/**
 * Collects bytes in memory.
 */
public class ByteWriter {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /**
     * Appends one byte.
     */
    public void putByte(final byte b) {
        out.write(b);
    }

    /**
     * @return a copy of the bytes put so far
     */
    public byte[] toArray() {
        return out.toByteArray();
    }
}
