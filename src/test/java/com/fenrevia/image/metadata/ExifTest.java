package com.fenrevia.image.metadata;

import com.fenrevia.image.emf.options.EmfMetadata;
import com.fenrevia.image.wmf.options.WmfMetadata;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.jupiter.api.Assertions.*;

class ExifTest {

    @Test
    void readsIfdsThumbnailAndJson() throws Exception {
        final Exif exif = Exif.readExif(Files.readAllBytes(Paths.get("src/test/resources/metadata/thumb.exif")));
        assertTrue(exif.toString().startsWith("IFD\nTag 271 = Tester\nXresolution = [1, 1]")
                && exif.toString().contains("IFD\nCompression = [6]"));
        assertEquals(20, exif.getIfdImages().get(0).getWidth());
        final String json = "{\"width\":0,\"height\":0,\"isReadable\":false,\"isWritable\":false}";
        assertEquals(json + json + json, new Metadata() + "" + new EmfMetadata() + new WmfMetadata());
    }
}
