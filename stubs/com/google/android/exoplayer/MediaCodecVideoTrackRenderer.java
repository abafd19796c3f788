package com.google.android.exoplayer;

import android.content.Context;

/**
 * Stand-in for ExoPlayer r1 (not served by any registry): the video track, drawn on the surface
 * sent with MSG_SET_SURFACE.
 */
public class MediaCodecVideoTrackRenderer extends TrackRenderer {
    public static final int MSG_SET_SURFACE = 1;

    public MediaCodecVideoTrackRenderer(Context context, SampleSource source, MediaCodecSelector selector,
                                        int scalingMode) {
        super(source);
    }
}
