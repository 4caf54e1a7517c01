package com.solbetra.firekiosk;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.webkit.WebViewAssetLoader;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads a PDF and shows it in the bundled PDF.js viewer, with one close
 * button to leave it.
 */
public class PdfActivity extends AppCompatActivity {

    /** The document's full URL, exactly as the kiosk page asked for it. */
    public static final String EXTRA_URL = "com.solbetra.firekiosk.EXTRA_URL";

    private static final String TAG = "PdfActivity";

    /** Bundled PDF.js, served from the APK's assets. */
    private static final String VIEWER =
            "https://appassets.androidplatform.net/assets/pdfjs/web/viewer.html?file=";

    /** Path under which downloaded PDFs are served to PDF.js. */
    private static final String CACHE_PATH = "/pdfcache/";

    /**
     * Applies to the connect and to each read separately, so the whole download has no overall
     * time limit.
     */
    private static final int TIMEOUT_MS = 30_000;
    /**
     * The loop runs hops 0 through 5: up to 5 redirects are followed, and a 6th ends in "too many
     * redirects".
     */
    private static final int MAX_REDIRECTS = 5;

    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so fetches run one at a time against the one cache directory.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    private WebView web;
    private View statusPanel;
    private TextView status;
    private File pdfDir;
    private UrlPolicy policy;
    // Serves both the viewer and the cached document from one https origin.
    private WebViewAssetLoader loader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf);

        web = findViewById(R.id.pdfWeb);
        statusPanel = findViewById(R.id.pdfStatusPanel);
        status = findViewById(R.id.pdfStatus);

        findViewById(R.id.pdfClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        String url = getIntent().getStringExtra(EXTRA_URL);
        // With no URL there is nothing to show, so the screen closes straight away.
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }

        // The allowlist stays the governing rule. A PDF link the kiosk page would
        // not itself have been able to navigate to is not one to fetch on its
        // behalf.
        policy = new UrlPolicy(new KioskPrefs(this).getAllowedDomains());
        if (!policy.isAllowed(url)) {
            // A refused URL shows the failure panel without any network request.
            fail();
            return;
        }

        ((TextView) findViewById(R.id.pdfTitle)).setText(PdfRouter.fileNameFor(url));

        // This must be the directory given to InternalStoragePathHandler below, so files written
        // here are served under CACHE_PATH.
        pdfDir = new File(getCacheDir(), "pdfcache");
        pdfDir.mkdirs();

        // Both handlers sit on the asset loader's default host, which is the host blockExternal
        // allows.
        loader = new WebViewAssetLoader.Builder()
                .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this))
                .addPathHandler(CACHE_PATH, new WebViewAssetLoader.InternalStoragePathHandler(this, pdfDir))
                .build();

        // The client must be set before fetchAsync can post show(), which loads the viewer.
        configureViewer();
        fetchAsync(url);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplied on resume and on regaining focus, since the system bars can return while the
        // window is in the background.
        Lockdown.applyImmersive(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            Lockdown.applyImmersive(this);
        }
    }

    // PDF.js needs JavaScript and DOM storage to render.
    @SuppressWarnings("SetJavaScriptEnabled")
    private void configureViewer() {
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setBuiltInZoomControls(true);
        s.setDisplayZoomControls(false);

        // Everything the viewer loads comes through the asset loader, so it
        // needs no file or content access.
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setSupportMultipleWindows(false);

        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // The loader returns null for paths it does not handle, and the WebView then loads
                // those requests itself.
                return loader.shouldInterceptRequest(request.getUrl());
            }

            // The String overloads serve older WebView versions that call them instead of the
            // WebResourceRequest ones.
            @SuppressWarnings("deprecation")
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return loader.shouldInterceptRequest(Uri.parse(url));
            }

            // Nothing should move the viewer off the local origin -- least of all
            // PDF.js's own help and issue links.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return blockExternal(request.getUrl().toString());
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return blockExternal(url);
            }
        });
    }

    /** True for any URL off the in-app origin, so the WebView does not load it. */
    private boolean blockExternal(String url) {
        // A URL with no host, such as data: or javascript:, also counts as external, because
        // equals(null) is false.
        return !UrlPolicy.ASSET_HOST.equals(Uri.parse(url).getHost());
    }

    /** Fetches off the main thread and hands the result back to it. */
    private void fetchAsync(final String url) {
        // Results are posted to the main thread. onDestroy drops callbacks already posted, and one
        // posted after it finds the screen destroyed and does nothing.
        io.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final File file = fetch(url);
                    ui.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isDestroyed()) {
                                show(file);
                            }
                        }
                    });
                } catch (Exception e) {
                    Log.w(TAG, "PDF fetch failed for " + url, e);
                    ui.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isDestroyed()) {
                                fail();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Downloads the document to the cache and returns it.
     *
     * <p>Redirects are followed by hand rather than by HttpURLConnection, so
     * every hop is checked against the allowlist.
     */
    private File fetch(String url) throws IOException {
        // The WebView's user agent, so the server sees the same client the kiosk page uses.
        String ua = WebSettings.getDefaultUserAgent(this);
        String current = url;

        for (int hop = 0; hop <= MAX_REDIRECTS; hop++) {
            // Checked on every hop, the first included, so a redirect cannot leave the allowed
            // domains.
            if (!policy.isAllowed(current)) {
                throw new IOException("redirect left the allowlist: " + current);
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(current).openConnection();
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestProperty("User-Agent", ua);
            conn.setRequestProperty("Accept", "application/pdf,*/*");
            // Send the WebView's cookies, so documents behind a login session
            // download too.
            String cookie = CookieManager.getInstance().getCookie(current);
            if (cookie != null) {
                conn.setRequestProperty("Cookie", cookie);
            }

            int code = conn.getResponseCode();
            // Only these redirect codes are followed. 304 and every other non-2xx code fail below.
            if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                String next = conn.getHeaderField("Location");
                conn.disconnect();
                if (next == null) {
                    throw new IOException("redirect without Location");
                }
                // Resolve against the URL we asked, so a relative redirect works
                // and a malformed one is refused.
                current = new URL(new URL(current), next).toString();
                continue;
            }
            // Any 2xx counts as success. A body that is not a PDF is left for the viewer to
            // reject.
            if (code / 100 != 2) {
                conn.disconnect();
                throw new IOException("HTTP " + code);
            }

            // One document at a time: only the newest is kept.
            deleteContents(pdfDir);
            // Named from the URL first requested, not the final hop after redirects.
            File out = new File(pdfDir, safeFileName(PdfRouter.fileNameFor(url)));

            InputStream in = conn.getInputStream();
            OutputStream os = new FileOutputStream(out);
            try {
                byte[] buf = new byte[16 * 1024];
                int n;
                // read returns -1 at end of stream. For a non-empty buffer it never returns 0.
                while ((n = in.read(buf)) > 0) {
                    os.write(buf, 0, n);
                }
                os.flush();
            } finally {
                // A failed copy still closes both streams and the connection. The partial file
                // stays until the next successful fetch clears it.
                closeQuietly(in);
                closeQuietly(os);
                conn.disconnect();
            }
            return out;
        }
        throw new IOException("too many redirects");
    }

    private void show(File file) {
        statusPanel.setVisibility(View.GONE);
        web.setVisibility(View.VISIBLE);
        // Uri.encode also encodes the slashes, so "/pdfcache/a.pdf" arrives as one query value:
        // "%2Fpdfcache%2Fa.pdf".
        web.loadUrl(VIEWER + Uri.encode(CACHE_PATH + file.getName()));
    }

    private void fail() {
        web.setVisibility(View.GONE);
        statusPanel.setVisibility(View.VISIBLE);
        // The spinner is hidden only here. On success the whole status panel is hidden.
        findViewById(R.id.pdfSpinner).setVisibility(View.GONE);
        status.setText(R.string.pdf_failed);
    }

    /** Reduces a name to safe characters ending in ".pdf", never a path or an empty name. */
    private static String safeFileName(String name) {
        // Slashes become underscores, so no path survives. For example, "Report (final).pdf"
        // becomes "Report__final_.pdf".
        String out = name.replaceAll("[^A-Za-z0-9._-]", "_");
        // A leading dot is refused, which also rules out "." and "..".
        if (out.isEmpty() || out.startsWith(".")) {
            out = "document.pdf";
        }
        if (!out.toLowerCase(Locale.US).endsWith(".pdf")) {
            out = out + ".pdf";
        }
        // Keeps the last 80 characters, so the ".pdf" ending survives the cut.
        return out.length() > 80 ? out.substring(out.length() - 80) : out;
    }

    private static void deleteContents(File dir) {
        // null when the directory is missing or unreadable. Failed deletes are ignored.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            //noinspection ResultOfMethodCallIgnored
            f.delete();
        }
    }

    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
                // Nothing useful to do with a failed close here.
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Interrupts the worker, though a blocking read goes on, and the executor accepts no
        // further work.
        io.shutdownNow();
        ui.removeCallbacksAndMessages(null);
        if (web != null) {
            web.destroy();
        }
        super.onDestroy();
    }
}
