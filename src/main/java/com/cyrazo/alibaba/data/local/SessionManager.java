package com.cyrazo.alibaba.data.local;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import com.cyrazo.alibaba.model.UserProfile;

/**
 * The saved login and the store's currency symbol, kept in private SharedPreferences so they
 * survive restarts. Every instance reads the same file, so screens create one where needed.
 */
public class SessionManager {
    private static final String PREFS_NAME = "shop_session";
    private static final String KEY_TOKEN = "auth_token";
    private static final String KEY_CUSTOMER_NAME = "customer_name";
    private static final String KEY_CUSTOMER_PHONE = "customer_phone";
    private static final String KEY_CURRENCY_SYMBOL = "currency_symbol";

    private final SharedPreferences preferences;

    public SessionManager(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A missing customer saves the token alone.
     */
    public void saveSession(String token, @Nullable UserProfile customer) {
        SharedPreferences.Editor editor = preferences.edit().putString(KEY_TOKEN, token);
        if (customer != null) {
            editor.putString(KEY_CUSTOMER_NAME, customer.getName())
                    .putString(KEY_CUSTOMER_PHONE, customer.getPhone());
        }
        editor.apply();
    }

    @Nullable
    public String getToken() {
        return preferences.getString(KEY_TOKEN, null);
    }

    public boolean hasToken() {
        String token = getToken();
        return token != null && !token.trim().isEmpty();
    }

    /**
     * Removes the login only; the currency symbol belongs to the store, not to the customer.
     */
    public void clearSession() {
        preferences.edit()
                .remove(KEY_TOKEN)
                .remove(KEY_CUSTOMER_NAME)
                .remove(KEY_CUSTOMER_PHONE)
                .apply();
    }

    /**
     * A null symbol removes the saved one, so the default shows again.
     */
    public void saveCurrencySymbol(@Nullable String symbol) {
        preferences.edit().putString(KEY_CURRENCY_SYMBOL, symbol).apply();
    }

    public String getCurrencySymbol(String defaultSymbol) {
        String symbol = preferences.getString(KEY_CURRENCY_SYMBOL, null);
        return symbol == null || symbol.trim().isEmpty() ? defaultSymbol : symbol.trim();
    }
}
