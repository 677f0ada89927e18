/*
 * Sets up the Capacitor activity's WebView once the bridge exists: it pads the window clear of
 * system bars and the keyboard, attaches Downloads, sends WebViews older than MIN_WEBVIEW to the
 * error page, and maps Back onto WebView history. Cookies are flushed on every pause.
 */
package ai.cybevik.app;

import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends BridgeActivity {
    // WebViews older than this Chromium major version are sent to the error page.
    static final int MIN_WEBVIEW = 111;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Everything below needs the bridge's WebView, so nothing is set up without it.
        if (bridge == null) return;

        keepPagesClearOfSystemBars();
        Downloads.attach(this, bridge.getWebView());

        int major = chromiumMajor(bridge.getWebView().getSettings().getUserAgentString());
        // A result of 0 means the version could not be read, and such WebViews are allowed;
        // nothing changes when no error URL is configured.
        if (major > 0 && major < MIN_WEBVIEW && bridge.getErrorUrl() != null)
            bridge.getWebView().loadUrl(bridge.getErrorUrl());

        // Back walks the WebView history; on the error page or with no history left
        // it moves the app to the background instead.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                WebView web = bridge.getWebView();
                String url = web.getUrl();
                boolean onError = url != null && url.equals(bridge.getErrorUrl());
                if (onError || !web.canGoBack()) {
                    moveTaskToBack(true);
                } else {
                    web.goBack();
                }
            }
        });
    }

    /**
     * For a user agent containing "Chrome/110.0.5481.65" this returns 110, which is below 111; a
     * null or unmatched string gives 0.
     */
    static int chromiumMajor(String userAgent) {
        Matcher matcher = Pattern.compile("Chrome/(\\d+)")
            .matcher(userAgent == null ? "" : userAgent);
        return matcher.find() ? Integer.parseInt(matcher.group(1)) : 0;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Writes the session cookies to persistent storage so they survive if the app is ended
        // while in the background.
        CookieManager.getInstance().flush();
    }

    private void keepPagesClearOfSystemBars() {
        View root = getWindow().getDecorView();
        int types = WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout();
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, raw) -> {
            Insets bars = raw.getInsets(types);
            // While the keyboard is shown, its height replaces the bottom bar inset so the page
            // sits above it.
            int bottom = raw.isVisible(WindowInsetsCompat.Type.ime())
                ? raw.getInsets(WindowInsetsCompat.Type.ime()).bottom : bars.bottom;
            view.setPadding(bars.left, bars.top, bars.right, bottom);
            // Consume the insets already applied as padding.
            return new WindowInsetsCompat.Builder(raw).setInsets(types, Insets.NONE).build();
        });
        // Asks for an immediate inset pass so the padding applies before the next system change.
        ViewCompat.requestApplyInsets(root);
    }
}
