/*
 * Registers the app's custom native plugins before super.onCreate, so that the bridge Capacitor
 * builds during that call includes them.
 */
package cash.purelypeer.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.registerPlugin(SpeechRecognitionPlugin.class);
        this.registerPlugin(DevPlugin.class);
        this.registerPlugin(LocationPermissionPlugin.class);
        this.registerPlugin(SensorRotationPlugin.class);
        this.registerPlugin(ClearCachePlugin.class);
        this.registerPlugin(MagneticSensorPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
