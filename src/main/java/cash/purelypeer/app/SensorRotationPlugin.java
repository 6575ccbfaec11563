/*
 * Streams device orientation angles from the rotation vector sensor to the web layer. load looks
 * up the sensor once. startListening keeps its call alive and registers this plugin as the
 * listener, and after that each sensor event becomes azimuth, pitch and roll in degrees, sent both
 * as an orientationUpdate event and as a repeated resolve of the stored call. stopListening
 * unregisters the listener and releases the stored call; no data flows until startListening has
 * run.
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

@CapacitorPlugin(name = "SensorRotation")
public class SensorRotationPlugin extends Plugin implements SensorEventListener {

    private SensorManager sensorManager;
    private Sensor rotationVectorSensor;
    private PluginCall currentCall;

    @Override
    public void load() {
        sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        // Null when the device lacks this sensor; startListening checks for that and rejects.
        rotationVectorSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
    }

    @PluginMethod(returnType = PluginMethod.RETURN_CALLBACK)
    public void startListening(PluginCall call) {
        if (rotationVectorSensor == null) {
            call.reject("Rotation vector sensor not available");
            return;
        }

        // Keep-alive lets the same call be resolved once per sensor event rather than only once.
        call.setKeepAlive(true);
        // Replaces any earlier stored call, so only the most recent startListening caller receives
        // the resolves.
        currentCall = call;
        sensorManager.registerListener(this, rotationVectorSensor, SensorManager.SENSOR_DELAY_UI);
    }

    @PluginMethod
    public void stopListening(PluginCall call) {
        // Unregistering first stops new events before the stored call is released and cleared.
        sensorManager.unregisterListener(this);
        if (currentCall != null) {
            currentCall.release(bridge);
        }
        currentCall = null;
        call.resolve();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The currentCall check drops any event that arrives after stopListening has cleared it.
        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR && currentCall != null) {
            float[] rotationMatrix = new float[9];
            float[] orientation = new float[3];
            
            // The rotation vector becomes a 3x3 matrix, and getOrientation turns that matrix into
            // azimuth, pitch and roll in radians, in that order.
            SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
            SensorManager.getOrientation(rotationMatrix, orientation);
            
            // Convert radians to degrees
            float azimuth = (float) Math.toDegrees(orientation[0]);
            float pitch = (float) Math.toDegrees(orientation[1]);
            float roll = (float) Math.toDegrees(orientation[2]);
            
            // Normalize azimuth to 0-360
            if (azimuth < 0) {
                // Azimuth comes back in the range -π..π, so for example -90 degrees becomes 270,
                // keeping the result within 0..360.
                azimuth += 360;
            }
            
            JSObject result = new JSObject();
            result.put("azimuth", azimuth);
            result.put("pitch", pitch);
            result.put("roll", roll);
            
            // The same values go out as a broadcast event and as a resolve of the kept-alive call,
            // so both listeners and the startListening callback get each update.
            notifyListeners("orientationUpdate", result);
            currentCall.resolve(result);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Not needed for our purpose
    }
}
