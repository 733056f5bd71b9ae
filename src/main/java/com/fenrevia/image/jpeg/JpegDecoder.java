package com.fenrevia.image.jpeg;

import com.fenrevia.image.Decoder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

/** SHELL: to be written. */
public class JpegDecoder implements Decoder {

    @Override
    public BufferedImage read(final byte[] data) throws IOException {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    public BufferedImage read(final File file) throws IOException {
        throw new UnsupportedOperationException("not written yet");
    }
}
