/*
 * Plays one media URI full-screen with an ExoPlayer that holds one video and one audio renderer,
 * then closes itself. onCreate builds the chain from the intent's url extra through a data source
 * and an extractor to both renderers, hands them the layout's SurfaceView surface and starts
 * playback. The activity listens to its own player and finishes when playback ends or fails.
 * onPause finishes it as well, so onDestroy is where the player is stopped and released.
 */
package com.dalnoren.rnpanorama;

import android.app.Activity;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;

import com.dalnoren.panorama.R;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;

public class SimplePlayerActivity extends Activity implements  ExoPlayer.Listener {

    ExoPlayer player;
    Handler handler = new Handler();

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Window features must be requested before setContentView, which is why both requests come
        // first.
        this.requestWindowFeature(Window.FEATURE_PROGRESS);

        //full-screen mode
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_simpleplayer);

        try {
            final SurfaceView surfaceView = (SurfaceView) findViewById(R.id.surface_view);

            Uri uri = Uri.parse(getIntent().getExtras().getString("url"));

            // The 2 is the renderer count and matches the video and audio renderers passed to
            // prepare.
            player = ExoPlayer.Factory.newInstance(2);

            Allocator allocator = new DefaultAllocator(5 * 1024 * 1024);

            DefaultUriDataSource dataSource = new DefaultUriDataSource(this, null, "sampleplayer");

            // Both renderers read from this one extractor source, which buffers up to 10 * 1024 *
            // 1024 = 10,485,760 bytes drawn from the allocator.
            SampleSource sampleSource = new ExtractorSampleSource(uri, dataSource, allocator, 10*1024*1024);

            MediaCodecVideoTrackRenderer videoRenderer = new MediaCodecVideoTrackRenderer(this, sampleSource, MediaCodecSelector.DEFAULT, MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
            MediaCodecAudioTrackRenderer audioRenderer = new MediaCodecAudioTrackRenderer(sampleSource, MediaCodecSelector.DEFAULT);

            player.addListener(this);

            player.prepare(videoRenderer, audioRenderer);

            // hand the surface to the video renderer
            player.sendMessage(videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, surfaceView.getHolder().getSurface());
            player.setPlayWhenReady(true);


        } catch(Throwable e){}
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ///stop the player
        try{ player.stop(); } catch(Throwable e){}
        // Each call has its own try block, so release still runs if stop throws, including when
        // player is null because setup in onCreate threw.
        try{ player.release(); } catch(Throwable e){}
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the foreground ends the activity instead of pausing playback, which leads to
        // onDestroy releasing the player.
        finish();
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        Log.d("Player", "playWhenReady: "+playWhenReady+" playbackState: "+playbackState);

        //exit if player finished playing video
        if(playbackState == ExoPlayer.STATE_ENDED){

            //exit on ui thread
            handler.post(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }
    }

    @Override
    public void onPlayWhenReadyCommitted() {

    }

    @Override
    public void onPlayerError(ExoPlaybackException e) {
        // Any playback error closes the player screen directly from this callback.
        finish();
    }
}
