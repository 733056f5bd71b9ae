package com.fenrevia.image.wmf.data;

/**
 * Stores the type and offset of an object in the WMF
 */
public class WmfObject {

    /**
     * holds the type of the object
     */
    public final int type;

    /**
     * holds the offset of the object
     */
    public final int offset;

    /**
     * Both values are stored exactly as passed; no range or sign check is made on the type or
     * offset.
     */
    public WmfObject(final int type, final int offset) {
        this.type = type;
        this.offset = offset;
    }

}
