package com.google.android.exoplayer;

/**
 * Stand-in for ExoPlayer r1 (not served by any registry): where the renderers' media comes from.
 */
public interface SampleSource {
}
