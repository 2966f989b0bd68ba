/*
 * Process-wide singleton that turns accelerometer readings into one of four orientations, 0, 90,
 * 180 or 270, and notifies its listeners only when that value changes. Listeners are held as weak
 * references. The accelerometer is registered when the first listener is added and unregistered
 * when the list empties. The static add, remove, isPortrait and isLandscape methods all go through
 * getInstance, so the first use creates the instance from the App context.
 */
package com.prinorix.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.prinorix.app.App;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SensorOrientationChangeNotifier {

    /**
     * Created on the first getInstance call and never cleared afterwards.
     */
    private static SensorOrientationChangeNotifier instance = null;

    private ArrayList<WeakReference<Listener>> listeners;
    /**
     * Last detected orientation in degrees; it starts at 0, so isPortrait reports true before any
     * sensor event arrives.
     */
    private int orientation;
    private SensorManager sensorManager;
    private SensorEventListener sensorEventListener;

	private SensorOrientationChangeNotifier() {
        this.listeners = new ArrayList<>(3);
        this.orientation = 0;
        this.sensorEventListener = new NotifierSensorEventListener();
        this.sensorManager = (SensorManager) App.getInstance().getSystemService(Context.SENSOR_SERVICE);
	}

    public static SensorOrientationChangeNotifier getInstance()
    {
        if (instance == null)
        {
            instance = new SensorOrientationChangeNotifier();
        }

        return instance;
    }

    public static void add(@NonNull SensorOrientationChangeNotifier.Listener l)
    {
        getInstance().addListener(l);
    }

    public static void remove(@NonNull SensorOrientationChangeNotifier.Listener l)
    {
        getInstance().removeListener(l);
    }

    private class NotifierSensorEventListener implements SensorEventListener {

        @Override
        public void onSensorChanged(SensorEvent event) {
            // values[0] and values[1] are acceleration along the device's x and y axes in m/s²,
            // where gravity is about 9.8.
            float x = event.values[0];
            float y = event.values[1];

            int tempOrientation = SensorOrientationChangeNotifier.this.orientation;

            // Each branch needs gravity mostly along one axis: x=0.4, y=9.7 gives 0; x=-9.7, y=0.5
            // gives 90; x=0.2, y=-9.6 gives 180; x=9.7, y=0.3 gives 270. A reading outside every
            // band, such as a flat device at x=0.1, y=0.2, keeps the previous value.
            if (x < 5 && x > -5 && y > 5) {
                tempOrientation = 0;
            } else if (x < -5 && y < 5 && y > -5) {
                tempOrientation = 90;
            } else if (x < 5 && x > -5 && y < -5) {
                tempOrientation = 180;
            } else if (x > 5 && y < 5 && y > -5) {
                tempOrientation = 270;
            }

            // Because listeners are notified only on a change, they see each transition once
            // rather than on every sensor event.
            if(SensorOrientationChangeNotifier.this.orientation != tempOrientation) {
                SensorOrientationChangeNotifier.this.orientation = tempOrientation;
                notifyListeners();
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    }

    /**
     * Listeners are matched by identity, so adding the same object twice keeps a single entry.
     */
    private void addListener(@NonNull SensorOrientationChangeNotifier.Listener newListener)
    {
        if (get(newListener) == null)
        {
            // Store it as WeakReference to avoid MemoryLeaks. But there is a chance that listener will be NULL
            // So take note on this when using listeners
            listeners.add(new WeakReference<>(newListener));
        }
        // The sensor is registered when the list first reaches one entry; later additions rely on
        // that running registration.
        if(listeners.size() == 1) {
            sensorManager.registerListener(sensorEventListener,
                    sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    private void removeListener(@NonNull SensorOrientationChangeNotifier.Listener listenerToRemove)
    {
        WeakReference<SensorOrientationChangeNotifier.Listener> listenerToRemoveReference = get(listenerToRemove);
        if (listenerToRemoveReference != null)
        {
            listeners.remove(listenerToRemoveReference);
        }
        // Cleared weak references still count as entries until notifyListeners purges them, so the
        // sensor stays registered while any entry remains.
        if(listeners.size() == 0) {
            sensorManager.unregisterListener(sensorEventListener);
        }
    }

    @Nullable
    private WeakReference<SensorOrientationChangeNotifier.Listener> get(@NonNull SensorOrientationChangeNotifier.Listener searchedListener)
    {
        for (WeakReference<SensorOrientationChangeNotifier.Listener> listener : listeners)
        {
            if (listener.get() == searchedListener)
            {
                return listener;
            }
        }

        return null;
    }

	private void notifyListeners()
    {
        // Collect cleared references and remove them after the loop, so the list is not modified while iterating
        List<WeakReference<Listener>> listenersToRemove = new ArrayList<>();
		for (WeakReference<SensorOrientationChangeNotifier.Listener> listenerWeakReference : listeners)
		{
            if (listenerWeakReference.get() == null)
            {
                listenersToRemove.add(listenerWeakReference);
            } else {
                listenerWeakReference.get().onOrientationChange(orientation);
            }
        }

        for (WeakReference<Listener> listenerToRemove : listenersToRemove)
        {
            listeners.remove(listenerToRemove);
        }
    }

    /**
     * 180 counts as portrait, so an upside-down device is still portrait and only 90 and 270 are
     * landscape.
     */
    public static boolean isPortrait() {
        return getInstance().orientation == 0 || getInstance().orientation == 180;
    }

    public static boolean isLandscape() {
        return !isPortrait();
    }

    public int getOrientation() {
        return orientation;
    }

    public interface Listener {
        void onOrientationChange(int newOrientation);
    }
}
