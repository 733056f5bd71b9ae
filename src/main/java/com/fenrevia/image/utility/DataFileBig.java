package com.fenrevia.image.utility;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Big-endian reader over the contents of a file.
 */
public class DataFileBig extends DataByteBig {

    public DataFileBig(final File file) throws IOException {
        super(Files.readAllBytes(file.toPath()));
    }
}
