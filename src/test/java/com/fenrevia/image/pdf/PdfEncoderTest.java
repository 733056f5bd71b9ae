/*
 * Checks PdfEncoder output by parsing its xref table and inflating the first bytes of object
 * streams. It covers colour values for several image types, premultiplied alpha divided out, and
 * object counts for TIFF, PNG and GIF input.
 */
package com.fenrevia.image.pdf;

import org.junit.jupiter.api.Test;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.Inflater;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.*;

class PdfEncoderTest {

    /** Checks each xref offset points at "n 0 obj". */
    private static int[] offsets(final String pdf) {
        // Reads the number after startxref, cuts the PDF there and splits off the xref keyword and
        // the "0 N" subsection line; substring(2) reads N only when the subsection starts at
        // object 0.
        final String[] xref = pdf.substring(Integer.parseInt(pdf.split("startxref\n")[1].split("\n")[0])).split("\n", 3);
        final int[] offsets = new int[Integer.parseInt(xref[1].substring(2))];
        for (int n = 1; n < offsets.length; n++) {
            // Each entry is 20 bytes and begins with a 10-digit offset; entry 0, the free entry,
            // is skipped.
            offsets[n] = Integer.parseInt(xref[2].substring(20 * n, 20 * n + 10));
            assertTrue(pdf.startsWith(n + " 0 obj", offsets[n]));
        }
        return offsets;
    }

    private static byte[] stream(final String pdf, final int n) throws Exception {
        final Inflater inflater = new Inflater();
        // ISO_8859_1 maps each char to one byte, so the binary stream survives the round trip
        // through a string; + 7 skips "stream\n".
        inflater.setInput(pdf.substring(pdf.indexOf("stream\n", offsets(pdf)[n]) + 7).getBytes(ISO_8859_1));
        final byte[] out = new byte[3];
        inflater.inflate(out);
        return out;
    }

    @Test
    void writesEachTypeInColour() throws Exception {
        // Indexed by type: types below 10 use row 0, type 10 gives (10 - 8) / 2 = 1 and type 12
        // gives 2. -56 is 200, so row 0 is 0xc86432 as RGB, while rows 1 and 2 start with 255 and
        // 0x80.
        final byte[][] first = {{-56, 100, 50}, {-1, 0, 0}, {-128, 0, 0}};
        for (final int type : new int[]{1, 2, 5, 10, 12}) {
            final BufferedImage img = new BufferedImage(8, 2, type);
            img.setRGB(0, 0, type < 10 ? 0xffc86432 : -1);
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            new PdfEncoder(null).write(img, out);
            final String pdf = out.toString(ISO_8859_1);
            assertArrayEquals(first[type < 10 ? 0 : (type - 8) / 2], stream(pdf, 6));
            // The count includes entry 0, so type 2 (INT_ARGB) expects objects 1 to 7, one more
            // than the other types, with the seventh starting with 255 for the opaque first pixel.
            assertEquals(type == 2 ? 8 : 7, offsets(pdf).length);
            assertTrue(type != 2 || stream(pdf, 7)[0] == -1);
        }
    }

    /** A premultiplied half-transparent red is written as full red under its mask. */
    @Test
    void dividesOutPremultipliedAlpha() throws Exception {
        for (final int type : new int[]{BufferedImage.TYPE_INT_ARGB_PRE, BufferedImage.TYPE_4BYTE_ABGR_PRE}) {
            final BufferedImage img = new BufferedImage(8, 2, type);
            img.setRGB(0, 0, 0x80ff0000);
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            new PdfEncoder(null).write(img, out);
            assertArrayEquals(new byte[]{-1, 0, 0}, stream(out.toString(ISO_8859_1), 6));
        }
    }

    @Test
    void writesTiffPagesPngAndGif() throws Exception {
        for (final String in : new String[]{"pdf/two-page.tif", "pdf/orange.png", "gif/magick.gif"}) {
            final File pdf = File.createTempFile("pdf-out", ".pdf");
            new PdfEncoder().write(new File("src/test/resources/" + in), pdf);
            // Eleven entries are expected for the two-page TIFF, four objects more than a single
            // page.
            assertEquals(in.endsWith("tif") ? 11 : 7, offsets(Files.readString(pdf.toPath(), ISO_8859_1)).length);
        }
    }
}
