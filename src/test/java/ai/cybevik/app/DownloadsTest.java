/*
 * Checks how the app saves files from its WebView under Robolectric, with the SystemWebView shadow
 * standing in for the browser. Server files on the app's HTTPS origin must be queued in
 * DownloadManager with the session cookie. Blob URLs are instead handed to page script through
 * window.__cybevikSaveUrl, and the bytes come back as base64 JSON messages that a listener writes
 * into MediaStore Downloads. The post, message and rows helpers drive that listener and read the
 * saved rows back.
 */
package ai.cybevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import webview.SystemWebView;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    private MainActivity activity;
    private SystemWebView web;

    /**
     * Also called by hand in failedExportsToastAndLeaveNoRow to relaunch, so it must build a
     * complete fresh activity each time; the MIME mappings give save names their .pdf and .txt
     * extensions.
     */
    @Before
    public void launch() {
        // The device's MIME table, which Robolectric leaves empty.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
        activity = MainActivityTest.launch();
        web = Shadow.extract(MainActivityTest.web(activity));
    }

    @After
    public void resetFeatures() {
        // System properties outlive the test in the same JVM, so a leftover false would turn off
        // the message listener in every later launch.
        System.clearProperty(SystemWebView.FEATURES);
    }

    /** Saves run on their own thread, then toast on the main thread: this waits for that many toasts. */
    private void post(boolean mainFrame, String message, int toasts) throws Exception {
        // The stub delivers only if this name was registered with Downloads.ORIGIN among its
        // allowed origins; otherwise nothing arrives and the loop below just times out.
        web.postMessage("CybeVikDownloads", Downloads.ORIGIN, mainFrame, message);
        // Polls up to 200 times at 25 ms, about 5 seconds, idling the main looper so posted toasts
        // show; if the count never arrives it returns without failing.
        for (int wait = 0; wait < 200 && ShadowToast.shownToastCount() < toasts; wait++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String message(String name, String mime, String text) throws Exception {
        String data = Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        return new JSONObject().put("name", name).put("mime", mime).put("data", data).toString();
    }

    /** Each Downloads row as display name, MIME type, pending flag and content. */
    private List<List<String>> rows() throws Exception {
        List<List<String>> rows = new ArrayList<>();
        ContentResolver resolver = activity.getContentResolver();
        Uri table = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
        String[] columns = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.IS_PENDING};
        try (Cursor cursor = resolver.query(table, columns, null, null, MediaStore.MediaColumns._ID)) {
            while (cursor.moveToNext()) {
                try (InputStream in = resolver.openInputStream(Uri.withAppendedPath(table, cursor.getString(0)))) {
                    rows.add(List.of(cursor.getString(1), cursor.getString(2), cursor.getString(3),
                        new String(in.readAllBytes(), StandardCharsets.UTF_8)));
                }
            }
        }
        return rows;
    }

    @Test
    public void serverFilesGoToDownloadManagerWithTheSession() {
        // This cookie must be copied into the request as a Cookie header, as asserted below.
        CookieManager.getInstance().setCookie(Downloads.ORIGIN, "session=42");
        DownloadListener listener = web.getDownloadListener();
        listener.onDownloadStart("https://app.example/files/report.pdf", "Agent/1",
            "attachment; filename=\"report.pdf\"", "application/pdf", 10);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDownloadManager manager = shadowOf(activity.getSystemService(DownloadManager.class));
        assertEquals(1, manager.getRequestCount());
        var request = shadowOf(manager.getRequest(0));
        assertEquals(Uri.parse("https://app.example/files/report.pdf"), request.getUri());
        assertTrue(request.getRequestHeaders().contains(Pair.create("Cookie", "session=42")));
        assertTrue(request.getRequestHeaders().contains(Pair.create("User-Agent", "Agent/1")));
        assertEquals("report.pdf", request.getTitle());
        assertEquals("application/pdf", request.getMimeType());
        assertTrue(request.getDestination().getPath().endsWith("/Download/report.pdf"));
        assertEquals("Downloading report.pdf", ShadowToast.getTextOfLatestToast());

        // Another host and plain http on the same host are both refused, so the request count
        // stays at 1.
        listener.onDownloadStart("https://elsewhere.example/report.pdf", "Agent/1", null, "application/pdf", 10);
        listener.onDownloadStart("http://app.example/report.pdf", "Agent/1", null, "application/pdf", 10);
        assertEquals(1, manager.getRequestCount());
    }

    @Test
    public void pageExportsAreSavedToDownloadsAndOpened() throws Exception {
        assertTrue(web.scripts.stream().anyMatch(script -> script.contains("window.__cybevikSaveUrl")));
        web.getDownloadListener().onDownloadStart("blob:https://app.example/1", "Agent/1",
            "attachment; filename=\"report.pdf\"", "application/pdf", 10);
        // The blob URL never reaches DownloadManager; the listener evaluates this guarded call
        // instead, with the URL JSON-escaped down to its slashes and the name from
        // Content-Disposition.
        assertEquals("window.__cybevikSaveUrl && window.__cybevikSaveUrl(\"blob:https:\\/\\/app.example\\/1\", "
            + "\"report.pdf\")", web.getLastEvaluatedJavascript());

        post(true, message("report", "application/pdf", "%PDF-1.7"), 1);
        // An empty name falls back to Document and the charset parameter is dropped, giving
        // Document.txt with MIME text/plain.
        post(true, message("", "text/plain; charset=utf-8", "notes"), 2);
        assertEquals(List.of(List.of("report.pdf", "application/pdf", "0", "%PDF-1.7"),
            List.of("Document.txt", "text/plain", "0", "notes")), rows());
        assertEquals("Saved Document.txt to Downloads", ShadowToast.getTextOfLatestToast());
        // Only the latest save is checked: it must open ACTION_VIEW on its MediaStore Downloads
        // row.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertTrue(view.getData().toString().startsWith(MediaStore.Downloads.EXTERNAL_CONTENT_URI.toString()));
    }

    @Test
    public void failedExportsToastAndLeaveNoRow() throws Exception {
        post(true, "{\"error\":\"read\"}", 1);
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
        // An oversized data field is also turned down, with the second toast.
        post(true, "{\"data\":\"" + "A".repeat(89_478_492) + "\"}", 2);
        assertEquals(2, ShadowToast.shownToastCount());
        // A subframe message is dropped without a toast, so post waits its full 5 seconds and the
        // count stays 2.
        post(false, message("frame", "text/plain", "ignored"), 3);
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(List.of(), rows());

        // With features off and a relaunch there is no listener or save script, so a blob download
        // fails at once with a toast.
        System.setProperty(SystemWebView.FEATURES, "false");
        launch();
        web.getDownloadListener().onDownloadStart("blob:https://app.example/1", "Agent/1", null, "text/plain", 5);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void safeNameRules() {
        // Each run of characters not allowed in file names becomes one space, and .pdf comes from
        // the MIME table set up in launch.
        assertEquals("a b c d.pdf", Downloads.safeName("a/b:c*?\"<>|d", "application/pdf"));
        assertEquals("hidden.txt", Downloads.safeName(".hidden", "text/plain"));
        // 130 characters are cut to 120 before the extension is added.
        assertEquals("x".repeat(120) + ".pdf", Downloads.safeName("x".repeat(130), "application/pdf"));
        assertEquals("Document.pdf", Downloads.safeName(" / ", "application/pdf"));
        // An existing extension is kept even when it differs from the MIME type.
        assertEquals("archive.tar", Downloads.safeName("archive.tar", "application/pdf"));
    }
}
