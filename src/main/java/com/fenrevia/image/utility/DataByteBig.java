/*
 * Reads big-endian unsigned values from a byte array through one cursor that every getter
 * advances. skip and moveTo move the cursor without checking it, so a later read past the end
 * throws ArrayIndexOutOfBoundsException.
 */
package com.fenrevia.image.utility;

public class DataByteBig implements DataReader {

    private int p;
    private final byte[] data;

    public DataByteBig(final byte[] data) {
        this.data = data;
        p = 0;
    }

    @Override
    public int getU8() {
        return data[p++] & 0xff;
    }

    @Override
    public int getU16() {
        // Java evaluates operands left to right, so the first byte read becomes the high byte:
        // 0x12 0x34 gives 0x1234.
        return (data[p++] & 0xff) << 8 | (data[p++] & 0xff);
    }

    @Override
    public int getU24() {
        return (data[p++] & 0xff) << 16 | ((data[p++] & 0xff) << 8) | (data[p++] & 0xff);
    }

    @Override
    public int getU32() {
        // A first byte of 0x80 or more makes the int result negative.
        return (data[p++] & 0xff) << 24 | ((data[p++] & 0xff) << 16) | ((data[p++] & 0xff) << 8) | (data[p++] & 0xff);
    }

    @Override
    public void read(final byte[] copyTo) {
        // Copies only what remains, leaving the tail of copyTo untouched when the data runs out.
        int avail = Math.min(data.length - p, copyTo.length);
        System.arraycopy(data, p, copyTo, 0, avail);
        p += avail;
    }

    @Override
    public void skip(final int n) {
        p += n;
    }

    @Override
    public void moveTo(final int p) {
        this.p = p;
    }

    @Override
    public int getLength() {
        return data.length;
    }

    @Override
    public void close() {
        // do nothing
    }

    @Override
    public int getPosition() {
        return p;
    }

}
