package com.solbetra.firekiosk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** PdfActivity fetches the document from a local server and hands it to the viewer. */
@RunWith(RobolectricTestRunner.class)
public class PdfActivityTest {

    private static final byte[] PDF = "%PDF-1.4 test".getBytes(StandardCharsets.US_ASCII);

    private HttpServer server;
    private String base;
    /**
     * Written on the server's thread and read by the test thread, hence volatile.
     */
    private volatile String cookie;
    private volatile String userAgent;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        new KioskPrefs(RuntimeEnvironment.getApplication()).setAllowedDomainsRaw("127.0.0.1");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        cookie = ex.getRequestHeaders().getFirst("Cookie");
        userAgent = ex.getRequestHeaders().getFirst("User-Agent");
        if (path.equals("/files/menu.pdf")) {
            ex.sendResponseHeaders(200, PDF.length);
            ex.getResponseBody().write(PDF);
        } else if (path.equals("/loop")) {
            // Redirects to itself forever, so only a redirect limit can end it.
            redirect(ex, "/loop");
        } else if (path.equals("/away")) {
            redirect(ex, "http://localhost:" + server.getAddress().getPort() + "/files/menu.pdf");
        } else if (path.equals("/doc")) {
            // A relative Location: resolved against /doc it points at /files/menu.pdf.
            redirect(ex, "files/menu.pdf");
        } else {
            // A length of -1 sends no body.
            ex.sendResponseHeaders(404, -1);
        }
        ex.close();
    }

    private static void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().add("Location", location);
        ex.sendResponseHeaders(302, -1);
    }

    /** Opens PdfActivity on the URL and waits until it shows the viewer or the failure. */
    private PdfActivity open(String url) {
        PdfActivity a = Robolectric.buildActivity(PdfActivity.class,
                new Intent().putExtra(PdfActivity.EXTRA_URL, url)).setup().get();
        WebView web = a.findViewById(R.id.pdfWeb);
        TextView status = a.findViewById(R.id.pdfStatus);
        // Bounded by ten seconds of SystemClock time; Thread.yield lets the server thread and any
        // background thread run between idles.
        long end = SystemClock.uptimeMillis() + 10_000;
        while (shadowOf(web).getLastLoadedUrl() == null
                && !status.getText().toString().equals(a.getString(R.string.pdf_failed))
                && SystemClock.uptimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        return a;
    }

    @Test
    public void downloadsThroughARedirectIntoTheCacheAndShowsTheViewer() throws IOException {
        CookieManager.getInstance().setCookie(base, "session=abc");
        PdfActivity a = open(base + "/doc");

        // The viewer gets the cached copy's path, and the file is named after the requested path,
        // doc, not after the redirect target menu.pdf.
        assertEquals("https://appassets.androidplatform.net/assets/pdfjs/web/viewer.html?file=%2Fpdfcache%2Fdoc.pdf",
                shadowOf((WebView) a.findViewById(R.id.pdfWeb)).getLastLoadedUrl());
        assertArrayEquals(PDF, Files.readAllBytes(new File(a.getCacheDir(), "pdfcache/doc.pdf").toPath()));
        // The cookie set for the base URL and WebView's default User-Agent both reached the server
        // with the request.
        assertEquals("session=abc", cookie);
        assertEquals(WebSettings.getDefaultUserAgent(a), userAgent);
        assertEquals("doc", ((TextView) a.findViewById(R.id.pdfTitle)).getText().toString());
        a.findViewById(R.id.pdfClose).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void refusedUrlHttpErrorRedirectOffTheListAndTooManyRedirectsFail() {
        // In order: a host off the allowlist, a 404, a redirect to localhost, which is off the
        // list, and an endless redirect loop. Each must show pdf_failed and load no viewer, with
        // the URL as the assertion message.
        for (String url : new String[] {"https://elsewhere.example/a.pdf", base + "/missing.pdf",
                base + "/away", base + "/loop"}) {
            PdfActivity a = open(url);
            assertEquals(url, a.getString(R.string.pdf_failed),
                    ((TextView) a.findViewById(R.id.pdfStatus)).getText().toString());
            assertEquals(url, null, shadowOf((WebView) a.findViewById(R.id.pdfWeb)).getLastLoadedUrl());
        }
    }
}
