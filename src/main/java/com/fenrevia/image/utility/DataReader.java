package com.fenrevia.image.utility;

import java.io.IOException;

/**
 * Reads unsigned numbers and bytes from image data, keeping a position.
 */
public interface DataReader {

    /**
     * @return the next unsigned byte
     */
    int getU8() throws IOException;

    /**
     * @return the next unsigned 16-bit value
     */
    int getU16() throws IOException;

    /**
     * @return the next unsigned 24-bit value
     */
    int getU24() throws IOException;

    /**
     * @return the next 32-bit value
     */
    int getU32() throws IOException;

    /**
     * Fills copyTo from the current position, or as much of it as remains.
     */
    void read(byte[] copyTo) throws IOException;

    /**
     * Moves the position on by n bytes.
     */
    void skip(int n) throws IOException;

    /**
     * Moves the position to p.
     */
    void moveTo(int p) throws IOException;

    /**
     * @return the length of the data in bytes
     */
    int getLength() throws IOException;

    /**
     * Releases the data source.
     */
    void close() throws IOException;

    /**
     * @return the current position
     */
    int getPosition() throws IOException;
}
