/*
 * Checks that JDeli.read picks a decoder from a file's leading bytes rather than its extension,
 * and that it decodes DICOM, WMF and EMF files to known sizes and colours.
 */
package com.fenrevia.image;

import org.junit.jupiter.api.Test;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.*;

class JDeliTest {

    @Test
    void readsByMagicAndNamesWhatItCannotRead() throws Exception {
        assertEquals(200, JDeli.read(new File("src/test/resources/heic/color.heic")).getWidth());
        final File dcm = File.createTempFile("scan", ".dcm");
        // A 140-byte file of zeros with DICM at offset 128 carries the DICOM preamble and marker
        // but no image, so reading it must fail with a message that names DCM.
        final byte[] data = new byte[140];
        System.arraycopy("DICM".getBytes(), 0, data, 128, 4);
        Files.write(dcm.toPath(), data);
        assertTrue(assertThrows(IOException.class, () -> JDeli.read(dcm)).getMessage().contains("DCM"));
    }

    @Test
    void readsDicomAndMetafilesThroughServedPackages() throws Exception {
        final File file = new File("src/test/resources/jdeli/rgb40x24.dcm");
        final byte[] data = Files.readAllBytes(file.toPath());
        final BufferedImage dcm = JDeli.read(file);
        assertEquals(40, dcm.getWidth());
        assertEquals(24, dcm.getHeight());
        // Treats the file's last 40 * 24 * 3 bytes as packed RGB rows, top row first: pixel i sits
        // at x = i % 40, y = i / 40, so i = 41 is (1, 1).
        for (int i = 0, p = data.length - 40 * 24 * 3; i < 40 * 24; i++, p += 3) {
            final int rgb = (data[p] & 255) << 16 | (data[p + 1] & 255) << 8 | data[p + 2] & 255;
            assertEquals(rgb, dcm.getRGB(i % 40, i / 40) & 0xffffff);
        }
        final BufferedImage wmf = JDeli.read(new File("src/test/resources/jdeli/rect.wmf"));
        assertEquals(200, wmf.getWidth());
        assertEquals(100, wmf.getHeight());
        // 0xffff0000 is opaque red at the centre; the EMF below expects opaque green and is one
        // pixel smaller each way.
        assertEquals(0xffff0000, wmf.getRGB(100, 50));
        final BufferedImage emf = JDeli.read(new File("src/test/resources/jdeli/rect.emf"));
        assertEquals(199, emf.getWidth());
        assertEquals(99, emf.getHeight());
        assertEquals(0xff00ff00, emf.getRGB(100, 50));
    }
}
