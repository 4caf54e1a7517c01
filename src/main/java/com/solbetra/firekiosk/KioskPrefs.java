/*
 * Reads and writes the kiosk settings in one private SharedPreferences file named kiosk. Each key
 * has a getter and a setter, and there are derived checks for the PIN and for whether a home URL
 * exists.
 */
package com.solbetra.firekiosk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The kiosk's settings, kept in SharedPreferences.
 */
public class KioskPrefs {

    /** The PIN in force until one is set. */
    static final String DEFAULT_PIN = "1234";

    private static final String KEY_HOME_URL = "home_url";
    private static final String KEY_DOMAINS = "allowed_domains";
    private static final String KEY_PIN = "pin";
    private static final String KEY_KIOSK = "kiosk_enabled";
    private static final String KEY_ONBOARDED = "onboarded";

    private final SharedPreferences prefs;

    public KioskPrefs(Context context) {
        prefs = context.getSharedPreferences("kiosk", Context.MODE_PRIVATE);
    }

    public String getHomeUrl() {
        // Empty until onboarding or setup saves one; isConfigured reads this.
        return prefs.getString(KEY_HOME_URL, "");
    }

    public void setHomeUrl(String url) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // read right after sees the new value.
        prefs.edit().putString(KEY_HOME_URL, url).apply();
    }

    /** The allowed domains as typed. */
    public String getAllowedDomainsRaw() {
        return prefs.getString(KEY_DOMAINS, "");
    }

    public void setAllowedDomainsRaw(String domains) {
        prefs.edit().putString(KEY_DOMAINS, domains).apply();
    }

    /** The allowed domains in lowercase, split on commas, spaces and new lines. */
    public List<String> getAllowedDomains() {
        List<String> domains = new ArrayList<>();
        // Example: " Example.com,shop.test\nx.org" gives example.com, shop.test and x.org. The
        // empty string produced by a leading separator or by an empty setting is skipped, so
        // nothing saved yields an empty list.
        for (String domain : getAllowedDomainsRaw().toLowerCase(Locale.US).split("[,\\s]+")) {
            if (!domain.isEmpty()) {
                domains.add(domain);
            }
        }
        return domains;
    }

    public boolean checkPin(String pin) {
        // With no PIN saved, the default is compared instead; a null pin never matches.
        return prefs.getString(KEY_PIN, DEFAULT_PIN).equals(pin);
    }

    public void setPin(String pin) {
        prefs.edit().putString(KEY_PIN, pin).apply();
    }

    public boolean isPinStillDefault() {
        // True both when no PIN was ever saved and when the saved PIN equals the default.
        return checkPin(DEFAULT_PIN);
    }

    public boolean isKioskEnabled() {
        return prefs.getBoolean(KEY_KIOSK, false);
    }

    public void setKioskEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_KIOSK, enabled).apply();
    }

    public boolean isOnboarded() {
        return prefs.getBoolean(KEY_ONBOARDED, false);
    }

    public void setOnboarded(boolean onboarded) {
        prefs.edit().putBoolean(KEY_ONBOARDED, onboarded).apply();
    }

    /** Configured means a home URL is saved. */
    public boolean isConfigured() {
        return !TextUtils.isEmpty(getHomeUrl());
    }
}
