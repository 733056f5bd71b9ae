package com.fenrevia.image.png;

import com.fenrevia.image.Encoder;
import com.fenrevia.image.JDeliImage;
import com.fenrevia.image.encoder.options.EncoderOptions;
import com.fenrevia.image.png.options.PngEncoderOptions;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes PNG files through the JDK's ImageIO writer with the options' compression format.
 */
public class PngEncoder extends JDeliImage implements Encoder {

    private PngEncoderOptions options = new PngEncoderOptions();

    /**
     * Null keeps the default options; options of another type than PngEncoderOptions throw ClassCastException.
     */
    public PngEncoder(final EncoderOptions options) {
        if (options != null) {
            this.options = (PngEncoderOptions) options;
        }
    }

    @Override
    public void write(final BufferedImage image, final OutputStream out) throws IOException {
        // quality 0.5 keeps the JDK writer's default deflate level, 4
        encode(image, out, "png", param -> compress(param, options.getCompressionFormat().name(), 0.5f), null);
    }
}
