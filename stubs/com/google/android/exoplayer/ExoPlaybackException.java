package com.google.android.exoplayer;

/**
 * Stand-in for ExoPlayer r1 (not served by any registry): an error of the player.
 */
public class ExoPlaybackException extends Exception {
    public ExoPlaybackException(String message) {
        super(message);
    }
}
