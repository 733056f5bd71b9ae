package com.fenrevia.image.emf.options;

import com.fenrevia.image.ImageFormat;
import com.fenrevia.image.metadata.Metadata;

/**
 * Class for dealing with Emf specific metadata
 */
public class EmfMetadata extends Metadata {

    public EmfMetadata() {
        type = ImageFormat.EMF_IMAGE;
    }

}
