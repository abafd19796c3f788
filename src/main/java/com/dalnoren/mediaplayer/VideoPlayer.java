/*
 * Wraps one MediaPlayer, created together with the wrapper, and passes most calls straight
 * through. The listener setters adapt MediaPlayer callbacks so they hand this wrapper to the
 * listener instead of the raw player. playWhenReady records the last play or pause request, and
 * stop() and reset() both go through pause(). A source must be set and prepareAsync() must finish
 * before play() or the track queries work.
 */
package com.dalnoren.mediaplayer;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;
import android.view.accessibility.CaptioningManager;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * The panorama's video player. Playback is handed on to android.media.MediaPlayer; stop() and
 * pause() keep the position, so play() resumes from it, and reset() goes back to the start while
 * keeping the source.
 */
public class VideoPlayer {

    public interface PreparedListener {
        void onPrepared(VideoPlayer player);
    }

    public interface CompletionListener {
        void onCompletion(VideoPlayer player);
    }

    public interface EventHandler {
        boolean onInfo(VideoPlayer player, int what, int extra);
    }

    public interface VideoSizeListener {
        void onVideoSizeChanged(VideoPlayer player, int width, int height);
    }

    /**
     * Errors are left to MediaPlayer, which ends the playback with a completion.
     */
    public interface ErrorListener {
    }

    public interface PlaybackListener {
    }

    private final Context context;
    /**
     * One player for the wrapper's whole life; after release() it cannot be used again.
     */
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * Set true by play() and false by pause(), stop() and reset(); a completion does not change
     * it.
     */
    private boolean playWhenReady;

    public VideoPlayer(Context context) {
        this.context = context;
    }

    /**
     * Static, so it needs no player: it checks decoders only, skipping encoders, for an AVC or
     * HEVC type whose video capabilities accept 3840x2160, and returns true at the first match.
     */
    public static boolean supports4kVideo() {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase("video/avc") || type.equalsIgnoreCase("video/hevc")) {
                    MediaCodecInfo.VideoCapabilities video = info.getCapabilitiesForType(type).getVideoCapabilities();
                    // getVideoCapabilities is null for a type with no video capabilities; the size
                    // is checked as width 3840 by height 2160.
                    if (video != null && video.isSizeSupported(3840, 2160)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public void setDataSource(Context context, Uri uri) throws IOException {
        mediaPlayer.setDataSource(context, uri);
    }

    public void setDataSource(FileDescriptor fd) throws IOException {
        mediaPlayer.setDataSource(fd);
    }

    public void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
        mediaPlayer.setDataSource(fd, offset, length);
    }

    public void setPreparedListener(final PreparedListener listener) {
        // A null listener is only noticed when MediaPlayer fires the event, where it throws a
        // NullPointerException.
        mediaPlayer.setOnPreparedListener(mp -> listener.onPrepared(this));
    }

    public void setCompletionListener(final CompletionListener listener) {
        mediaPlayer.setOnCompletionListener(mp -> listener.onCompletion(this));
    }

    public void setEventHandler(final EventHandler handler) {
        // The handler's boolean is returned to MediaPlayer as whether the info event was handled.
        mediaPlayer.setOnInfoListener((mp, what, extra) -> handler.onInfo(this, what, extra));
    }

    public void setVideoSizeListener(final VideoSizeListener listener) {
        mediaPlayer.setOnVideoSizeChangedListener((mp, width, height) -> listener.onVideoSizeChanged(this, width, height));
    }

    public void setErrorListener(ErrorListener listener) {
    }

    public void setPlaybackListener(PlaybackListener listener) {
    }

    public void prepareAsync() {
        // Returns at once; the prepared listener fires once the player is ready.
        mediaPlayer.prepareAsync();
    }

    public void setSurface(Surface surface) {
        mediaPlayer.setSurface(surface);
    }

    public void setLooping(boolean looping) {
        mediaPlayer.setLooping(looping);
    }

    public void seekTo(int ms) {
        mediaPlayer.seekTo(ms);
    }

    public int getDuration() {
        return mediaPlayer.getDuration();
    }

    public int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    public boolean isPlayWhenReady() {
        return playWhenReady;
    }

    public void play() {
        // The flag is set even if the player is not yet prepared.
        playWhenReady = true;
        mediaPlayer.start();
    }

    public void pause() {
        playWhenReady = false;
        // MediaPlayer reports an error if pause() is called while merely prepared, so pause() is
        // only called while playing.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    /**
     * Halts playback where it is; play() resumes from there.
     */
    public void stop() {
        pause();
    }

    /**
     * Halts playback and goes back to the start, keeping the source.
     */
    public void reset() {
        pause();
        // Seeks after pausing, so a player halted at 1500 ms next plays from 0 ms.
        mediaPlayer.seekTo(0);
    }

    /**
     * The view went to the background: its surface goes away until one is set again.
     */
    public void handleBackground() {
        // Output stays detached until setSurface is called again with a new surface.
        mediaPlayer.setSurface(null);
    }

    /**
     * Shows the media's timed-text track when the system caption setting is on, hides it when off.
     */
    public void refreshCaptionStyle() {
        CaptioningManager captioning = (CaptioningManager) context.getSystemService(Context.CAPTIONING_SERVICE);
        // getTrackInfo throws IllegalStateException before the player is prepared.
        MediaPlayer.TrackInfo[] tracks = mediaPlayer.getTrackInfo();
        // The loop index is the track index that selectTrack and deselectTrack expect.
        for (int i = 0; i < tracks.length; i++) {
            if (tracks[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                if (captioning.isEnabled()) {
                    mediaPlayer.selectTrack(i);
                } else {
                    mediaPlayer.deselectTrack(i);
                }
            }
        }
    }

    public void release() {
        mediaPlayer.release();
    }
}
