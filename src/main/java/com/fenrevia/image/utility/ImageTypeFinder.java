package com.fenrevia.image.utility;

import com.fenrevia.image.ImageFormat;

import java.nio.charset.StandardCharsets;

import static com.fenrevia.image.ImageFormat.*;

/**
 * Tells an image's format from its first bytes.
 */
public final class ImageTypeFinder {

    /**
     * Signatures: offset, bytes as ISO-8859-1 text, and the format they mark.
     */
    private static final Object[][] MAGIC = {
            {128, "DICM", DCM_IMAGE},
            {0, "BM", BMP_IMAGE},
            {40, " EMF", EMF_IMAGE},
            {0, "GIF8", GIF_IMAGE},
            {4, "ftypheic", HEIC_IMAGE},
            {4, "ftypheix", HEIC_IMAGE},
            {4, "ftyphevc", HEIC_IMAGE},
            {4, "ftypmif1", HEIC_IMAGE},
            {4, "ftypmsf1", HEIC_IMAGE},
            {0, "\u00ff\u00d8\u00ff", JPEG_IMAGE},
            {4, "jP  \r\n\u0087\n", JPX_IMAGE},
            {0, "\u00ffO\u00ffQ", JPX_IMAGE},
            {0, "\u0089PNG", PNG_IMAGE},
            {0, "8BPS", PSD_IMAGE},
            {0, "\u0001\u00da", SGI_IMAGE},
            {0, "II*\u0000", TIFF_IMAGE},
            {0, "MM\u0000*", TIFF_IMAGE},
            {8, "WEBP", WEBP_IMAGE},
            {0, "\u00d7\u00cd\u00c6\u009a", WMF_IMAGE},
            {0, "\u0001\u0000\u0009\u0000", WMF_IMAGE},
            {0, "\u0002\u0000\u0009\u0000", WMF_IMAGE}
    };

    private ImageTypeFinder() {
    }

    /**
     * @param data the start of the file: 132 bytes reach every signature
     * @return the format, UNSUPPORTED_IMAGE when no signature matches
     */
    public static ImageFormat getImageType(final byte[] data) {
        for (final Object[] m : MAGIC) {
            final int offset = (Integer) m[0];
            final String sig = (String) m[1];
            if (data.length >= offset + sig.length()
                    && sig.equals(new String(data, offset, sig.length(), StandardCharsets.ISO_8859_1))) {
                return (ImageFormat) m[2];
            }
        }
        return UNSUPPORTED_IMAGE;
    }
}
