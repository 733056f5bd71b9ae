/*
 * Reads the image named by the first argument, with the decoder chosen from its content, and
 * writes it to the second path with the encoder chosen from that path's extension. Then it prints
 * the conversion, the format and the pixel size.
 */
import com.fenrevia.image.JDeli;
import com.fenrevia.image.encoder.OutputFormat;
import com.fenrevia.image.utility.SupportedFormats;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Converts an image into the format its output file's extension names, e.g. in.gif out.pdf.
 */
public class Convert {

    public static void main(final String[] args) throws Exception {
        final BufferedImage image = JDeli.read(new File(args[0]));
        // The extension is the text after the last dot, so "out.pdf" gives "pdf". A name with no
        // dot passes the whole name, because lastIndexOf returns -1.
        final OutputFormat format = SupportedFormats.getEnumFromString(args[1].substring(args[1].lastIndexOf('.') + 1));
        if (format == null) {
            throw new IllegalArgumentException("No encoder for " + args[1]);
        }
        try (OutputStream out = new FileOutputStream(args[1])) {
            SupportedFormats.getEncoder(format, null).write(image, out);
        }
        System.out.println(args[0] + " -> " + args[1] + " (" + format + ", " + image.getWidth() + "x" + image.getHeight() + ")");
    }
}
