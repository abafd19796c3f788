/*
 * Each GL frame reads the tracker's pose once, draws both eyes side by side and restores the full
 * viewport before onFinishFrame.
 */
package com.google.vrtoolkit.cardboard;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.google.vrtoolkit.cardboard.sensors.HeadTracker;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the Cardboard SDK's stereo view: a GLSurfaceView whose own renderer turns each GL
 * frame into onNewFrame (head pose from the head tracker), onDrawEye for a left and a right eye
 * (each on its half of the surface) and onFinishFrame. No lens distortion is drawn.
 */
public class CardboardView extends GLSurfaceView implements GLSurfaceView.Renderer {

    public interface StereoRenderer {
        void onNewFrame(HeadTransform headTransform);

        void onDrawEye(Eye eye);

        void onFinishFrame(Viewport viewport);

        void onSurfaceChanged(int width, int height);

        void onSurfaceCreated(EGLConfig config);

        void onRendererShutdown();
    }

    private final HeadTracker headTracker;
    private final HeadTransform headTransform = new HeadTransform();
    private final Eye leftEye = new Eye(Eye.Type.LEFT, 0.03f);
    private final Eye rightEye = new Eye(Eye.Type.RIGHT, 0.03f);
    private final Viewport viewport = new Viewport();
    private StereoRenderer renderer;

    public CardboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        headTracker = HeadTracker.createFromContext(context);
        setEGLContextClientVersion(2);
        setRenderer((GLSurfaceView.Renderer) this);
    }

    public void setRenderer(StereoRenderer renderer) {
        this.renderer = renderer;
    }

    /** Resumes the view and starts head tracking. */
    @Override
    public void onResume() {
        super.onResume();
        headTracker.startTracking();
    }

    @Override
    public void onPause() {
        headTracker.stopTracking();
        super.onPause();
    }

    /**
     * Empty body, so the argument has no effect, unlike the Cardboard SDK, where it switches lens
     * distortion correction.
     */
    public void setDistortionCorrectionEnabled(boolean enabled) {
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        renderer.onSurfaceCreated(config);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        viewport.width = width;
        viewport.height = height;
        leftEye.aspect = rightEye.aspect = width / 2f / height;
        renderer.onSurfaceChanged(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        headTracker.getLastHeadView(headTransform.headView, 0);
        renderer.onNewFrame(headTransform);
        int half = viewport.width / 2;
        GLES20.glViewport(0, 0, half, viewport.height);
        renderer.onDrawEye(leftEye);
        GLES20.glViewport(half, 0, half, viewport.height);
        renderer.onDrawEye(rightEye);
        GLES20.glViewport(0, 0, viewport.width, viewport.height);
        renderer.onFinishFrame(viewport);
    }
}
