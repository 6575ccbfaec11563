/*
 * Exposes device-state checks and actions to the web layer under the plugin name "Dev". It can
 * report whether developer options or USB debugging are on, check whether GPS or network location
 * is enabled, open this app's system settings page, and restart the app. Each method reads or acts
 * on Android system services through the plugin's context or activity and answers through the
 * given PluginCall. No state is kept between calls.
 */
package cash.purelypeer.app;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Dev")
public class DevPlugin extends Plugin {

    @PluginMethod
    public void check(PluginCall call) {
        // Settings are read through the activity's ContentResolver, so check needs an attached
        // activity.
        ContentResolver cr = getActivity().getContentResolver();
        JSObject ret = new JSObject();

        // Each getInt falls back to 0, meaning off, when the setting is absent; any exception from
        // the lookups rejects the call with the exception text instead of resolving.
        try {
            // 1) "Entwickleroptionen / USB-Debugging"
            boolean adb = Settings.Global.getInt(
                cr, Settings.Global.ADB_ENABLED, 0
            ) != 0;

            // 2) "Entwickler aktiviert" (Developer Settings enabled)
            boolean devSettings = Settings.Secure.getInt(
                cr, Settings.Secure.DEVELOPMENT_SETTINGS_ENABLED, 0
            ) != 0;

            // "Dev Mode High": true wenn mindestens EINER der beiden AN ist
            boolean devModeEnabled = adb || devSettings;

            // Example: ADB on and developer settings off gives true; only both off gives false.
            ret.put("DevModeEnabled", devModeEnabled);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject(e.toString());
        }
    }

    @PluginMethod
    public void openAppSettings(PluginCall call) {
        // The package URI built from this app's own package name makes the screen open this app's
        // details page, and NEW_TASK lets it start from a plain context.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.fromParts("package", getContext().getPackageName(), null));
        getContext().startActivity(intent);
        call.resolve(new JSObject().put("status", "success"));
    }
    @PluginMethod
    public void restartApp(PluginCall call) {
        // Builds a fresh task for this package's launcher activity, clearing the existing task so
        // the app comes back at its entry point.
        Intent restartIntent = Intent.makeRestartActivityTask(
                getContext().getPackageManager().getLaunchIntentForPackage(getContext().getPackageName()).getComponent()
        );
        restartIntent.setPackage(getContext().getPackageName());
        getContext().startActivity(restartIntent);
        // Exiting the process right after starting the new task ends the old runtime, so this call
        // is never resolved to the web layer.
        Runtime.getRuntime().exit(0);
    }

    @PluginMethod
    public void isLocationServiceEnabled(PluginCall call) {
        LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        // Location counts as enabled when either provider is on; false is reported only when both
        // are off.
        boolean isEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (!isEnabled) {
            call.resolve(new JSObject().put("isLocationServiceEnabled", false));
        }else{
            call.resolve(new JSObject().put("isLocationServiceEnabled", true));

        }
    }
}
