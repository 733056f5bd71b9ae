/*
 * Checks GifDecoder against ImageIO on three GIFs, through both its byte-array and File overloads,
 * and checks that an image is placed within its logical screen; a PNG signature must be refused.
 */
package com.fenrevia.image.gif;

import org.junit.jupiter.api.Test;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.*;

class GifDecoderTest {

    /** local.gif is magick.gif (interlaced) with its palette moved from the global table to a local one. */
    @Test
    void readsMagickFfmpegAndLocalPaletteGifs() throws Exception {
        for (final String name : new String[]{"magick", "ffmpeg", "local"}) {
            final File file = new File("src/test/resources/gif/" + name + ".gif");
            final BufferedImage ref = ImageIO.read(file);
            final int w = ref.getWidth();
            final byte[] data = Files.readAllBytes(file.toPath());
            final GifDecoder gif = new GifDecoder();
            // One decoder object reads the same file twice, first from bytes and then from the
            // File, and each result must match ImageIO's ARGB pixels exactly.
            for (final BufferedImage img : new BufferedImage[]{gif.read(data), gif.read(file)}) {
                assertArrayEquals(ref.getRGB(0, 0, w, ref.getHeight(), null, 0, w), img.getRGB(0, 0, w, img.getHeight(), null, 0, w));
            }
            // The raster's bounds start at (0, 0), so readDimension must return a rectangle at the
            // origin with the image's size.
            assertEquals(ref.getData().getBounds(), gif.readDimension(file));
            assertEquals(ref.getData().getBounds(), gif.readDimension(data));
        }
    }

    /** frame.gif holds a 20x10 image at (10, 5) on a 40x30 screen; ImageIO reads the image alone. */
    @Test
    void placesImageOnItsScreen() throws Exception {
        final File file = new File("src/test/resources/gif/frame.gif");
        final BufferedImage ref = ImageIO.read(file);
        final BufferedImage img = new GifDecoder().read(file);
        // A width of 40 is the screen, not the image; the image's 20x10 pixels must start at (10,
        // 5).
        assertEquals(40, img.getWidth());
        assertArrayEquals(ref.getRGB(0, 0, 20, 10, null, 0, 20), img.getRGB(10, 5, 20, 10, null, 0, 20));
    }

    @Test
    void rejectsPng() {
        // -119 is the byte 0x89 that opens the eight-byte PNG signature.
        assertThrows(IOException.class, () -> new GifDecoder().read(new byte[]{-119, 'P', 'N', 'G', 13, 10, 26, 10}));
    }
}
