/*
 * Cardboard stereo player. It takes the same intent extras as the flat player but drives a
 * PanoramaRenderer through CardboardView callbacks. onCreate builds the renderer and registers
 * this activity as the stereo renderer. onSurfaceCreated sets up GL state, initialises the
 * renderer and triggers loading. Each frame, onNewFrame derives the head matrix and onDrawEye then
 * draws once per eye. Loading goes through a handler-posted loader that sets the source and a
 * state listener. Play itself is started from onNewFrame once the renderer reports the video
 * ready. The "menu:" marker and the finished flag follow the same rules as the flat player.
 */
package com.dalnoren.panorama;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;

import com.google.vrtoolkit.cardboard.CardboardActivity;
import com.google.vrtoolkit.cardboard.CardboardView;
import com.google.vrtoolkit.cardboard.Eye;
import com.google.vrtoolkit.cardboard.HeadTransform;
import com.google.vrtoolkit.cardboard.Viewport;
import com.dalnoren.panorama.menu.MenuItemParser;
import com.dalnoren.panorama.menu.MenuRenderer;
import com.dalnoren.panorama.model.MenuItem;
import com.dalnoren.panorama.view.CardboardOverlayView;
import com.dalnoren.panorama.view.PanoramaRenderer;

import java.util.ArrayList;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

import javax.microedition.khronos.egl.EGLConfig;

public class PanoramaActivityVR extends CardboardActivity implements CardboardView.StereoRenderer, MenuRenderer.MenuListener {

	private String url;
	private ArrayList<MenuItem> menuItems;
	private String title;
	private String slug;

	/**
	 * Tracked head matrix multiplied by a fixed X rotation. It is written in onNewFrame and read
	 * by both onDrawEye calls of that frame.
	 */
	private float[] headView;
	static void logEvent(String msg) {
	}

	/**
	 * Scratch buffer shared by onNewFrame and onDrawEye; each writes it before reading.
	 */
	private float[] modelViewMatrix;
	private float[] mvpMatrix;
	private PanoramaRenderer renderer;
	private float gazeThreshold = 12f;
	private Vibrator vibrator;

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}

	@Override
	public void finish() {
		// Only the first call sets the flag, drops the handler and finishes; later calls do
		// nothing.
		if ( ! finished ) {
			finished = true;
			handler = null;
			super.finish();
		}
	}

	@Override
	public void onBackMenu() {
		// As in the flat player, a menu is shown by resetting the renderer.
		if ( menuItems.size() > 0 ) {
			// The marker keeps loadVideo from treating the menu as a video URL.
			url = "menu:";
			renderer.reset();
		}
		else {
			finish();
		}
	}

	@Override
	public void onCardboardTrigger() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
				.setDefaultFontPath(getString(R.string.base_font_path))
				.setFontAttrId(R.attr.fontPath)
				.build());

		final Bundle data = getIntent().getExtras();
		url = data.getString("url");
		title = data.getString("title", getString(R.string.title_activity_main));
		slug = data.getString("slug");

		menuItems = MenuItemParser.toMenuItems(data.getParcelableArray("menuItems"));

		// The renderer must exist before setRenderer, since the GL callbacks use it.
		renderer = new PanoramaRenderer(this, 64, this);

		// Missing boolean extras read as false, giving a mono picture.
		renderer.setStereoMode(data.getBoolean("isS3D"), data.getBoolean("swapEyes"), data.getBoolean("isSideBySide"));
		renderer.setMenuItems(menuItems);

		this.setTitle(title);

		setContentView(R.layout.activity_panorama_vr);
		CardboardView cardboardView = (CardboardView) findViewById(R.id.cardboard_view);
		cardboardView.setRenderer(this);
		setCardboardView(cardboardView);


		mvpMatrix = new float[16];
		modelViewMatrix = new float[16];

		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		headView = new float[16];
		overlayView = (CardboardOverlayView) findViewById(R.id.overlay);
		// -1 marks that no gaze start time is set; onPrepared resets it to the same value.
		lastGazeTime = -1;
	}

	@Override
	public void onDrawEye(Eye eye) {
		// Depth is cleared along with colour because onSurfaceCreated enables the depth test.
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

		// Near and far clip planes at 0.1 and 1000 units.
		float[] perspective = eye.getPerspective(0.1f, 1000.0f);

		// The eye view times the head view, so with column vectors the head matrix acts first and
		// the per-eye offset last.
		Matrix.multiplyMM(modelViewMatrix, 0, eye.getEyeView(), 0, headView, 0);

		// Build the ModelView and ModelViewProjection matrices
		Matrix.multiplyMM(mvpMatrix, 0, perspective, 0, modelViewMatrix, 0);

		// draw the scene
		renderer.onDrawFrame(modelViewMatrix, perspective, eye.getType() <= Eye.Type.LEFT);
	}

	private static final float SIN_20_DEG = (float) Math.sin(Math.toRadians(20));
	private static final float SIN_20_DEG_ALT = (float) Math.sin(Math.toRadians(20));

	private CardboardOverlayView overlayView;
	private long lastGazeTime;

	@Override
	public void onFinishFrame(Viewport viewport) {

	}

	private int gazeCount = 0;

	@Override
	public void onNewFrame(HeadTransform headTransform) {
		// Head view is the tracked head turned by a fixed 90° rotation about X. The two frame
		// matrices serve as scratch here, as onDrawEye writes them anew.
		headTransform.getHeadView(modelViewMatrix, 0);
		// Rotates 90 degrees about X. Multiplying it on the right applies it to scene coordinates
		// before the tracked head rotation.
		Matrix.setRotateEulerM(mvpMatrix, 0, 90, 0, 0);
		Matrix.multiplyMM(headView, 0, modelViewMatrix, 0, mvpMatrix, 0);

		final long now = System.currentTimeMillis();

		// While playing, the gaze state is reset. Once the video is ready but not playing, play
		// starts it.
		if ( renderer.isPlaying() ) {
			// While playing, the gaze start follows the current time and the count stays zero.
			lastGazeTime = now;
			gazeCount = 0;
		}
		else if ( renderer.isVideoReady() && ! renderer.isPlaying() ) {
			// Because this runs every frame, a ready video that is not playing is started on the
			// next frame, for example right after preparation.
			renderer.play();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onRendererShutdown() {
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The Cardboard view is resumed together with the activity.
		getCardboardView().onResume();
	}

	@Override
	public void onSelectedVideoURL(String url) {
		this.url = url;
		loadVideo();
	}

	@Override
	public void onSurfaceChanged(int width, int height) {
		logEvent("onSurfaceChanged");
	}

	@Override
	public void onSurfaceCreated(EGLConfig eglConfig) {
		logEvent("onSurfaceCreated");
		// Opaque black clear colour.
		GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);

		// initGl runs here because a GL context exists only once the surface has been created.
		renderer.initGl();

		getCardboardView().setDistortionCorrectionEnabled(true);


		// Called on the GL thread, but loadVideo posts to the handler made at construction, so the
		// loader runs on that handler's thread. Loading starts only after GL is ready, and starts
		// again each time the surface is created.
		loadVideo();
	}

	private Handler handler = new Handler();

	Runnable loader = new Runnable() {
		@Override
		public void run() {
			try {
				renderer.setDataSource(url);

				renderer.setStateListener(new PanoramaRenderer.PlaybackListener() {
					@Override
					public void onPrepared() {
						// Preparation puts the gaze start back to its unset value.
						lastGazeTime = -1;
					}

					@Override
					public void onBuffering(boolean buffering) {
						// The overlay is shown exactly while the renderer reports buffering.
						renderer.setOverlayEnabled(buffering);
					}

					@Override
					public void onEnded() {
						// Playback end returns to the menu when there are items; otherwise the
						// activity closes.
						onBackMenu();
					}
				});

			} catch (Throwable e) {
				// The error is logged with its stack trace and dropped, leaving the renderer
				// without a listener.
				Log.e("PanoramaActivityVR", "Loading video", e);
			}
		}
	};

	private void loadVideo() {
		if ( !finished && url != null && !"menu:".equalsIgnoreCase(url)) {
			handler.post(loader);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The player is released and the activity finishes whenever it stops.
		renderer.releasePlayer();
		finish();
	}

	boolean finished = false;

}
