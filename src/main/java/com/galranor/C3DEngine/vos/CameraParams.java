/*
 * Plain holder for camera field of view, near and far planes, and position, target and up vectors;
 * up defaults to +Y.
 */
package com.galranor.C3DEngine.vos;

import com.galranor.C3DEngine.api.element.Vector3;

public class CameraParams {

    public float fieldOfView;
    public float nearPlane;
    public float farPlane;
    public Vector3 position = new Vector3(0.0F, 0.0F, 0.0F);
    public Vector3 target = new Vector3(0.0F, 0.0F, 0.0F);
    public Vector3 upVector = new Vector3(0.0F, 1.0F, 0.0F);
}
