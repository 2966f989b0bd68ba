/*
 * Turns device motion sensors into three orientation angles in degrees and streams them to a
 * VRDeviceListener. start picks sensors whenever it has no SensorManager yet. In landscape it uses
 * gravity plus magnetic field, the latter only when a GPS location provider exists; otherwise it
 * uses the rotation vector. onSensorChanged picks its math by the orientation at event time and
 * low-pass filters the gravity and magnetic readings. setEnabled gates both start and stop, and
 * stop clears the manager so the next start selects sensors again.
 */
package com.prinorix.video;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Handler;

import com.prinorix.app.Common;

import java.util.List;

import timber.log.Timber;

public final class VRSensor implements SensorEventListener {

    /**
     * Weight of each new reading in lowPass; a higher value follows the sensor faster with less
     * smoothing.
     */
    private static final float ALPHA = 0.75f;

    private SensorManager sensorManager;
    private Sensor sensorGravity = null;
    private Sensor sensorMagnet = null;
    private Sensor sensorRotation = null;
    /**
     * Reused output buffers for the SensorManager calls, so no arrays are allocated per event.
     */
    private float orientation[] = new float[3];
    private float rotationMatrix[] = new float[9];
    private float rotationTempMatrix[] = new float[9];
    private float inclinationMatrix[] = new float[9];

    /**
     * Filter state, null until each sensor's first reading arrives.
     */
    private float[] gravitySensorValues;
    private float[] magnetSensorValues;

    private boolean isEnabled;
    private VRDeviceListener listener;

    public interface VRDeviceListener {
        void onOrientationUpdated(float angleX, float angleY, float angleZ);

        void shiftCameraPosition(float deltaLeft, float deltaUp, float deltaBack);

        void onResetOrientation();
    }

    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }

    /**
     * The listener is stored and a reset is scheduled even when no sensor is found. Handler()
     * binds to the calling thread's looper, so this must run on a thread that has one.
     */
    public void start(final Context context, VRDeviceListener listener) {
        if (!isEnabled) return;

        this.listener = listener;
        if (sensorManager == null) {
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

            if (Common.isLandscapeOrientation()) {
                List<Sensor> gravSensors = sensorManager.getSensorList(Sensor.TYPE_GRAVITY);
                if (gravSensors.size() > 0) {
                    sensorGravity = gravSensors.get(0);
                }
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                List<String> allProviders = locationManager.getAllProviders();
                boolean isGPSProduced = allProviders.contains(LocationManager.GPS_PROVIDER);

                if (isGPSProduced) {
                    List<Sensor> magnSensors = sensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD);
                    if (magnSensors.size() > 0) {
                        sensorMagnet = magnSensors.get(0);
                    }
                }
            } else {
                List<Sensor> rotSensors = sensorManager.getSensorList(Sensor.TYPE_ROTATION_VECTOR);
                if (rotSensors.size() > 0) {
                    sensorRotation = rotSensors.get(0);
                }
            }
        }

        boolean isRegisteredSensors = false;

        // getRotationMatrix needs both gravity and magnetic readings, so this pair is registered
        // only when both sensors exist.
        if (sensorGravity != null && sensorMagnet != null) {
            sensorManager.registerListener(this, sensorGravity, SensorManager.SENSOR_DELAY_GAME);
            sensorManager.registerListener(this, sensorMagnet, SensorManager.SENSOR_DELAY_GAME);
            isRegisteredSensors = true;
        }

        if (sensorRotation != null) {
            sensorManager.registerListener(this, sensorRotation, SensorManager.SENSOR_DELAY_GAME);
            isRegisteredSensors = true;
        }

        if (isRegisteredSensors) {
            Timber.d("SUPPORTS 360 ORIENTATION CONTROL");
        } else {
            Timber.d("360 ORIENTATION CONTROL NOT SUPPORTED");
        }

        // If stop runs within the two seconds, the listener is null and the reset is skipped.
        new Handler().postDelayed(() -> {
            if (this.listener != null) this.listener.onResetOrientation();
        }, 2000);
    }

    public void stop() {
        if (!isEnabled) return;

        // Cleared first so late events and the pending reset reach no listener.
        listener = null;
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
            sensorManager = null;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (Common.isLandscapeOrientation()) {
            if (event.sensor.getType() == Sensor.TYPE_GRAVITY) {
                // Copied because on the first reading lowPass returns the input array itself,
                // which is then kept and changed in place as filter state.
                gravitySensorValues = lowPass((float[]) event.values.clone(), gravitySensorValues);
            } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                magnetSensorValues = lowPass((float[]) event.values.clone(), magnetSensorValues);
            }

            // Events are dropped until each of the two sensors has reported once.
            if (gravitySensorValues == null || magnetSensorValues == null) return;

            SensorManager.getRotationMatrix(rotationTempMatrix, inclinationMatrix, gravitySensorValues, magnetSensorValues);
            SensorManager.remapCoordinateSystem(rotationTempMatrix, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_Z, rotationMatrix);
            SensorManager.getOrientation(rotationMatrix, orientation);

            float angleX = (float) (orientation[0] * 180 / Math.PI);
            float angleY = (float) (orientation[1] * 180 / Math.PI);
            float angleZ = (float) (orientation[2] * 180 / Math.PI);

            // Azimuth moves from -180..180 to 0..360 and pitch from -90..90 to 0..180, and
            // negative roll is wrapped, so all three are non-negative. For example, azimuth -90
            // becomes 90 and pitch 0 becomes 90.
            angleX += 180;
            angleY += 90;
            if (angleZ < 0) angleZ += 360;

            if (listener != null) listener.onOrientationUpdated(angleX, angleY, angleZ);
        } else {
            if (event.sensor.getType() != Sensor.TYPE_ROTATION_VECTOR) return;

            SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
            SensorManager.getOrientation(rotationMatrix, orientation);

            float angleX = (float) (orientation[0] * 180 / Math.PI);
            float angleY = (float) (orientation[1] * 180 / Math.PI);
            float angleZ = (float) (orientation[2] * 180 / Math.PI);

            angleX += 180;
            angleY += 90;
            // Rotation-vector readings are used unfiltered, and pitch and roll are passed negated,
            // so their signs and ranges differ from the landscape path.
            if (listener != null) listener.onOrientationUpdated(angleX, -angleY, -angleZ);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Exponential smoothing: each value moves 75% of the way toward the new reading, so a previous
     * 0 and a reading of 8 give 6. With no state yet it returns the input unchanged; otherwise it
     * updates the output array in place and returns it.
     */
    private float[] lowPass(float[] input, float[] output) {
        if (output == null) {
            return input;
        } else {
            for (int i = 0; i < input.length; ++i) {
                output[i] += ALPHA * (input[i] - output[i]);
            }
            return output;
        }
    }

}
