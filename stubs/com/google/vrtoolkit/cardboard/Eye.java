package com.google.vrtoolkit.cardboard;

import android.opengl.Matrix;

/**
 * Stand-in for the Cardboard SDK's eye: its type, its view (the head shifted half the eye
 * distance) and a perspective for its half of the screen. No lens distortion.
 */
public class Eye {
    public static final class Type {
        public static final int LEFT = 1;
        public static final int RIGHT = 2;
    }

    private final int type;
    private final float[] eyeView = new float[16];
    private final float[] perspective = new float[16];
    float fieldOfView = 90f;
    float aspect = 1f;

    Eye(int type, float halfDistance) {
        this.type = type;
        Matrix.setIdentityM(eyeView, 0);
        eyeView[12] = type == Type.LEFT ? halfDistance : -halfDistance;
    }

    public int getType() {
        return type;
    }

    public float[] getEyeView() {
        return eyeView;
    }

    public float[] getPerspective(float near, float far) {
        Matrix.perspectiveM(perspective, 0, fieldOfView, aspect, near, far);
        return perspective;
    }
}
