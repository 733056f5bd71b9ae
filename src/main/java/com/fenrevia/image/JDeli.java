package com.fenrevia.image;

import com.fenrevia.image.gif.GifDecoder;
import com.fenrevia.image.heic.HeicDecoder;
import com.fenrevia.image.jpeg.JpegDecoder;
import com.fenrevia.image.tiff.TiffDecoder;
import com.fenrevia.image.utility.ImageTypeFinder;
import ij.plugin.DICOM;
import org.apache.poi.hemf.draw.HemfImageRenderer;
import org.apache.poi.hwmf.draw.HwmfImageRenderer;
import org.apache.poi.sl.draw.ImageRenderer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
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
     * EMF and WMF with POI, DICOM with ImageJ, the rest with ImageIO; unknown data, and DICOM that ImageJ
     * cannot open, get an IOException naming the format.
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
            case EMF_IMAGE:
                return drawMetafile(new HemfImageRenderer(), data, "image/x-emf");
            case WMF_IMAGE:
                return drawMetafile(new HwmfImageRenderer(), data, "image/x-wmf");
            case DCM_IMAGE:
                final DICOM dicom = new DICOM(new ByteArrayInputStream(data));
                dicom.run(file.getName());
                if (dicom.getWidth() > 0) {
                    return dicom.getBufferedImage();
                }
            default:
                throw new IOException("No decoder for " + format + ": " + file);
        }
    }

    /**
     * @return the metafile in data drawn at its own size by renderer
     */
    private static BufferedImage drawMetafile(final ImageRenderer renderer, final byte[] data,
                                              final String contentType) throws IOException {
        renderer.loadImage(data, contentType);
        return renderer.getImage();
    }
}
