/*
 * Stand-in for the Android System WebView, which Robolectric does not have: Robolectric shadows,
 * registered for every test run in robolectric.properties, holding only what the app and Capacitor
 * call. The installed WebView's version is the system property webview.version.
 */
package webview;

import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class SystemWebView extends ShadowWebView {
    public static final String VERSION = "webview.version";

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
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }
}
