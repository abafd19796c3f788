/*
 * Plays through one android.media.MediaPlayer in place of ExoPlayer's renderers, passing its
 * prepared, completion and error callbacks on to listeners as state changes and
 * ExoPlaybackExceptions.
 */
package com.google.android.exoplayer;

import android.media.MediaPlayer;
import android.view.Surface;

import com.google.android.exoplayer.extractor.ExtractorSampleSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for ExoPlayer r1 (not served by any registry): a small player with the members the app
 * calls, handing playback on to android.media.MediaPlayer.
 */
public class ExoPlayer {
    public static final int STATE_IDLE = 1;
    public static final int STATE_PREPARING = 2;
    public static final int STATE_READY = 4;
    public static final int STATE_ENDED = 5;

    public interface Listener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayWhenReadyCommitted();

        void onPlayerError(ExoPlaybackException error);
    }

    public static final class Factory {
        /**
         * rendererCount is ignored in this stub.
         */
        public static ExoPlayer newInstance(int rendererCount) {
            return new ExoPlayer();
        }
    }

    private final MediaPlayer player = new MediaPlayer();
    private final List<Listener> listeners = new ArrayList<>();
    private boolean playWhenReady;
    private int state = STATE_IDLE;

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void prepare(TrackRenderer... renderers) {
        player.setOnPreparedListener(mp -> {
            setState(STATE_READY);
            if (playWhenReady) player.start();
        });
        player.setOnCompletionListener(mp -> setState(STATE_ENDED));
        player.setOnErrorListener((mp, what, extra) -> {
            error("MediaPlayer error " + what + ", " + extra);
            return true;
        });
        try {
            // Only the first renderer's source is opened here, while ExoPlayer prepares every
            // renderer it is given.
            ExtractorSampleSource source = (ExtractorSampleSource) renderers[0].source;
            source.dataSource.open(player, source.uri);
            setState(STATE_PREPARING);
            player.prepareAsync();
        } catch (Exception e) {
            error(String.valueOf(e));
        }
    }

    public void sendMessage(TrackRenderer target, int messageType, Object message) {
        // target is ignored and only MSG_SET_SURFACE is acted on, whereas ExoPlayer delivers every
        // message to the target renderer.
        if (messageType == MediaCodecVideoTrackRenderer.MSG_SET_SURFACE) {
            player.setSurface((Surface) message);
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        if (state == STATE_READY) {
            if (playWhenReady) player.start();
            else player.pause();
        }
        for (Listener listener : new ArrayList<>(listeners)) listener.onPlayWhenReadyCommitted();
    }

    public void stop() {
        if (state >= STATE_READY) player.stop();
        setState(STATE_IDLE);
    }

    public void release() {
        player.release();
        listeners.clear();
    }

    private void setState(int newState) {
        state = newState;
        for (Listener listener : new ArrayList<>(listeners)) listener.onPlayerStateChanged(playWhenReady, state);
    }

    private void error(String message) {
        ExoPlaybackException e = new ExoPlaybackException(message);
        for (Listener listener : new ArrayList<>(listeners)) listener.onPlayerError(e);
    }
}
