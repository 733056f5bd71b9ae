/*
 * Packs values into a growing byte array, big-endian and most significant bit first: putU16 and
 * putU32 split values into bytes, putU8 stores a byte directly when bit-aligned or else bit by bit
 * through putBit, and stuff appends each finished byte, doubling the array when it is full.
 */
package com.fenrevia.image.utility;

class BitWriter {

    private int buffer;
    private int bitC;
    private int bp;
    private byte[] data = new byte[16];

    private void putBit(final int bit) {
        buffer = buffer << 1 | (bit & 1);
        bitC++;

        if (bitC == 8) {
            bitC = 0;
            stuff(buffer);
        }
    }

    private void putU8(final int b) {
        if (bitC == 0) {
            stuff(b);
        } else {
            for (int j = 7; j >= 0; j--) {
                putBit(b >> j);
            }
        }
    }

    public void putU16(final int value) {
        putU8((value >> 8) & 0xff);
        putU8(value & 0xff);
    }

    public void putU32(final int value) {
        putU8((value >> 24) & 0xff);
        putU8((value >> 16) & 0xff);
        putU8((value >> 8) & 0xff);
        putU8(value & 0xff);
    }

    private void stuff(final int v) {
        if (bp >= data.length) {
            final byte[] temp = new byte[data.length << 1];
            System.arraycopy(data, 0, temp, 0, bp);
            data = temp;
        }

        data[bp++] = (byte) v;
    }

    public byte[] getBytes() {
        if (bitC > 0) {
            // Pads the pending bits with zeros on the right, so 3 pending bits 101 become
            // 10100000; older bits higher in buffer are dropped by the byte cast in stuff.
            stuff(buffer <<= (8 - bitC));
            bitC = 0;
        }

        final byte[] result = new byte[bp];
        System.arraycopy(data, 0, result, 0, bp);
        return result;
    }
}
