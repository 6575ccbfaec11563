package cash.purelypeer.app;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "ClearCache")
public class ClearCachePlugin extends Plugin {

    @PluginMethod
    public void clearCache(PluginCall call) {
        // WebView calls belong on the main thread; true also deletes the cache files on disk.
        getBridge().executeOnMainThread(() -> {
            getBridge().getWebView().clearCache(true);
            call.resolve();
        });
    }
}
