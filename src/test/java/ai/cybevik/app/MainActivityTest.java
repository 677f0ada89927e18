/*
 * Checks MainActivity's startup and window behaviour under Robolectric: which URL the WebView
 * first loads, depending on the Chromium version the SystemWebView shadow reports, how system bar
 * and keyboard insets become decor-view padding, and what back does with and without history.
 * DownloadsTest also uses the launch and web helpers. resetWebViewVersion clears the version
 * property so later launches see the shadow's default again.
 */
package ai.cybevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import webview.SystemWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @After
    public void resetWebViewVersion() {
        System.clearProperty(SystemWebView.VERSION);
    }

    /**
     * setup runs the activity through create, start and resume, so the WebView has already loaded
     * its first URL when this returns.
     */
    static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static WebView web(MainActivity activity) {
        return activity.getBridge().getWebView();
    }

    @Test
    public void launchLoadsTheApp() {
        assertEquals("https://app.example", shadowOf(web(launch())).getLastLoadedUrl());
    }

    @Test
    public void systemBarsPadTheDecorViewAndTheKeyboardReplacesTheBottomBar() {
        View decor = launch().getWindow().getDecorView();
        WindowInsetsCompat.Builder insets = new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(1, 2, 3, 4));
        ViewCompat.dispatchApplyWindowInsets(decor, insets.build());
        assertEquals(Insets.of(1, 2, 3, 4), padding(decor));

        // With the keyboard visible, its 300 bottom inset takes the place of the bars' 4, while
        // left, top and right stay 1, 2 and 3.
        insets.setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 300))
            .setVisible(WindowInsetsCompat.Type.ime(), true);
        ViewCompat.dispatchApplyWindowInsets(decor, insets.build());
        assertEquals(Insets.of(1, 2, 3, 300), padding(decor));
    }

    private static Insets padding(View view) {
        return Insets.of(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
    }

    @Test
    public void anOldWebViewGetsTheErrorPage() {
        // Version 100 gets error.html and version 120 the app, so the minimum Chromium major is
        // above 100 and at most 120; each launch reads the property afresh.
        System.setProperty(SystemWebView.VERSION, "100.0.4896.58");
        assertEquals("https://app.example/error.html", shadowOf(web(launch())).getLastLoadedUrl());
        System.setProperty(SystemWebView.VERSION, "120.0.6099.43");
        assertEquals("https://app.example", shadowOf(web(launch())).getLastLoadedUrl());
    }

    @Test
    public void backWalksHistoryThenMovesTheTaskToBack() {
        MainActivity activity = launch();
        ShadowWebView web = shadowOf(web(activity));
        web.pushEntryToHistory("https://app.example/");
        web.pushEntryToHistory("https://app.example/documents");
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        // Once the current entry is the bridge's error URL, back does not go back: goBack stays at
        // 1 and the task moves to back instead.
        web.pushEntryToHistory(activity.getBridge().getErrorUrl());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertTrue(shadowOf(activity).isTaskMovedToBack());

        // A fresh WebView has no history, so back moves the task to back without calling goBack.
        MainActivity fresh = launch();
        fresh.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(0, shadowOf(web(fresh)).getGoBackInvocations());
        assertTrue(shadowOf(fresh).isTaskMovedToBack());
    }

    @Test
    public void chromiumMajorReadsTheFirstChromeToken() {
        // Only the first Chrome/ token counts, so 120 wins over the later 99; no token or null
        // gives 0.
        assertEquals(120, MainActivity.chromiumMajor("Mozilla/5.0 Chrome/120.0.6099.43 Chrome/99.0"));
        assertEquals(0, MainActivity.chromiumMajor("Mozilla/5.0 Version/4.0 Mobile Safari/534.30"));
        assertEquals(0, MainActivity.chromiumMajor(null));
    }
}
