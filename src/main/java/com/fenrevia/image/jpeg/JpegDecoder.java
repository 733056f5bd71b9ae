/*
 * Decodes JPEG bytes through the inherited decode helper under the "jpeg" format name.
 */
package com.fenrevia.image.jpeg;

import com.fenrevia.image.Decoder;
import com.fenrevia.image.JDeliImage;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Reads JPEG images through the JDK's ImageIO reader.
 */
public class JpegDecoder extends JDeliImage implements Decoder {

    @Override
    public BufferedImage read(final byte[] data) throws IOException {
        return decode("jpeg", data);
    }

    @Override
    public BufferedImage read(final File file) throws IOException {
        // Reads the whole file into memory, then takes the byte-array path.
        return read(Files.readAllBytes(file.toPath()));
    }
}
