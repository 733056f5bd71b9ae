/*
 * Checks SupportedFormats in four ways: encoders chosen by extension must produce files ImageIO
 * reads back, ImageWriteParam settings must become format options, TIFF options must reach the
 * written IFD, and the format tables and magic-number detection must give the expected answers.
 * Most tests encode the one shared picture IMG through encode.
 */
package com.fenrevia.image.utility;

import com.fenrevia.image.ImageFormat;
import com.fenrevia.image.encoder.OutputFormat;
import com.fenrevia.image.encoder.options.EncoderOptions;
import com.fenrevia.image.metadata.ifd.IFDData;
import com.fenrevia.image.png.options.PngCompressionFormat;
import com.fenrevia.image.png.options.PngEncoderOptions;
import com.fenrevia.image.tiff.TiffDecoder;
import com.fenrevia.image.tiff.options.*;
import org.junit.jupiter.api.Test;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.function.Function;

import static com.fenrevia.image.utility.SupportedFormats.*;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.*;

class SupportedFormatsTest {

    /**
     * Type 2 is TYPE_INT_ARGB; the static block fills all 1200 pixels and makes each one opaque.
     */
    private static final BufferedImage IMG = new BufferedImage(40, 30, 2);

    static {
        for (int i = 0; i < 1200; i++) {
            // Red is x * 6, green is y * 8 and blue is 0x80; * binds before << and | binds last,
            // so pixel (20, 15) is red 120, green 120, blue 128.
            IMG.setRGB(i % 40, i / 40, 0xff000080 | i % 40 * 6 << 16 | i / 40 * 8 << 8);
        }
    }

    private static byte[] encode(final String ext, final EncoderOptions options) throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        getEncoder(getEnumFromString(ext), options).write(IMG, out);
        return out.toByteArray();
    }

    private static EncoderOptions param(final String type, final float quality, final String ext) {
        // An anonymous ImageWriteParam whose initializer sets the protected compression fields
        // directly; canWriteCompressed must be true for those settings to count as supported.
        return getEncoderOptions(new ImageWriteParam(null) {{
            canWriteCompressed = true;
            compressionMode = MODE_EXPLICIT;
            compressionType = type;
            compressionQuality = quality;
        }}, getEnumFromString(ext));
    }

    @Test
    void encodersWriteWhatImageIoReads() throws Exception {
        for (final String ext : new String[]{"bmp", "jpg", "jp2", "png", "tif", "webp"}) {
            // ImageIO.read returns null when no installed reader knows the bytes, so every listed
            // format needs an ImageIO reader on the test classpath.
            final BufferedImage back = ImageIO.read(new ByteArrayInputStream(encode(ext, null)));
            for (int s = 0; s < 24; s += 8) {
                // Each colour channel of the centre pixel must come back within 12 levels.
                assertEquals(IMG.getRGB(20, 15) >> s & 255, back.getRGB(20, 15) >> s & 255, 12, ext);
            }
        }
    }

    @Test
    void lowerParamQualityShrinksFiles() throws Exception {
        for (final String ext : new String[]{"jpg", "webp", "jp2"}) {
            // Both files use the same empty compression type; only the quality differs.
            assertTrue(encode(ext, param("", 0.3f, ext)).length < encode(ext, param("", 0.9f, ext)).length);
        }
    }

    /** A name picks its constant, an unknown one throws, and no type keeps the default. */
    @Test
    void compressionNames() {
        final Function<String, Object> tiff = type -> ((TiffEncoderOptions) param(type, 0, "tif")).getCompressionFormat();
        assertEquals(TiffCompressionFormat.DEFLATE_BETTER_SPEED, tiff.apply("deflate_better_speed"));
        // An unknown name throws IllegalArgumentException rather than falling back to a default.
        assertThrows(IllegalArgumentException.class, () -> tiff.apply("ZLib"));
        assertEquals(TiffCompressionFormat.DEFLATE_BETTER_COMPRESSION, tiff.apply(null));
        assertEquals(PngCompressionFormat.DEFLATE, ((PngEncoderOptions) param(null, 0, "png")).getCompressionFormat());
    }

    @Test
    void tiffCarriesEveryOption() throws Exception {
        // Indexed by ordinal, so there is one row per TiffCompressionFormat in declaration order:
        // the Compression tag value, then the expected second byte of the first strip, with 0
        // meaning unchecked.
        final int[][] tagZlib = {{1, 0}, {8, 0x9c}, {8, 0xda}, {8, 1}, {7, 0}};
        for (final TiffCompressionFormat c : TiffCompressionFormat.values()) {
            final TiffEncoderOptions options = new TiffEncoderOptions();
            options.setCompressionFormat(c);
            // Only the Y resolution is set, yet the pattern below expects 150 for X as well.
            options.setYResolution(150);
            options.setResolutionUnit(TiffResolutionUnit.CENTIMETER);
            options.setXmpMetaData("<x/>");
            final byte[] tif = encode("tif", options);
            // Reads the first IFD at offset 8, right after the eight-byte TIFF header.
            final IFDData ifd = TiffDecoder.getIFD(new DataByteBig(tif), 8);
            final int[] expected = tagZlib[c.ordinal()];
            // (?s) lets . cross newlines. Tag 700's bytes, the XMP packet, are appended, so its
            // text must end the match after Compression, the two resolutions on adjacent lines,
            // and unit 3 for centimetres.
            assertTrue((ifd + new String((byte[]) ifd.entries.get(700))).matches("(?s).*Compression = \\[" + expected[0]
                    + "].*Xresolution = \\[150, 1]\nYresolution = \\[150, 1].*ResolutionUnit = \\[3].*<x/>"));
            // Tag 273 holds the strip offsets; the byte after the first strip's start is checked
            // when the row gives a value for it.
            assertTrue(expected[1] == 0 || expected[1] == (tif[((int[]) ifd.entries.get(273))[0] + 1] & 255));
        }
    }

    @Test
    void formatTables() {
        // Both upper- and lower-case names work here, as HEIF, dcm, JP2 and TIF show.
        assertTrue(hasDecoderSupportForImageFormat("HEIF") && hasDecoderSupportForImageFormat("dcm") && hasEncoderSupportForImageFormat("JP2"));
        // A null name gives false rather than an exception.
        assertFalse(hasDecoderSupportForImageFormat("pdf") || hasEncoderSupportForImageFormat("gif") || hasEncoderSupportForImageFormat(null));
        assertEquals(OutputFormat.TIFF, getEnumFromString("TIF"));
        assertNull(getEnumFromString("gif"));
        // These are exact counts, so adding or removing a decoder or encoder means updating them.
        assertEquals(13, getSupportedImageDecoders().length);
        assertEquals(8, getSupportedImageEncoders().length);
    }

    @Test
    void magicNumbers() {
        // Indexed by ImageFormat ordinal, so the entries must follow the enum's order. Some
        // markers, such as DICM after 128 zero bytes and EMF after 40, sit at an offset rather
        // than at the start of the file.
        final String[] starts = {"%PDF", "BM", "\0".repeat(128) + "DICM", "\0".repeat(40) + " EMF", "GIF89a", "\0\0\0\30ftypheic",
                "\u00ff\u00d8\u00ff", "\0\0\0\fjP  \r\n\u0087\n", "\u0089PNG", "8BPS", "\1\u00da", "MM\0*", "RIFF\0\0\0\0WEBP", "\u00d7\u00cd\u00c6\u009a"};
        for (final ImageFormat format : ImageFormat.values()) {
            assertEquals(format, ImageTypeFinder.getImageType(starts[format.ordinal()].getBytes(ISO_8859_1)));
        }
    }
}
