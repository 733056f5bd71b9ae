package com.fenrevia.image.tiff;

import com.fenrevia.image.Encoder;
import com.fenrevia.image.JDeliImage;
import com.fenrevia.image.metadata.ifd.IFDKeys;
import com.fenrevia.image.tiff.options.TiffCompressionFormat;
import com.fenrevia.image.tiff.options.TiffEncoderOptions;

import javax.imageio.ImageWriteParam;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.plugins.tiff.TIFFTagSet;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes TIFF files through the JDK's ImageIO writer with the options' compression, resolution and XMP.
 */
public class TiffEncoder extends JDeliImage implements Encoder {

    /**
     * Writer quality of each TiffCompressionFormat, in its order: the JDK's deflate level is 1 + 8 * quality.
     */
    private static final float[] QUALITY = {0, 0.625f, 1, 0, 0.75f};

    private TiffEncoderOptions options = new TiffEncoderOptions();

    /**
     * A null argument keeps the default options.
     */
    public TiffEncoder(final TiffEncoderOptions options) {
        if (options != null) {
            this.options = options;
        }
    }

    @Override
    public void write(final BufferedImage image, final OutputStream out) throws IOException {
        final BaselineTIFFTagSet base = BaselineTIFFTagSet.getInstance();
        final TIFFDirectory dir = new TIFFDirectory(new TIFFTagSet[]{base}, null);
        // one resolution alone stands for both, as the JDK's writer fails on one alone
        final int x = options.getXResolution();
        final int y = options.getYResolution();
        final int[] resolution = {x > 0 ? x : y, y > 0 ? y : x};
        for (int i = 0; i < 2; i++) {
            if (resolution[i] > 0) {
                dir.addTIFFField(new TIFFField(base.getTag(BaselineTIFFTagSet.TAG_X_RESOLUTION + i),
                        TIFFTag.TIFF_RATIONAL, 1, new long[][]{{resolution[i], 1}}));
            }
        }
        dir.addTIFFField(new TIFFField(base.getTag(BaselineTIFFTagSet.TAG_RESOLUTION_UNIT), options.getResolutionUnit().value));
        final String xmp = options.getXmpMetaData();
        if (xmp != null) {
            final byte[] bytes = xmp.getBytes(StandardCharsets.UTF_8);
            dir.addTIFFField(new TIFFField(new TIFFTag("XMP", IFDKeys.XMP.value, 1 << TIFFTag.TIFF_BYTE), TIFFTag.TIFF_BYTE, bytes.length, bytes));
        }
        final TiffCompressionFormat format = options.getCompressionFormat();
        // the JDK's TIFF JPEG takes 8-bit grey or RGB only
        final boolean rgb = format == TiffCompressionFormat.JPEG && image.getType() != BufferedImage.TYPE_BYTE_GRAY;
        encode(rgb ? redraw(image, BufferedImage.TYPE_INT_RGB) : image, out, "tiff", param -> {
            if (format == null || format == TiffCompressionFormat.NONE) {
                param.setCompressionMode(ImageWriteParam.MODE_DISABLED);
            } else {
                compress(param, format == TiffCompressionFormat.JPEG ? "JPEG" : "ZLib", QUALITY[format.ordinal()]);
            }
        }, dir.getAsMetadata());
    }
}
