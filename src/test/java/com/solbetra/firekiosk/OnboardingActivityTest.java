/*
 * Checks OnboardingActivity's first-run form under Robolectric. A valid form is confirmed through
 * a dialog before the settings are saved and the screen finishes with RESULT_OK, while invalid
 * input puts an error on the offending field and saves nothing. fill() types all four fields and
 * presses start, so each call is a full submission.
 */
package com.solbetra.firekiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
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

/** First run: onboarding. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingActivityTest {

    private static void fill(Activity a, String url, String domains, String pin, String confirm) {
        ((EditText) a.findViewById(R.id.inputHomeUrl)).setText(url);
        ((EditText) a.findViewById(R.id.inputDomains)).setText(domains);
        ((EditText) a.findViewById(R.id.inputNewPin)).setText(pin);
        ((EditText) a.findViewById(R.id.inputConfirmPin)).setText(confirm);
        a.findViewById(R.id.btnStart).performClick();
    }

    /**
     * Reads the error text set on the field; getError() returns null when no error is set, and
     * toString() on it then throws.
     */
    private static String error(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getError().toString();
    }

    @Test
    public void startSavesTheSettingsAfterTheHomeQuestion() {
        // Another app is the Home app, and this one is not device owner.
        ResolveInfo other = new ResolveInfo();
        other.activityInfo = new ActivityInfo();
        other.activityInfo.packageName = "com.example.launcher";
        // Another package is made the HOME resolver, so the screen reports that the Home app is
        // still to be set.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setResolveInfosForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), Arrays.asList(other));
        OnboardingActivity a = Robolectric.setupActivity(OnboardingActivity.class);
        assertEquals(a.getString(R.string.home_app_todo),
                ((TextView) a.findViewById(R.id.homeStatus)).getText().toString());
        fill(a, "shop.example.com/start", "", "4321", "4321");

        // The dialog asks first, and its positive button saves.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // While the dialog is open, nothing is saved and the screen has not finished.
        assertFalse(a.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        KioskPrefs prefs = new KioskPrefs(a);
        assertEquals("https://shop.example.com/start", prefs.getHomeUrl());
        assertEquals("shop.example.com", prefs.getAllowedDomainsRaw());
        assertTrue(prefs.checkPin("4321"));
        // Kiosk mode is expected on after onboarding even though the app is neither Home nor
        // device owner here.
        assertTrue(prefs.isKioskEnabled());
        assertTrue(prefs.isOnboarded());
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void invalidFormMarksTheFieldAndSavesNothing() {
        OnboardingActivity a = Robolectric.setupActivity(OnboardingActivity.class);
        // Checked in turn: a blank URL, a three-digit PIN and a mismatched confirmation each leave
        // an error on the field that caused it.
        fill(a, " ", "", "4321", "4321");
        assertEquals(a.getString(R.string.not_configured), error(a, R.id.inputHomeUrl));
        fill(a, "example.com", "", "123", "123");
        assertEquals(a.getString(R.string.pin_required), error(a, R.id.inputNewPin));
        fill(a, "example.com", "", "1234", "1235");
        assertEquals("PINs do not match", error(a, R.id.inputConfirmPin));

        // Back does not leave onboarding, and none of the three attempts saved anything.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        assertFalse(new KioskPrefs(a).isOnboarded());
        assertFalse(new KioskPrefs(a).isConfigured());
    }
}
