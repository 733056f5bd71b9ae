package com.fenrevia.image.jpeg2000;

import com.fenrevia.image.Encoder;
import com.fenrevia.image.encoder.options.EncoderOptions;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

/** SHELL: to be written. */
public class Jpeg2000Encoder implements Encoder {

    public Jpeg2000Encoder(final EncoderOptions options) {
    }

    @Override
    public void write(final BufferedImage image, final OutputStream out) throws IOException {
        throw new UnsupportedOperationException("not written yet");
    }
}
