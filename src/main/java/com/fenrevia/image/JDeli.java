package com.fenrevia.image;

import com.fenrevia.image.gif.GifDecoder;
import com.fenrevia.image.heic.HeicDecoder;
import com.fenrevia.image.jpeg.JpegDecoder;
import com.fenrevia.image.tiff.TiffDecoder;
import com.fenrevia.image.utility.ImageTypeFinder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Reads image files of any format the library decodes.
 */
public final class JDeli {

    private JDeli() {
    }

    /**
     * Reads file, telling its format by its first bytes: GIF, HEIC, JPEG and TIFF with the library's decoders,
     * the rest with ImageIO; DICOM, EMF, WMF and unknown data get an IOException naming the format.
     */
    public static BufferedImage read(final File file) throws Exception {
        final byte[] data = Files.readAllBytes(file.toPath());
        final ImageFormat format = ImageTypeFinder.getImageType(data);
        switch (format) {
            case GIF_IMAGE:
                return new GifDecoder().read(data);
            case HEIC_IMAGE:
                return new HeicDecoder().read(data);
            case JPEG_IMAGE:
                return new JpegDecoder().read(data);
            case TIFF_IMAGE:
                return new TiffDecoder().read(data);
            case JPX_IMAGE:
                return JDeliImage.decode("jpeg2000", data);
            case BMP_IMAGE:
            case PNG_IMAGE:
            case PSD_IMAGE:
            case SGI_IMAGE:
            case WEBP_IMAGE:
                return JDeliImage.decode(format.name().replace("_IMAGE", ""), data);
            default:
                throw new IOException("No decoder for " + format + ": " + file);
        }
    }
}
