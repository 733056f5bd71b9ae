package com.fenrevia.image;

import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.*;

class JDeliTest {

    @Test
    void readsByMagicAndNamesWhatItCannotRead() throws Exception {
        assertEquals(200, JDeli.read(new File("src/test/resources/heic/color.heic")).getWidth());
        final File dcm = File.createTempFile("scan", ".dcm");
        final byte[] data = new byte[140];
        System.arraycopy("DICM".getBytes(), 0, data, 128, 4);
        Files.write(dcm.toPath(), data);
        assertTrue(assertThrows(IOException.class, () -> JDeli.read(dcm)).getMessage().contains("DCM"));
    }
}
