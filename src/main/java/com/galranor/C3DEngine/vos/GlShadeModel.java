/*
 * Maps the two OpenGL ES 1.0 shade models to their GLES10 constants, kept in value.
 */
package com.galranor.C3DEngine.vos;

import android.opengl.GLES10;

public enum GlShadeModel {
    SMOOTH(GLES10.GL_SMOOTH),
    FLAT(GLES10.GL_FLAT);

    private final int value;

    GlShadeModel(int value) {
        this.value = value;
    }
}
