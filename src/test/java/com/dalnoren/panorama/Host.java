package com.dalnoren.panorama;

import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.media.MediaPlayer;

import com.dalnoren.example.Example;
import com.dalnoren.panorama.view.PanoramaView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Starts the viewers as the app does and plays the device's part, as the example does. */
public class Host {
    public final List<MediaPlayer> players = new ArrayList<>();

    /** Every source plays for durationMs. */
    public Host(int durationMs) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    public static Intent intent(Class<?> activity, Object... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), activity);
        for (int i = 0; i < extras.length; i += 2) {
            Object value = extras[i + 1];
            if (value instanceof Boolean) intent.putExtra((String) extras[i], (Boolean) value);
            else if (value instanceof android.os.Parcelable[]) intent.putExtra((String) extras[i], (android.os.Parcelable[]) value);
            else intent.putExtra((String) extras[i], (String) value);
        }
        return intent;
    }

    /** PanoramaActivity started, its GL surface created and its loader run. */
    public static ActivityController<PanoramaActivity> flat(Intent intent) {
        ActivityController<PanoramaActivity> controller = Robolectric.buildActivity(PanoramaActivity.class, intent).setup();
        PanoramaView view = view(controller.get());
        view.layout(0, 0, 800, 400);
        Example.Run.surface(view, 800, 400);
        return controller;
    }

    public static PanoramaView view(PanoramaActivity activity) {
        return (PanoramaView) activity.findViewById(R.id.fullscreen_content);
    }

    public MediaPlayer player() {
        return players.get(players.size() - 1);
    }

    /** The flat video prepared and its size reported: it plays. */
    public ActivityController<PanoramaActivity> playing(String url) {
        ActivityController<PanoramaActivity> controller = flat(intent(PanoramaActivity.class, "url", url));
        Example.Run.videoSize(player(), 64, 32);
        return controller;
    }

    /** The rotation vector of a phone held upright facing north, turned left by turn° and tipped down by tip°. */
    public static float[] upright(double turn, double tip) {
        double t = Math.toRadians(turn) / 2, p = Math.toRadians(90 - tip) / 2;
        return new float[]{(float) (Math.cos(t) * Math.sin(p)), (float) (Math.sin(t) * Math.sin(p)),
                (float) (Math.sin(t) * Math.cos(p)), (float) (Math.cos(t) * Math.cos(p))};
    }

    /** Both model-view matrices look at the horizon, the second turned left from the first by degrees. */
    public static void assertTurned(float[] from, float[] to, double degrees) {
        assertEquals(0, from[10], 1e-4f);
        assertEquals(0, to[10], 1e-4f);
        assertEquals(degrees, Math.toDegrees(Math.atan2(-to[6], -to[2]) - Math.atan2(-from[6], -from[2])), 1e-2);
    }

    /** Holds the gaze still for over 3 s, drawing frames. */
    public static void gaze(Runnable frame) {
        frame.run();
        idle(3100);
        frame.run();
        frame.run();
        idle(0);
    }

    public static ShadowSensorManager sensors() {
        return shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
    }

    public static void idle(long ms) {
        Example.Run.idle(ms);
    }

    @SuppressWarnings("unchecked")
    public static <T> T field(Object target, String name) {
        return (T) Example.Run.field(target, name);
    }
}
