/*
 * Drives the setup screen through Robolectric against the same application preferences it reads
 * and writes. Each test seeds the preferences, builds the activity, acts on its views, and then
 * checks the notice, the stored settings, and the result the activity finishes with. Saving must
 * validate all inputs before writing anything, and the exit path must turn kiosk mode off before
 * it reports back.
 */
package com.solbetra.firekiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The setup screen behind the PIN. */
@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {

    /**
     * Built on the same application context as the activity, so values written here are what the
     * screen loads and what it saves back.
     */
    private final KioskPrefs prefs = new KioskPrefs(RuntimeEnvironment.getApplication());

    private static String notice(Activity a) {
        return ((TextView) a.findViewById(R.id.setupNotice)).getText().toString();
    }

    /**
     * Fills all four inputs before clicking, so each call replaces any text left over from an
     * earlier attempt.
     */
    private static void save(Activity a, String url, String domains, String pin, String confirm) {
        ((EditText) a.findViewById(R.id.inputHomeUrl)).setText(url);
        ((EditText) a.findViewById(R.id.inputDomains)).setText(domains);
        ((EditText) a.findViewById(R.id.inputNewPin)).setText(pin);
        ((EditText) a.findViewById(R.id.inputConfirmPin)).setText(confirm);
        a.findViewById(R.id.btnSave).performClick();
    }

    @Test
    public void showsOneNoticeForTheSavedState() {
        SetupActivity a = Robolectric.setupActivity(SetupActivity.class);
        assertEquals(a.getString(R.string.not_configured), notice(a));
        // With no home URL stored, the back button must not leave setup.
        a.onBackPressed();
        assertFalse(a.isFinishing());

        prefs.setHomeUrl("https://example.com/");
        // A new activity is set up after the write, and with a home URL present the unchanged PIN
        // becomes the notice.
        assertEquals(a.getString(R.string.warn_default_pin), notice(Robolectric.setupActivity(SetupActivity.class)));
    }

    @Test
    public void saveValidatesThenWritesTheSettings() {
        prefs.setHomeUrl("https://old.example.com/");
        prefs.setKioskEnabled(true);
        SetupActivity a = Robolectric.setupActivity(SetupActivity.class);
        // The form opens pre-filled with the stored home URL.
        assertEquals("https://old.example.com/", ((EditText) a.findViewById(R.id.inputHomeUrl)).getText().toString());

        // Three rejected saves follow: an empty URL, PINs that differ, and a PIN of only three
        // digits.
        save(a, "", "", "", "");
        save(a, "new.example.com", "", "5555", "5556");
        save(a, "new.example.com", "", "555", "555");
        assertFalse(a.isFinishing());
        // The old URL is still stored, so none of the failed attempts wrote anything.
        assertEquals("https://old.example.com/", prefs.getHomeUrl());

        ((CheckBox) a.findViewById(R.id.checkKiosk)).setChecked(false);
        // Mixed-case domains and a URL with no scheme test the normalising done on a valid save.
        save(a, "new.example.com", "New.example.com cdn.example.com", "5555", "5555");
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The address gets https but no trailing slash.
        assertEquals("https://new.example.com", prefs.getHomeUrl());
        assertEquals(Arrays.asList("new.example.com", "cdn.example.com"), prefs.getAllowedDomains());
        assertTrue(prefs.checkPin("5555"));
        assertFalse(prefs.isKioskEnabled());
    }

    @Test
    public void exitTurnsKioskOffAndSaysSo() {
        prefs.setHomeUrl("https://example.com/");
        prefs.setKioskEnabled(true);
        SetupActivity a = Robolectric.setupActivity(SetupActivity.class);
        a.findViewById(R.id.btnExit).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The main looper is drained so that any work posted by the dialog button runs before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(prefs.isKioskEnabled());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The extra tells the caller that the user chose to leave kiosk mode, as opposed to having
        // only saved.
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra(SetupActivity.EXTRA_EXIT_KIOSK, false));
        assertTrue(a.isFinishing());
    }
}
