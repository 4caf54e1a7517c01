/*
 * Runs the kiosk's single full-screen browser. On first run it hands over to onboarding; otherwise
 * it loads the saved home URL. Every navigation in the main WebView or a popup passes through
 * route(), which sends PDF links to PdfActivity and lets the UrlPolicy built from the saved
 * allowlist decide the rest. Back closes a popup, then walks history, then asks for the PIN that
 * opens setup. Results from onboarding and setup either reload the home page with a fresh policy
 * or leave lock task mode and finish, and each resume re-applies lock task and immersive mode from
 * the prefs.
 */
package com.solbetra.firekiosk;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

/**
 * The start: shows the home site full screen, lets only allowed URLs load, opens PDFs in
 * PdfActivity and keeps setup behind the PIN.
 */
public class KioskActivity extends AppCompatActivity {

    /**
     * Request codes for the two screens started for a result; onActivityResult does not compare
     * them, so both results take the same path.
     */
    private static final int REQUEST_ONBOARDING = 1;
    private static final int REQUEST_SETUP = 2;

    private KioskPrefs prefs;
    private UrlPolicy policy;

    private WebView web;
    private ProgressBar progress;
    private View blockedBanner;
    /**
     * popupLayer is the overlay shown while a popup exists, popupHost is the container inside it
     * that holds the popup WebView, and popupTitle shows the host of the popup's page.
     */
    private View popupLayer;
    private ViewGroup popupHost;
    private TextView popupTitle;
    /** The window a page opened, while it is open. */
    private WebView popup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kiosk);
        prefs = new KioskPrefs(this);

        web = findViewById(R.id.web);
        progress = findViewById(R.id.progress);
        blockedBanner = findViewById(R.id.blockedBanner);
        popupLayer = findViewById(R.id.popupLayer);
        popupHost = findViewById(R.id.popupHost);
        popupTitle = findViewById(R.id.popupTitle);

        configure(web);
        findViewById(R.id.popupClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closePopup();
            }
        });

        // Until onboarding has been saved once, nothing loads here; the home page is loaded from
        // onActivityResult when onboarding returns RESULT_OK.
        if (prefs.isOnboarded()) {
            loadHome();
        } else {
            startActivityForResult(new Intent(this, OnboardingActivity.class), REQUEST_ONBOARDING);
        }
    }

    @SuppressWarnings("SetJavaScriptEnabled")
    private void configure(WebView view) {
        // Applied to the main WebView and to every popup, so popups get the same client, chrome
        // client and download rules.
        WebSettings s = view.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // Multiple-window support is what makes window.open and target=_blank reach onCreateWindow
        // instead of navigating the current view.
        s.setSupportMultipleWindows(true);
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        view.setWebViewClient(new KioskClient());
        view.setWebChromeClient(new KioskChromeClient());
        view.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                    String mimeType, long contentLength) {
                // Downloads that PdfRouter takes for a PDF go to the viewer; anything else is only
                // refused with a toast.
                if (PdfRouter.isPdfDownload(url, mimeType, contentDisposition)) {
                    openPdf(url);
                } else {
                    Toast.makeText(KioskActivity.this, R.string.download_blocked, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /** Loads the saved home URL under the saved allowlist. */
    private void loadHome() {
        // The policy is rebuilt on every load, so an allowlist changed in setup takes effect;
        // route() reads this field, so it must be set before any navigation is decided.
        policy = new UrlPolicy(prefs.getAllowedDomains());
        // A popup left from before would otherwise stay over the newly loaded home page.
        closePopup();
        blockedBanner.setVisibility(View.GONE);
        web.loadUrl(prefs.getHomeUrl());
    }

    /** True when the WebView must not load the URL itself. */
    private boolean route(String url) {
        // PDF links are checked before the allowlist, so a PDF URL opens PdfActivity and the
        // WebView never loads it; route does not check its host here.
        if (PdfRouter.looksLikePdfUrl(url)) {
            openPdf(url);
            return true;
        }
        boolean allowed = policy.isAllowed(url);
        blockedBanner.setVisibility(allowed ? View.GONE : View.VISIBLE);
        return !allowed;
    }

    private void openPdf(String url) {
        startActivity(new Intent(this, PdfActivity.class).putExtra(PdfActivity.EXTRA_URL, url));
    }

    private void closePopup() {
        // Removing before destroying takes the view out of the layout first; the null marks that
        // no popup exists, which onBackPressed, onCloseWindow and onPageStarted rely on.
        if (popup != null) {
            popupHost.removeView(popup);
            popup.destroy();
            popup = null;
        }
        popupLayer.setVisibility(View.GONE);
    }

    private final class KioskClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Both overloads route the same way, so WebViews that call only the String form get
            // the same rules; returning true cancels the load.
            return route(request.getUrl().toString());
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return route(url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Only the popup's title bar follows its page host; page starts in the main view
            // change nothing here.
            if (view == popup) {
                popupTitle.setText(UrlPolicy.hostOf(url));
            }
        }
    }

    private final class KioskChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Popup progress is ignored so the bar reflects only the main page; it hides once
            // progress reaches 100.
            if (view == web) {
                progress.setProgress(newProgress);
                progress.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }
        }

        /** window.open and target=_blank open in the popup layer, under the same rules. */
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture,
                Message resultMsg) {
            // Only one popup exists at a time: a new window replaces any open one.
            closePopup();
            popup = new WebView(KioskActivity.this);
            configure(popup);
            popupHost.addView(popup, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            popupTitle.setText(null);
            popupLayer.setVisibility(View.VISIBLE);
            ((WebView.WebViewTransport) resultMsg.obj).setWebView(popup);
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public void onCloseWindow(WebView window) {
            if (window == popup) {
                closePopup();
            }
        }

        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback,
                FileChooserParams fileChooserParams) {
            Toast.makeText(KioskActivity.this, R.string.upload_blocked, Toast.LENGTH_LONG).show();
            // Answering the callback with null reports that no file was picked, and returning true
            // tells the WebView the chooser request was handled.
            filePathCallback.onReceiveValue(null);
            return true;
        }
    }

    @Override
    public void onBackPressed() {
        // Back order: popup first, then page history, then the PIN dialog that guards setup.
        if (popup != null) {
            closePopup();
        } else if (web.canGoBack()) {
            web.goBack();
        } else {
            askPin();
        }
    }

    private void askPin() {
        final EditText pin = new EditText(this);
        // Digits only, masked as they are typed.
        pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        new AlertDialog.Builder(this)
                .setTitle(R.string.pin_prompt)
                .setView(pin)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A wrong PIN only shows a toast; the dialog has already closed, so back
                        // must be pressed again to retry.
                        if (prefs.checkPin(pin.getText().toString())) {
                            startActivityForResult(new Intent(KioskActivity.this, SetupActivity.class),
                                    REQUEST_SETUP);
                        } else {
                            Toast.makeText(KioskActivity.this, R.string.pin_wrong, Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results change nothing; after a cancelled onboarding the WebView stays without
        // a page.
        if (resultCode != RESULT_OK) {
            return;
        }
        // An exit request from setup releases lock task mode, then finishes instead of reloading.
        if (data != null && data.getBooleanExtra(SetupActivity.EXTRA_EXIT_KIOSK, false)) {
            Lockdown.exitLockTask(this);
            finish();
            return;
        }
        // Onboarding and setup both end here, rebuilding the policy from whatever they saved.
        loadHome();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Setup may have switched kiosk mode either way.
        if (prefs.isKioskEnabled()) {
            // onActivityResult runs before onResume when a started screen returns, so a kiosk
            // switch saved in setup is applied on the way back.
            Lockdown.enterLockTask(this);
        } else {
            Lockdown.exitLockTask(this);
        }
        Lockdown.applyImmersive(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Immersive mode is re-applied whenever focus returns, such as after the PIN dialog
        // closes, because dialogs and swipes can bring the system bars back.
        if (hasFocus) {
            Lockdown.applyImmersive(this);
        }
    }

    @Override
    protected void onDestroy() {
        // The popup is destroyed through closePopup before the main view, so neither WebView
        // outlives the activity.
        closePopup();
        web.destroy();
        super.onDestroy();
    }
}
