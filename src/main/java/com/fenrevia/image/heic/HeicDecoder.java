package com.fenrevia.image.heic;

import com.fenrevia.image.Decoder;
import com.fenrevia.image.JDeliImage;
import com.fenrevia.image.heic.common.HStruct;
import com.fenrevia.image.heic.options.HeicMetadata;
import com.fenrevia.image.metadata.Exif;
import com.fenrevia.image.metadata.Metadata;
import com.fenrevia.image.utility.DataByteBig;
import com.fenrevia.image.utility.DataFileBig;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;

/**
 * Class to read and decode .Heic files to BufferedImages
 */
public class HeicDecoder extends JDeliImage implements Decoder {

    /**
     * @param inputData is a byte array containing the heic data
     * @return BufferedImage constructed from the heic data
     * @throws Exception when the heic data can not be read
     */
    @Override
    public BufferedImage read(final byte[] inputData) throws Exception {
        final DataByteBig reader = new DataByteBig(inputData);
        final BufferedImage image = HStruct.read(reader);
        reader.close();

        return optimiseImage(image);
    }

    /**
     * read Decodes heic file to a BufferedImage
     *
     * @param input is the heic file to be converted to buffered image
     * @return BufferedImage constructed from the heic file
     * @throws Exception when the heic file can not be read
     */
    @Override
    public BufferedImage read(File input) throws Exception {
        final DataFileBig reader = new DataFileBig(input);
        final BufferedImage image = HStruct.read(reader);
        reader.close();

        return optimiseImage(image);
    }

    /**
     * readEmbeddedThumbnail returns embedded thumbnail from heic file
     *
     * @param input the heic file you would like to grab the thumbnail from
     * @return BufferedImage containing embedded thumbnail
     * @throws Exception when the heic file can not be read
     */
    @Override
    public BufferedImage readEmbeddedThumbnail(final File input) throws Exception {
        final DataFileBig reader = new DataFileBig(input);
        final BufferedImage image = HStruct.readThumbnail(reader);
        reader.close();

        return image;
    }


    /**
     * readEmbeddedThumbnail returns embedded thumbnail from heic inputData
     *
     * @param inputData byte array containing heic data
     * @return BufferedImage containing embedded thumbnail
     * @throws Exception when the heic data can not be read
     */
    public BufferedImage readEmbeddedThumbnail(byte[] inputData) throws Exception {
        return HStruct.readThumbnail(new DataByteBig(inputData));
    }


    /**
     * readExif returns exif information from heic file
     *
     * @param input the heic file you would like to grab the exif information from
     * @return Exif object containing all exif information from the heic file
     * @throws Exception when the heic file can not be read
     */
    public Exif readExif(final File input) throws Exception {

        final DataFileBig reader = new DataFileBig(input);
        final Exif exif = HStruct.readExif(reader);
        reader.close();

        return exif;
    }

    /**
     * readExif returns exif information from heic data
     *
     * @param inputData byte array containing heic data
     * @return Exif object containing all exif information from the heic file
     * @throws Exception when the heic data can not be read
     */
    public Exif readExif(byte[] inputData) throws Exception {
        return HStruct.readExif(new DataByteBig(inputData));
    }

    /**
     * readDimension gives the dimension of the heic image
     *
     * @param input the heic file you would like to grab the dimension from
     * @return Rectangle with width and height of image
     * @throws Exception when the heic file can not be read
     */
    public Rectangle readDimension(final File input) throws Exception {
        final DataFileBig reader = new DataFileBig(input);
        final Rectangle rect = HStruct.readDimension(reader);
        reader.close();
        return rect;
    }

    /**
     * readDimension gives the dimension of the heic image
     *
     * @param inputData byte array containing heic data
     * @return Rectangle with width and height of image
     * @throws Exception when the heic data can not be read
     */
    public Rectangle readDimension(final byte[] inputData) throws Exception {
        final DataByteBig reader = new DataByteBig(inputData);
        final Rectangle rect = HStruct.readDimension(reader);
        reader.close();

        return rect;
    }

    /**
     * Reads image specific meta data from file
     *
     * @param inputFile is the File to read meta data from
     * @param metadata  is specific format metadata to read into
     * @throws Exception in the event of an error
     */
    @Override
    public void readImageSpecificMetaData(final File inputFile, final Metadata metadata) throws Exception {
        ((HeicMetadata) metadata).setExif(readExif(inputFile));
    }
}
