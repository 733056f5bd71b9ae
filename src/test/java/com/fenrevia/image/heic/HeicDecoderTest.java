/*
 * Checks HeicDecoder's pixels, dimensions, Exif, embedded thumbnail and metadata against test
 * files. Most checks compare a decode with a PNG of the same base name through assertLike.
 */
package com.fenrevia.image.heic;

import com.fenrevia.image.heic.options.HeicMetadata;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import javax.imageio.ImageIO;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.*;

class HeicDecoderTest {

    private final HeicDecoder decoder = new HeicDecoder();

    private static File file(final String name) {
        return new File("src/test/resources/heic/" + name);
    }

    /** Compares img with heif-convert's PNG (which may hold every n-th pixel): mean per channel within one level. */
    private static void assertLike(final BufferedImage img, final String name) throws IOException {
        final BufferedImage ref = ImageIO.read(file(name + ".png"));
        // n is the integer ratio of the widths: a 200-wide decode against a 100-wide PNG gives n =
        // 2, so img(2x, 2y) is compared with ref(x, y); a decode narrower than the PNG gives n = 0
        // and fails the size check.
        final int n = img.getWidth() / ref.getWidth();
        assertEquals(ref.getWidth() * n + "x" + ref.getHeight() * n, img.getWidth() + "x" + img.getHeight(), name);
        final long[] sum = new long[3];
        for (int y = 0; y < ref.getHeight(); y++) {
            for (int x = 0; x < ref.getWidth(); x++) {
                final int a = img.getRGB(x * n, y * n);
                final int b = ref.getRGB(x, y);
                for (int c = 0; c < 3; c++) {
                    // c = 0, 1 and 2 shift by 0, 8 and 16, taking blue, green and red in turn.
                    sum[c] += Math.abs((a >> 8 * c & 255) - (b >> 8 * c & 255));
                }
            }
        }
        final double count = ref.getWidth() * ref.getHeight();
        for (final long s : sum) {
            // Each channel's summed difference must not exceed the pixel count, so its mean error
            // is at most one level.
            assertTrue(s <= count, name + ": mean difference " + s / count);
        }
    }

    @Test
    void readsFile() throws Exception {
        assertLike(decoder.read(file("color.heic")), "color");
    }

    @Test
    void readsDimensionAfterRotation() throws Exception {
        // Rectangle(120, 200) is 120 wide and 200 high, at the origin.
        assertEquals(new Rectangle(120, 200), decoder.readDimension(file("rotated.heic")));
    }

    @Test
    void readsExif() throws Exception {
        final String tags = decoder.readExif(file("exif.heic")).toString();
        assertTrue(tags.contains("Fenrevia") && tags.contains("TestCam-1"), tags);
        // A file without Exif gives an empty IFD list, not null.
        assertTrue(decoder.readExif(file("color.heic")).getIfdDataList().isEmpty());
    }

    @Test
    void readsThumbnail() throws Exception {
        final BufferedImage thumb = decoder.readEmbeddedThumbnail(file("thumb.heic"));
        final BufferedImage small = new BufferedImage(64, 38, BufferedImage.TYPE_INT_RGB);
        // Scales the full decode into 64x38 so the thumbnail can be compared pixel for pixel; only
        // green, at shift 8, is compared.
        small.createGraphics().drawImage(decoder.read(file("thumb.heic")), 0, 0, 64, 38, null);
        long diff = 0;
        for (int y = 0; y < 38; y++) {
            for (int x = 0; x < 64; x++) {
                diff += Math.abs((thumb.getRGB(x, y) >> 8 & 255) - (small.getRGB(x, y) >> 8 & 255));
            }
        }
        // 64 * 38 * 24 bounds the summed green difference, which means a mean under 24 levels per
        // pixel.
        assertTrue(diff < 64 * 38 * 24, "green difference " + diff);
        // The byte-array overload returns null when the file holds no thumbnail.
        assertNull(decoder.readEmbeddedThumbnail(Files.readAllBytes(file("color.heic").toPath())));
    }

    @Test
    void readsMetadata() throws Exception {
        final HeicMetadata metadata = new HeicMetadata();
        decoder.readImageSpecificMetaData(file("exif.heic"), metadata);
        assertFalse(metadata.getExif().getIfdDataList().isEmpty());
    }

    @Test
    void rejectsPng() {
        assertThrows(IOException.class, () -> decoder.read(Files.readAllBytes(file("color.png").toPath())));
    }

    /**
     * Residual and prediction paths (-q 90, photo), heif-enc's 1x1 grid of an odd size, a cropped 2x2 grid
     * (iloc v2, infe v3, 32-bit ids), 4:0:0, BT.709 limited range in the VUI, nclx with irot, 10 bits.
     */
    @ParameterizedTest
    @ValueSource(strings = {"q90", "odd", "grid", "grey", "photo", "vui709", "rotated", "ten"})
    void matchesHeifConvert(final String name) throws Exception {
        // Reads from bytes, which covers that overload alongside the File reads above.
        assertLike(decoder.read(Files.readAllBytes(file(name + ".heic").toPath())), name);
    }
}
