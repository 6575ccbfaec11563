/*
 * Tracks whether fine location permission is granted and reports it to the web layer, both on
 * request and as events. The last known state lives in wasPermissionGranted. On load and on every
 * resume, the current state is compared with it, and an event fires only when the state changes,
 * so returning from settings after granting or revoking gives exactly one event.
 */
package cash.purelypeer.app;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "LocationPermission")
public class LocationPermissionPlugin extends Plugin {

    /**
     * Starts false, so the check in load fires locationPermissionGranted if permission is already
     * granted at startup, but fires nothing if it is not.
     */
    private boolean wasPermissionGranted = false;

    @Override
    public void load() {
        super.load();
        // Prüfe initial, ob die Berechtigung bereits erteilt ist
        checkPermissionState();
    }

    @PluginMethod
    public void checkLocationPermission(PluginCall call) {
        JSObject result = new JSObject();
        result.put("granted", isPermissionGranted());
        call.resolve(result);
    }

    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        // Prüfe die Berechtigung, wenn die App in den Vordergrund kommt
        checkPermissionState();
    }

    private boolean isPermissionGranted() {
        return ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private void checkPermissionState() {
        boolean isGranted = isPermissionGranted();
        if (isGranted != wasPermissionGranted) {
            wasPermissionGranted = isGranted;
            if (isGranted) {
                notifyListeners("locationPermissionGranted", new JSObject());
            } else {
                notifyListeners("locationPermissionDenied", new JSObject());
            }
        }
    }
}
