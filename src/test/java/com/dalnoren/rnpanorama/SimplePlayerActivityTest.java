/*
 * Robolectric tests for SimplePlayerActivity, opened with a url extra naming a bundled asset: it
 * must play full screen, finish once playback time runs out and release its player, and also
 * finish on a player error or on pause.
 */
package com.dalnoren.rnpanorama;

import android.view.WindowManager;

import com.dalnoren.panorama.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SimplePlayerActivityTest {
    final Host host = new Host(1000);
    ActivityController<SimplePlayerActivity> controller;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so the player has already
        // been asked to play when each test begins.
        controller = Robolectric.buildActivity(SimplePlayerActivity.class,
                Host.intent(SimplePlayerActivity.class, "url", "file:///android_asset/sample.mp4")).setup();
        Host.idle(0);
    }

    @Test
    public void playsFullScreenAndClosesAtEnd() {
        assertTrue(host.player().isPlaying());
        assertNotEquals(0, controller.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Host.idle(1100);
        assertTrue(controller.get().isFinishing());
        // END is the MediaPlayer state after release(), so tearing the activity down must release
        // the player.
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(host.player()).getState());
    }

    @Test
    public void closesOnPlayerError() {
        shadowOf(host.player()).invokeErrorListener(1, 0);
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void closesOnPause() {
        controller.pause();
        assertTrue(controller.get().isFinishing());
    }
}
