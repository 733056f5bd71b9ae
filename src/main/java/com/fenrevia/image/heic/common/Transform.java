package com.fenrevia.image.heic.common;

/**
 * HEVC inverse (ITU-T H.265 8.6.4.2) and forward core transforms: DCT 4 to 32 and the 4x4 DST.
 */
final class Transform {

    /** The 32x32 DCT matrix, row k the k-th basis function: each entry is +-COS[m], m = (2n + 1) * k mod 128. */
    private static final int[] MAT = new int[1024];

    /** Column 0 of the matrix: 64 sqrt(2) cos(m pi / 64), rounded as the standard has it (row 0 is 64). */
    private static final int[] COS = {64, 90, 90, 90, 89, 88, 87, 85, 83, 82, 80, 78, 75, 73, 70, 67, 64, 61, 57, 54, 50,
            46, 43, 38, 36, 31, 25, 22, 18, 13, 9, 4, 0};

    static {
        for (int i = 32; i < 1024; i++) {
            final int m = (2 * (i & 31) + 1) * (i >> 5) % 128, r = Math.min(m, 128 - m);
            MAT[i] = r > 32 ? -COS[64 - r] : COS[r];
        }
        java.util.Arrays.fill(MAT, 0, 32, 64);
    }

    private static final int[] DST = {29, 55, 74, 84, 74, 74, 0, -74, 84, -29, -74, 55, 55, -84, 74, -29};

    private Transform() {
    }

    /** Inverse transform in place: coefficients (row-major, nT x nT) to residuals. */
    static void inverse(final int[] coeff, final int nT, final boolean dst, final int bitDepth) {
        final int[] tmp = new int[nT * nT];
        stage(coeff, tmp, nT, dst, true, true, 7);
        stage(tmp, coeff, nT, dst, true, false, 20 - bitDepth);
    }

    /** Forward transform in place: residuals (row-major, nT x nT) to coefficients. */
    static void forward(final int[] res, final int nT, final boolean dst, final int bitDepth) {
        final int log2 = Integer.numberOfTrailingZeros(nT);
        final int[] tmp = new int[nT * nT];
        stage(res, tmp, nT, dst, false, false, log2 + bitDepth - 9);
        stage(tmp, res, nT, dst, false, true, log2 + 6);
    }

    /** One 1-D pass over every column (cols) or row; the inverse first pass clips to 16 bits. */
    private static void stage(final int[] src, final int[] out, final int nT, final boolean dst, final boolean inv,
                              final boolean cols, final int shift) {
        final int[] m = dst ? DST : MAT;
        final int step = dst ? 4 : 1024 / nT;
        for (int a = 0; a < nT; a++) {
            for (int i = 0; i < nT; i++) {
                int s = 1 << shift - 1;
                for (int k = 0; k < nT; k++) {
                    s += (inv ? m[k * step + i] : m[i * step + k]) * src[cols ? k * nT + a : a * nT + k];
                }
                s >>= shift;
                out[cols ? i * nT + a : a * nT + i] = inv && cols ? Math.max(-32768, Math.min(32767, s)) : s;
            }
        }
    }
}
