package com.fenrevia.image.heic.options;

import com.fenrevia.image.ImageFormat;
import com.fenrevia.image.metadata.Exif;
import com.fenrevia.image.metadata.Metadata;

/**
 * Metadata for HEIC images: the Exif they carry.
 */
public class HeicMetadata extends Metadata {

    private Exif exif;

    public HeicMetadata() {
        type = ImageFormat.HEIC_IMAGE;
    }

    /**
     * Sets the Exif read from the file.
     */
    public void setExif(final Exif exif) {
        this.exif = exif;
    }

    public Exif getExif() {
        return exif;
    }
}
