/*
 * Metadata for WMF images; the constructor sets the inherited type to WMF.
 */
package com.fenrevia.image.wmf.options;

import com.fenrevia.image.ImageFormat;
import com.fenrevia.image.metadata.Metadata;

public class WmfMetadata extends Metadata {

    public WmfMetadata() {
        type = ImageFormat.WMF_IMAGE;
    }
}
