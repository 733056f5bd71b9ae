package com.fenrevia.image.heic.common;

/**
 * The CABAC contexts of an HEVC I slice (initType 0), the shared context index rules and scan orders.
 */
final class CtxTbl {

    static final int SAO_MERGE = 0;
    static final int SAO_TYPE = 1;
    static final int SPLIT_CU = 2;
    static final int TRANSQUANT_BYPASS = 5;
    static final int PART_MODE = 6;
    static final int PREV_INTRA_LUMA = 7;
    static final int CHROMA_PRED = 8;
    static final int SPLIT_TRANSFORM = 9;
    static final int CBF_LUMA = 12;
    static final int CBF_CHROMA = 14;
    static final int CU_QP_DELTA = 19;
    /** luma, then chroma */
    static final int TRANSFORM_SKIP = 21;
    static final int LAST_X_PREFIX = 23;
    static final int LAST_Y_PREFIX = 41;
    static final int CODED_SUB_BLOCK = 59;
    static final int SIG_COEFF = 63;
    static final int GREATER1 = 105;
    static final int GREATER2 = 129;

    /** H.265 tables 9-5 to 9-37, initType 0, in the order of the offsets above */
    private static final int[] INIT = {
            153, 200, 139, 141, 157, 154, 184, 184, 63, 153, 138, 138, 111, 141, 94, 138, 182, 154, 154, 154, 154,
            139, 139,
            110, 110, 124, 125, 140, 153, 125, 127, 140, 109, 111, 143, 127, 111, 79, 108, 123, 63,
            110, 110, 124, 125, 140, 153, 125, 127, 140, 109, 111, 143, 127, 111, 79, 108, 123, 63,
            91, 171, 134, 141,
            111, 111, 125, 110, 110, 94, 124, 108, 124, 107, 125, 141, 179, 153, 125, 107, 125, 141, 179, 153, 125,
            107, 125, 141, 179, 153, 125, 140, 139, 182, 182, 152, 136, 152, 136, 153, 136, 139, 111, 136, 139, 111,
            140, 92, 137, 138, 140, 152, 138, 139, 153, 74, 149, 92, 139, 107, 122, 152, 140, 179, 166, 182, 140, 227,
            122, 197,
            138, 153, 136, 167, 152, 152
    };

    private static final int[] CTX_IDX_MAP = {0, 1, 4, 5, 2, 3, 4, 5, 6, 6, 8, 8, 7, 7, 8};

    /** SCAN[log2 size][scanIdx]: positions x | y << 4 of a 2x2, 4x4 or 8x8 block (diagonal, horizontal, vertical) */
    static final int[][][] SCAN = new int[4][3][];

    static {
        for (int log2 = 1; log2 < 4; log2++) {
            final int n = 1 << log2;
            final int[] d = new int[n * n], h = new int[n * n], v = new int[n * n];
            int i = 0;
            for (int s = 0; s < 2 * n - 1; s++) {
                for (int y = s, x = 0; y >= 0; y--, x++) {
                    if (x < n && y < n) {
                        d[i++] = x | y << 4;
                    }
                }
            }
            for (int k = 0; k < n * n; k++) {
                h[k] = (k % n) | (k / n) << 4;
                v[k] = (k / n) | (k % n) << 4;
            }
            SCAN[log2] = new int[][]{d, h, v};
        }
    }

    final Model[] models = new Model[INIT.length];

    /**
     * @param sliceQp SliceQpY the contexts are initialised for (9.3.2.2)
     */
    CtxTbl(final int sliceQp) {
        final int qp = Math.max(0, Math.min(51, sliceQp));
        for (int i = 0; i < INIT.length; i++) {
            final int m = (INIT[i] >> 4) * 5 - 45, n = ((INIT[i] & 15) << 3) - 16;
            final int pre = Math.max(1, Math.min(126, ((m * qp) >> 4) + n));
            final Model model = new Model();
            model.mps = pre <= 63 ? 0 : 1;
            model.state = model.mps == 1 ? pre - 64 : 63 - pre;
            models[i] = model;
        }
    }

    /** Copies every context state of other (WPP and dependent slice storage/synchronisation). */
    void copyFrom(final CtxTbl other) {
        for (int i = 0; i < models.length; i++) {
            models[i].state = other.models[i].state;
            models[i].mps = other.models[i].mps;
        }
    }

    /**
     * scanIdx (7.4.9.11) for 4:2:0 intra: 0 diagonal, 1 horizontal, 2 vertical.
     *
     * @param log2 log2 size of the transform block of this component
     */
    static int scanIdx(final int log2, final int cIdx, final int predMode) {
        if (log2 == 2 || log2 == 3 && cIdx == 0) {
            if (predMode >= 6 && predMode <= 14) {
                return 2;
            }
            if (predMode >= 22 && predMode <= 30) {
                return 1;
            }
        }
        return 0;
    }

    /** ctxInc of bin binIdx of last_sig_coeff_x/y_prefix. */
    static int lastCtx(final int binIdx, final int log2, final int cIdx) {
        return cIdx == 0 ? 3 * (log2 - 2) + ((log2 - 1) >> 2) + (binIdx >> ((log2 + 1) >> 2)) : 15 + (binIdx >> (log2 - 2));
    }

    /** ctxInc of coded_sub_block_flag from the flags of the right and below sub-blocks (0/1). */
    static int csbfCtx(final int right, final int below, final int cIdx) {
        return Math.min(1, right + below) + (cIdx > 0 ? 2 : 0);
    }

    /**
     * ctxInc of sig_coeff_flag (9.3.4.2.5).
     *
     * @param xC       column in the transform block
     * @param yC       row in the transform block
     * @param prevCsbf coded_sub_block_flag of the right sub-block + 2 * that of the below one
     */
    static int sigCtx(final int log2, final int xC, final int yC, final int prevCsbf, final int cIdx, final int scanIdx) {
        int s;
        if (log2 == 2) {
            s = CTX_IDX_MAP[(yC << 2) + xC];
        } else if (xC + yC == 0) {
            s = 0;
        } else {
            final int xP = xC & 3, yP = yC & 3;
            if (prevCsbf == 0) {
                s = xP + yP == 0 ? 2 : xP + yP < 3 ? 1 : 0;
            } else if (prevCsbf == 1) {
                s = yP == 0 ? 2 : yP == 1 ? 1 : 0;
            } else if (prevCsbf == 2) {
                s = xP == 0 ? 2 : xP == 1 ? 1 : 0;
            } else {
                s = 2;
            }
            if (cIdx == 0) {
                if ((xC >> 2) + (yC >> 2) > 0) {
                    s += 3;
                }
                s += log2 == 3 ? (scanIdx == 0 ? 9 : 15) : 21;
            } else {
                s += log2 == 3 ? 9 : 12;
            }
        }
        return cIdx == 0 ? s : 27 + s;
    }

    /**
     * ctxSet of coeff_abs_level_greater1/2_flag for a sub-block (9.3.4.2.6).
     *
     * @param subBlock index i of the sub-block in scan order
     * @param lastC1   greater1Ctx state left by the previous coded sub-block of this block (1 before the first)
     */
    static int ctxSet(final int subBlock, final int cIdx, final int lastC1) {
        return (subBlock == 0 || cIdx > 0 ? 0 : 2) + (lastC1 == 0 ? 1 : 0);
    }

    /** ctxInc of coeff_abs_level_greater1_flag; c1 is greater1Ctx (1 at a sub-block start). */
    static int greater1Ctx(final int ctxSet, final int c1, final int cIdx) {
        return ctxSet * 4 + Math.min(3, c1) + (cIdx > 0 ? 16 : 0);
    }

    /** greater1Ctx after a coeff_abs_level_greater1_flag equal to flag. */
    static int nextC1(final int c1, final int flag) {
        return flag != 0 ? 0 : c1 > 0 ? c1 + 1 : 0;
    }

    /** ctxInc of coeff_abs_level_greater2_flag. */
    static int greater2Ctx(final int ctxSet, final int cIdx) {
        return ctxSet + (cIdx > 0 ? 4 : 0);
    }
}
