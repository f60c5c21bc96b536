package com.galranor.C3DEngine.vos;

/**
 * The values are the OpenGL GL_SMOOTH (7425) and GL_FLAT (7424) constants.
 */
public enum GlShadeModel {
    SMOOTH(7425),
    FLAT(7424);

    private final int value;

    GlShadeModel(int value) {
        this.value = value;
    }
}
