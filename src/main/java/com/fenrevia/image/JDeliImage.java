package com.fenrevia.image;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageOutputStream;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.function.Consumer;

/**
 * Base of the decoders and encoders: shared image handling.
 */
public abstract class JDeliImage {

    /**
     * Returns the image in a type that draws fast: a TYPE_CUSTOM image is redrawn into TYPE_INT_ARGB, or
     * TYPE_INT_RGB when it has no alpha; any other type is returned as it is.
     *
     * @param image the image to check, may be null
     * @return the image ready to draw
     */
    protected BufferedImage optimiseImage(final BufferedImage image) {
        if (image == null || image.getType() != BufferedImage.TYPE_CUSTOM) {
            return image;
        }
        final BufferedImage out = new BufferedImage(image.getWidth(), image.getHeight(),
                image.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        out.createGraphics().drawImage(image, 0, 0, null);
        return out;
    }

    /**
     * Writes image to out through the ImageIO writer of format, after settings set up its param; an image
     * the writer cannot take (alpha in BMP or JPEG) is drawn onto white first. metadata may be null.
     */
    protected static void encode(final BufferedImage image, final OutputStream out, final String format,
                                 final Consumer<ImageWriteParam> settings, final IIOMetadata metadata) throws IOException {
        final ImageWriter writer = pick(ImageIO.getImageWritersByFormatName(format), format);
        final BufferedImage img = writer.getOriginatingProvider().canEncodeImage(image) ? image
                : redraw(image, BufferedImage.TYPE_INT_RGB);
        final ImageWriteParam param = writer.getDefaultWriteParam();
        settings.accept(param);
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(ios);
            writer.write(null, new IIOImage(img, null, metadata), param);
        } finally {
            writer.dispose();
        }
    }

    /**
     * @return image drawn into a new image of type, onto white when that type has no alpha
     */
    protected static BufferedImage redraw(final BufferedImage image, final int type) {
        final BufferedImage out = new BufferedImage(image.getWidth(), image.getHeight(), type);
        out.createGraphics().drawImage(image, 0, 0, out.getColorModel().hasAlpha() ? null : Color.WHITE, null);
        return out;
    }

    /**
     * Sets explicit compression of the writer's type named type (any case) at quality, 0 to 1.
     */
    protected static void compress(final ImageWriteParam param, final String type, final float quality) {
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        for (final String t : param.getCompressionTypes()) {
            if (t.equalsIgnoreCase(type)) {
                param.setCompressionType(t);
            }
        }
        param.setCompressionQuality(quality);
    }

    /**
     * @return the ImageIO reader of format, reading input (a RandomAccessFile or InputStream)
     */
    protected static ImageReader reader(final String format, final Object input) throws IOException {
        final ImageReader reader = pick(ImageIO.getImageReadersByFormatName(format), format);
        reader.setInput(ImageIO.createImageInputStream(input));
        return reader;
    }

    /**
     * @return the first image in data, read by the ImageIO reader of format
     */
    protected static BufferedImage decode(final String format, final byte[] data) throws IOException {
        final ImageReader reader = reader(format, new ByteArrayInputStream(data));
        try {
            return reader.read(0);
        } finally {
            reader.dispose();
        }
    }

    /**
     * Picks the JDK's own plugin where another library registers one for the format too.
     */
    private static <T> T pick(final Iterator<T> plugins, final String format) throws IOException {
        T chosen = null;
        while (plugins.hasNext()) {
            final T p = plugins.next();
            if (chosen == null || p.getClass().getName().startsWith("com.sun.imageio")) {
                chosen = p;
            }
        }
        if (chosen == null) {
            throw new IOException("No ImageIO plugin for " + format);
        }
        return chosen;
    }
}
