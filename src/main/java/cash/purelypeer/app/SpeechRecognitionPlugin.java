/*
 * Gives JavaScript Android speech recognition through a Capacitor plugin that is also the
 * recogniser's own listener. start keeps the call and, on the main thread, creates the recogniser
 * once and starts a free-form listening session. The first onResults or onError after that settles
 * the kept call, resolving it with the recognised texts under "matches" or rejecting it with the
 * error code, then clears it so it is settled only once. stop only halts listening and resolves
 * its own call at once. The other listener callbacks do nothing.
 */
package cash.purelypeer.app;

import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "SpeechRecognition")
public class SpeechRecognitionPlugin extends Plugin implements RecognitionListener {

    /**
     * Created on the first start and reused afterwards; it is touched only inside main-thread
     * tasks.
     */
    private SpeechRecognizer speechRecognizer;
    /**
     * The start call still waiting for an answer; null once it has been settled.
     */
    private PluginCall currentCall;

    @PluginMethod
    public void start(PluginCall call) {
        // Only the latest call gets the results.
        currentCall = call;
        // The recogniser must be created and driven on the main thread.
        getBridge().executeOnMainThread(() -> {
            // The null check keeps a second start from creating a second recogniser and a second
            // listener registration.
            if (speechRecognizer == null) {
                speechRecognizer = SpeechRecognizer.createSpeechRecognizer(getContext());
                speechRecognizer.setRecognitionListener(this);
            }
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            speechRecognizer.startListening(intent);
        });
    }

    @PluginMethod
    public void stop(PluginCall call) {
        getBridge().executeOnMainThread(() -> {
            if (speechRecognizer != null) {
                speechRecognizer.stopListening();
            }
            call.resolve();
        });
    }

    @Override
    public void onResults(Bundle results) {
        // A result that arrives after the call has been settled, or without any start, is dropped.
        if (currentCall != null) {
            JSObject ret = new JSObject();
            ret.put("matches", new JSArray(results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)));
            currentCall.resolve(ret);
            currentCall = null;
        }
    }

    @Override
    public void onError(int error) {
        if (currentCall != null) {
            // The message carries the raw SpeechRecognizer error code, so ERROR_NO_MATCH gives
            // "Speech recognition error: 7".
            currentCall.reject("Speech recognition error: " + error);
            currentCall = null;
        }
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
    }

    @Override
    public void onBeginningOfSpeech() {
    }

    @Override
    public void onRmsChanged(float rmsdB) {
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
    }

    @Override
    public void onEndOfSpeech() {
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
    }
}
