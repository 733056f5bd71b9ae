package com.fenrevia.image.heic.common;

/**
 * One CABAC context variable: probability state index and most probable symbol.
 */
final class Model {
    int state;
    int mps;
}
