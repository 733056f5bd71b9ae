package com.fenrevia.image.heic.common;

/** SHELL: to be written. */
class Model {
    int state;
    int mps;
}
