package com.google.android.exoplayer.upstream;

/**
 * Stand-in for ExoPlayer r1 (not served by any registry): buffers for the media; the platform
 * player buffers for itself.
 */
public interface Allocator {
}
