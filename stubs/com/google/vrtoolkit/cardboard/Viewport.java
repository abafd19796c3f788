package com.google.vrtoolkit.cardboard;

/**
 * Stand-in for the Cardboard SDK's viewport, handed to onFinishFrame: the whole surface.
 */
public class Viewport {
    public int width, height;
}
