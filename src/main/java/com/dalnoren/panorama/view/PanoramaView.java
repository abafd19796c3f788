/*
 * Renders a panorama through a GLSurfaceView by building a model-view and projection matrix each
 * frame and handing them to a PanoramaRenderer. The matrices combine the head tracker's pose, a
 * fixed correction rotation, touch-drag pitch and yaw, and a pinch-zoom field of view. Playback,
 * data source and menu calls are forwarded to that renderer, and menu callbacks go to menuCallback
 * when one is set. onResume starts head tracking and onPause stops it. Touch handling follows one
 * active pointer at a time.
 */
package com.dalnoren.panorama.view;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.TypedArray;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.google.vrtoolkit.cardboard.sensors.HeadTracker;
import com.dalnoren.panorama.R;
import com.dalnoren.panorama.math.Matrix4;
import com.dalnoren.panorama.math.Quaternion;
import com.dalnoren.panorama.math.Vector3;
import com.dalnoren.panorama.menu.MenuRenderer;
import com.dalnoren.panorama.model.MenuItem;

import java.io.FileDescriptor;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class PanoramaView extends GLSurfaceView implements GLSurfaceView.Renderer, MenuRenderer.MenuListener
{
	private static String TAG = "PanoramicView";
	/**
	 * Product of projection and model-view, recomputed each frame in onDrawFrame.
	 */
	private float[] mvpMatrix = new float[16];
	private float[] modelViewMatrix = new float[16];

	private float[] projectionMatrix = new float[16];
	private float[] identityMatrix = new float[16];
	private float[] modelMatrix = new float[16];

	private PanoramaRenderer player;

	private HeadTracker headTracker;

	/**
	 * Vertical field of view in degrees. Pinching clamps it to 40..165, and when no pinch is
	 * running onDrawFrame eases any value outside 70..160 back toward that range.
	 */
	float fieldOfView = 90.0f;
	/**
	 * Drag-driven angles in degrees, later applied with Matrix.rotateM.
	 */
	private float yaw;
	private float pitch;

	private float lastX, lastY;
	/**
	 * Id of the pointer that drives dragging; -1 means none.
	 */
	private int pointerId = -1;
	private Context context;
	private ScaleGestureDetector scaleDetector;

	private Quaternion deviceRotation = new Quaternion();
	private Matrix4 headMatrix = new Matrix4();
	/**
	 * Multiplied onto each frame's device rotation; it is built from the X axis with an angle
	 * argument of 90.
	 */
	private Quaternion fixedRotation = new Quaternion(
		new Vector3(1, 0, 0), 90);

	private MenuRenderer.MenuListener menuCallback;

	public PanoramaView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		this.context = context;

		// The styled attributes are obtained and recycled without any value being read.
		TypedArray ta = context.getTheme().obtainStyledAttributes(
			attrs, R.styleable.PanoramaView, 0, 0);

		ta.recycle();

		initView();
	}

	/**
	 * Column-major 4x4 head pose. The tracker fills it each frame, then onDrawFrame overwrites it
	 * with the corrected rotation.
	 */
	private float[] headView = new float[16];

	/**
	 * Angle is in radians and the axis need not be unit length, because s divides by the axis
	 * length; the result is laid out [x, y, z, w]. Example: angle π about (0,0,2) gives s = 1/2,
	 * so the result is (0,0,1,0). A zero-length axis gives NaN components.
	 */
	private float[] quaternionFromAxis(float angle, float x, float y, float z)
	{
		float s = (float) (Math.sin(.5f * angle) / Math.sqrt((x * x + y * y + z * z)));
		return new float[]{s * x, s * y, z * s, (float) Math.cos(angle * .5f)};
	}

	/**
	 * Computes qtv · r · conj(qtv), where r is a half-turn about the given axis. For a unit qtv,
	 * elements 0-2 hold the axis rotated by qtv and w is about 0; onDrawFrame uses those elements
	 * as the pitch axis.
	 */
	private float[] applyRotation(float[] qtv, float ax, float ay, float az)
	{
		float[] conjugate = new float[]{-qtv[0], -qtv[1], -qtv[2], qtv[3]};

		float[] rotationQuaternion = quaternionFromAxis((float) Math.PI,
			ax, ay, az);

		return multiplyQuaternions(qtv, multiplyQuaternions(rotationQuaternion, conjugate));
	}

	// Function to multiply two quaternions
	private float[] multiplyQuaternions(float[] q1, float[] q2) {
		float[] result = new float[4];

		result[0] = q1[3] * q2[0] + q1[0] * q2[3] + q1[1] * q2[2] - q1[2] * q2[1];
		result[1] = q1[3] * q2[1] + q1[1] * q2[3] + q1[2] * q2[0] - q1[0] * q2[2];
		result[2] = q1[3] * q2[2] + q1[2] * q2[3] + q1[0] * q2[1] - q1[1] * q2[0];
		result[3] = q1[3] * q2[3] - q1[0] * q2[0] - q1[1] * q2[1] - q1[2] * q2[2];

		return result;
	}

	private float[] slerp(float[] q1, float[] q2, float t)
	{
		float[] result = new float[4];
		// Working on a copy keeps the negation below from changing the caller's q2.
		System.arraycopy(q2, 0, result, 0, result.length);
		float cosHalfTheta = q1[0] * q2[0] + q1[1] * q2[1] + (q1[2] * q2[2] + q1[3] * q2[3]);

		// If the dot product is negative, negate q2 (the same rotation) and the dot product
		if (cosHalfTheta < 0) {
			for (int i = 0; i < 4; i++) result[i] = -result[i];
			cosHalfTheta = -cosHalfTheta;
		}

		// If the quaternions are too close, use linear interpolation
		if (cosHalfTheta > 0.9999999) {
			return new float[] {
				q1[0] * (1 - t) + result[0] * t,
				q1[1] * (1 - t) + result[1] * t,
				q1[2] * (1 - t) + result[2] * t,
				q1[3] * (1 - t) + result[3] * t
			};
		}

		// Compute the half-angle between the two quaternions
		float halfTheta = (float) Math.acos(cosHalfTheta);
		float sinHalfTheta = (float) Math.sin(halfTheta);

		// Piece together our resulting quaternion
		float ratioQ1 = (float) Math.sin((1 - t) * halfTheta) / sinHalfTheta;
		float ratioQ2 = (float) Math.sin(t * halfTheta) / sinHalfTheta;

		return new float[] {
			q1[0] * ratioQ1 + result[0] * ratioQ2,
			q1[1] * ratioQ1 + result[1] * ratioQ2,
			q1[2] * ratioQ1 + result[2] * ratioQ2,
			q1[3] * ratioQ1 + result[3] * ratioQ2
		};
	}

	/**
	 * GLES 2.0 context, with this view as renderer, drawing continuously. player is created only
	 * outside edit mode, so every method that uses it depends on that.
	 */
	private void initView()
	{
		setEGLContextClientVersion(2);
		setRenderer(this);
		setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);

		if (!isInEditMode())
		{
			player = new PanoramaRenderer(context, 64, this);
		}

		scaleDetector = new ScaleGestureDetector(context,
			new ScaleListener());

		headTracker = HeadTracker.createFromContext(context);
	}

	/**
	 * Last quadrant picked by snapYaw (0, 90, 180 or 270); it keeps its value while the tilt is
	 * out of range.
	 */
	private float snapAngle = 0;

	/**
	 * Reads the head matrix's third column as the facing direction and updates the snap only when
	 * it lies between 30° and 150° from the Z axis. Adding 45 and rounding down to a multiple of
	 * 90 picks the nearest quadrant: a yaw of 100° gives 145 and snaps to 90, and -30° gives 15
	 * and snaps to 0.
	 */
	private void snapYaw()
	{
		double[] headViewData = headMatrix.getData();

		double forwardDirectionX = headViewData[8];
		double forwardDirectionY = headViewData[9];
		double forwardDirectionZ = headViewData[10];

		double verticalSpan = Math.sqrt(
			forwardDirectionX * forwardDirectionX +
				forwardDirectionY * forwardDirectionY);

		double tilt = Math.toDegrees(Math.atan2(verticalSpan,
			forwardDirectionZ));

		if (tilt > 30 && tilt < 150)
		{
			double yaw = Math.atan2(forwardDirectionY,
				-forwardDirectionX);

			yaw = (Math.toDegrees(yaw) + 45 + 360) % 360;

			// The cast binds before %, so the yaw is truncated to whole degrees first.
			int rightAngle = (int) yaw % 90;

			snapAngle = (int) yaw - rightAngle;
		}
	}

	/**
	 * Blends a Z rotation taken from headView elements 2 and 6 toward the snapped-quadrant
	 * rotation. The weight d is 0 while |headView[10]| ≤ 0.85 and reaches 1 at 0.95; for example,
	 * 0.9 gives (0.05 × 1.5) / 0.15 = 0.5.
	 */
	private float[] getViewRotation()
	{
		float HS_X = headView[2];
		float HS_Y = headView[6];

		double yawHS = Math.atan2(HS_X, HS_Y);

		float[] viewRotationYaw =
			quaternionFromAxis((float) (Math.PI-yawHS), 0f, 0f, 1f);

		float[] viewRotationPitch =
			quaternionFromAxis((float) (Math.PI - Math.toRadians(snapAngle)),
				0f, 0f, 1f);

		float valf = (Math.abs(headView[10]));

		float dist = 1f - 0.85f;

		float d = Math.min(1, Math.max(((valf) - 0.85f) * 1.5f / dist, 0));

		return slerp(viewRotationYaw, viewRotationPitch, d);
	}

	private Runnable showRunnable;

	/**
	 * Runs the caller's runnable on touch up and pointer up, if one is set.
	 */
	private void runShowRunnable()
	{
		if (showRunnable != null) showRunnable.run();
	}

	public void release()
	{
		// Head tracking also stops in onPause; player is released here too.
		if (!isInEditMode())
		{
			headTracker.stopTracking();
			stop();
			player.releasePlayer();
		}
	}

	public void seekTo(int positionMs)
	{
		// This method and the simple ones after it forward straight to player.
		player.seekTo(positionMs);
	}

	public void setEventListener(
		PanoramaRenderer.FrameListener eventListener)
	{
		player.addFrameListener(eventListener);
	}

	public void play()
	{
		player.play();
	}

	public void pause()
	{
		player.pause();
	}

	public void stop()
	{
		player.stop();
	}

	public boolean isPlaying()
	{
		return player.isPlaying();
	}

	public void stopTracking()
	{
		headTracker.stopTracking();
	}

	public void reset()
	{
		player.reset();
	}

	public long getCurrentPosition()
	{
		return player.getCurrentPosition();
	}

	public long getDuration()
	{
		return player.getDuration();
	}

	public SurfaceTexture getSurfaceTexture()
	{
		return player.getSurfaceTexture();
	}

	@Override
	public void onBackMenu()
	{
		if (menuCallback != null) menuCallback.onBackMenu();
	}

	@Override
	public void onDrawFrame(GL10 gl)
	{
		// Order matters: the pose is fetched, corrected by fixedRotation and written back to
		// headView before snapYaw reads headMatrix.
		headTracker.getLastHeadView(headView, 0);

		headMatrix.setFromArray(headView);
		deviceRotation.setFromMatrix(headMatrix).multiply(fixedRotation);
		deviceRotation.copyToMatrix(headMatrix);
		headMatrix.copyToFloatArray(headView);

		snapYaw();

		// Spring-back runs once per frame. A field of view of 50 moves to 60, then 65, halving its
		// distance to 70 each time, and a pitch of 100 moves 10% of the way back, to 99.
		if (!scaleDetector.isInProgress())
		{
			if (fieldOfView < 70)
			{
				float ratio = 2;
				fieldOfView = ((fieldOfView - 70) / ratio) + 70;
			}

			if (fieldOfView > 160)
			{
				float ratio = 2;
				fieldOfView = ((fieldOfView - 160) / ratio) + 160;
			}

			if (pitch > 90)
			{
				pitch = (float) (pitch + (90 - pitch) * 0.1);
			}

			if (pitch < -90)
			{
				pitch = (float) (pitch - (pitch + 90) * 0.1);
			}
		}

		// range is 0 up to 90° and reaches 1 at 180°. At the pinch limit of 165°, the offset is
		// 500 × 75/90 ≈ 417.
		float range = Math.min(Math.max((fieldOfView - 90) / 90, 0), 1);
		float worldOffset = 500 * range;

		if (worldOffset < 0) worldOffset = 0;

		float ratio = (float) getWidth() / getHeight();

		Matrix.setIdentityM(modelMatrix, 0);

		// The pitch axis is the X axis turned by the blended view rotation, so dragging pitches
		// about a horizontal axis that follows the snapped quadrant.
		float[] xAxis = getViewRotation();

		xAxis = applyRotation(xAxis, 1, 0, 0);

		// modelMatrix becomes headView. The pitch and then yaw rotations are multiplied on its
		// right.
		Matrix.multiplyMM(modelMatrix, 0, headView, 0, modelMatrix, 0);
		Matrix.rotateM(modelMatrix, 0, pitch,
			xAxis[0], xAxis[1], xAxis[2]);

		Matrix.rotateM(modelMatrix, 0, yaw, 0, 0, 1);

		Matrix.setIdentityM(identityMatrix, 0);
		Matrix.multiplyMM(modelViewMatrix, 0, modelMatrix, 0,
			identityMatrix, 0);

		// Pull the camera back as the field of view widens
		modelViewMatrix[14] -= worldOffset;

		Matrix.perspectiveM(projectionMatrix, 0, fieldOfView,
			ratio, 1f, 1050f);

		Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix,
			0, modelViewMatrix, 0);

		GLES20.glClearColor(0f, 0f, 0f, 1f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT |
			GLES20.GL_DEPTH_BUFFER_BIT);

		player.onDrawFrame(modelViewMatrix,
			projectionMatrix, true);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		if (!isInEditMode())
		{
			headTracker.stopTracking();
			player.onPause();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		if (!isInEditMode())
		{
			// headView starts at identity until the tracker reports.
			Matrix.setIdentityM(headView, 0);
			headTracker.startTracking();
			player.onResume();
		}
	}

	@Override
	public void onSelectedVideoURL(String url)
	{
		if (menuCallback != null) menuCallback.onSelectedVideoURL(url);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		GLES20.glViewport(0, 0, width, height);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		// Depth testing is enabled before the renderer sets up its GL resources on this GL thread.
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);

		player.initGl();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// The detector sees every event first, so isInProgress reflects the current pinch.
		scaleDetector.onTouchEvent(event);

		float x, y;
		float deltaX, deltaY;


		switch (event.getAction() & MotionEvent.ACTION_MASK)
		{

			case MotionEvent.ACTION_DOWN:

				// Remember where we started
				x = event.getX();
				y = event.getY();

				lastX = x;
				lastY = y;

				pointerId = event.getPointerId(0);

				break;

			case MotionEvent.ACTION_MOVE:

				final int pointerIndex = event.findPointerIndex(pointerId);

				x = event.getX(pointerIndex);
				y = event.getY(pointerIndex);

				// Calculate the distance moved

				if (!scaleDetector.isInProgress())
				{
					// Drag deltas are rotated by the snapped quadrant. At 0° horizontal drag
					// changes pitch and vertical drag changes yaw; at 90°, vertical drag changes
					// pitch with the sign flipped and horizontal drag changes yaw.
					float snapRadians = (float) Math.toRadians(snapAngle);
					float snapCos = (float) Math.cos(snapRadians);
					float snapSin = (float) Math.sin(snapRadians);

					deltaX = lastX - x;
					deltaY = y - lastY;

					// Degrees per pixel are the field of view over the longer side; 90° over 1920
					// px is about 0.047° per pixel.
					float ratio = Math.max(getWidth(), getHeight());

					ratio = fieldOfView / ratio;

					pitch += (deltaX * snapCos - deltaY * snapSin) * ratio;

					yaw += (deltaX * snapSin + deltaY * snapCos) * ratio;
				}

				// Remember this touch position for the next move event
				lastX = x;
				lastY = y;

				break;

			case MotionEvent.ACTION_UP:
				runShowRunnable();

				pointerId = -1;
				break;

			case MotionEvent.ACTION_POINTER_UP:
				runShowRunnable();

				int upPointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >>
					MotionEvent.ACTION_POINTER_INDEX_SHIFT;

				final int upPointerId = event.getPointerId(upPointerIndex);

				if (upPointerId == pointerId)
				{
					// Our target pointer is going up.
					// Choose a new target pointer
					// and adjust accordingly.
					int newPointerIndex = upPointerIndex == 0 ? 1 : 0;

					x = event.getX(newPointerIndex);
					y = event.getY(newPointerIndex);

					lastX = x;
					lastY = y;

					pointerId = event.getPointerId(newPointerIndex);
				}

				break;

			case MotionEvent.ACTION_CANCEL:

				pointerId = -1;
				break;
		}

		return true;
	}

	public void setDataSource(Context context, Uri uri)
	{
		player.setDataSource(context, uri);
	}

	public void setDataSource(
		AssetFileDescriptor assetFileDescriptor)
	{
		// Forwards the asset's descriptor, start offset and length so only its slice is read.
		setDataSource(assetFileDescriptor.getFileDescriptor(),
			assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
	}

	public void setDataSource(FileDescriptor fd)
	{
		player.setDataSource(fd);
	}

	public void setDataSource(FileDescriptor fd, long offset, long length)
	{
		player.setDataSource(fd, offset, length);
	}

	public void setDataSource(String path)
	{
		player.setDataSource(path);
	}

	public void setLoadingIndicator(boolean loader)
	{
		player.setOverlayEnabled(loader);
	}

	public void setLooping(boolean looping)
	{
		player.setLooping(looping);
	}

	public void setMenuCallback(
		MenuRenderer.MenuListener menuCallback)
	{
		this.menuCallback = menuCallback;
	}

	public void setMenuItems(ArrayList<MenuItem> menuItems)
	{
		player.setMenuItems(menuItems);
	}

	public void setPlayerListener(PanoramaRenderer.PlaybackListener listener)
	{
		player.setStateListener(listener);
	}

	public void setS3d(boolean s3d, boolean eye, boolean aspect)
	{
		// Forwards the three flags unchanged to the renderer's stereo mode.
		player.setStereoMode(s3d, eye, aspect);
	}

	public void setShowRunnable(Runnable showRunnable)
	{
		this.showRunnable = showRunnable;
	}

	private class ScaleListener
		extends ScaleGestureDetector.SimpleOnScaleGestureListener
	{

		@Override
		public boolean onScale(ScaleGestureDetector detector)
		{
			// Zoom scales the tangent of the half-angle: 90° with a scale factor of 2 gives 2 ×
			// atan(0.5) ≈ 53.1°.
			fieldOfView = (float) Math.toDegrees(
				Math.atan(Math.tan(Math.toRadians(fieldOfView / 2)) /
					detector.getScaleFactor()) * 2);


			fieldOfView = Math.max(40f,
				Math.min(fieldOfView, 165f));

			return true;
		}
	}
}
