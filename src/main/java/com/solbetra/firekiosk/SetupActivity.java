/*
 * Setup screen where an admin edits the kiosk's home URL, allowed domains, PIN and kiosk toggle,
 * all stored through KioskPrefs. onCreate fills the fields from prefs and wires the Save and Exit
 * buttons, and onResume redraws the lockdown status. Save checks the input, writes prefs and
 * finishes with RESULT_OK. Exit turns kiosk mode off and returns the EXIT_KIOSK extra. Back is
 * refused until prefs report the kiosk as configured.
 */
package com.solbetra.firekiosk;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

public class SetupActivity extends AppCompatActivity {

    /**
     * Boolean extra set to true only by the exit confirmation, so the caller can tell an exit from
     * a plain save, whose result intent carries no extras.
     */
    public static final String EXTRA_EXIT_KIOSK = "com.solbetra.firekiosk.EXIT_KIOSK";

    private KioskPrefs prefs;
    private EditText inputHomeUrl;
    private EditText inputDomains;
    private EditText inputNewPin;
    private EditText inputConfirmPin;
    private CheckBox checkKiosk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);
        setTitle(R.string.setup_title);

        prefs = new KioskPrefs(this);

        inputHomeUrl = findViewById(R.id.inputHomeUrl);
        inputDomains = findViewById(R.id.inputDomains);
        inputNewPin = findViewById(R.id.inputNewPin);
        inputConfirmPin = findViewById(R.id.inputConfirmPin);
        checkKiosk = findViewById(R.id.checkKiosk);

        inputHomeUrl.setText(prefs.getHomeUrl());
        inputDomains.setText(prefs.getAllowedDomainsRaw());
        checkKiosk.setChecked(prefs.isKioskEnabled());

        showNotice();
        showLockdownStatus();

        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        findViewById(R.id.btnExit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmExit();
            }
        });
    }

    private void showNotice() {
        TextView notice = findViewById(R.id.setupNotice);
        String message = null;
        // The not-configured message takes priority over the default-PIN warning; when neither
        // applies, the notice view is left as the layout defines it.
        if (!prefs.isConfigured()) {
            message = getString(R.string.not_configured);
        } else if (prefs.isPinStillDefault()) {
            message = getString(R.string.warn_default_pin);
        }
        if (message != null) {
            notice.setText(message);
            notice.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Spells out, in plain language, what kind of lockdown this tablet is
     * actually running.
     */
    private void showLockdownStatus() {
        TextView status = findViewById(R.id.lockdownStatus);
        StringBuilder sb = new StringBuilder();
        if (Lockdown.isDeviceOwner(this)) {
            sb.append("Device owner: yes. Lock task mode is fully enforced \u2014 the tablet "
                    + "cannot leave this app without the admin PIN.");
        } else {
            sb.append("Device owner: no. Falling back to screen pinning, which a user can "
                    + "escape by holding Back and Recents together. To enforce a true kiosk, "
                    + "factory reset the tablet and run:\n\n"
                    + "adb shell dpm set-device-owner " + getPackageName() + "/.KioskAdminReceiver");
        }

        sb.append("\n\nHome app: ");
        if (Lockdown.isDefaultHome(this)) {
            sb.append("yes. The Home button returns to the kiosk.");
        } else {
            sb.append("no. The Home button will leave the kiosk. Set it under "
                    + "Settings > Home app, or use the button below.");
        }
        status.setText(sb.toString());

        Button btnSetHome = findViewById(R.id.btnSetHome);
        // The button is hidden once this app is the default home. The click listener is set again
        // on every call, replacing the previous one.
        btnSetHome.setVisibility(Lockdown.isDefaultHome(this) ? View.GONE : View.VISIBLE);
        btnSetHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Lockdown.openHomeSettings(SetupActivity.this);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt on every resume so that after the user picks a home app in system settings and
        // comes back, the text and the Set Home button show the new state.
        showLockdownStatus();
    }

    private void save() {
        // An empty or whitespace-only field normalizes to "", which stops the save before any pref
        // is written.
        String url = normalizeUrl(inputHomeUrl.getText().toString());
        if (TextUtils.isEmpty(url)) {
            inputHomeUrl.setError("Enter a home page URL");
            return;
        }

        // Empty allowed domains means "lock to the home page's host".
        String domains = inputDomains.getText().toString().trim();
        if (TextUtils.isEmpty(domains)) {
            domains = UrlPolicy.defaultDomainFor(url);
        }

        String newPin = inputNewPin.getText().toString();
        String confirm = inputConfirmPin.getText().toString();
        // The PIN fields are optional: if both are empty, the stored PIN is kept. If either has
        // text, they must match and be at least 4 characters long. Only the length is checked, not
        // whether the characters are digits.
        if (!TextUtils.isEmpty(newPin) || !TextUtils.isEmpty(confirm)) {
            if (!newPin.equals(confirm)) {
                inputConfirmPin.setError("PINs do not match");
                return;
            }
            if (newPin.length() < 4) {
                inputNewPin.setError("Use at least 4 digits");
                return;
            }
            // Every validation return happens before this point, so a failed check leaves all
            // prefs unchanged.
            prefs.setPin(newPin);
        }

        prefs.setHomeUrl(url);
        prefs.setAllowedDomainsRaw(domains);
        prefs.setKioskEnabled(checkKiosk.isChecked());

        setResult(RESULT_OK, new Intent());
        finish();
    }

    private void confirmExit() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.btn_exit)
                .setMessage("The tablet will be released for maintenance and this app will close. "
                        + "Reopen the Kiosk app to start it again.")
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The kiosk flag is saved as off regardless of the checkbox. Any other
                        // unsaved edits on the screen are discarded.
                        prefs.setKioskEnabled(false);
                        Intent result = new Intent();
                        result.putExtra(EXTRA_EXIT_KIOSK, true);
                        setResult(RESULT_OK, result);
                        finish();
                    }
                })
                .show();
    }

    static String normalizeUrl(String raw) {
        String url = raw == null ? "" : raw.trim();
        if (url.isEmpty()) {
            return "";
        }
        String lower = url.toLowerCase(Locale.US);
        if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
            url = "https://" + url;
        }
        return url;
    }

    @Override
    public void onBackPressed() {
        // While unconfigured, Back only shows a toast, so the user cannot leave setup without
        // saving a home URL.
        if (!prefs.isConfigured()) {
            // Stay on the setup screen until the kiosk is configured.
            Toast.makeText(this, R.string.not_configured, Toast.LENGTH_SHORT).show();
            return;
        }
        super.onBackPressed();
    }
}
