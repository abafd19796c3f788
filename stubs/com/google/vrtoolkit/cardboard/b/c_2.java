package com.google.vrtoolkit.cardboard.b;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.Matrix;

/**
 * Stand-in for the Cardboard SDK's head tracker (the SDK is served by no registry). It hands on to
 * Android's own sensor fusion: while started it listens to the rotation-vector sensor, and
 * a(float[], int) gives the latest head view, identity until a reading arrives.
 */
public class c_2 implements SensorEventListener {

    private final SensorManager sensorManager;
    private final float[] headView = new float[16];

    private c_2(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Matrix.setIdentityM(headView, 0);
    }

    public static c_2 a(Context context) {
        return new c_2(context);
    }

    /** Starts tracking. */
    public void a() {
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    /** Stops tracking. */
    public void b() {
        sensorManager.unregisterListener(this);
    }

    /** Stops tracking. */
    public void c() {
        b();
    }

    /** Copies the latest head view (column-major, world to head) into out at offset. */
    public synchronized void a(float[] out, int offset) {
        System.arraycopy(headView, 0, out, offset, 16);
    }

    @Override
    public synchronized void onSensorChanged(SensorEvent event) {
        // The row-major device rotation read as column-major is its inverse: world to head.
        SensorManager.getRotationMatrixFromVector(headView, event.values);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
