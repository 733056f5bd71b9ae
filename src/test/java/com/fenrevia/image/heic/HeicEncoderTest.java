/*
 * Round-trips a synthetic odd-sized picture through the HEIC encoder and HeicDecoder, checking
 * file size, dimensions and PSNR. Also checks that the encoder gives identical output for one
 * opaque picture held in five BufferedImage types.
 */
package com.fenrevia.image.heic;

import com.fenrevia.image.encoder.OutputFormat;
import com.fenrevia.image.utility.SupportedFormats;
import org.junit.jupiter.api.Test;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HeicEncoderTest {

    /** An odd-sized picture (cropped through a grid item) comes back at its size, close to the input. */
    @Test
    void roundTrips() throws Exception {
        final BufferedImage img = new BufferedImage(97, 61, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 61; y++) {
            for (int x = 0; x < 97; x++) {
                // l ripples between -40 and 40, so red runs 56..236, green 40..240 and blue
                // 50..208; every channel stays within 0..255 and cannot spill into its neighbour.
                final int l = (int) (40 * Math.sin(x * 0.8) * Math.cos(y * 0.6));
                img.setRGB(x, y, (100 + x + l) << 16 | (200 - 2 * y + l) << 8 | 90 + (x + y) / 2 + l);
            }
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        SupportedFormats.getEncoder(OutputFormat.HEIC, null).write(img, out);
        // 97 * 61 = 5917, so the file must take under one byte per pixel.
        assertTrue(out.size() < 97 * 61, "size " + out.size());

        final BufferedImage dec = new HeicDecoder().read(out.toByteArray());
        assertEquals(97, dec.getWidth());
        assertEquals(61, dec.getHeight());
        double err = 0;
        for (int y = 0; y < 61; y++) {
            for (int x = 0; x < 97; x++) {
                for (int c = 0; c < 24; c += 8) {
                    final int d = (img.getRGB(x, y) >> c & 255) - (dec.getRGB(x, y) >> c & 255);
                    err += d * d;
                }
            }
        }
        // The error is averaged over all 17751 channel samples; a PSNR above 35 dB needs a mean
        // squared error below about 20.6.
        final double psnr = 10 * Math.log10(255 * 255 / (err / (97 * 61 * 3)));
        assertTrue(psnr > 35, "PSNR " + psnr);
    }

    /** Every pixel reader (PixGet2, 3, 6, 7 and the redraw of other types) gives the same stream for opaque pixels. */
    @Test
    void readsEachImageTypeAlike() throws Exception {
        byte[] first = null;
        // Types 1, 2, 3, 6 and 7 are INT_RGB, INT_ARGB, INT_ARGB_PRE, 4BYTE_ABGR and
        // 4BYTE_ABGR_PRE.
        for (final int type : new int[]{1, 2, 3, 6, 7}) {
            final BufferedImage img = new BufferedImage(20, 12, type);
            for (int i = 0; i < 240; i++) {
                // i * 0x10305 stays under 0x1000000 for i up to 239, so the OR with 0xff000000
                // keeps every pixel opaque; i = 1 gives 0xff010305.
                img.setRGB(i % 20, i / 20, 0xff000000 | i * 0x10305);
            }
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            new HeicEncoder(null).write(img, out);
            // The first type stores its bytes and compares them with themselves; each later type
            // must match them byte for byte.
            assertArrayEquals(first == null ? first = out.toByteArray() : first, out.toByteArray(), "type " + type);
        }
    }
}
