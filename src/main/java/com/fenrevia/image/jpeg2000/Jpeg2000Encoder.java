package com.fenrevia.image.jpeg2000;

import com.fenrevia.image.Encoder;
import com.fenrevia.image.JDeliImage;
import com.fenrevia.image.encoder.options.EncoderOptions;
import com.fenrevia.image.jpeg2000.options.Jpeg2000EncoderOptions;
import com.github.jaiimageio.jpeg2000.J2KImageWriteParam;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes JP2 files through jai-imageio: lossless at quality 100, otherwise lossy.
 */
public class Jpeg2000Encoder extends JDeliImage implements Encoder {

    private Jpeg2000EncoderOptions options = new Jpeg2000EncoderOptions();

    /**
     * Null keeps the default options; options of another type than Jpeg2000EncoderOptions throw ClassCastException.
     */
    public Jpeg2000Encoder(final EncoderOptions options) {
        if (options != null) {
            this.options = (Jpeg2000EncoderOptions) options;
        }
    }

    @Override
    public void write(final BufferedImage image, final OutputStream out) throws IOException {
        final int quality = options.getQuality();
        // jai-imageio's writer misreads pixels packed in ints, so they go as bytes
        final boolean ints = image.getRaster().getDataBuffer() instanceof DataBufferInt;
        encode(ints ? redraw(image, image.getColorModel().hasAlpha() ? BufferedImage.TYPE_4BYTE_ABGR
                : BufferedImage.TYPE_3BYTE_BGR) : image, out, "jpeg2000", param -> {
            // below 100: lossy, at a bit rate of quality / 400 times the bits per pixel
            if (quality < 100) {
                final J2KImageWriteParam j2k = (J2KImageWriteParam) param;
                j2k.setLossless(false);
                j2k.setEncodingRate(image.getColorModel().getPixelSize() * quality / 400.0);
            }
        }, null);
    }
}
