package com.fenrevia.image.metadata;

import com.fenrevia.image.emf.options.EmfMetadata;
import com.fenrevia.image.wmf.options.WmfMetadata;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.jupiter.api.Assertions.*;

class ExifTest {

    @Test
    void readsIfdsAndThumbnailExiftoolAddedAndPrintsMetadataJson() throws Exception {
        final Exif exif = Exif.readExif(Files.readAllBytes(Paths.get("src/test/resources/metadata/thumb.exif")));
        final String text = exif.toString();
        assertTrue(text.startsWith("IFD\nTag 271 = Tester\nXresolution = [1, 1]") && text.contains("IFD\nCompression = [6]")
                && text.contains("JPEGInterchangeFormatLength = [357]"), text);
        assertEquals(20, exif.getIfdImages().get(0).getWidth());
        final String json = "{\"width\":0,\"height\":0,\"isReadable\":false,\"isWritable\":false}";
        assertEquals(json + json + json, new Metadata() + "" + new EmfMetadata() + new WmfMetadata());
    }
}
