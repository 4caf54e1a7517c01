package com.solbetra.firekiosk;

import android.net.Uri;

import java.util.Locale;

/**
 * Decides whether a link or download is a PDF, and names it.
 */
public final class PdfRouter {

    /**
     * Static helpers only; never instantiated.
     */
    private PdfRouter() {
    }

    /** True if the URL points at a PDF by its path, ignoring any query or case. */
    public static boolean looksLikePdfUrl(String url) {
        // A parse failure or a URL without a path counts as not a PDF.
        try {
            String path = Uri.parse(url).getPath();
            return path != null && path.toLowerCase(Locale.US).endsWith(".pdf");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True if a download should be treated as a PDF.
     *
     * <p>Checks, in order: the declared MIME type, the Content-Disposition
     * filename, and finally the URL path.
     */
    public static boolean isPdfDownload(String url, String mimeType, String contentDisposition) {
        // contains() also matches values with parameters, such as "application/pdf;
        // charset=binary".
        if (mimeType != null && mimeType.toLowerCase(Locale.US).contains("application/pdf")) {
            return true;
        }
        if (contentDisposition != null
                && contentDisposition.toLowerCase(Locale.US).contains(".pdf")) {
            return true;
        }
        return looksLikePdfUrl(url);
    }

    /**
     * A readable name for the document: the last path segment of the URL when
     * there is one, otherwise the host.
     */
    public static String fileNameFor(String url) {
        try {
            String path = Uri.parse(url).getPath();
            if (path != null) {
                int slash = path.lastIndexOf('/');
                String name = slash >= 0 ? path.substring(slash + 1) : path;
                if (!name.isEmpty()) {
                    return Uri.decode(name);
                }
            }
        } catch (Exception ignored) {
            // fall through
        }
        return UrlPolicy.hostOf(url);
    }
}
