package com.solbetra.firekiosk;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

/**
 * First-run configuration: give the kiosk a home URL, the domains it may
 * open, and a PIN, then start it.
 *
 * <p>The PIN must be entered twice and match before the kiosk is enabled.
 */
public class OnboardingActivity extends AppCompatActivity {

    /** Preset site; when non-empty, the preset note is shown. */
    private static final String DEFAULT_SITE = "https://www.kiosk-site.example";

    /**
     * Created in onCreate; the fields below are filled from it and commit() writes back to it.
     */
    private KioskPrefs prefs;

    private EditText inputHomeUrl;
    private EditText inputDomains;
    private EditText inputNewPin;
    private EditText inputConfirmPin;
    private TextView homeStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);
        setTitle(R.string.onboarding_title);
        prefs = new KioskPrefs(this);

        inputHomeUrl = findViewById(R.id.inputHomeUrl);
        inputDomains = findViewById(R.id.inputDomains);
        inputNewPin = findViewById(R.id.inputNewPin);
        inputConfirmPin = findViewById(R.id.inputConfirmPin);
        homeStatus = findViewById(R.id.homeStatus);

        // The form is filled from saved settings, so a second run edits the stored values instead
        // of starting blank.
        inputHomeUrl.setText(prefs.getHomeUrl());
        inputDomains.setText(prefs.getAllowedDomainsRaw());

        // DEFAULT_SITE is a non-empty constant here, so the preset note is always shown.
        if (!TextUtils.isEmpty(DEFAULT_SITE)) {
            findViewById(R.id.presetNote).setVisibility(View.VISIBLE);
        }

        findViewById(R.id.btnSetHome).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is checked on return from Settings here; onResume re-reads the Home
                // state instead.
                Lockdown.openHomeSettings(OnboardingActivity.this);
            }
        });
        findViewById(R.id.btnStart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                start();
            }
        });

        ((TextView) findViewById(R.id.lockdownStatus)).setText(lockdownSummary());
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshHomeStatus();
    }

    /** The default-launcher state is something the user fixes in Settings, not
     *  something this screen does, so it is re-checked every time the screen
     *  comes back. */
    private void refreshHomeStatus() {
        boolean isHome = Lockdown.isDefaultHome(this);
        homeStatus.setText(isHome ? R.string.home_app_ok : R.string.home_app_todo);
        homeStatus.setBackgroundColor(isHome ? 0xFFE6F4EA : 0xFFFCE8E6);
        homeStatus.setTextColor(isHome ? 0xFF137333 : 0xFFA50E0E);
        // The button is shown only while the kiosk is not the default Home app.
        findViewById(R.id.btnSetHome).setVisibility(isHome ? View.GONE : View.VISIBLE);
    }

    /**
     * Set once in onCreate and not refreshed on resume, unlike the Home status.
     */
    private String lockdownSummary() {
        if (Lockdown.isDeviceOwner(this)) {
            return "Lockdown: device owner. This tablet cannot leave the kiosk.";
        }
        return "Lockdown: screen pinning. This keeps users on your site, but someone "
                + "who holds Back and Recents together can still get out. A tablet "
                + "provisioned over USB with ADB can be locked down fully.";
    }

    /**
     * Fields are checked in order: URL, PIN length, PIN match. The first failure marks its field,
     * takes focus and returns, so nothing is saved until all pass.
     */
    private void start() {
        String url = SetupActivity.normalizeUrl(inputHomeUrl.getText().toString());
        // An empty result from normalizeUrl counts as no usable URL.
        if (TextUtils.isEmpty(url)) {
            inputHomeUrl.setError(getString(R.string.not_configured));
            inputHomeUrl.requestFocus();
            return;
        }

        // Blank domains default to the home URL's domain.
        String domains = inputDomains.getText().toString().trim();
        if (TextUtils.isEmpty(domains)) {
            // Derived from the normalized URL, not the raw text typed in.
            domains = UrlPolicy.defaultDomainFor(url);
        }

        // The PIN is not trimmed, unlike the domains, so spaces count as characters.
        String pin = inputNewPin.getText().toString();
        String confirm = inputConfirmPin.getText().toString();
        // At least 4 characters. No upper limit or digits-only rule is applied here.
        if (pin.length() < 4) {
            inputNewPin.setError(getString(R.string.pin_required));
            inputNewPin.requestFocus();
            return;
        }
        if (!pin.equals(confirm)) {
            inputConfirmPin.setError("PINs do not match");
            inputConfirmPin.requestFocus();
            return;
        }

        // Starting without Home set (and without device owner) is allowed, but
        // only after the user confirms it.
        if (!Lockdown.isDefaultHome(this) && !Lockdown.isDeviceOwner(this)) {
            // A final copy so the dialog listener can capture it; url and pin are never reassigned.
            final String finalDomains = domains;
            new AlertDialog.Builder(this)
                    .setTitle(R.string.onboarding_skip_home)
                    .setMessage(R.string.onboarding_skip_home_detail)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(R.string.btn_start_kiosk, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            commit(url, finalDomains, pin);
                        }
                    })
                    .show();
            // Returning here means commit runs only from the dialog's positive button. Cancel
            // leaves the form as typed.
            return;
        }

        commit(url, domains, pin);
    }

    /**
     * The kiosk and onboarded flags are written after the values they depend on.
     */
    private void commit(String url, String domains, String pin) {
        prefs.setHomeUrl(url);
        prefs.setAllowedDomainsRaw(domains);
        prefs.setPin(pin);
        prefs.setKioskEnabled(true);
        prefs.setOnboarded(true);

        // The caller can tell completion only by RESULT_OK; the Intent carries no data.
        setResult(RESULT_OK, new Intent());
        finish();
    }

    /**
     * super is not called, so finishing onboarding through commit() is the only way this screen
     * finishes.
     */
    @Override
    public void onBackPressed() {
        // Back is ignored during onboarding.
    }
}
