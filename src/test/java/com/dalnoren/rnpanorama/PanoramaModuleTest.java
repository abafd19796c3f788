/*
 * Checks the React Native module that launches the panorama viewers. setUp makes a plain activity
 * the current one of a ReactApplicationContext and takes the only module that PanoramaPackage
 * creates. launch passes key-value pairs as a map and returns the next activity the host started,
 * or null. Each test shapes device support by adding a gyroscope or video codecs to Robolectric's
 * shadow lists before getConstants is read. The VR launch tests call getConstants before
 * launching.
 */
package com.dalnoren.rnpanorama;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Sensor;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;

import com.dalnoren.example.MapReadable;
import com.dalnoren.panorama.Host;
import com.dalnoren.panorama.PanoramaActivity;
import com.dalnoren.panorama.PanoramaActivityVR;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSensor;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PanoramaModuleTest {
    Activity host;
    PanoramaModule module;

    @Before
    public void setUp() {
        // Static, so it is set again before each test; vrAskedButUnsupportedStartsFlatViewer shows
        // that reading constants without a gyroscope still leads to the flat viewer.
        PanoramaModule.supportsCardboard = true;
        host = Robolectric.buildActivity(Activity.class).setup().get();
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        // Resuming with host makes it the context's current activity, and getNextStartedActivity
        // is then read from host.
        context.onResume(host);
        List<NativeModule> modules = new PanoramaPackage().createNativeModules(context);
        assertEquals(1, modules.size());
        module = (PanoramaModule) modules.get(0);
    }

    static void addGyroscope() {
        Host.sensors().addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
    }

    /**
     * Registers one codec for type that reports 3840 by 2160 at AVC High profile, level 5.2; the
     * encoder flag is set on both the info and its capabilities.
     */
    static void addDecoder(String type, boolean encoder) {
        CodecProfileLevel level = new CodecProfileLevel();
        level.profile = CodecProfileLevel.AVCProfileHigh;
        level.level = CodecProfileLevel.AVCLevel52;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("codec." + type).setIsEncoder(encoder)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(type, 3840, 2160)).setIsEncoder(encoder)
                        .setProfileLevels(new CodecProfileLevel[]{level}).setColorFormats(new int[]{0x7f420888}).build())
                .build());
    }

    /**
     * Gives null when the module started nothing.
     */
    Intent launch(Object... keysAndValues) {
        module.launchPanorama(new MapReadable(keysAndValues));
        return shadowOf(host).getNextStartedActivity();
    }

    @Test
    public void packageRegistersWEPanoramaOnly() {
        PanoramaPackage reactPackage = new PanoramaPackage();
        assertEquals("WEPanorama", module.getName());
        assertTrue(reactPackage.createJSModules().isEmpty());
        assertTrue(reactPackage.createViewManagers(null).isEmpty());
    }

    @Test
    public void constantsOnAPhoneWithGyroscopeAnd4kDecoder() {
        // An HEVC decoder at 4K counts as 4K support, and a gyroscope on the default phone
        // configuration means cardboard is supported.
        addGyroscope();
        addDecoder("video/hevc", false);
        Map<String, Object> constants = module.getConstants();
        assertEquals(true, constants.get("Supports4KVideo"));
        assertEquals(true, constants.get("SupportsCardboard"));
    }

    @Test
    public void constantsWithout4kDecoderOrGyroscope() {
        // An AVC encoder does not count and neither does a VP9 decoder, so 4K is false; with no
        // gyroscope, cardboard is false.
        addDecoder("video/avc", true);
        addDecoder("video/x-vnd.on2.vp9", false);
        Map<String, Object> constants = module.getConstants();
        assertEquals(false, constants.get("Supports4KVideo"));
        assertEquals(false, constants.get("SupportsCardboard"));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletDoesNotSupportCardboard() {
        // The sw600dp qualifier makes this a tablet, and cardboard stays off even with a
        // gyroscope.
        addGyroscope();
        assertEquals(false, module.getConstants().get("SupportsCardboard"));
    }

    @Test
    public void launchPanoramaPutsExtrasAndStartsFlatViewer() {
        // video_url takes precedence over url for the url extra; title and dismissWhenFinished are
        // passed on, isS3D is false when no format is given, and dismissWhenFinished defaults to
        // true when it is missing.
        Intent intent = launch("url", "a.jpg", "video_url", "b.mp4", "title", "T", "dismissWhenFinished", false);
        assertEquals(PanoramaActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("b.mp4", intent.getStringExtra("url"));
        assertEquals("T", intent.getStringExtra("title"));
        assertFalse(intent.getBooleanExtra("dismissWhenFinished", true));
        assertFalse(intent.getBooleanExtra("isS3D", true));
        assertTrue(launch("url", "a.jpg").getBooleanExtra("dismissWhenFinished", false));
    }

    @Test
    public void formatsSetStereoExtras() {
        // Each row gives a format, then the expected isS3D, swapEyes and isSideBySide: sbs_rl sets
        // all three, BT only swapEyes, S3D only isS3D, and LR both isS3D and isSideBySide.
        String[][] cases = {{"sbs_rl", "true", "true", "true"}, {"BT", "false", "true", "false"},
                {"S3D", "true", "false", "false"}, {"LR", "true", "false", "true"}};
        for (String[] c : cases) {
            Intent intent = launch("url", "a.mp4", "format", c[0]);
            assertEquals(c[0], Boolean.parseBoolean(c[1]), intent.getBooleanExtra("isS3D", false));
            assertEquals(c[0], Boolean.parseBoolean(c[2]), intent.getBooleanExtra("swapEyes", false));
            assertEquals(c[0], Boolean.parseBoolean(c[3]), intent.getBooleanExtra("isSideBySide", false));
        }
    }

    @Test
    public void vrViewerOnlyWhenAskedAndSupported() {
        addGyroscope();
        // Constants are read first so the module has checked the sensors before it chooses an
        // activity.
        module.getConstants();
        assertEquals(PanoramaActivityVR.class.getName(), launch("url", "a.mp4", "vrModeEnabled", true).getComponent().getClassName());
        assertEquals(PanoramaActivity.class.getName(), launch("url", "a.mp4", "vrModeEnabled", false).getComponent().getClassName());
    }

    @Test
    public void vrAskedButUnsupportedStartsFlatViewer() {
        module.getConstants();
        assertEquals(PanoramaActivity.class.getName(), launch("url", "a.mp4", "vrModeEnabled", true).getComponent().getClassName());
    }

    @Test
    public void nothingStartsWithoutUrl() {
        // Without a url, neither launch method starts an activity.
        assertNull(launch("title", "T"));
        module.launchSimplePlayer(new MapReadable());
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void launchSimplePlayerStartsPlayerOnAsset() {
        module.launchSimplePlayer(new MapReadable("url", "sample.mp4"));
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(SimplePlayerActivity.class.getName(), intent.getComponent().getClassName());
        // A bare file name becomes an android_asset URL.
        assertEquals("file:///android_asset/sample.mp4", intent.getStringExtra("url"));
    }
}
