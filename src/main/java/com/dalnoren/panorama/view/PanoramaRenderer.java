/*
 * Renders a textured sphere around the camera, filled either with a still image in a 2D texture or
 * with decoded video frames through a SurfaceTexture-backed external texture, and then draws the
 * menu overlay on top. The GL thread calls initGl once to build the shader programs, textures and
 * Surface, then calls onDrawFrame for each eye. The setDataSource variants reset the player,
 * attach a source and call configurePlayer, which waits through needsPlayerSetup until initGl has
 * made the Surface. PlayerListener callbacks set prepared and videoAvailable and call back into
 * play(), which starts only when every prerequisite holds. frameAvailable and Surface creation are
 * guarded by the renderer's monitor because the frame callback and the GL thread share them.
 */
package com.dalnoren.panorama.view;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import com.dalnoren.mediaplayer.VideoPlayer;
import com.dalnoren.panorama.R;
import com.dalnoren.panorama.gl.GlProgram;
import com.dalnoren.panorama.gl.GlUtil;
import com.dalnoren.panorama.menu.MenuRenderer;
import com.dalnoren.panorama.model.MenuItem;
import com.dalnoren.panorama.shape.SphereMesh;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import static android.opengl.GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
import static android.opengl.GLES20.*;

/**
 * Implements the frame-available callback so the video Surface can flag new frames, which the next
 * onDrawFrame pass then latches.
 */
public class PanoramaRenderer implements SurfaceTexture.OnFrameAvailableListener {

    private static String TAG = "PanoramaRenderer";

    static void log(String message) {

    }

    /**
     * Set by play() and cleared by resetPlayer; onPrepared and onVideoSizeChanged read it to start
     * playback that was asked for too early.
     */
    private boolean playRequested;
    private boolean dataSourceSet;
    /**
     * Set by onVideoSizeChanged and cleared by resetPlayer; it chooses the video or image program
     * in onDrawFrame and which calibration yaw is applied.
     */
    private boolean videoAvailable;
    private int imageTexture;
    private int videoTexture;
    private boolean isImage;

    private PlaybackState state;
    private VideoPlayer mediaPlayer;
    private SurfaceTexture surfaceTexture;
    private boolean prepared;
    /**
     * Read in initGl; when it equals 4096, bundled image paths containing "-2K." are switched to
     * "-4K.".
     */
    private int maxTextureSize;


    /**
     * Tracks the requested playback state, not the player's own state; UNINITIALIZED follows
     * resetPlayer and falls through to the final branch of play().
     */
    private enum PlaybackState {
        UNINITIALIZED,
        PLAY,
        STOP,
        PAUSE,
        END
    }

    /**
     * An interface to listen for Surface texture updates.
     */
    public interface FrameListener {

        /**
         * Callback triggered whenever a new frame is drawn.
         * Called on the GL Thread.
         *
         * @param playbackTime The current playback time expressed in seconds.
         */
        void onFrameUpdate(double playbackTime);
    }

    /**
     * onPrepared comes from PlayerListener.onPrepared, onBuffering from onInfo and from
     * onDrawFrame through the handler, and onEnded from onCompletion.
     */
    public interface PlaybackListener {

        /**
         * Triggered when the media is prepared and ready to play.
         */
        void onPrepared();

        /**
         * Triggered when buffering starts and ends
         *
         * @param buffering A boolean value that indicates whether the media is buffering or not.
         */
        void onBuffering(boolean buffering);

        /**
         * Triggered when the media playback ends.
         */
        void onEnded();
    }

    /**
     * Weak references keep registration from holding listeners alive; cleared references are
     * skipped when frames are dispatched.
     */
    private ArrayList<WeakReference<FrameListener>> frameListeners = new ArrayList<WeakReference<FrameListener>>();

    public void addFrameListener(FrameListener listener) {
        // An earlier entry for the same listener is dropped first, so re-adding a listener does
        // not make it fire twice per frame.
        Iterator<WeakReference<FrameListener>> iterator = frameListeners.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().get() == listener) {
                iterator.remove();
            }
        }
        frameListeners.add(new WeakReference<FrameListener>(listener));
    }

    private PlaybackListener stateListener;

    public void setStateListener(PlaybackListener stateListener) {
        this.stateListener = stateListener;
    }

    private Context context;
    private SphereMesh sphere;
    private MenuRenderer overlay;
    /**
     * Created without a Looper argument, so it posts to the looper of the thread that constructed
     * the renderer; buffering callbacks run there, not on the GL thread.
     */
    private Handler handler = new Handler();

    /**
     * Texture coordinates go through u_texMatrix as (s, t, 0, 1), so one 4x4 matrix can flip,
     * scale and shift them in 2D.
     */
    private final String vertexShaderSource =
            "attribute vec3 a_position;\n" +
                    "attribute vec2 a_texCoord0;\n" +
                    "varying vec2 v_texCoord0;\n" +
                    "uniform mat4 u_MVPMatrix;\n" +
                    "uniform mat4 u_texMatrix;\n" +
                    "void main() {\n" +
                    "  gl_Position = u_MVPMatrix * vec4(a_position, 1);\n" +
                    "  v_texCoord0 = (u_texMatrix * vec4(a_texCoord0.x, a_texCoord0.y, 0, 1)).xy;\n" +
                    "}\n";

    /**
     * Used for still images bound to GL_TEXTURE_2D.
     */
    private final String fragmentShaderSource =
            "precision mediump float;\n" +
                    "varying vec2 v_texCoord0;\n" +
                    "uniform sampler2D s_sampler0;\n" +
                    "void main() {\n" +
                    "  gl_FragColor = texture2D(s_sampler0, v_texCoord0);\n" +
                    "}\n";

    /**
     * External sampler for SurfaceTexture video frames; it needs the OES image-external extension
     * directive before any other statement.
     */
    private final String externalFragmentShaderSource =
            "#extension GL_OES_EGL_image_external : require\n" +
                    "precision mediump float;\n" +
                    "varying vec2 v_texCoord0;\n" +
                    "uniform samplerExternalOES s_sampler0;\n" +
                    "void main() {\n" +
                    "  gl_FragColor = texture2D(s_sampler0, v_texCoord0);\n" +
                    "}\n";


    /**
     * Calls resetPlayer so a VideoPlayer exists before any setDataSource; quality / 2 is integer
     * division, so quality 65 gives 32.
     */
    public PanoramaRenderer(Context context, int quality, MenuRenderer.MenuListener listener) {
        this.context = context;
        this.sphere = new SphereMesh(500, quality, quality / 2);
        this.overlay = new MenuRenderer(this.context.getApplicationContext(), listener);
        resetPlayer();
    }

    /**
     * Stays -1 until the first video frame is latched; onDrawFrame uses it to detect frame gaps
     * longer than 200 ms.
     */
    private long lastFrameTime = -1;
    /**
     * Starts true so that the first draw with the menu ready reports the end of buffering.
     */
    private boolean loading = true;
    /**
     * Written by onFrameAvailable and read by onDrawFrame, both under the renderer's monitor.
     */
    private boolean frameAvailable;
    private boolean resumePending;
    private boolean stereoEnabled = false;
    private boolean stereoRightEye = false;
    private boolean stereoHalf = false;
    /**
     * Set when a source arrives before initGl has created the Surface; initGl then finishes the
     * configuration.
     */
    private boolean needsPlayerSetup = false;

    /**
     * The starting value flips t: column-major, (s, t) = (0.25, 0.2) maps to (0.25, -0.2 + 1) =
     * (0.25, 0.8). Each newly latched video frame overwrites it with the SurfaceTexture transform.
     */
    private float[] texMatrix = new float[]{
            1, 0, 0, 0,
            0, -1, 0, 0,
            0, 0, 1, 0,
            0, 1, 0, 1
    };

    /**
     * The matrix actually uploaded as u_texMatrix; every frame rebuilds it from texMatrix or
     * imageTexMatrix.
     */
    private float[] adjustedTexMatrix = new float[]{
            1, 0, 0, 0,
            0, -1, 0, 0,
            0, 0, 1, 0,
            0, 1, 0, 1
    };
    /** Images are always drawn with the starting transform, whatever a video left behind. */
    private final float[] imageTexMatrix = adjustedTexMatrix.clone();
    /**
     * Work that must run with the GL context current, such as creating an image texture; the next
     * onDrawFrame runs it once and clears it.
     */
    private Runnable pendingAssetLoad;


    /**
     * Current camera heading.
     */
    float heading;
    /**
     * The first five heading samples in the usable pitch range each overwrite calibrationYaw, so
     * the fifth one wins.
     */
    private float lastHeading = 0, calibrationYaw = 0;
    private int calibrationSamples = 0;
    /**
     * A separate calibration for video; configurePlayer resets its sample count so every new video
     * recalibrates.
     */
    private float calibrationYawStereo = 0;
    private int calibrationSamplesStereo = 0;

    /**
     * Target heading for calibration; nothing in this class changes it from 0.
     */
    private float referenceYaw = 0;

    /**
     * Temporary matrix allocated here to reduce number of allocations for each frame.
     */
    float[] mvpMatrix = new float[16];

    /**
     * Called once per eye with column-major 4x4 view and projection matrices; it must run on the
     * GL thread after initGl.
     */
    public void onDrawFrame(float[] view, float[] projection, boolean rightEye) {

        // Copy of the view matrix, later rotated by the calibration yaw.
        float[] correctedView = view.clone();

        // Indices 2, 6 and 10 are the third row of the column-major view matrix.
        double m20 = correctedView[2];
        double m21 = correctedView[6];
        double m22 = correctedView[10];

        // The tilt angle of the device in degrees.
        double pitch = Math.toDegrees(Math.atan2(Math.sqrt(m20 * m20 + m21 * m21), m22));

        // Near straight up or down, m20 and m21 both approach zero and atan2 becomes unstable, so
        // the heading is sampled only between 30 and 150 degrees.
        if (pitch > 30 && pitch < 150) {
            // Compute the heading, adding 90 degrees to offset the initial angle.
            heading = (float) Math.toDegrees(Math.atan2(m21, m20)) + 90;
            // The cast truncates, so 47.8 is stored as 47.0.
            lastHeading = (int) heading;
            if (calibrationSamples < 5) {
                calibrationSamples++;
                // Example: heading 120 with referenceYaw 0 gives -120; the negation below then
                // rotates the view by 120 degrees about z.
                calibrationYaw = referenceYaw - heading;
            }
            if (videoAvailable && calibrationSamplesStereo < 5) {
                calibrationSamplesStereo++;
                calibrationYawStereo = referenceYaw - heading;
            }
        }

        float[] correct = new float[16];
        Matrix.setRotateM(correct, 0, -(videoAvailable ? calibrationYawStereo : calibrationYaw), 0, 0, 1);
        // correctedView = view * correct, so the calibration rotation is applied to world
        // coordinates before the view transform.
        Matrix.multiplyMM(correctedView, 0, view, 0, correct, 0);
        Matrix.multiplyMM(mvpMatrix, 0, projection, 0, correctedView, 0);

        long now = System.currentTimeMillis();
        boolean triggerCallback = false;

        // Chosen before pendingAssetLoad runs, so a frame that switches to an image still draws
        // with the program picked here.
        GlProgram program = videoAvailable ? videoProgram : imageProgram;

        glActiveTexture(GL_TEXTURE0);

        // Runs the deferred image load here because texture creation needs the GL context, and
        // reports a buffering change.
        if (pendingAssetLoad != null) {
            pendingAssetLoad.run();
            pendingAssetLoad = null;
            triggerCallback = true;
        }

        // Once the menu is ready, loading clears. Otherwise a playing video with no frame for over
        // 200 ms counts as buffering: lastFrameTime 1000 and now 1250 give 1200 < 1250.
        if (loading && overlay.isMenuReady()) {
            loading = false;
            triggerCallback = true;
        } else if (mediaPlayer != null && isPlaying() && !loading && lastFrameTime + 200 < now) {
            loading = true;
            triggerCallback = true;
        }

        program.use();

        // Left as the external target for video; the image branch switches it to GL_TEXTURE_2D so
        // the unbind below matches.
        int textureBinding = GL_TEXTURE_EXTERNAL_OES;

        if (videoAvailable) {

            // Locks against onFrameAvailable so a flag set between the check and the reset is not
            // lost.
            synchronized (PanoramaRenderer.this) {
                // Update the texture matrix with the device agnostic surface texture transform.
                if (frameAvailable && rightEye) {
                    // Latched only on the right-eye pass, so each pair of eye passes consumes at
                    // most one frame; updateTexImage also binds the texture to the external
                    // target.
                    surfaceTexture.updateTexImage();
                    surfaceTexture.getTransformMatrix(texMatrix);
                    frameAvailable = false;
                    // Restarts the 200 ms gap timer used above.
                    lastFrameTime = now;
                    // The first frame ends loading only when a state listener is registered.
                    if (loading && stateListener != null) {
                        loading = false;
                        triggerCallback = true;
                    }

                    // Invoke the frame listeners.

                    double playbackSecs = getCurrentPosition() / 1000.0;

                    // Listeners run on the GL thread while the monitor is held, so a slow listener
                    // delays onFrameAvailable.
                    for (WeakReference<FrameListener> l : frameListeners) {
                        FrameListener listener = l.get();
                        if (listener != null) {
                            listener.onFrameUpdate(playbackSecs);
                        }
                    }


                } else {
                    // Using the last texture
                    glBindTexture(GL_TEXTURE_EXTERNAL_OES, videoTexture);
                }
            }

            // Mono video uses the SurfaceTexture transform unchanged; stereoHalf alone still
            // selects the half-frame branch.
            if (!stereoEnabled && !stereoHalf) {
                System.arraycopy(texMatrix, 0, adjustedTexMatrix, 0, texMatrix.length);
            } else {
                // display stereo video
                // The eye matching stereoRightEye samples the half offset by 0.5; the other eye
                // samples the half starting at 0.
                float shift = stereoRightEye == rightEye ? 0.5f : 0.0f;
                // Top-bottom example (stereoHalf false) with shift 0.5: scaleY 0.5 and translateY
                // 0.5 map t to 0.5t + 0.5, the [0.5, 1] band. With shift 0 the band is [0, 0.5].
                // Side-by-side does the same on s.
                float scaleX = stereoHalf ? 0.5f : 1.0f;
                float scaleY = stereoHalf ? 1.0f : 0.5f;
                float translateX = stereoHalf ? shift : 0.0f;
                float translateY = stereoHalf ? 0.0f : shift;
                // Column-major; the last four values are the translation column.
                float[] eyeHalf = new float[]{
                        scaleX, 0, 0, 0,
                        0, scaleY, 0, 0,
                        0, 0, 1, 0,
                        translateX, translateY, 0, 1
                };

                // Multiply the eye half matrix by the texture matrix
                // Column-major product: adjustedTexMatrix = eyeHalf * texMatrix. The surface
                // transform is applied first, then the half selection. Writing into
                // adjustedTexMatrix is sound because neither input aliases it.
                for (int i = 0; i < 4; ++i) {
                    for (int j = 0; j < 4; ++j) {
                        float sum = 0.0f;
                        for (int k = 0; k < 4; ++k) {
                            // eyeHalf[j + k * 4] is row j, column k, and texMatrix[k + i * 4] is
                            // row k, column i; with texMatrix set to identity the result equals
                            // eyeHalf.
                            sum += eyeHalf[j + k * 4] * texMatrix[k + i * 4];
                        }
                        adjustedTexMatrix[i * 4 + j] = sum;
                    }
                }
            }
        } else {
            textureBinding = GL_TEXTURE_2D;
            glBindTexture(GL_TEXTURE_2D, imageTexture);
            // Restores the fixed image transform, which replaces any stereo or video matrix from
            // earlier frames.
            System.arraycopy(imageTexMatrix, 0, adjustedTexMatrix, 0, imageTexMatrix.length);
        }

        // Uniforms are set by name after program.use(), because they belong to whichever program
        // is in use.
        program.setUniformMatrix4("u_MVPMatrix", 1, false, mvpMatrix, 0);
        program.setUniformMatrix4("u_texMatrix", 1, false, adjustedTexMatrix, 0);

        sphere.enableAttributes();
        sphere.draw();
        sphere.disableAttributes();

        // Drawn after the sphere with correctedView, so the menu shares the calibration rotation.
        if (overlay.isMenuReady()) {
            overlay.draw(correctedView, projection, rightEye);
        }

        // Unbinds from the same target that was bound, external for video and 2D for images.
        glBindTexture(textureBinding, 0);
        program.unuse();

        // Notify the listener
        if (triggerCallback) {

            // The runnable reads loading when it runs, not when it is posted, so it reports the
            // latest value.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (stateListener != null) {
                        stateListener.onBuffering(loading);
                    }
                }
            });
        }
    }


    /**
     * Routes the path: .jpg/.jpeg images, android_asset URIs, http/https/file URIs, and anything
     * else as a bare asset name.
     */
    public void setDataSource(String path) {

        boolean isLocal = path != null && path.startsWith("file:///android_asset/");

        try {

            // Replaces the player first; this clears videoAvailable, so drawing switches to the
            // image program.
            resetPlayer();

            // The extension test is case-sensitive, so ".JPG" takes the video path.
            isImage = path != null && (path.endsWith(".jpg") || path.endsWith(".jpeg"));

            if (isImage) {

                dataSourceSet = true;

                // Drops any load still queued from an earlier call; non-asset images queue
                // nothing.
                pendingAssetLoad = null;

                if (isLocal) {

                    pendingAssetLoad = new Runnable() {

                        @Override
                        public void run() {

                            videoAvailable = false;

                            String filePath = path;

                            // Example: "pano-2K.jpg" becomes "pano-4K.jpg"; replace changes every
                            // occurrence in the path.
                            if (maxTextureSize == 4096) {
                                filePath = filePath.replace("-2K.", "-4K.");
                            }

                            try {
                                InputStream inputStream = context.getAssets().open(
                                        filePath.substring("file:///android_asset/".length()));
                                // If loading fails, imageTexture keeps its previous texture, such
                                // as the one initGl made.
                                imageTexture = GlUtil.loadTexture(inputStream);
                            } catch (Throwable ex) {
                            }

                            loading = false;
                        }
                    };

                }

                // Images skip configurePlayer, so the video player is never prepared for them.
                return;

            } else {

                if (isLocal) {

                    // Offset and length are passed through because an asset's data can sit inside
                    // a larger packaged file.
                    AssetFileDescriptor fd = context.getAssets().openFd(path.substring("file:///android_asset/".length()));
                    try {
                        mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                    } finally {
                        // Closed in finally once the player has been handed the descriptor, even
                        // if setDataSource throws.
                        fd.close();
                    }

                } else if (path.startsWith("http://") || path.startsWith("https://") || path.startsWith("file://")) {

                    mediaPlayer.setDataSource(context, Uri.parse(path));

                } else {

                    // loaded is never set true here, so the asset lookup below always runs.
                    boolean loaded = false;

                    AssetFileDescriptor assetFileDescriptor = null;

                    if (!loaded) {
                        try {
                            // A bare path is tried as an asset name; if it fails,
                            // assetFileDescriptor stays null.
                            assetFileDescriptor = context.getAssets().openFd(path);
                        } catch (Throwable ignored) {
                        }
                    }

                    if (assetFileDescriptor != null) {
                        try {
                            mediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(),
                                    assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
                        } catch (Throwable ignored) {

                        }
                        assetFileDescriptor.close();
                    }

                }
            }

        } catch (IOException ex) {

            // An IOException returns before dataSourceSet is set, so a later play() only records
            // the request.
            Log.d(TAG, ex.getMessage());

            return;
        }

        // Reached by both video branches; configurePlayer either prepares now or waits for initGl.
        dataSourceSet = true;

        configurePlayer();
    }

    /**
     * Does nothing without a player; any failure is logged.
     */
    public void seekTo(int ms) {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.seekTo(ms);
            }
        } catch (Throwable ignored) {
            Log.e(TAG, "seekTo", ignored);
        }
    }

    /**
     * Same sequence as the String variant's URI branch: reset, attach, mark the source set,
     * configure.
     */
    public void setDataSource(Context _context, Uri uri) {
        if (this.context != null) {
            this.context = _context;
        }

        resetPlayer();

        try {
            mediaPlayer.setDataSource(context, uri);
        } catch (IOException e) {
            Log.d(TAG, e.getMessage());
            return;
        }
        dataSourceSet = true;
        configurePlayer();
    }


    /**
     * Same sequence as the other variants, using a whole file descriptor.
     */
    public void setDataSource(FileDescriptor fileDescriptor) {
        resetPlayer();

        try {
            mediaPlayer.setDataSource(fileDescriptor);
        } catch (IOException e) {
            Log.d(TAG, e.getMessage());
            return;
        }
        dataSourceSet = true;
        configurePlayer();
    }

    /**
     * The offset and length select a byte range of fd, as with packaged assets.
     */
    public void setDataSource(FileDescriptor fd, long offset, long length) {
        resetPlayer();

        try {
            mediaPlayer.setDataSource(fd, offset, length);
        } catch (IOException e) {
            Log.d(TAG, e.getMessage());
            return;
        }
        dataSourceSet = true;
        configurePlayer();
    }

    public void setMenuItems(ArrayList<MenuItem> items) {
        overlay.setMenuItems(items);
    }

    public void setOverlayEnabled(boolean enabled) {
        overlay.setOverlayEnabled(enabled);
    }

    /**
     * Stored only; the next onDrawFrame applies it. crop picks a side-by-side split and false
     * picks top-bottom.
     */
    public void setStereoMode(boolean enabled, boolean right, boolean crop) {
        this.stereoEnabled = enabled;
        this.stereoRightEye = right;
        this.stereoHalf = crop;
    }

    /**
     * Must run on the GL thread with a current context, before the first onDrawFrame, since that
     * uses both programs and the textures.
     */
    public void initGl() {

        imageProgram = new GlProgram(vertexShaderSource, fragmentShaderSource);
        videoProgram = new GlProgram(vertexShaderSource, externalFragmentShaderSource);

        int[] maxSize = new int[1];
        glGetIntegerv(GL_MAX_TEXTURE_SIZE, maxSize, 0);
        maxTextureSize = maxSize[0];

        // The placeholder image shown until a data source supplies another texture.
        imageTexture = GlUtil.loadTexture(context.getResources().openRawResource(R.raw.static_texture));

        // Create a texture for the video
        int[] textures = new int[1];
        glGenTextures(1, textures, 0);
        videoTexture = textures[0];
        // Texture parameters apply to the texture bound at the time, so binding must come first.
        glBindTexture(GL_TEXTURE_EXTERNAL_OES, textures[0]);
        glTexParameterf(GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
        glTexParameterf(GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        // External OES textures accept only CLAMP_TO_EDGE wrapping.
        glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        // Shares the monitor with configurePlayer so it sees either a null surface or a finished
        // one.
        synchronized (PanoramaRenderer.this) {
            surfaceTexture = new SurfaceTexture(textures[0]);
            surfaceTexture.setOnFrameAvailableListener(this);
            surface = new Surface(surfaceTexture);

            // Completes a configuration that a setDataSource call deferred because no Surface
            // existed yet.
            if (needsPlayerSetup) {
                configurePlayer();
            }
        }

        glBindTexture(GL_TEXTURE_EXTERNAL_OES, 0);

        overlay.createResources();
    }

    /**
     * Releases the old player and creates a new one; dataSourceSet is left unchanged.
     */
    public void resetPlayer() {
        releasePlayer();

        mediaPlayer = new VideoPlayer(context);
        videoAvailable = false;
        prepared = false;
        playRequested = false;
        state = PlaybackState.UNINITIALIZED;
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }


    /**
     * resumePending records whether playback was wanted so onResume can resume it. It is only set
     * here and cleared in onResume.
     */
    public void onPause() {
        // handleBackground runs before pause; resumePending is only ever set here, never cleared.
        if (mediaPlayer != null) {
            mediaPlayer.handleBackground();

            // Keep a note on whether we should resume the video or not on return.
            if (mediaPlayer.isPlayWhenReady()) {
                resumePending = true;
            }

            state = PlaybackState.PAUSE;
            mediaPlayer.pause();
        }
    }

    /**
     * Caption style is refreshed before play() so resumed playback uses current settings.
     */
    public void onResume() {
        if (resumePending) {

            mediaPlayer.refreshCaptionStyle();

            resumePending = false;
            play();
        }
    }

    public void releasePlayer() {
        // Dropped first, so the next configurePlayer installs a new listener.
        playerListener = null; // clear the player listener
        if (mediaPlayer != null) {
            try {
                // Pausing is attempted only while the player wants to play; any error there is
                // ignored so release still runs.
                if (mediaPlayer.isPlayWhenReady()) {
                    mediaPlayer.pause();
                }
            } catch (Throwable ignored) {
            }
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }


    /**
     * Playback starts only once the data source is set, the player is prepared, the surface
     * texture exists and the video size is known. Otherwise playRequested is left set and
     * onPrepared or onVideoSizeChanged calls back in, since either may arrive last.
     */
    public void play() {
        // playRequested is set even when a prerequisite is missing, so a later callback can finish
        // the start.
        if (mediaPlayer != null) {

            playRequested = true;

            if (!dataSourceSet) {
                log("play() was called but data source was not set.");
            } else if (!prepared) {
                log("play() was called but video is not prepared yet, waiting.");
            } else if (surfaceTexture == null) {
                log("play() was called but surface texture was not set.");
            } else if (!videoAvailable) {
                log("play() was called but video is not available yet, waiting.");
            } else if (state == PlaybackState.PLAY) {
                log("play() was called but video is already playing.");
            } else if (state == PlaybackState.PAUSE) {
                log("play() was called but video is paused, resuming.");
                state = PlaybackState.PLAY;
                mediaPlayer.play();
            } else if (state == PlaybackState.END || state == PlaybackState.STOP) {
                log("play() was called but video already ended, starting over.");
                // Restarting from END or STOP resets and seeks to 0; if that throws, state stays
                // as it was and nothing plays.
                try {
                    mediaPlayer.reset();
                    mediaPlayer.seekTo(0);
                } catch (Throwable ignored) {
                    return;
                }
                state = PlaybackState.PLAY;
                mediaPlayer.play();
            } else {
                // Reached from UNINITIALIZED, the first real start.
                state = PlaybackState.PLAY;
                mediaPlayer.play();
            }
        }
    }

    /**
     * From UNINITIALIZED or PLAY the state becomes PAUSE; the other states only log.
     */
    public void pause() {
        if (mediaPlayer != null) {
            if (state == PlaybackState.PAUSE) {
                log("pause() was called but video already paused.");
            } else if (state == PlaybackState.STOP) {
                log("pause() was called but video already stopped.");
            } else if (state == PlaybackState.END) {
                log("pause() was called but video already ended.");
            } else {
                state = PlaybackState.PAUSE;
                mediaPlayer.pause();
            }
        }
    }

    public void stop() {
        if (mediaPlayer != null) {
            if (state == PlaybackState.STOP) {
                log("stop() was called but video already stopped.");
            } else if (state == PlaybackState.END) {
                log("stop() was called but video already ended.");
            } else {
                // The state becomes STOP even when the player calls below are skipped.
                state = PlaybackState.STOP;
                // Stop is sent only when the player is active;

                if (mediaPlayer.isPlayWhenReady()) {
                    mediaPlayer.reset();
                    mediaPlayer.stop();
                    mediaPlayer.seekTo(0);
                }
            }
        }
    }


    // Last values reported by the player, returned when it is unavailable
    private long lastKnownPosition = 0;
    /**
     * Cached so that a missing or failing player still yields the last reading, initially 0.
     */
    private long lastKnownDuration = 0;

    /**
     * Refreshes the cache from the player when it can, then returns the cache.
     */
    public long getCurrentPosition() {
        try {
            if (mediaPlayer != null) {
                lastKnownPosition = mediaPlayer.getCurrentPosition();
            }
        } catch (Throwable ignored) {
        }

        return lastKnownPosition;
    }

    public long getDuration() {
        try {
            if (mediaPlayer != null) {
                lastKnownDuration = mediaPlayer.getDuration();
            }
        } catch (Throwable ignored) {
        }

        return lastKnownDuration;
    }

    /**
     * Reflects the requested state, so it can be true while the player is still buffering.
     */
    public boolean isPlaying() {
        return state == PlaybackState.PLAY;
    }

    public boolean isVideoReady() {
        return videoAvailable;
    }


    /**
     * Null until initGl; configurePlayer and onVideoSizeChanged test it before use.
     */
    private Surface surface;
    private GlProgram videoProgram;
    private GlProgram imageProgram;

    /**
     * May be called on another thread; it only flags the frame, and onDrawFrame latches it on the
     * GL thread.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        synchronized (PanoramaRenderer.this) {
            frameAvailable = true;
        }
    }

    /**
     * One object handles every player callback and reads and writes the renderer's fields
     * directly.
     */
    class PlayerListener implements VideoPlayer.PlaybackListener,
            VideoPlayer.CompletionListener,
            VideoPlayer.ErrorListener,
            VideoPlayer.EventHandler,
            VideoPlayer.PreparedListener,
            VideoPlayer.VideoSizeListener {


        @Override
        public void onCompletion(VideoPlayer mediaPlayer) {
            // END makes the next play() reset and seek to 0.
            state = PlaybackState.END;
            log("Video has ended.");
            if (stateListener != null) {
                stateListener.onEnded();
            }
        }

        @Override
        public boolean onInfo(VideoPlayer mediaPlayer, int what, int extra) {
            if (stateListener != null) {
                switch (what) {
                    case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                        log("MEDIA_INFO: MEDIA_INFO_BUFFERING_START, " + extra);
                        stateListener.onBuffering(true);
                        loading = true;
                        break;
                    case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                        log("MEDIA_INFO: MEDIA_INFO_BUFFERING_END, " + extra);
                        stateListener.onBuffering(false);
                        loading = false;
                        break;
                    case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                        log("MEDIA_INFO: MEDIA_INFO_VIDEO_RENDERING_START, " + extra);
                        stateListener.onBuffering(false);
                        loading = false;
                        break;
                    default:
                        log("MEDIA_INFO: " + what + ", " + extra);
                        break;
                }
            }

            return true;
        }

        @Override
        public void onPrepared(VideoPlayer mediaPlayer) {
            // The media can be played.
            prepared = true;
            // Waits for the video size as well, because without it play would only log and do
            // nothing.
            if (playRequested && videoAvailable) {
                log("Player is prepared and play() was called.");
                play();
            }
            // The state listener is told even when playback is still waiting for the video size.
            if (stateListener != null) {
                stateListener.onPrepared();
            }
        }

        @Override
        public void onVideoSizeChanged(VideoPlayer mediaPlayer, int width, int height) {
            log("videoSizeChanged: " + width + "x" + height + " " + String.valueOf(surfaceTexture));

            // Switches drawing to the video program from the next frame and starts stereo
            // calibration sampling.
            videoAvailable = true;

            if (surface != null) {
                // Attaches the Surface again now that the video has dimensions.
                PanoramaRenderer.this.mediaPlayer.setSurface(surface);

                // This is the other arrival point play() waits for, besides onPrepared.
                if (dataSourceSet && playRequested && state != PlaybackState.PLAY) {
                    log("View is available and play() was called.");
                    play();
                }
            }
        }
    }

    /**
     * Cleared by releasePlayer; configurePlayer replaces it.
     */
    private PlayerListener playerListener;


    /**
     * Configures the player with all the listeners && surface
     */
    private void configurePlayer() {

        // Without a Surface, this only sets needsPlayerSetup; initGl calls back in once the
        // Surface exists.
        if (surface == null) {
            needsPlayerSetup = true;
            return;
        }

        synchronized (PanoramaRenderer.this) {

            needsPlayerSetup = false;

            try {
                // Every configuration gets a new listener, registered for each callback kind
                // before preparation starts.
                playerListener = new PlayerListener();
                mediaPlayer.setEventHandler(playerListener);
                mediaPlayer.setPlaybackListener(playerListener);
                mediaPlayer.setVideoSizeListener(playerListener);
                mediaPlayer.setCompletionListener(playerListener);
                mediaPlayer.setErrorListener(playerListener);
                mediaPlayer.setPreparedListener(playerListener);
                try {
                    // Preparation is asynchronous, so readiness arrives through onPrepared; a
                    // failure here is swallowed and the listeners stay registered.
                    mediaPlayer.prepareAsync();
                } catch (Throwable ex) {
                }
                if (surface != null) {
                    mediaPlayer.setSurface(surface);
                }
            } catch (IllegalArgumentException ex) {
                Log.d(TAG, ex.getMessage());
            } catch (SecurityException ex) {
                Log.d(TAG, ex.getMessage());
            } catch (IllegalStateException ex) {
                Log.d(TAG, ex.toString());
            }

        }

        // Resetting the count makes the next five valid heading samples recalibrate for this
        // video.
        calibrationSamplesStereo = 0;
    }


    /**
     * Like resetPlayer, but it also clears the menu selection and the loading flag.
     */
    public void reset() {
        resetPlayer();

        overlay.resetSelection();

        videoAvailable = false;
        prepared = false;
        loading = false;
    }

    /**
     * Does nothing without a player; errors are ignored.
     */
    public void setLooping(boolean looping) {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.setLooping(looping);
            }
        } catch (Throwable ignored) {
        }
    }
}
