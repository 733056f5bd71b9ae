package com.fenrevia.image.utility;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Little-endian reader over the contents of a file.
 */
public class DataFileLittle extends DataByteLittle {

    public DataFileLittle(final File file) throws IOException {
        super(Files.readAllBytes(file.toPath()));
    }
}
