/*
 * Routes the WebView's downloads to native storage. attach installs a page script and a message
 * listener, both limited to ORIGIN, when the WebView supports them, and always installs a download
 * listener. Blob and data URLs are read by the page script, which posts JSON back; each main-frame
 * message goes to the single WRITER thread, where save decodes it into a pending MediaStore
 * Downloads row, publishes the row and offers a viewer. HTTPS URLs on HOST go to the system
 * DownloadManager through enqueue, and any other URL is ignored; safeName cleans file names on
 * both paths.
 */
package ai.cybevik.app;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.OutputStream;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Exports generated documents without giving JavaScript any Android storage
 * authority.  The bridge is installed only for the app's own origin; Blob
 * decoding, MediaStore writes, and the viewer Intent remain native.
 */
final class Downloads {
    /**
     * The only origin allowed to post to the listener or to receive the injected script; HOST must
     * name the same host for the DownloadManager check to match.
     */
    static final String ORIGIN = "https://app.example";
    private static final String HOST = "app.example";
    /**
     * 64 MiB, that is 67,108,864 decoded bytes; save enforces it on the Base64 text before
     * decoding, so oversized payloads are never expanded in memory.
     */
    private static final int MAX_BYTES = 64 * 1024 * 1024;
    /**
     * Runs before the page's own scripts. The flag stops a second install, and the script does
     * nothing without the CybeVikDownloads listener. Revoked blob URLs keep their Blob for 120
     * seconds, so a save started just before revoke can still read it. Each message carries name,
     * mime and the Base64 text after the data URL's comma, or an error key, as save expects.
     */
    private static final String SCRIPT =
        "(function () {\n"
            + "  if (window.__cybevikDownloads || !window.CybeVikDownloads) return;\n"
            + "  window.__cybevikDownloads = true;\n"
            + "  var port = window.CybeVikDownloads, blobs = new Map();\n"
            + "  var create = URL.createObjectURL.bind(URL), revoke = URL.revokeObjectURL.bind(URL);\n"
            + "  URL.createObjectURL = function (object) {\n"
            + "    var url = create(object);\n"
            + "    if (object instanceof Blob) blobs.set(url, object);\n"
            + "    return url;\n"
            + "  };\n"
            + "  URL.revokeObjectURL = function (url) {\n"
            + "    setTimeout(function () { blobs.delete(url); }, 120000);\n"
            + "    return revoke(url);\n"
            + "  };\n"
            + "  function send(blob, name) {\n"
            + "    var reader = new FileReader();\n"
            + "    reader.onload = function () {\n"
            + "      var text = String(reader.result);\n"
            + "      port.postMessage(JSON.stringify({ name: name || '', mime: blob.type || '', "
            + "data: text.slice(text.indexOf(',') + 1) }));\n"
            + "    };\n"
            + "    reader.onerror = function () { port.postMessage(JSON.stringify({ error: 'read' })); };\n"
            + "    reader.readAsDataURL(blob);\n"
            + "  }\n"
            + "  function saveUrl(url, name) {\n"
            + "    var blob = blobs.get(url);\n"
            + "    if (blob) { send(blob, name); return; }\n"
            + "    fetch(url).then(function (r) { return r.blob(); }).then(function (b) { send(b, name); },\n"
            + "      function () { port.postMessage(JSON.stringify({ error: 'read' })); });\n"
            + "  }\n"
            + "  window.__cybevikSaveUrl = saveUrl;\n"
            + "  function handled(a) {\n"
            + "    if (!a || !a.hasAttribute('download')) return false;\n"
            + "    var href = a.href || '';\n"
            + "    if (href.indexOf('blob:') !== 0 && href.indexOf('data:') !== 0) return false;\n"
            + "    saveUrl(href, a.getAttribute('download'));\n"
            + "    return true;\n"
            + "  }\n"
            + "  var click = HTMLAnchorElement.prototype.click;\n"
            + "  HTMLAnchorElement.prototype.click = function () {\n"
            + "    if (handled(this)) return;\n"
            + "    return click.apply(this, arguments);\n"
            + "  };\n"
            + "  document.addEventListener('click', function (event) {\n"
            + "    var target = event.target, a = target && target.closest ? target.closest('a[download]') : null;\n"
            + "    if (!event.defaultPrevented && handled(a)) event.preventDefault();\n"
            + "  }, true);\n"
            + "})();\n";

    /**
     * One thread, so saves run one at a time in arrival order and stay off the thread that
     * delivers web messages.
     */
    private static final ExecutorService WRITER = Executors.newSingleThreadExecutor();

    private Downloads() {}

    /**
     * The script only reaches documents loaded after this registration, so this runs while the
     * activity is being created.
     */
    static void attach(Activity activity, WebView web) {
        Set<String> origins = Collections.singleton(ORIGIN);
        // Both features are needed together; without them blob and data downloads end in the
        // failure toast, while HTTPS downloads still work.
        boolean bridge =
            WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER) &&
                WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT);
        if (bridge) {
            WebViewCompat.addWebMessageListener(
                web,
                "CybeVikDownloads",
                origins,
                (view, message, source, main, reply) -> {
                    // Subframe messages and messages without string data are dropped; the listener
                    // returns at once and the decoding and writing happen on WRITER.
                    if (main && message.getData() != null)
                        WRITER.execute(() -> save(activity, message.getData()));
                }
            );
            WebViewCompat.addDocumentStartJavaScript(web, SCRIPT, origins);
        }
        // Gets only downloads the page script did not intercept, such as links without a download
        // attribute; the name is guessed from the URL, the Content-Disposition header and the MIME
        // type.
        web.setDownloadListener((url, agent, disposition, mime, length) -> {
            String name = URLUtil.guessFileName(url, disposition, mime);
            // DownloadManager cannot fetch blob or data URLs, so the page is asked to read them.
            // JSONObject.quote makes each value a quoted JavaScript string literal, and the &&
            // guard skips the call on pages where the script was not installed.
            if (url.startsWith("blob:") || url.startsWith("data:")) {
                if (bridge)
                    web.evaluateJavascript(
                        "window.__cybevikSaveUrl && window.__cybevikSaveUrl(" +
                            JSONObject.quote(url) + ", " + JSONObject.quote(name) + ")", null
                    );
                else toast(activity, R.string.download_failed, null);
                return;
            }
            Uri uri = Uri.parse(url);
            if ("https".equals(uri.getScheme()) && HOST.equalsIgnoreCase(uri.getHost()))
                enqueue(activity, uri, agent, mime, name);
        });
    }

    /**
     * The WebView's cookies and user agent are copied onto the request so the system download
     * carries the same session as the page.
     */
    private static void enqueue(Activity activity, Uri uri, String agent, String mime, String name) {
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        String cookies = CookieManager.getInstance().getCookie(uri.toString());
        if (cookies != null) request.addRequestHeader("Cookie", cookies);
        request.addRequestHeader("User-Agent", agent);
        if (mime != null && !mime.isEmpty()) request.setMimeType(mime);
        request.setTitle(name);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, safeName(name, mime));
        // Any RuntimeException from enqueue becomes the failure toast instead of reaching the
        // download listener.
        try {
            manager.enqueue(request);
            toast(activity, R.string.download_started, name);
        } catch (RuntimeException failure) {
            toast(activity, R.string.download_failed, null);
        }
    }

    /**
     * row holds a MediaStore entry that exists but is not yet complete; the catch block deletes
     * only that, never a finished file.
     */
    private static void save(Activity activity, String raw) {
        Uri row = null;
        try {
            JSONObject payload = new JSONObject(raw);
            // The page script sends an error key when reading the Blob or fetching the URL fails.
            if (payload.has("error")) {
                toast(activity, R.string.download_failed, null);
                return;
            }
            // For MAX_BYTES the limit works out to (67,108,864 + 2) / 3 * 4 = 89,478,488
            // characters.
            String encoded = payload.optString("data", "");
            // Base64 length of MAX_BYTES
            if (encoded.length() > (MAX_BYTES + 2) / 3 * 4) {
                toast(activity, R.string.download_failed, null);
                return;
            }
            // Malformed Base64 throws IllegalArgumentException, which the outer catch turns into
            // the failure toast.
            byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
            String type = payload.optString("mime", "");
            // MIME parameters are dropped, so "text/plain; charset=utf-8" becomes "text/plain",
            // and an empty type falls back to application/octet-stream.
            String mime = (type.isEmpty() ? "application/octet-stream" : type).split(";")[0].trim();
            String name = safeName(payload.optString("name", ""), mime);
            ContentResolver resolver = activity.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
            // The pending flag keeps the row hidden from other apps while the bytes are written;
            // it is cleared only after the stream closes.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            row = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            if (row == null) throw new IllegalStateException("no MediaStore row");
            try (OutputStream out = resolver.openOutputStream(row)) {
                if (out == null) throw new IllegalStateException("no output stream");
                out.write(bytes);
            }
            // Clearing row before the update means a failure from here on keeps the written file
            // rather than deleting it.
            Uri saved = row;
            row = null;
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(saved, values, null, null);
            // Toasts need a thread with a Looper, which WRITER lacks, so the message and the
            // viewer launch are posted to the main thread.
            new Handler(Looper.getMainLooper()).post(() -> {
                Toast.makeText(activity, activity.getString(R.string.download_saved, name), Toast.LENGTH_SHORT)
                    .show();
                Intent open = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(saved, mime)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                // The viewer gets read access to the content URI; if no app handles the type, only
                // the saved toast appears.
                try { activity.startActivity(open); } catch (ActivityNotFoundException ignored) {}
            });
        } catch (Exception failure) {
            // Drop the half-written row if writing the file failed
            try {
                if (row != null) activity.getContentResolver().delete(row, null, null);
            } catch (Exception ignored) {}
            toast(activity, R.string.download_failed, null);
        }
    }

    /**
     * Runs of path separators, reserved characters and control characters become one space, then
     * the result is trimmed, so "a/b:c" becomes "a b c". One leading dot is removed, the name is
     * cut to 120 characters, and an empty result becomes "Document". An extension from the MIME
     * type is appended only when the name has no dot, so "Document" with application/pdf becomes
     * "Document.pdf", while "report.v2" stays unchanged; the cut happens first, so the result can
     * exceed 120 characters.
     */
    static String safeName(String supplied, String mime) {
        String name = (supplied == null ? "" : supplied)
            .replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]+", " ").trim();
        if (name.startsWith(".")) name = name.substring(1).trim();
        if (name.length() > 120) name = name.substring(0, 120).trim();
        if (name.isEmpty()) name = "Document";
        String extension = mime == null
            ? null
            : MimeTypeMap.getSingleton().getExtensionFromMimeType(mime.split(";")[0].trim());
        if (extension != null && !name.toLowerCase(Locale.ROOT).endsWith("." + extension)
            && !name.contains(".")) name = name + "." + extension;
        return name;
    }

    /**
     * Posts to the main looper so it can be called from WRITER; a null argument selects the plain
     * string, otherwise the string is formatted with it.
     */
    private static void toast(Activity activity, int id, String argument) {
        new Handler(Looper.getMainLooper()).post(() -> {
            String message = argument == null
                ? activity.getString(id)
                : activity.getString(id, argument);
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        });
    }
}
