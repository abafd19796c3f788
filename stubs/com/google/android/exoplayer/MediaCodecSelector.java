package com.google.android.exoplayer;

/**
 * Stand-in for ExoPlayer r1 (not served by any registry): the platform picks the decoder.
 */
public class MediaCodecSelector {
    public static final MediaCodecSelector DEFAULT = new MediaCodecSelector();
}
