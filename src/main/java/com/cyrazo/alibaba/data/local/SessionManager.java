package com.cyrazo.alibaba.data.local;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

/**
 * The saved login and the store's currency symbol, kept in private SharedPreferences so they
 * survive restarts. Every instance reads the same file, so screens create one where needed.
 */
public class SessionManager {
    private static final String PREFS_NAME = "shop_session";
    private static final String KEY_TOKEN = "auth_token";
    private static final String KEY_CURRENCY_SYMBOL = "currency_symbol";

    private final SharedPreferences preferences;

    public SessionManager(Context context) {
        // The application context is used so that a manager kept by a screen does not hold on to
        // that activity.
        preferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void saveSession(String token) {
        // apply() writes to disk in the background, but getToken sees the new value at once.
        preferences.edit().putString(KEY_TOKEN, token).apply();
    }

    @Nullable
    public String getToken() {
        return preferences.getString(KEY_TOKEN, null);
    }

    public boolean hasToken() {
        String token = getToken();
        // A blank or whitespace-only token counts as logged out.
        return token != null && !token.trim().isEmpty();
    }

    /**
     * Removes the login only; the currency symbol belongs to the store, not to the customer.
     */
    public void clearSession() {
        preferences.edit().remove(KEY_TOKEN).apply();
    }

    /**
     * A null symbol removes the saved one, so the default shows again.
     */
    public void saveCurrencySymbol(@Nullable String symbol) {
        preferences.edit().putString(KEY_CURRENCY_SYMBOL, symbol).apply();
    }

    public String getCurrencySymbol(String defaultSymbol) {
        String symbol = preferences.getString(KEY_CURRENCY_SYMBOL, null);
        // A blank saved symbol gives the default. A saved one comes back trimmed, so " $ " gives
        // "$".
        return symbol == null || symbol.trim().isEmpty() ? defaultSymbol : symbol.trim();
    }
}
