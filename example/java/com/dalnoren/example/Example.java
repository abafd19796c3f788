/*
 * Runs one Robolectric test as a plain program and drives a panorama bridge module the way a React
 * Native app would, through three launches in turn: a flat image, a side-by-side VR video and a
 * simple player. Each launch records an intent on the host activity, and the test builds the
 * target activity from that intent. The shared players list is filled as MediaPlayers are
 * constructed, so its last element is always the player of the activity just launched. A surface
 * must be created before a frame is drawn, and the video size must be reported before drawing a VR
 * frame.
 */
package com.dalnoren.example;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.os.Looper;

import com.dalnoren.panorama.PanoramaActivity;
import com.dalnoren.panorama.PanoramaActivityVR;
import com.dalnoren.panorama.R;
import com.dalnoren.panorama.view.PanoramaView;
import com.dalnoren.rnpanorama.PanoramaModule;
import com.dalnoren.rnpanorama.PanoramaPackage;
import com.dalnoren.rnpanorama.SimplePlayerActivity;
import com.facebook.react.bridge.ReactApplicationContext;
import com.google.vrtoolkit.cardboard.CardboardView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the library as a React Native app would, with Robolectric as the Android host: the host's
 * part (activity, bridge, sensors, media framework, GL thread) is done here, the rest is the
 * library's own code. Run with: mvn -B test-compile exec:exec
 */
public class Example {

    public static void main(String[] args) {
        // Run's own runner is Robolectric, so Android classes resolve even though this entry point
        // is started from a plain JVM.
        Result result = JUnitCore.runClasses(Run.class);
        result.getFailures().forEach(f -> System.out.println("FAILED: " + f.getTrace()));
        // The exit status is 0 only when every test passed, so a build step that runs this program
        // sees failures.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        /**
         * Filled in construction order by the create listener below, so the last element is the
         * newest player.
         */
        final List<MediaPlayer> players = new ArrayList<>();

        @Test
        public void run() {
            Context app = RuntimeEnvironment.getApplication();
            SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
            // Registering the sensor types in the shadow SensorManager makes getDefaultSensor
            // return a sensor for them instead of null.
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
            // The device's media framework: every source plays for 3 s.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
            // Records every MediaPlayer as it is built, including those the library creates
            // internally, so the test can reach and drive them.
            ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

            // setup() takes the activity through create, start and resume; launches made by the
            // module are then read back from this activity's shadow.
            Activity host = Robolectric.buildActivity(Activity.class).setup().get();
            ReactApplicationContext reactContext = new ReactApplicationContext(app);
            reactContext.onResume(host);

            // The cast assumes the package lists the panorama module first.
            PanoramaModule module = (PanoramaModule) new PanoramaPackage().createNativeModules(reactContext).get(0);
            System.out.println("module " + module.getName() + ", constants " + module.getConstants());

            module.launchPanorama(new MapReadable("url", "file:///android_asset/panorama.jpg", "title", "Sky"));
            Intent intent = shadowOf(host).getNextStartedActivity();
            System.out.println("launchPanorama(image) started " + intent.getComponent().getShortClassName() + " " + intent.getExtras());
            // setup() brings the activity to resumed before the surface is created and a frame is
            // drawn.
            ActivityController<PanoramaActivity> flat = Robolectric.buildActivity(PanoramaActivity.class, intent).setup();
            PanoramaView view = (PanoramaView) flat.get().findViewById(R.id.fullscreen_content);
            surface(view, 800, 480);
            // A null GL10 is passed, so only code that ignores that argument runs here.
            view.onDrawFrame(null);
            // Reads the private renderer held in the view's player field, then that renderer's
            // imageTexture, both by reflection.
            System.out.println("  image drawn on the sphere, texture " + field(field(view, "player"), "imageTexture"));
            flat.pause().stop();
            System.out.println("  stopped, finishing: " + flat.get().isFinishing());

            module.launchPanorama(new MapReadable("video_url", "file:///android_asset/sample.mp4",
                    "vrModeEnabled", true, "format", "SBS"));
            intent = shadowOf(host).getNextStartedActivity();
            System.out.println("launchPanorama(video, VR) started " + intent.getComponent().getShortClassName() + " " + intent.getExtras());
            ActivityController<PanoramaActivityVR> vr = Robolectric.buildActivity(PanoramaActivityVR.class, intent).setup();
            CardboardView cardboard = (CardboardView) vr.get().findViewById(R.id.cardboard_view);
            surface(cardboard, 1600, 800);
            // The VR activity created its player during setup, so it is the newest entry in the
            // list.
            MediaPlayer player = players.get(players.size() - 1);
            // Reports 3840x1920 through the player's registered listener.
            videoSize(player, 3840, 1920);
            cardboard.onDrawFrame(null);
            System.out.println("  video playing: " + player.isPlaying());
            // 3100 ms is past the 3000 ms every source plays for, so the completion callback fires
            // during this idle.
            idle(3100);
            System.out.println("  video ended, finishing: " + vr.get().isFinishing());
            vr.pause().stop().destroy();

            module.launchSimplePlayer(new MapReadable("url", "sample.mp4"));
            intent = shadowOf(host).getNextStartedActivity();
            System.out.println("launchSimplePlayer started " + intent.getComponent().getShortClassName() + " " + intent.getExtras());
            ActivityController<SimplePlayerActivity> simple = Robolectric.buildActivity(SimplePlayerActivity.class, intent).setup();
            // idle(0) runs main-looper tasks already due, such as the asynchronous prepare
            // finishing.
            idle(0);
            System.out.println("  playing: " + players.get(players.size() - 1).isPlaying());
            idle(3100);
            System.out.println("  video ended, finishing: " + simple.get().isFinishing());
            simple.pause().stop().destroy();
        }

        /**
         * Returns the named field of target by reflection, private fields included.
         */
        public static Object field(Object target, String name) {
            return ReflectionHelpers.getField(target, name);
        }

        /** The GL thread creates the view's surface at the given size. */
        public static void surface(GLSurfaceView.Renderer view, int width, int height) {
            // Calls the renderer callbacks directly on the test thread; the GL and config
            // arguments are null.
            view.onSurfaceCreated(null, null);
            view.onSurfaceChanged(null, width, height);
            // Runs tasks those callbacks posted to the main looper.
            idle(0);
        }

        public static void idle(long ms) {
            // Advances the paused main looper's clock by ms, running every task due within that
            // span; 0 runs only tasks already due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        }

        /** The media framework reports the video size, as a device does once it has decoded a frame. */
        public static void videoSize(MediaPlayer player, int width, int height) {
            // Reads the listener that setOnVideoSizeChangedListener stored; if none was set,
            // calling it throws a NullPointerException.
            MediaPlayer.OnVideoSizeChangedListener listener = ReflectionHelpers.getField(player, "mOnVideoSizeChangedListener");
            listener.onVideoSizeChanged(player, width, height);
        }
    }
}
