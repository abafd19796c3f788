/*
 * Tests video playback in PanoramaActivity under Robolectric, with a Host whose static media
 * settings give every source 3000 ms. The Host's create listener records each MediaPlayer, and
 * host.player() is the newest one, belonging to the activity just built. Host.playing builds the
 * flat activity and reports a video size so playback starts. Timing is driven by advancing the
 * main looper's clock with Host.idle.
 */
package com.dalnoren.mediaplayer;

import android.media.MediaPlayer;
import android.net.Uri;

import com.dalnoren.panorama.Host;
import com.dalnoren.panorama.PanoramaActivity;
import com.dalnoren.panorama.view.PanoramaRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {
    /**
     * An instance field, so it is built before each test body and its create listener catches
     * every player that test makes.
     */
    final Host host = new Host(3000);

    @Test
    public void assetVideoPlaysOnceSizeIsKnownAndClosesAtEnd() {
        PanoramaActivity activity = Host.flat(Host.intent(PanoramaActivity.class, "url", "file:///android_asset/sample.mp4")).get();
        // The player is prepared but does not start until a video size is reported.
        assertTrue(shadowOf(host.player()).isPrepared());
        assertFalse(host.player().isPlaying());
        com.dalnoren.example.Example.Run.videoSize(host.player(), 64, 32);
        assertTrue(host.player().isPlaying());
        // Advancing 1000 ms moves the playback position to exactly 1000.
        Host.idle(1000);
        assertEquals(1000, activity.getCurrentPosition());
        assertEquals(3000, activity.getDuration());
        // 1000 + 2100 = 3100 ms passes the 3000 ms duration, so completion fires and the activity
        // finishes.
        Host.idle(2100);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pauseThenPlayResumesAndEndRestartsFromStart() {
        PanoramaActivity activity = host.playing("sample.mp4").get();
        Host.idle(1000);
        // Paused at 1000 ms; the next 1000 ms of idling leaves the position unchanged.
        activity.pause();
        Host.idle(1000);
        assertFalse(host.player().isPlaying());
        activity.start();
        assertTrue(activity.isPlaying());
        assertEquals(1000, host.player().getCurrentPosition());
        // 1000 + 2100 passes the end, so playback stops, and the next start plays again from 0 ms.
        Host.idle(2100);
        assertFalse(host.player().isPlaying());
        activity.start();
        assertTrue(host.player().isPlaying());
        assertEquals(0, host.player().getCurrentPosition());
    }

    @Test
    public void httpUrlAndPlainAssetNameAreSetAndMissingAssetLeavesPlayerUnconfigured() throws Exception {
        String url = "http://localhost/video.mp4";
        Host.flat(Host.intent(PanoramaActivity.class, "url", url));
        assertEquals(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(url)),
                shadowOf(host.player()).getDataSource());

        // Turns a file-descriptor source into a string with its offset, so an asset source can be
        // compared by its offset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        host.playing("sample.mp4");
        long offset = RuntimeEnvironment.getApplication().getAssets().openFd("sample.mp4").getStartOffset();
        assertEquals(DataSource.toDataSource("asset at " + offset), shadowOf(host.player()).getDataSource());

        // A missing asset leaves the new player IDLE with no source, and the activity stays open.
        PanoramaActivity activity = Host.flat(Host.intent(PanoramaActivity.class, "url", "file:///android_asset/missing.mp4")).get();
        assertNull(shadowOf(host.player()).getDataSource());
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(host.player()).getState());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void bufferingShowsLoadingOverlay() {
        PanoramaActivity activity = host.playing("sample.mp4").get();
        Object overlay = Host.field(Host.field(Host.view(activity), "player"), "overlay");
        // A buffering-start info event turns the overlay on and buffering-end turns it off.
        shadowOf(host.player()).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        assertEquals(true, Host.field(overlay, "overlayEnabled"));
        shadowOf(host.player()).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
        assertEquals(false, Host.field(overlay, "overlayEnabled"));
    }

    /** u' = m[0] u + m[12], v' = m[5] v + m[13] for each eye. */
    static float[] eyeTexture(boolean isS3D, boolean swapEyes, boolean sideBySide, boolean eye) {
        // Each call builds a new Host and activity, so the five cases do not share a renderer.
        PanoramaActivity activity = new Host(3000).playing("sample.mp4").get();
        PanoramaRenderer renderer = Host.field(Host.view(activity), "player");
        renderer.setStereoMode(isS3D, swapEyes, sideBySide);
        float[] identity = new float[16];
        android.opengl.Matrix.setIdentityM(identity, 0);
        // With identity view and projection matrices only the texture mapping varies; m[0] and
        // m[12] are u's scale and offset and m[5] and m[13] are v's in the column-major matrix.
        renderer.onDrawFrame(identity, identity, eye);
        float[] m = Host.field(renderer, "adjustedTexMatrix");
        return new float[]{m[0], m[12], m[5], m[13]};
    }

    @Test
    public void stereoEyesSampleTheirHalf() {
        // Mono keeps u and flips v to 1 - v. Side by side halves u: eye true reads 0..0.5 and eye
        // false 0.5..1. With swapEyes and not side by side, v is halved: eye true maps to 1 - 0.5v
        // (0.5..1) and eye false to 0.5 - 0.5v (0..0.5).
        assertArrayEquals(new float[]{1, 0, -1, 1}, eyeTexture(false, false, false, true), 1e-6f);
        assertArrayEquals(new float[]{0.5f, 0, -1, 1}, eyeTexture(true, false, true, true), 1e-6f);
        assertArrayEquals(new float[]{0.5f, 0.5f, -1, 1}, eyeTexture(true, false, true, false), 1e-6f);
        assertArrayEquals(new float[]{1, 0, -0.5f, 1}, eyeTexture(true, true, false, true), 1e-6f);
        assertArrayEquals(new float[]{1, 0, -0.5f, 0.5f}, eyeTexture(true, true, false, false), 1e-6f);
    }
}
