package com.google.android.exoplayer.upstream;

/**
 * Stand-in for ExoPlayer r1 (not served by any registry): see Allocator.
 */
public class DefaultAllocator implements Allocator {
    public DefaultAllocator(int individualAllocationSize) {
    }
}
