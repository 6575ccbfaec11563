/*
 * Exposes the device magnetometer to a Capacitor web layer as a heading stream. load caches the
 * sensor service and default magnetic-field sensor, and both the start and stop calls rely on
 * those fields being set first. After start registers this object, each reading becomes a heading
 * in degrees plus an accuracy label, sent as an "orientationUpdate" event until stop unregisters
 * it.
 */
package cash.purelypeer.app;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "MagneticSensor")
public class MagneticSensorPlugin extends Plugin implements SensorEventListener {

    private SensorManager sensorManager;
    private Sensor magnetometer;

    @Override
    public void load() {
        sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }

    @PluginMethod
    public void startOrientationUpdates(PluginCall call) {
        // Readings arrive on onSensorChanged; the call resolves immediately rather than waiting
        // for the first reading.
        sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_NORMAL);
        JSObject ret = new JSObject();
        ret.put("status", "Orientation updates started");
        call.resolve(ret);
    }

    @PluginMethod
    public void stopOrientationUpdates(PluginCall call) {
        sensorManager.unregisterListener(this, magnetometer);
        JSObject ret = new JSObject();
        ret.put("status", "Orientation updates stopped");
        call.resolve(ret);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] values = event.values;
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            // Uses only the x and y field components, ignoring z. atan2 returns -180..180 degrees;
            // for x=10, y=0 it gives -90.
            float azimuth = (float) Math.toDegrees(Math.atan2(-values[0], values[1]));
            // Shifts into 0..360: -90 becomes 270, while 90 becomes 450 % 360 = 90.
            azimuth = (azimuth + 360) % 360;

            int accuracy = event.accuracy;
            String accuracyLabel = "Unknown";

            // Any status not matched here keeps the "Unknown" label.
            switch (accuracy) {
                case SensorManager.SENSOR_STATUS_UNRELIABLE:
                    accuracyLabel = "Unreliable";
                    break;
                case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
                    accuracyLabel = "Low";
                    break;
                case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
                    accuracyLabel = "Medium";
                    break;
                case SensorManager.SENSOR_STATUS_ACCURACY_HIGH:
                    accuracyLabel = "High";
                    break;
            }

            JSObject data = new JSObject();
            data.put("orientation", azimuth);
            data.put("accuracy", accuracyLabel);

            notifyListeners("orientationUpdate", data);
        }
    }

    /**
     * Accuracy is read from each event instead, so this callback does nothing.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
