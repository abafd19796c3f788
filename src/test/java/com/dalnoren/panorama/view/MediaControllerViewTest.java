/*
 * Checks the media controls of the flat viewer. Each test starts from setUp, which makes the
 * activity play sample.mp4, moves time one second, and taps the activity's view so the controls
 * appear. Host.idle moves time forward so that hide timers and progress updates run.
 */
package com.dalnoren.panorama.view;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalnoren.panorama.Host;
import com.dalnoren.panorama.PanoramaActivity;
import com.dalnoren.panorama.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MediaControllerViewTest {
    final Host host = new Host(10000);
    PanoramaActivity activity;
    MediaControllerView controls;

    @Before
    public void setUp() {
        activity = host.playing("sample.mp4").get();
        controls = Host.field(activity, "mediaController");
        Host.idle(1000);
        Host.view(activity).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    @Test
    public void touchShowsControlsThatHideAfter3s() {
        assertEquals(View.VISIBLE, controls.getVisibility());
        assertSame(activity.findViewById(R.id.anchor_layout), controls.getParent());
        // A touch at 2.9 s restarts the 3-second hide timer: 2.9 s later the controls are still
        // shown, and 0.2 s more, 3.1 s after the touch, hides them.
        Host.idle(2900);
        controls.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        Host.idle(2900);
        assertEquals(View.VISIBLE, controls.getVisibility());
        Host.idle(200);
        assertEquals(View.GONE, controls.getVisibility());
    }

    @Test
    public void playPauseButtonPausesAndResumes() {
        Button button = (Button) controls.findViewById(R.id.pause);
        // The label follows the state, showing Pause while playing and Play while paused.
        assertEquals("Pause", button.getText().toString());
        button.performClick();
        assertFalse(host.player().isPlaying());
        assertEquals("Play", button.getText().toString());
        button.performClick();
        assertTrue(host.player().isPlaying());
    }

    @Test
    public void seekBarSeeksAndTimesFollowPlayback() {
        TextView current = (TextView) controls.findViewById(R.id.time_current);
        // The current time reads 0:01 after setUp's one second, against a total of 0:10.
        assertEquals("0:01", current.getText().toString());
        assertEquals("0:10", ((TextView) controls.findViewById(R.id.time)).getText().toString());
        SeekBar bar = (SeekBar) controls.findViewById(R.id.mediacontroller_progress);
        // Progress 700 seeks to 7000 ms, so the bar's range of 1000 maps onto the 10 s length at
        // 10 ms per step; 500 ms of playback later the bar shows 750.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 700, true);
        Host.idle(0);
        assertEquals(7000, host.player().getCurrentPosition());
        Host.idle(500);
        assertEquals(750, bar.getProgress());
        assertEquals("0:07", current.getText().toString());
    }
}
