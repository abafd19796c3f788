package com.google.vrtoolkit.cardboard;

/**
 * Stand-in for the Cardboard SDK's head pose of one frame, filled by CardboardView from its tracker.
 */
public class HeadTransform {
    final float[] headView = new float[16];

    public void getHeadView(float[] out, int offset) {
        System.arraycopy(headView, 0, out, offset, 16);
    }
}
