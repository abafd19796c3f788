/*
 * Drives the stereo viewer activity through Robolectric by pushing sensor events and calling
 * onDrawFrame by hand, because head poses and frames only advance when the test sends them. start
 * first adds a rotation-vector sensor. It then builds and sets up the activity with intent extras,
 * keeps its cardboard view and its private renderer, and gives the view a 1600 by 800 surface.
 * startVideo follows the same order, sizes the player after setup, and draws one frame before any
 * test reads renderer state.
 */
package com.dalnoren.panorama;

import android.hardware.Sensor;
import android.media.MediaPlayer;
import android.os.Parcelable;
import android.view.Surface;

import com.dalnoren.example.Example;
import com.dalnoren.panorama.model.MenuItem$$Parcelable;
import com.dalnoren.panorama.view.PanoramaRenderer;
import com.google.vrtoolkit.cardboard.CardboardView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PanoramaActivityVRTest {
    final Host host = new Host(2000);
    /**
     * Added to the sensor manager in start before setup, so the sensor exists when the activity is
     * built; stopReleasesPlayerAndFinishes later checks that no listener is left on the sensor
     * manager.
     */
    final Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
    ActivityController<PanoramaActivityVR> controller;
    CardboardView cardboard;
    PanoramaRenderer renderer;

    void start(Object... extras) {
        Host.sensors().addSensor(rotation);
        controller = Robolectric.buildActivity(PanoramaActivityVR.class, Host.intent(PanoramaActivityVR.class, extras)).setup();
        cardboard = (CardboardView) controller.get().findViewById(R.id.cardboard_view);
        renderer = Host.field(controller.get(), "renderer");
        Example.Run.surface(cardboard, 1600, 800);
    }

    void startVideo() {
        // Extras go in as alternating keys and values; isS3D together with isSideBySide asks for
        // side-by-side stereo, which the test then sees in the texture matrix.
        start("url", "sample.mp4", "isS3D", true, "isSideBySide", true);
        Example.Run.videoSize(host.player(), 64, 32);
        cardboard.onDrawFrame(null);
    }

    /** Holds the head in pose for over 3 s, drawing frames. */
    void gaze(float[] pose) {
        Host.sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, pose).build());
        Host.gaze(() -> cardboard.onDrawFrame(null));
    }

    @Test
    public void playsBothEyesFollowsHeadShowsBufferingAndClosesAtEnd() {
        startVideo();
        assertTrue(host.player().isPlaying());
        // Index 12 of a column-major 4x4 matrix is the x translation, so 0.5 means the texture is
        // shifted by half its width, the offset of one half of a side-by-side frame.
        assertEquals(0.5f, ((float[]) Host.field(renderer, "adjustedTexMatrix"))[12], 1e-6f);

        Host.sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, Host.upright(0, 0)).build());
        cardboard.onDrawFrame(null);
        // Cloned so the reference pose cannot change with later frames if the activity writes into
        // the same array.
        float[] north = ((float[]) Host.field(controller.get(), "headView")).clone();
        Host.sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, Host.upright(30, 0)).build());
        cardboard.onDrawFrame(null);
        // Changing the pose from upright(0, 0) to upright(30, 0) must turn the head view by 30
        // degrees from the stored pose.
        Host.assertTurned(north, Host.field(controller.get(), "headView"), 30);

        // Held in landscape, its top to the left, the screen's axes are those of the upright phone.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        // With the display rotated, this reading must give back the stored head view, so the
        // activity has to take the display rotation into account.
        Host.sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, new float[]{0.5f, -0.5f, 0.5f, 0.5f}).build());
        cardboard.onDrawFrame(null);
        assertArrayEquals(north, Host.field(controller.get(), "headView"), 1e-4f);

        Object overlay = Host.field(renderer, "overlay");
        // Buffering start turns the overlay on; it only turns off once a new frame is available,
        // has been drawn and queued work has run.
        shadowOf(host.player()).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        assertEquals(true, Host.field(overlay, "overlayEnabled"));
        renderer.onFrameAvailable(renderer.getSurfaceTexture());
        cardboard.onDrawFrame(null);
        Host.idle(0);
        assertEquals(false, Host.field(overlay, "overlayEnabled"));

        // After more time passes, playback ends and the activity finishes itself.
        Host.idle(2100);
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void stopReleasesPlayerAndFinishes() {
        startVideo();
        // Pausing and stopping must put the player in END, finish the activity and leave no sensor
        // listener registered.
        controller.pause().stop();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(host.player()).getState());
        assertTrue(controller.get().isFinishing());
        assertTrue(Host.sensors().getListeners().isEmpty());
    }

    @Test
    public void gazeOnCloseButtonGoesBackToMenu() {
        // The url menu: opens the menu, and the items travel as their generated Parcelable
        // wrappers in the extras.
        start("url", "menu:", "menuItems", new Parcelable[]{
                new MenuItem$$Parcelable(PanoramaActivityTest.item(0, "file:///android_asset/panorama.jpg")),
                new MenuItem$$Parcelable(PanoramaActivityTest.item(1, "sample.mp4"))});
        // Gazing straight ahead selects the first item and loads its url; gazing at upright(0, 90)
        // hits the close button, and the url goes back to menu:.
        gaze(Host.upright(0, 0));
        assertEquals("file:///android_asset/panorama.jpg", Host.field(controller.get(), "url"));
        gaze(Host.upright(0, 90));
        assertEquals("menu:", Host.field(controller.get(), "url"));
    }
}
