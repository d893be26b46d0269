/*
 * Replaces Robolectric's WebView behavior for the tests. It keeps every evaluated script together
 * with its callback in shared static lists, in call order, and records each WebView handed data to
 * load so HostShell.report() can finish that load. Its print adapter lays out one page and writes
 * nothing. All three lists are shared by every WebView and guarded by the lock on scripts.
 */
package ae.jalrodor.tclogger;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's WebView: keeps every script the app evaluates in the page, in order, where
 * Robolectric keeps only the last. The page itself never runs.
 */
@Implements(WebView.class)
public class HostWebView extends ShadowWebView {
    /**
     * Holds the scripts in call order; entries line up by index with callbacks.
     */
    static final List<String> scripts = new ArrayList<>();
    static final List<ValueCallback<String>> callbacks = new ArrayList<>();
    // Off-screen WebViews given a page to load (printHtml's); the host plays their load.
    static final List<WebView> loads = new ArrayList<>();
    @RealObject WebView real;

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        // Calling super first keeps Robolectric's own record of the last script as well.
        super.evaluateJavascript(script, callback);
        synchronized (scripts) {
            scripts.add(script);
            callbacks.add(callback);
        }
    }

    @Implementation
    protected void loadDataWithBaseURL(String base, String data, String mime, String encoding, String history) {
        super.loadDataWithBaseURL(base, data, mime, encoding, history);
        // The real WebView is kept, not the shadow, because report() passes it to its client's
        // onPageFinished.
        synchronized (scripts) { loads.add(real); }
    }

    /** The renderer's part, a plain stand-in: a document of one page, written as asked. */
    @Implementation
    protected PrintDocumentAdapter createPrintDocumentAdapter(String name) {
        return new PrintDocumentAdapter() {
            @Override
            public void onLayout(PrintAttributes old, PrintAttributes attributes, CancellationSignal cancel,
                    LayoutResultCallback callback, Bundle extras) {
                // Reports exactly one page, marked as changed.
                callback.onLayoutFinished(new PrintDocumentInfo.Builder(name).setPageCount(1).build(), true);
            }

            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancel,
                    WriteResultCallback callback) {
                // Echoes back the requested pages without writing any bytes to the destination.
                callback.onWriteFinished(pages);
            }
        };
    }

    static WebView loaded() {
        // Hands out the recorded WebViews first in, first out, and returns null when none are
        // left.
        synchronized (scripts) { return loads.isEmpty() ? null : loads.remove(0); }
    }
}
