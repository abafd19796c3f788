/*
 * Renders the controls from a MediaPlayerControl, reading its state afresh on every update. While
 * the view is shown, a handler reruns update every 500 ms until hide() or release().
 * setMediaPlayer and setAnchorView must both be called before show(), which otherwise does
 * nothing; update() also depends on the buttons that setAnchorView finds. Every touch on the view
 * first runs the show runnable, if one was set.
 */
package com.dalnoren.panorama.view;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalnoren.panorama.R;

import java.util.Locale;

/**
 * Media controls laid over the bottom of an anchor view: play/pause, rewind, forward, a seek bar,
 * the current time and the duration, and a full-screen button. Hidden until show().
 */
public class MediaControllerView extends FrameLayout {

    public interface MediaPlayerControl {
        void start();

        void pause();

        int getDuration();

        int getCurrentPosition();

        void seekTo(int pos);

        boolean isPlaying();

        int getBufferPercentage();

        boolean canPause();

        boolean canSeekBackward();

        boolean canSeekForward();

        boolean isFullScreen();

        void toggleFullScreen();
    }

    /**
     * Rewind and forward move 5000 ms, clamped to the media.
     */
    private static final int SEEK_STEP_MS = 5000;
    private static final int UPDATE_INTERVAL_MS = 500;

    private MediaPlayerControl player;
    private Runnable showRunnable;
    /**
     * A Handler built with no looper argument binds to the constructing thread's looper, so this
     * view must be created on a thread that has one.
     */
    private final Handler handler = new Handler();
    private Button pauseButton, rewindButton, forwardButton, fullScreenButton;
    private SeekBar progress;
    private TextView currentTime, endTime;

    /**
     * Reposts itself after each run, forming one chain that only hide() or release() removes.
     */
    private final Runnable updater = new Runnable() {
        @Override
        public void run() {
            update();
            handler.postDelayed(this, UPDATE_INTERVAL_MS);
        }
    };

    public MediaControllerView(Context context) {
        super(context);
        setVisibility(GONE);
    }

    public void setShowRunnable(Runnable showRunnable) {
        this.showRunnable = showRunnable;
    }

    public void setMediaPlayer(MediaPlayerControl player) {
        this.player = player;
    }

    /**
     * Lays the controls over the bottom of the anchor, still hidden.
     */
    public void setAnchorView(ViewGroup anchor) {
        // addView throws if the view still has a parent, so a second call first detaches it from
        // the old anchor.
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        // Clears the previous inflation so repeated calls do not stack a second set of controls.
        removeAllViews();
        LayoutInflater.from(getContext()).inflate(R.layout.media_controller, this);

        pauseButton = (Button) findViewById(R.id.pause);
        rewindButton = (Button) findViewById(R.id.rew);
        forwardButton = (Button) findViewById(R.id.ffwd);
        fullScreenButton = (Button) findViewById(R.id.fullscreen);
        progress = (SeekBar) findViewById(R.id.mediacontroller_progress);
        currentTime = (TextView) findViewById(R.id.time_current);
        endTime = (TextView) findViewById(R.id.time);

        // The action follows the current state: a click while playing pauses, otherwise it starts;
        // the label is then refreshed.
        pauseButton.setOnClickListener(v -> {
            if (player.isPlaying()) {
                player.pause();
            } else {
                player.start();
            }
            update();
        });
        rewindButton.setOnClickListener(v -> seek(player.getCurrentPosition() - SEEK_STEP_MS));
        forwardButton.setOnClickListener(v -> seek(player.getCurrentPosition() + SEEK_STEP_MS));
        fullScreenButton.setOnClickListener(v -> {
            player.toggleFullScreen();
            update();
        });
        // Progress is counted in thousandths of the duration.
        progress.setMax(1000);
        progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                // update() moves the bar with fromUser false, so only user drags seek.
                if (fromUser) {
                    // Value 250 of a 3000 ms duration seeks to 750 ms; multiplying as long avoids
                    // int overflow once the duration passes about 2,147,483 ms.
                    seek((int) ((long) player.getDuration() * value / 1000));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Full width, its own height, pinned to the anchor's bottom edge.
        anchor.addView(this, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM));
    }

    public void show() {
        if (player != null && getParent() != null) {
            setVisibility(VISIBLE);
            // Removing the pending run first keeps repeated show() calls from starting a second
            // update chain.
            handler.removeCallbacks(updater);
            updater.run();
        }
    }

    public void hide() {
        setVisibility(GONE);
        handler.removeCallbacks(updater);
    }

    public void release() {
        hide();
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Runs before the children get the event, so any touch on the controls triggers it.
        if (showRunnable != null) {
            showRunnable.run();
        }
        return super.dispatchTouchEvent(event);
    }

    private void seek(int position) {
        // Clamps to 0..duration: forward at 2000 ms of a 3000 ms media asks for 7000 ms and seeks
        // to 3000 ms, and rewind at 3000 ms goes to 0.
        player.seekTo(Math.max(0, Math.min(position, player.getDuration())));
        update();
    }

    private void update() {
        int position = player.getCurrentPosition();
        int duration = player.getDuration();
        pauseButton.setText(player.isPlaying() ? R.string.pause : R.string.play);
        pauseButton.setEnabled(player.canPause());
        rewindButton.setEnabled(player.canSeekBackward());
        forwardButton.setEnabled(player.canSeekForward());
        fullScreenButton.setSelected(player.isFullScreen());
        // Position 1500 of 3000 ms gives 500; a zero duration gives 0 instead of dividing by zero.
        progress.setProgress(duration > 0 ? (int) (1000L * position / duration) : 0);
        // Buffer percent times 10 puts it on the bar's 0..1000 scale.
        progress.setSecondaryProgress(player.getBufferPercentage() * 10);
        currentTime.setText(formatTime(position));
        endTime.setText(formatTime(duration));
    }

    private static String formatTime(int ms) {
        // Truncates to whole seconds: 3,725,000 ms gives "1:02:05" and 65,000 ms gives "1:05".
        // Locale.US keeps the digits ASCII.
        int seconds = ms / 1000;
        int hours = seconds / 3600;
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
