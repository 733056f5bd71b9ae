package com.fenrevia.image.utility;

import java.io.IOException;

/**
 * Writes bytes to a destination and counts them.
 */
public interface DataWriter {

    /**
     * Appends bytes.
     */
    void write(byte[] bytes) throws IOException;

    /**
     * @return the number of bytes written so far
     */
    int getLength();

    /**
     * Flushes what is written and releases the destination.
     */
    void close() throws IOException;
}
