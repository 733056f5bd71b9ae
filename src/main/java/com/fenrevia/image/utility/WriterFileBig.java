package com.fenrevia.image.utility;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes to a file or a stream through a buffer. A file is closed by close; a stream handed in is
 * flushed and left open for its owner.
 */
public class WriterFileBig implements DataWriter {

    private final OutputStream out;
    private final boolean ownsStream;
    private int length;

    public WriterFileBig(final File file) throws IOException {
        out = new BufferedOutputStream(new FileOutputStream(file));
        ownsStream = true;
    }

    public WriterFileBig(final OutputStream stream) {
        out = new BufferedOutputStream(stream);
        ownsStream = false;
    }

    @Override
    public void write(final byte[] bytes) throws IOException {
        out.write(bytes);
        length += bytes.length;
    }

    @Override
    public int getLength() {
        return length;
    }

    @Override
    public void close() throws IOException {
        out.flush();
        if (ownsStream) {
            out.close();
        }
    }
}
