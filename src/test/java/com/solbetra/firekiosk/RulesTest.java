/*
 * Checks the pure rules the kiosk screens depend on, calling static helpers and a preferences
 * object directly with no screen involved: which URLs the host allowlist admits, how PDF links and
 * downloads are recognised and named, how a typed home address gets a scheme, and how the domain
 * list is split and lower-cased.
 */
package com.solbetra.firekiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the screens rest on: the allowlist, PDF routing, URL normalising and the domain list. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void urlPolicyAllowsListedHostsAndTheirSubdomainsOnly() {
        UrlPolicy policy = new UrlPolicy(Arrays.asList("example.com", "*.cdn.test"));
        assertTrue(policy.isAllowed("https://example.com/a"));
        // Host matching ignores case, and a listed host also admits its subdomains.
        assertTrue(policy.isAllowed("http://App.Example.com/b"));
        // A wildcard entry also admits the bare host after the "*." prefix.
        assertTrue(policy.isAllowed("https://cdn.test/x"));
        assertTrue(policy.isAllowed("https://" + UrlPolicy.ASSET_HOST + "/assets/x"));
        assertTrue(policy.isAllowed("about:blank"));
        // Sharing only a text suffix is not enough, because a match must end on a dot boundary.
        assertFalse(policy.isAllowed("https://badexample.com/"));
        assertFalse(policy.isAllowed("tel:123"));
        assertFalse(policy.isAllowed("javascript:alert(1)"));
        // Malformed entries admit nothing rather than everything.
        assertFalse(new UrlPolicy(Arrays.asList("*.", "")).isAllowed("https://example.com/"));
        assertEquals("example.com", UrlPolicy.defaultDomainFor("https://Example.com/start"));
    }

    @Test
    public void pdfRouterTellsPdfsByTypeNameOrPath() {
        assertTrue(PdfRouter.looksLikePdfUrl("https://example.com/docs/Menu.PDF?v=2"));
        assertTrue(PdfRouter.isPdfDownload("https://example.com/get", "application/pdf; charset=binary", null));
        // A filename in the Content-Disposition header is enough when the type and path say
        // nothing.
        assertTrue(PdfRouter.isPdfDownload("https://example.com/get", null, "attachment; filename=\"a.pdf\""));
        assertFalse(PdfRouter.isPdfDownload("https://example.com/a.zip", "application/zip", null));
        assertEquals("Price list.pdf", PdfRouter.fileNameFor("https://example.com/x/Price%20list.pdf"));
        // When the path has no file name, the host is used.
        assertEquals("example.com", PdfRouter.fileNameFor("https://example.com/"));
    }

    @Test
    public void normalizeUrlAddsHttpsWhenNoSchemeIsGiven() {
        assertEquals("https://example.com", SetupActivity.normalizeUrl("  example.com "));
        // An existing scheme is kept as typed, including its case.
        assertEquals("HTTP://example.com", SetupActivity.normalizeUrl("HTTP://example.com"));
        assertEquals("", SetupActivity.normalizeUrl("   "));
    }

    @Test
    public void kioskPrefsSplitsDomainsOnCommasSpacesAndNewLines() {
        KioskPrefs prefs = new KioskPrefs(RuntimeEnvironment.getApplication());
        prefs.setAllowedDomainsRaw(" Example.com,cdn.example.com\n\nOther.TEST  x.org ");
        assertEquals(Arrays.asList("example.com", "cdn.example.com", "other.test", "x.org"),
                prefs.getAllowedDomains());
        // A fresh preferences store still holds the default PIN.
        assertTrue(prefs.isPinStillDefault());
        prefs.setPin("9876");
        assertFalse(prefs.isPinStillDefault());
        // Once the PIN is changed, the default no longer unlocks.
        assertFalse(prefs.checkPin(KioskPrefs.DEFAULT_PIN));
    }
}
