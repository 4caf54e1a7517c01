package com.solbetra.firekiosk;

import android.net.Uri;
import android.text.TextUtils;

import java.util.List;
import java.util.Locale;

/**
 * Decides which URLs the kiosk browser is allowed to load.
 *
 * <p>Only http and https URLs whose host is the bundled asset host or matches
 * one of the allowed domains are allowed; {@code about:blank} is always allowed.
 *
 * <p>Matching is done on host names. A host matches an entry when it is the
 * entry itself or a subdomain of it, so allowing {@code example.com} also
 * allows {@code app.example.com}.
 */
public final class UrlPolicy {

    /** host under which WebViewAssetLoader serves the bundled local UI */
    public static final String ASSET_HOST = "appassets.androidplatform.net";

    private final List<String> allowed;

    /**
     * The list is stored as given. Entries are compared against a lowercased host without being
     * lowercased themselves, so they need to be lowercase to match.
     */
    public UrlPolicy(List<String> allowedDomains) {
        this.allowed = allowedDomains;
    }

    public boolean isAllowed(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        // This is a prefix test, so "about:blank" followed by a fragment or query is allowed too.
        if (url.startsWith("about:blank")) {
            return true;
        }
        Uri uri;
        try {
            uri = Uri.parse(url);
        } catch (Exception e) {
            return false;
        }
        String scheme = uri.getScheme();
        if (scheme == null) {
            return false;
        }
        scheme = scheme.toLowerCase(Locale.US);
        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            // tel:, mailto:, intent:, javascript: and friends are blocked
            return false;
        }

        String host = uri.getHost();
        if (host == null) {
            return false;
        }
        host = host.toLowerCase(Locale.US);

        if (ASSET_HOST.equals(host)) {
            return true;
        }
        for (String domain : allowed) {
            if (hostMatches(host, domain)) {
                return true;
            }
        }
        return false;
    }

    /** {@code host} is {@code domain} itself, or a subdomain of it. */
    static boolean hostMatches(String host, String domain) {
        // "*.example.com" is treated like "example.com", so the bare domain matches as well. An
        // entry of "*." or "" matches nothing.
        if (domain.startsWith("*.")) {
            domain = domain.substring(2);
        }
        if (domain.isEmpty()) {
            return false;
        }
        // Requiring the leading dot stops "badexample.com" from matching "example.com".
        return host.equals(domain) || host.endsWith("." + domain);
    }

    /** The host of a URL, or the whole string if it cannot be parsed. */
    public static String hostOf(String url) {
        try {
            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            return host != null ? host : url;
        } catch (Exception e) {
            return url;
        }
    }

    /** Default domain list for a home page that has no explicit list of its own. */
    public static String defaultDomainFor(String homeUrl) {
        String host = hostOf(homeUrl);
        // hostOf hands back its input when no host is found, so a null home URL yields "".
        return host == null ? "" : host.toLowerCase(Locale.US);
    }
}
