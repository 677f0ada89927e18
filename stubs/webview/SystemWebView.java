/*
 * Stand-in for the Android System WebView, which Robolectric does not have: Robolectric shadows,
 * registered for every test run in robolectric.properties, holding only what the app and Capacitor
 * call. The installed WebView's version is the system property webview.version; the system
 * property webview.features=false turns off the support library's message listener and
 * document-start scripts, as on an old WebView.
 */
package webview;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.webkit.ScriptHandler;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class SystemWebView extends ShadowWebView {
    public static final String VERSION = "webview.version";
    public static final String FEATURES = "webview.features";

    private record Listener(WebView web, Set<String> origins, WebViewCompat.WebMessageListener listener) {}

    private final Map<String, Listener> listeners = new HashMap<>();
    public final List<String> scripts = new ArrayList<>();

    static String version() {
        return System.getProperty(VERSION, "120.0.6099.43");
    }

    @Implementation
    protected static PackageInfo getCurrentWebViewPackage() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.webview";
        info.versionName = version();
        return info;
    }

    /** Until the app sets its own, the user agent is a Chromium WebView's, with Chrome/version. */
    @Implementation
    @Override
    protected WebSettings getSettings() {
        WebSettings settings = super.getSettings();
        if (settings.getUserAgentString().equals(RoboWebSettings.getDefaultUserAgent()))
            settings.setUserAgentString("Mozilla/5.0 (Linux; Android 15; wv) AppleWebKit/537.36 "
                + "(KHTML, like Gecko) Version/4.0 Chrome/" + version() + " Mobile Safari/537.36");
        return settings;
    }

    /** The service worker controller, which accepts a client. */
    @Implements(ServiceWorkerController.class)
    public static class Workers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    // Returns null in this stub, whereas the platform controller gives a settings
                    // object for service workers.
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /**
     * Delivers a message that a page at origin posts to the JS object name, as a frame's script
     * does. A frame whose origin the listener's rules do not allow has no such object. Replies are
     * not carried.
     */
    public void postMessage(String name, String origin, boolean mainFrame, String data) {
        Listener target = listeners.get(name);
        if (target != null && target.origins.contains(origin))
            target.listener.onPostMessage(target.web, new WebMessageCompat(data), Uri.parse(origin), mainFrame, null);
    }

    /** The support library's side of the WebView. */
    @Implements(WebViewFeature.class)
    public static class Features {
        @Implementation
        protected static boolean isFeatureSupported(String feature) {
            return Boolean.parseBoolean(System.getProperty(FEATURES, "true"))
                && (WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature) || WebViewFeature.DOCUMENT_START_SCRIPT.equals(feature));
        }
    }

    @Implements(WebViewCompat.class)
    public static class Compat {
        @Implementation
        protected static void addWebMessageListener(
            WebView web, String name, Set<String> origins, WebViewCompat.WebMessageListener listener) {
            SystemWebView shadow = Shadow.extract(web);
            shadow.listeners.put(name, new Listener(web, origins, listener));
        }

        @Implementation
        protected static ScriptHandler addDocumentStartJavaScript(WebView web, String script, Set<String> origins) {
            SystemWebView shadow = Shadow.extract(web);
            // The script is only recorded for tests to read and never runs, unlike the real
            // WebView, which injects it at document start on matching origins; origins are ignored
            // here.
            shadow.scripts.add(script);
            return () -> shadow.scripts.remove(script);
        }
    }
}
