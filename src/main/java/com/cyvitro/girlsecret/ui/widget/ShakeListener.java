/*
 * Turns accelerometer readings into shake callbacks. start registers this object with the default
 * accelerometer at game rate, and stop unregisters it. onSensorChanged calls the listener for each
 * reading whose total acceleration passes the threshold, so one shake can give several calls.
 */
package com.cyvitro.girlsecret.ui.widget;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Reports a shake of the phone: between start() and stop() it listens to the accelerometer and
 * calls onShake() when the acceleration is more than SHAKE_G times gravity.
 */
public class ShakeListener implements SensorEventListener {

    public interface OnShakeListener {
        void onShake();
    }

    private static final float SHAKE_G = 2f;

    private final SensorManager mSensorManager;
    private OnShakeListener mListener;

    public ShakeListener(Context context) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void start() {
        // On a device without an accelerometer, start does nothing and no shakes are ever
        // reported.
        Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor != null) {
            mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void stop() {
        mSensorManager.unregisterListener(this);
    }

    public void setOnShakeListener(OnShakeListener listener) {
        mListener = listener;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        // Size of the acceleration vector divided by standard gravity; a phone at rest reads about
        // 1, since the sensor includes gravity.
        double g = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
        // For example, a reading of (15, 12, 9.8) m/s² has size about 21.6, or about 2.2 g, which
        // is above 2 and fires.
        if (g > SHAKE_G && mListener != null) {
            mListener.onShake();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
