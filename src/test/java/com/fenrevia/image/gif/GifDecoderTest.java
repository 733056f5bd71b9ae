package com.fenrevia.image.gif;

import org.junit.jupiter.api.Test;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.*;

class GifDecoderTest {

    @Test
    void readsMagickAndFfmpegGifs() throws Exception {
        for (final String name : new String[]{"magick", "ffmpeg"}) {
            final File file = new File("src/test/resources/gif/" + name + ".gif");
            final BufferedImage ref = ImageIO.read(file);
            final int w = ref.getWidth();
            final byte[] data = Files.readAllBytes(file.toPath());
            final GifDecoder gif = new GifDecoder();
            for (final BufferedImage img : new BufferedImage[]{gif.read(data), gif.read(file)}) {
                assertArrayEquals(ref.getRGB(0, 0, w, ref.getHeight(), null, 0, w), img.getRGB(0, 0, w, img.getHeight(), null, 0, w));
            }
            assertEquals(ref.getData().getBounds(), gif.readDimension(file));
            assertEquals(ref.getData().getBounds(), gif.readDimension(data));
        }
    }

    @Test
    void rejectsPng() {
        assertThrows(IOException.class, () -> new GifDecoder().read(new byte[]{-119, 'P', 'N', 'G', 13, 10, 26, 10}));
    }
}
