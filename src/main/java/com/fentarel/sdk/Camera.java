package com.fentarel.sdk;

/**
 * Interface to the vehicle's camera.
 */
public class Camera extends Jni {

    public enum Mode {
        PHOTO,
        VIDEO
    }
}
