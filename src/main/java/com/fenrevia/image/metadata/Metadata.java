package com.fenrevia.image.metadata;

import com.fenrevia.image.ImageFormat;

import org.jpedal.render.output.json.Json;
import org.jpedal.render.output.json.JsonObject;

/**
 * Metadata represents entries from various Metadata formats.
 */
public class Metadata {

    /**
     * The width of the image in pixels.
     */
    private int width;

    /**
     * The height of the image in pixels.
     */
    private int height;

    /**
     * The boolean representing if the file is readable.
     */
    private boolean isReadable;

    /**
     * The boolean representing if the file is writeable.
     */
    private boolean isWritable;

    /**
     * The type of image metadata.
     */
    protected ImageFormat type = ImageFormat.UNSUPPORTED_IMAGE;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isReadable() {
        return isReadable;
    }

    public boolean isWritable() {
        return isWritable;
    }

    /**
     * Values are stored unchecked, so zero or negative sizes reach the JSON output as given.
     */
    public void setHeight(final int height) {
        this.height = height;
    }

    public void setWidth(final int width) {
        this.width = width;
    }

    public void setReadable(final boolean readable) {
        this.isReadable = readable;
    }

    public void setWritable(final boolean writable) {
        this.isWritable = writable;
    }

    /**
     * Returns a JSON friendly representation of the metadata the class contains.
     */
    @Override
    public String toString() {
        final JsonObject result = Json.object();
        addGenericParams(result);
        return result.toString();
    }

    /**
     * Subclasses call this to put the shared fields into their own JSON under the keys width,
     * height, isReadable and isWritable.
     */
    protected void addGenericParams(final JsonObject result) {
        result.add("width", this.width);
        result.add("height", this.height);
        result.add("isReadable", this.isReadable);
        result.add("isWritable", this.isWritable);
    }

    /**
     * This stays UNSUPPORTED_IMAGE unless a subclass assigns type.
     */
    public ImageFormat getImageMetadataType() {
        return this.type;
    }

}
