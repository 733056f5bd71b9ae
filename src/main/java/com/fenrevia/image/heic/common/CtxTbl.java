package com.fenrevia.image.heic.common;

/** SHELL: to be written. */
class CtxTbl {
    Model[] models;
}
