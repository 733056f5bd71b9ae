/*
 * Checks Exif parsing: its text form, a thumbnail taken from a second IFD, default metadata JSON,
 * and that short or self-referencing data ends without error.
 */
package com.fenrevia.image.metadata;

import com.fenrevia.image.emf.options.EmfMetadata;
import com.fenrevia.image.wmf.options.WmfMetadata;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import static org.junit.jupiter.api.Assertions.*;

class ExifTest {

    @Test
    void readsIfdsThumbnailAndJson() throws Exception {
        final Exif exif = Exif.readExif(Files.readAllBytes(Paths.get("src/test/resources/metadata/thumb.exif")));
        // Tag 271 is printed by its number while known tags are printed by name, and a second IFD
        // follows the first.
        assertTrue(exif.toString().startsWith("IFD\nTag 271 = Tester\nXresolution = [1, 1]")
                && exif.toString().contains("IFD\nCompression = [6]"));
        assertEquals(20, exif.getIfdImages().get(0).getWidth());
        final String json = "{\"width\":0,\"height\":0,\"isReadable\":false,\"isWritable\":false}";
        // Appending to "" turns each of the three objects into its JSON text, and all three give
        // the same defaults.
        assertEquals(json + json + json, new Metadata() + "" + new EmfMetadata() + new WmfMetadata());
    }

    /** A zero length field with too few bytes for a header gives an empty model; an IFD chain that loops ends. */
    @Test
    void shortDataAndLoopingChain() throws Exception {
        for (int n = 4; n < 8; n++) {
            assertTrue(Exif.readExif(new byte[n]).getIfdDataList().isEmpty());
        }
        // A little-endian TIFF header whose first IFD, at offset 8, has zero entries and a
        // next-IFD offset of 8 again, so it points at itself.
        final byte[] loop = {'I', 'I', 42, 0, 8, 0, 0, 0, 0, 0, 8, 0, 0, 0};
        // The read must end within five seconds and keep that IFD only once.
        assertEquals(1, assertTimeoutPreemptively(Duration.ofSeconds(5), () -> Exif.readExif(loop)).getIfdDataList().size());
    }
}
