/*
 * Drives KioskActivity under Robolectric through its real lifecycle and inspects the shadowed
 * WebView, started intents, dialogs and toasts. launch() seeds the prefs as onboarding would, with
 * PIN 4321 and allowlist example.com, before setup() runs create, start and resume, so onCreate
 * and onResume see them. The tests cover first run, URL routing, popups, PDF and download
 * handling, the back and PIN path into setup, and lock task mode as device owner.
 */
package com.solbetra.firekiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The start as Android launches it: onboarding, browsing, downloads, admin access, lockdown. */
@RunWith(RobolectricTestRunner.class)
public class KioskActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final KioskPrefs prefs = new KioskPrefs(app);

    /**
     * With onboarded false nothing is saved, so the activity starts OnboardingActivity instead of
     * loading a page.
     */
    private KioskActivity launch(boolean onboarded, boolean kiosk) {
        if (onboarded) {
            prefs.setHomeUrl("https://example.com/");
            prefs.setAllowedDomainsRaw("example.com");
            prefs.setPin("4321");
            prefs.setKioskEnabled(kiosk);
            prefs.setOnboarded(true);
        }
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(KioskActivity.class, main).setup().get();
    }

    private static WebView web(Activity a) {
        return a.findViewById(R.id.web);
    }

    /** Back with no history left, then the PIN; returns what was started. */
    private static Intent backAndPin(KioskActivity a, String pin) {
        // Only reaches the PIN dialog when the WebView has no history and no popup is open.
        a.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.pin_prompt),
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // The EditText created in askPin is the single child of the dialog's custom view
        // container.
        ViewGroup custom = dialog.findViewById(androidx.appcompat.R.id.custom);
        ((EditText) custom.getChildAt(0)).setText(pin);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs anything the click posted before the started intent is read;
        // getNextStartedActivity returns null when nothing was started, as with a wrong PIN.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void firstRunOpensOnboardingThenLoadsTheSavedHome() {
        KioskActivity a = launch(false, false);
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(OnboardingActivity.class.getName(), started.getComponent().getClassName());
        assertNull(shadowOf(web(a)).getLastLoadedUrl());

        // Saving a home URL and then returning RESULT_OK makes onActivityResult call loadHome,
        // which reads the URL back from the prefs.
        prefs.setHomeUrl("https://example.com/");
        shadowOf(a).receiveResult(started, Activity.RESULT_OK, new Intent());
        assertEquals("https://example.com/", shadowOf(web(a)).getLastLoadedUrl());
    }

    @Test
    public void onlyAllowedUrlsLoadAndOthersShowTheBanner() {
        KioskActivity a = launch(true, false);
        assertEquals("https://example.com/", shadowOf(web(a)).getLastLoadedUrl());
        assertTrue(web(a).getSettings().getJavaScriptEnabled());
        WebViewClient client = shadowOf(web(a)).getWebViewClient();
        View banner = a.findViewById(R.id.blockedBanner);

        // Uses the String overload, where true means the load was refused: tel: is refused, a
        // subdomain of example.com is allowed and another host is refused, with the banner
        // following each decision.
        assertTrue(client.shouldOverrideUrlLoading(web(a), "tel:123"));
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertFalse(client.shouldOverrideUrlLoading(web(a), "https://shop.example.com/menu"));
        assertEquals(View.GONE, banner.getVisibility());
        assertTrue(client.shouldOverrideUrlLoading(web(a), "https://evil.test/"));
        assertEquals(View.VISIBLE, banner.getVisibility());
    }

    @Test
    public void newWindowsOpenInThePopupUnderTheSameRules() {
        KioskActivity a = launch(true, false);
        // The transport and message are built the way WebView passes them to onCreateWindow; after
        // the call the transport holds the popup WebView.
        WebView.WebViewTransport transport = web(a).new WebViewTransport();
        Message msg = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(shadowOf(web(a)).getWebChromeClient().onCreateWindow(web(a), false, true, msg));

        WebView popup = transport.getWebView();
        View layer = a.findViewById(R.id.popupLayer);
        assertEquals(View.VISIBLE, layer.getVisibility());
        assertEquals(a.findViewById(R.id.popupHost), popup.getParent());
        WebViewClient client = shadowOf(popup).getWebViewClient();
        // The popup was given the same client, so the allowlist applies to it too.
        assertTrue(client.shouldOverrideUrlLoading(popup, "https://evil.test/"));
        // A page start in the popup puts that page's host in the title bar.
        client.onPageStarted(popup, "https://help.example.com/x", null);
        assertEquals("help.example.com", ((TextView) a.findViewById(R.id.popupTitle)).getText().toString());

        a.findViewById(R.id.popupClose).performClick();
        assertEquals(View.GONE, layer.getVisibility());
        // A null parent shows closePopup removed the view from popupHost.
        assertNull(popup.getParent());
    }

    @Test
    public void pdfsOpenInThePdfScreenAndOtherFilesAreRefused() {
        KioskActivity a = launch(true, false);
        // menu.pdf is caught by the URL check before any load and starts PdfActivity with the URL
        // as its extra.
        assertTrue(shadowOf(web(a)).getWebViewClient().shouldOverrideUrlLoading(web(a), "https://example.com/menu.pdf"));
        Intent pdf = shadowOf(a).getNextStartedActivity();
        assertEquals(PdfActivity.class.getName(), pdf.getComponent().getClassName());
        assertEquals("https://example.com/menu.pdf", pdf.getStringExtra(PdfActivity.EXTRA_URL));

        // A download declared as application/pdf still goes to PdfActivity although its URL has no
        // .pdf; the zip starts nothing and shows download_blocked.
        shadowOf(web(a)).getDownloadListener().onDownloadStart("https://example.com/get", "", null, "application/pdf", 9);
        assertEquals("https://example.com/get", shadowOf(a).getNextStartedActivity().getStringExtra(PdfActivity.EXTRA_URL));
        shadowOf(web(a)).getDownloadListener().onDownloadStart("https://example.com/a.zip", "", null, "application/zip", 9);
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(a.getString(R.string.download_blocked), ShadowToast.getTextOfLatestToast());

        // The array starts non-null, so the later assertion proves the chooser callback was called
        // with null.
        Uri[][] chosen = {new Uri[0]};
        assertTrue(shadowOf(web(a)).getWebChromeClient().onShowFileChooser(web(a), v -> chosen[0] = v, null));
        assertNull(chosen[0]);
        assertEquals(a.getString(R.string.upload_blocked), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backGoesBackThenThePinGuardsSetupWhoseSaveReloads() {
        KioskActivity a = launch(true, false);
        // With history available, back navigates instead of asking for the PIN; history is then
        // cleared so the next back reaches the dialog.
        shadowOf(web(a)).setCanGoBack(true);
        a.onBackPressed();
        assertEquals(1, shadowOf(web(a)).getGoBackInvocations());
        shadowOf(web(a)).setCanGoBack(false);

        // The wrong PIN starts nothing, while the saved 4321 opens setup.
        assertNull(backAndPin(a, "1111"));
        assertEquals(a.getString(R.string.pin_wrong), ShadowToast.getTextOfLatestToast());
        Intent setup = backAndPin(a, "4321");
        assertEquals(SetupActivity.class.getName(), setup.getComponent().getClassName());

        prefs.setHomeUrl("https://other.test/");
        prefs.setAllowedDomainsRaw("other.test");
        // RESULT_OK from setup reloads with the new home and rebuilds the policy, so the new host
        // is now allowed.
        shadowOf(a).receiveResult(setup, Activity.RESULT_OK, new Intent());
        assertEquals("https://other.test/", shadowOf(web(a)).getLastLoadedUrl());
        assertFalse(shadowOf(web(a)).getWebViewClient().shouldOverrideUrlLoading(web(a), "https://other.test/x"));
    }

    @Test
    public void kioskModeLocksTheTaskAndExitFromSetupReleasesIt() {
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Being device owner lets enterLockTask register the app as a lock-task package; with
        // kiosk on, launch reaches LOCKED mode during onResume.
        shadowOf(dpm).setDeviceOwner(new ComponentName(app, KioskAdminReceiver.class));
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        KioskActivity a = launch(true, true);
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, am.getLockTaskModeState());
        assertTrue(dpm.isLockTaskPermitted(app.getPackageName()));

        Intent setup = backAndPin(a, "4321");
        prefs.setKioskEnabled(false);
        // The exit extra releases lock task and finishes the activity instead of reloading.
        shadowOf(a).receiveResult(setup, Activity.RESULT_OK, new Intent().putExtra(SetupActivity.EXTRA_EXIT_KIOSK, true));
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, am.getLockTaskModeState());
        assertTrue(a.isFinishing());
    }
}
