/*
 * Flat-screen player activity. It reads url, title, slug, stereo flags and menu items from the
 * launching intent's extras and passes them to a PanoramaView. It also serves as the playback
 * backend for MediaControllerView, forwarding play, pause, seek and position queries to that view.
 * Loading is deferred to onPostCreate and posted to the handler; the posted loader sets the data
 * source and a listener that binds the controller and starts play once the view is prepared. The
 * url "menu:" marks menu mode, which loadVideo never loads. The finished flag makes finish run
 * once and stops further loading after it.
 */
package com.dalnoren.panorama;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.dalnoren.core.EventSource;
import com.dalnoren.panorama.menu.MenuItemParser;
import com.dalnoren.panorama.menu.MenuRenderer;
import com.dalnoren.panorama.model.MenuItem;
import com.dalnoren.panorama.view.MediaControllerView;
import com.dalnoren.panorama.view.PanoramaRenderer;
import com.dalnoren.panorama.view.PanoramaView;

import java.util.ArrayList;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class PanoramaActivity extends Activity implements MenuRenderer.MenuListener, MediaControllerView.MediaPlayerControl, PanoramaRenderer.FrameListener {

	private MediaControllerView mediaController;

	/**
	 * Created at construction, so it is bound to the activity's thread. It is set to null in
	 * finish, which is why loadVideo tests finished before posting.
	 */
	private Handler handler = new Handler();

	EventSource autoHideTimer = null;

	public static final boolean ENABLE_TRANSLUCENT_SOFTKEY_BAR = false;

	private static String TAG = "PanoramaActivity";

	private PanoramaView panoramaView;
	private FrameLayout anchorLayout;
	/**
	 * Either a video URL, the "menu:" marker, or null when the extra is absent; in the last two
	 * cases loadVideo posts nothing.
	 */
	private String url;
	private ArrayList<MenuItem> menuItems;
	private String title;
	private String slug;

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wrapping the base context lets Calligraphy apply the default font set in onCreate to
		// views inflated afterwards.
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}

	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
	}

	@Override
	public void finish() {
		// Guarding on the flag turns repeat calls into no-ops, for example onStop calling finish
		// after the user has already closed the activity.
		if (!finished) {
			finished = true;
			// make sure messages are no longer sent
			handler = null;
			super.finish();
		}
	}

	@Override
	public int getBufferPercentage() {
		return 0;
	}

	@Override
	public int getCurrentPosition() {
		// The view's position is narrowed to int by truncation.
		return (int) panoramaView.getCurrentPosition();
	}

	@Override
	public int getDuration() {
		return (int) panoramaView.getDuration();
	}

	@Override
	public boolean isFullScreen() {
		return false;
	}

	@Override
	public boolean isPlaying() {
		return panoramaView.isPlaying();
	}

	@Override
	public void onBackMenu() {
		// With items, url becomes the marker so a later loadVideo ignores it, and the view is
		// reset. Without items there is nothing to go back to, so the activity closes.
		if (menuItems.size() > 0) {
			url = "menu:";
			panoramaView.reset();
		} else {
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Configured before setContentView so the views it inflates get the default font.
		CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
				.setDefaultFontPath(getString(R.string.base_font_path))
				.setFontAttrId(R.attr.fontPath)
				.build());

		// The intent must carry extras. A missing slug stays null, and a missing title falls back
		// to the activity title string resource.
		Bundle data = getIntent().getExtras();
		url = data.getString("url");
		title = data.getString("title", getString(R.string.title_activity_main));
		slug = data.getString("slug");

		final Window window = getWindow();
		// Keeps the display on, and turns it on, while this window is shown.
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		// Android requires requestFeature before content is added, so this must stay ahead of
		// setContentView.
		window.requestFeature(Window.FEATURE_RIGHT_ICON);

		setTitle(title);
		setContentView(R.layout.activity_panorama);

		anchorLayout = (FrameLayout) findViewById(R.id.anchor_layout);

		final Runnable hideControls = new Runnable() {
			@Override
			public void run() {
				if (autoHideTimer != null) {
					autoHideTimer.start();
				}

				if (mediaController != null) {
					mediaController.hide();
				}
			}
		};

		// shows the controls at most every 250 ms and hides them again after 3 seconds
		final Runnable showControls = new Runnable() {
			@Override
			public void run() {
				// Throttle worked through: with lastShowTime at 1000, a call at 1200 fails 1250 <
				// 1200 and is ignored, while a call at 1300 passes and moves lastShowTime to 1300.
				if (lastShowTime + 250 < System.currentTimeMillis()) {
					lastShowTime = System.currentTimeMillis();

					if (autoHideTimer != null) {
						autoHideTimer.stop();
					}

					// Dropping the pending hide before posting a new one restarts the 3 s
					// countdown, so an older hide cannot cut a fresh show short.
					handler.removeCallbacks(hideControls);

					handler.postDelayed(hideControls, 3000);

					if (mediaController != null) {
						mediaController.show();
					}
				}
			}
		};

		if (autoHideTimer != null) {
			autoHideTimer.setListener(new EventSource.Listener() {
			});
			autoHideTimer.start();
		}

		// The controller gets its player and anchor only later, in onPrepared.
		mediaController = new MediaControllerView(this);

		mediaController.setShowRunnable(showControls);

		panoramaView = (PanoramaView) findViewById(R.id.fullscreen_content);

		panoramaView.setMenuCallback(this);

		// Bundle.getBoolean returns false for missing keys, so absent stereo flags mean a mono
		// picture.
		panoramaView.setS3d(data.getBoolean("isS3D"), data.getBoolean("swapEyes"), data.getBoolean("isSideBySide"));
		panoramaView.setEventListener(this);
		// The controller and the view share one showControls instance, and therefore one
		// lastShowTime throttle.
		panoramaView.setShowRunnable(showControls);

		// onBackMenu reads the size of this list to choose between the menu and closing.
		menuItems = MenuItemParser.toMenuItems(data.getParcelableArray("menuItems"));
		panoramaView.setMenuItems(menuItems);
		panoramaView.stopTracking();
	}

	@Override
	public void onFrameUpdate(double frameTime) {
	}

	@Override
	protected void onPause() {
		super.onPause();
		panoramaView.onPause();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// onPostCreate runs after onCreate has wired the view. Because loadVideo only posts, the
		// data source is set on a later message-loop turn.
		loadVideo();
	}

	boolean finished = false;

	/**
	 * The loader runs some time after it was posted, so it checks finished again in case the
	 * activity closed in between.
	 */
	Runnable loader = new Runnable() {
		@Override
		public void run() {
			if (!finished) {
				try {
					// Any Throwable from setting the source or listener is caught below, logged at
					// debug level and dropped. A bad url then leaves the view without playback
					// instead of crashing the activity.
					panoramaView.setDataSource(url);

					panoramaView.setPlayerListener(new PanoramaRenderer.PlaybackListener() {
						@Override
						public void onPrepared() {
							// The controller is bound only once the view is prepared, so its
							// position and duration queries reach a ready player.
							mediaController.setMediaPlayer(PanoramaActivity.this);
							mediaController.setAnchorView(anchorLayout);
							panoramaView.play();
						}

						@Override
						public void onBuffering(boolean buffering) {
							panoramaView.setLoadingIndicator(buffering);
						}

						@Override
						public void onEnded() {
							// Back to the menu when there is one, else the activity closes.
							onBackMenu();
						}
					});
				} catch (Throwable e) {
					// String.valueOf turns a null message into the text "null".
					Log.d("Activity", String.valueOf(e.getMessage()));
				}
			}
		}
	};

	protected void loadVideo() {
		// The comparison ignores case, so "MENU:" is treated as the marker too.
		if ( !finished && url != null && !"menu:".equalsIgnoreCase(url)) {
			handler.post(loader);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		panoramaView.onResume();
	}

	@Override
	public void onSelectedVideoURL(String url) {
		// The loader reads url when it runs, not when it is posted, so the last selection made
		// before it runs is the one loaded.
		this.url = url;
		loadVideo();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Both players are released and the activity finishes whenever it stops, for example when
		// it leaves the foreground.
		mediaController.release();
		panoramaView.release();
		finish();
	}

	/**
	 * Starts at construction time, so a show request in the first 250 ms after construction is
	 * throttled away.
	 */
	private long lastShowTime = System.currentTimeMillis();

	@Override
	public void pause() {
		panoramaView.pause();
	}

	@Override
	public void seekTo(int pos) {
		panoramaView.seekTo(pos);
	}

	@Override
	public void start() {
		panoramaView.play();
	}

	@Override
	public void toggleFullScreen() {

	}
}
