package com.google.android.exoplayer;

/**
 * Stand-in for ExoPlayer r1 (not served by any registry): the audio track, played by the player.
 */
public class MediaCodecAudioTrackRenderer extends TrackRenderer {
    public MediaCodecAudioTrackRenderer(SampleSource source, MediaCodecSelector selector) {
        super(source);
    }
}
