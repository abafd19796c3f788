package com.google.android.exoplayer;

/**
 * Stand-in for ExoPlayer r1 (not served by any registry): a renderer of one track of a source.
 */
public abstract class TrackRenderer {
    final SampleSource source;

    TrackRenderer(SampleSource source) {
        this.source = source;
    }
}
