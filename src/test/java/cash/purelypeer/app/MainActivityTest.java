/*
 * Robolectric tests that launch MainActivity and act as the JavaScript half of Capacitor's bridge.
 * post builds the JSON message that the page would send and hands it to the WebView's
 * "androidBridge" interface. answer then runs the main looper until the WebView evaluates a script
 * naming that callback id, and parses the JSON passed to fromNative. launch must run before post,
 * because it sets webView and resets lastAnswer. Sensors go into the shared SensorManager shadow
 * before launch so that plugins see them when they load.
 */
package cash.purelypeer.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowWebView;

import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** Starts MainActivity and plays the JavaScript side of Capacitor's bridge. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Kept so that tests can drive pause and resume, which is what makes LocationPermission report
     * changes.
     */
    private ActivityController<MainActivity> controller;
    private WebView webView;
    /**
     * Callback id counter; JUnit makes a new instance for each test, so ids restart at "1" in
     * every test.
     */
    private int callbacks;
    /**
     * The script object most recently taken as an answer; it is compared by identity so that the
     * same script is never consumed twice.
     */
    private String lastAnswer;
    /**
     * Built when the field is set, before launch, so a test can add sensors that plugins will find
     * when they load.
     */
    private final ShadowSensorManager sensors =
            shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));

    @Test
    public void startsTheBridgeWithEveryPlugin() {
        Bridge bridge = launch().getBridge();
        // Each name must match the name a plugin registers with the bridge; getPlugin gives null
        // for an unknown name.
        for (String name : new String[] {"SpeechRecognition", "Dev", "LocationPermission", "SensorRotation", "ClearCache", "MagneticSensor"}) {
            assertNotNull(name, bridge.getPlugin(name));
        }
    }

    @Test
    public void clearCacheClearsTheWebViewCacheWithItsFiles() throws Exception {
        Bridge bridge = launch().getBridge();
        // clearCache resolves with no data, so only the success flag is checked.
        assertTrue(answer(post("ClearCache", "clearCache", "{}")).getBoolean("success"));
        assertTrue(shadowOf(bridge.getWebView()).didClearCacheIncludeDiskFiles());
    }

    @Test
    public void speechRecognitionAnswersTheRecognisedTextsOrTheError() throws Exception {
        launch();
        String start = post("SpeechRecognition", "start", "{}");
        // The recogniser is created in a queued main-thread task, so the looper must run before it
        // exists.
        assertTrue(runUntil(() -> ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null, 5000));
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        Intent listening = shadowOf(recognizer).getLastRecognizerIntent();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, listening.getAction());
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("hello", "yellow")));
        shadowOf(recognizer).triggerOnResults(results);
        // The recognised texts come back in order as a JSON array under data.matches.
        assertEquals("[\"hello\",\"yellow\"]", answer(start).getJSONObject("data").getJSONArray("matches").toString());

        start = post("SpeechRecognition", "start", "{}");
        // The plugin reuses the same recogniser, so a new recogniser intent object is the sign
        // that the second start has run on the main thread.
        assertTrue(runUntil(() -> shadowOf(recognizer).getLastRecognizerIntent() != listening, 5000));
        // Only the second start is still pending, so the error must reject that call.
        shadowOf(recognizer).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        JSONObject failed = answer(start);
        assertFalse(failed.getBoolean("success"));
        assertEquals("Speech recognition error: 7", failed.getJSONObject("error").getString("message"));
        assertTrue(answer(post("SpeechRecognition", "stop", "{}")).getBoolean("success"));
    }

    @Test
    public void devCheckSeesAdbOrDeveloperSettings() throws Exception {
        ContentResolver resolver = launch().getContentResolver();
        // Both settings are off by default, so the check reports false.
        assertFalse(data("Dev", "check").getBoolean("DevModeEnabled"));
        Settings.Secure.putInt(resolver, Settings.Secure.DEVELOPMENT_SETTINGS_ENABLED, 1);
        assertTrue(data("Dev", "check").getBoolean("DevModeEnabled"));
        // Developer settings go back off, so the true that follows comes from ADB alone.
        Settings.Secure.putInt(resolver, Settings.Secure.DEVELOPMENT_SETTINGS_ENABLED, 0);
        Settings.Global.putInt(resolver, Settings.Global.ADB_ENABLED, 1);
        assertTrue(data("Dev", "check").getBoolean("DevModeEnabled"));
    }

    @Test
    public void devOpenAppSettingsShowsThisAppsDetails() throws Exception {
        MainActivity activity = launch();
        assertEquals("success", data("Dev", "openAppSettings").getString("status"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        // The details screen is addressed by a package: URI naming this app.
        assertEquals("package:cash.purelypeer.app", started.getDataString());
        // Only the NEW_TASK bit is masked out; other flags may be set as well.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void devRestartAppRelaunchesInAClearedTaskAndExits() throws Exception {
        MainActivity activity = launch();
        // -1 means no exit yet, since the expected status is 0.
        int[] exitStatus = {-1};
        SecurityManager previous = System.getSecurityManager();
        // Allows every permission check but intercepts System.exit, records its status and throws
        // so the test JVM keeps running.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus[0] = status;
                throw new SecurityException("exit stopped by the test");
            }
        });
        try {
            post("Dev", "restartApp", "{}");
            // The exit happens on the looper, so it is pumped until the manager has seen a status.
            assertTrue(runUntil(() -> exitStatus[0] != -1, 5000));
        } finally {
            // Restored in finally so that a failed wait cannot leave exit blocked for later tests.
            System.setSecurityManager(previous);
        }
        assertEquals(0, exitStatus[0]);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        int clearedTask = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Both NEW_TASK and CLEAR_TASK must be present; masking with their union ignores any other
        // flags.
        assertEquals(clearedTask, started.getFlags() & clearedTask);
    }

    @Test
    public void devLocationServiceIsOnWithGpsOrNetwork() throws Exception {
        ShadowLocationManager locations = shadowOf((LocationManager) launch().getSystemService(Context.LOCATION_SERVICE));
        // The three rows are GPS only, network only and neither; the expected answer is the OR of
        // the two flags, so true, true, false.
        for (boolean[] gpsAndNetwork : new boolean[][] {{true, false}, {false, true}, {false, false}}) {
            locations.setProviderEnabled(LocationManager.GPS_PROVIDER, gpsAndNetwork[0]);
            locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, gpsAndNetwork[1]);
            assertEquals(gpsAndNetwork[0] || gpsAndNetwork[1], data("Dev", "isLocationServiceEnabled").getBoolean("isLocationServiceEnabled"));
        }
    }

    @Test
    public void locationPermissionAnswersAndSignalsChangesOnResume() throws Exception {
        ShadowApplication app = shadowOf(launch().getApplication());
        String granted = listen("LocationPermission", "locationPermissionGranted");
        String denied = listen("LocationPermission", "locationPermissionDenied");
        assertFalse(data("LocationPermission", "checkLocationPermission").getBoolean("granted"));

        app.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A pause followed by a resume makes the plugin compare the permission with what it saw
        // before; the grant then comes in as an event on the listener's callback id.
        controller.pause().resume();
        assertTrue(answer(granted).getBoolean("success"));
        assertTrue(data("LocationPermission", "checkLocationPermission").getBoolean("granted"));
        controller.pause().resume();
        // A second resume with no change in the permission must send nothing.
        assertTrue(silent());

        app.denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        controller.pause().resume();
        assertTrue(answer(denied).getBoolean("success"));
    }

    @Test
    public void magneticSensorSendsHeadingAndAccuracy() throws Exception {
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        sensors.addSensor(magnetometer);
        launch();
        String updates = listen("MagneticSensor", "orientationUpdate");
        assertEquals("Orientation updates started", data("MagneticSensor", "startOrientationUpdates").getString("status"));
        // Starting updates registers exactly one listener with the sensor manager.
        assertEquals(1, sensors.getListeners().size());

        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, new float[] {-20, 0, 0})
                .setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build());
        // Each sensor event reaches JavaScript as a new answer on the addListener callback id.
        JSONObject update = answer(updates).getJSONObject("data");
        // A field of x=-20, y=0 is expected to give a heading of 90 degrees, and x=20 below gives
        // 270.
        assertEquals(90, update.getDouble("orientation"), 0.01);
        assertEquals("High", update.getString("accuracy"));
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, new float[] {20, 0, 0})
                .setAccuracy(7).build());
        update = answer(updates).getJSONObject("data");
        assertEquals(270, update.getDouble("orientation"), 0.01);
        // Accuracy 7 is not one of the SensorManager status constants, so the label is "Unknown".
        assertEquals("Unknown", update.getString("accuracy"));

        assertEquals("Orientation updates stopped", data("MagneticSensor", "stopOrientationUpdates").getString("status"));
        assertTrue(sensors.getListeners().isEmpty());
    }

    @Test
    public void rotationSensorAnswersAzimuthPitchAndRollUntilStopped() throws Exception {
        launch();
        // With no rotation-vector sensor at load, startListening is rejected at once.
        assertEquals("Rotation vector sensor not available",
                answer(post("SensorRotation", "startListening", "{}")).getJSONObject("error").getString("message"));

        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        sensors.addSensor(rotation);
        // Launched again so that the plugin loads after the rotation sensor has been added.
        Bridge bridge = launch().getBridge();
        String updates = listen("SensorRotation", "orientationUpdate");
        String start = post("SensorRotation", "startListening", "{}");
        // The listener is registered in a main-thread task, so the test waits until it exists
        // before sending an event.
        assertTrue(runUntil(() -> !sensors.getListeners().isEmpty(), 5000));
        // 90 degrees about z after 30 degrees about x, as a unit quaternion (x, y, z, w)
        SensorEvent event = SensorEventBuilder.newBuilder(rotation, new float[] {0.1830127f, 0.1830127f, 0.6830127f, 0.6830127f}).build();
        sensors.sendSensorEventToListeners(event);
        JSONObject update = answer(updates).getJSONObject("data");
        // The test expects azimuth 270, pitch -30 and roll 0 for this rotation.
        assertEquals(270, update.getDouble("azimuth"), 0.01);
        assertEquals(-30, update.getDouble("pitch"), 0.01);
        assertEquals(0, update.getDouble("roll"), 0.01);
        JSONObject first = answer(start);
        // The first reading also resolves the start call with the same data as the event.
        assertEquals(update.toString(), first.getJSONObject("data").toString());
        // JavaScript keeps the callback for the next updates only when the call is saved
        assertTrue(first.getBoolean("save"));
        assertTrue(bridge.getPlugin("SensorRotation").getMethods().stream()
                .anyMatch(m -> m.getName().equals("startListening") && m.getReturnType().equals("callback")));

        assertTrue(answer(post("SensorRotation", "stopListening", "{}")).getBoolean("success"));
        sensors.sendSensorEventToListeners(event);
        // After stopListening, the same event must not produce any answer.
        assertTrue(silent());
    }

    /** Plugins read the device on load: set its shadows up first. */
    private MainActivity launch() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0";
        // The WebView shadow must report a current WebView package before the activity builds its
        // bridge.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        lastAnswer = null;
        // setup runs create, start and resume, so the bridge and its plugins exist when this
        // returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        webView = controller.get().getBridge().getWebView();
        return controller.get();
    }

    /** Posts what native-bridge.js posts; returns the callback id. */
    private String post(String pluginId, String methodName, String options) throws Exception {
        // Pre-increment, so the first id in each test is "1".
        String callbackId = String.valueOf(++callbacks);
        JSONObject message = new JSONObject().put("type", "message").put("callbackId", callbackId)
                .put("pluginId", pluginId).put("methodName", methodName).put("options", new JSONObject(options));
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        return callbackId;
    }

    private String listen(String pluginId, String eventName) throws Exception {
        return post(pluginId, "addListener", "{\"eventName\":\"" + eventName + "\"}");
    }

    private JSONObject data(String pluginId, String methodName) throws Exception {
        return answer(post(pluginId, methodName, "{}")).getJSONObject("data");
    }

    /** Runs the main looper task by task until done holds; false on timeout. */
    private boolean runUntil(BooleanSupplier done, long millis) throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // done is checked before the deadline, so a condition met on the last pass still counts as
        // success.
        for (long end = System.currentTimeMillis() + millis; !done.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // When the looper is idle, work may still come from other threads, so the loop sleeps
            // briefly instead of ending.
            if (main.isIdle()) {
                Thread.sleep(5);
            } else {
                main.runOneTask();
            }
        }
        return true;
    }

    /** The next window.Capacitor.fromNative(...) for the callback id. */
    private JSONObject answer(String callbackId) throws Exception {
        assertTrue("no answer to " + callbackId, runUntil(() -> {
            String script = lastScript();
            // Matching the quoted id keeps "1" from matching "11", and the identity check skips
            // the script that was already taken.
            boolean found = script != lastAnswer && script.contains("\"callbackId\":\"" + callbackId + "\"");
            lastAnswer = found ? script : lastAnswer;
            return found;
        }, 5000));
        // The JSON is the text between the first '(' and the last ')' of the fromNative call.
        return new JSONObject(lastAnswer.substring(lastAnswer.indexOf('(') + 1, lastAnswer.lastIndexOf(')')));
    }

    /** True when no answer reaches JavaScript from now on. */
    private boolean silent() throws InterruptedException {
        String seen = lastScript();
        // Waits 200 ms for any newly evaluated script that calls fromNative; silent only if none
        // appears.
        return !runUntil(() -> lastScript() != seen && lastScript().contains("fromNative"), 200);
    }

    private String lastScript() {
        return shadowOf(webView).getLastEvaluatedJavascript();
    }
}
