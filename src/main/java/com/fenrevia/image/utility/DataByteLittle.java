/*
 * Reads multi-byte values low byte first, building each from smaller reads.
 */
package com.fenrevia.image.utility;

/**
 * Little-endian reader over a byte array.
 */
public class DataByteLittle extends DataByteBig {

    public DataByteLittle(final byte[] data) {
        super(data);
    }

    @Override
    public int getU16() {
        // Java evaluates the left operand first, so the first byte is the low one: 0x34 then 0x12
        // gives 0x1234.
        return getU8() | getU8() << 8;
    }

    @Override
    public int getU24() {
        return getU16() | getU8() << 16;
    }

    @Override
    public int getU32() {
        // A top byte of 0x80 or more gives a negative int.
        return getU16() | getU16() << 16;
    }
}
