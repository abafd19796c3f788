package com.dalnoren.panorama;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;

import com.dalnoren.example.Example;
import com.dalnoren.panorama.view.PanoramaRenderer;
import com.google.vrtoolkit.cardboard.CardboardView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PanoramaActivityVRTest {
    final Host host = new Host(2000);
    final Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
    ActivityController<PanoramaActivityVR> controller;
    CardboardView cardboard;
    PanoramaRenderer renderer;

    @Before
    public void setUp() {
        sensors().addSensor(rotation);
        controller = Robolectric.buildActivity(PanoramaActivityVR.class,
                Host.intent(PanoramaActivityVR.class, "url", "sample.mp4", "isS3D", true, "isSideBySide", true)).setup();
        cardboard = (CardboardView) controller.get().findViewById(R.id.cardboard_view);
        renderer = Host.field(controller.get(), "renderer");
        cardboard.onSurfaceCreated(null, null);
        cardboard.onSurfaceChanged(null, 1600, 800);
        Host.idle(0);
        Example.Run.videoSize(host.player(), 64, 32);
        cardboard.onDrawFrame(null);
    }

    static org.robolectric.shadows.ShadowSensorManager sensors() {
        return shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
    }

    @Test
    public void playsBothEyesFollowsHeadShowsBufferingAndClosesAtEnd() {
        assertTrue(host.player().isPlaying());
        assertEquals(0.5f, ((float[]) Host.field(renderer, "adjustedTexMatrix"))[12], 1e-6f);

        float[] headView = Host.field(controller.get(), "headView");
        assertEquals(-1f, headView[6], 1e-6f);
        sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, new float[]{0.3826834f, 0, 0, 0.9238795f}).build());
        cardboard.onDrawFrame(null);
        assertEquals(-0.7071f, headView[6], 1e-3f);

        Object overlay = Host.field(renderer, "overlay");
        shadowOf(host.player()).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        assertEquals(true, Host.field(overlay, "flipped"));
        renderer.onFrameAvailable(renderer.getSurfaceTexture());
        cardboard.onDrawFrame(null);
        Host.idle(0);
        assertEquals(false, Host.field(overlay, "flipped"));

        Host.idle(2100);
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void stopReleasesPlayerAndFinishes() {
        controller.pause().stop();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(host.player()).getState());
        assertTrue(controller.get().isFinishing());
        assertTrue(sensors().getListeners().isEmpty());
    }
}
