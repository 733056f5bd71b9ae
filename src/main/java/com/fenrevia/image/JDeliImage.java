package com.fenrevia.image;

import java.awt.image.BufferedImage;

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
}
