package com.fenrevia.image;

import com.fenrevia.image.metadata.Metadata;

import java.awt.image.BufferedImage;
import java.io.File;

/**
 * Reads an image format into BufferedImages.
 */
public interface Decoder {

    /**
     * Decodes image data held in memory.
     */
    BufferedImage read(byte[] data) throws Exception;

    /**
     * Decodes an image file.
     */
    BufferedImage read(File file) throws Exception;

    /**
     * Returns the thumbnail embedded in the file, or null when the format holds none.
     */
    default BufferedImage readEmbeddedThumbnail(final File file) throws Exception {
        return null;
    }

    /**
     * Fills metadata with what the format holds beyond the pixels; formats with nothing extra leave it as it is.
     */
    default void readImageSpecificMetaData(final File file, final Metadata metadata) throws Exception {
    }
}
