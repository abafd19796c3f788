package com.google.vrtoolkit.cardboard.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.Matrix;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

/**
 * Stand-in for the Cardboard SDK's head tracker (the SDK is served by no registry). It hands on to
 * Android's own sensor fusion: while started it listens to the rotation-vector sensor, and
 * getLastHeadView gives the latest head view, identity until a reading arrives. The head view
 * maps a Y-up world (X east, Y up, Z south) to the screen's axes as the display is rotated; it is
 * identity with the phone upright, its screen facing its user, who looks north through it.
 */
public class HeadTracker implements SensorEventListener {

    private final SensorManager sensorManager;
    private final Display display;
    private final float[] headView = new float[16];
    private final float[] device = new float[16];
    private final float[] screen = new float[16];
    private final float[] yUp = new float[16];

    private HeadTracker(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Matrix.setRotateM(yUp, 0, 90, 1, 0, 0);
        Matrix.setIdentityM(headView, 0);
    }

    public static HeadTracker createFromContext(Context context) {
        return new HeadTracker(context);
    }

    public void startTracking() {
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void stopTracking() {
        sensorManager.unregisterListener(this);
    }

    /** Copies the latest head view (column-major, world to head) into out at offset. */
    public synchronized void getLastHeadView(float[] out, int offset) {
        System.arraycopy(headView, 0, out, offset, 16);
    }

    @Override
    public synchronized void onSensorChanged(SensorEvent event) {
        // Device to east-north-up, row-major, remapped to the screen's axes; read as column-major it
        // is its inverse, ENU to screen.
        SensorManager.getRotationMatrixFromVector(device, event.values);
        switch (display.getRotation()) {
            case Surface.ROTATION_90:
                SensorManager.remapCoordinateSystem(device, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, screen);
                break;
            case Surface.ROTATION_180:
                SensorManager.remapCoordinateSystem(device, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y, screen);
                break;
            case Surface.ROTATION_270:
                SensorManager.remapCoordinateSystem(device, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, screen);
                break;
            default:
                System.arraycopy(device, 0, screen, 0, 16);
        }
        // Y-up world to ENU is a quarter turn about X, then ENU to screen.
        Matrix.multiplyMM(headView, 0, screen, 0, yUp, 0);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
