/*
 * Tests login, logout and session restore against the local shop server. It checks both the app's
 * stored session and what the server recorded, such as device tokens. The logOut helper holds the
 * checks every logout path must pass: the screen closes, login starts on a fresh task, and both
 * the saved token and ApiClient's token are cleared.
 */
package com.cyrazo.alibaba.ui.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.cyrazo.alibaba.R;
import com.cyrazo.alibaba.ShopTestCase;
import com.cyrazo.alibaba.data.local.SessionManager;
import com.cyrazo.alibaba.data.notifications.FirebaseTokenSyncManager;
import com.cyrazo.alibaba.data.remote.ApiClient;
import com.cyrazo.alibaba.ui.developer.DeveloperActivity;
import com.cyrazo.alibaba.ui.home.MainActivity;
import com.cyrazo.alibaba.ui.profile.ProfileActivity;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;

import java.lang.reflect.Field;

import shopapi.ShopApiServer;

/**
 * The session: logging in from the launcher (the form's rules, the server's refusal), logging out
 * from the drawer (also when the server refuses or cannot be reached), and coming back with a
 * saved session.
 */
public class SessionTest extends ShopTestCase {

    @Test
    public void loginSavesSessionRegistersPushTokenAndOpensHome() {
        LoginActivity login = launch(LoginActivity.class);
        submit(login, PHONE, PASSWORD);
        // Login completes only after the server reply, so the test waits for the screen to close
        // before checking the result.
        waitFor(login::isFinishing);

        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(new SessionManager(login).hasToken());
        // The device-token request needs the bearer token, so this also shows ApiClient has it.
        String pushToken = FirebaseMessaging.getInstance().getToken().getResult();
        waitFor(() -> server.deviceTokensOf(PHONE).contains(pushToken));
    }

    @Test
    public void loginFormRulesAndServerMessage() {
        LoginActivity login = launch(LoginActivity.class);
        // Empty fields fail first. "12ab" then passes the required check but fails the phone rule,
        // and only the wrong password reaches the server.
        submit(login, "", "");
        assertEquals(login.getString(R.string.login_validation_required), toast());
        submit(login, "12ab", PASSWORD);
        assertEquals(login.getString(R.string.login_validation_phone), toast());
        submit(login, PHONE, "wrong-password");
        waitFor(() -> "رقم الهاتف أو كلمة المرور غير صحيحة".equals(toast()));
        assertFalse(login.isFinishing());
        assertFalse(new SessionManager(login).hasToken());
    }

    @Test
    public void logoutUnregistersPushTokenFirstAndOpensLoginOnNewTask() throws Exception {
        // The device token is registered, and the test waits until the server holds it, so the
        // later empty list can only mean that logout removed it.
        signIn();
        FirebaseTokenSyncManager.registerCurrentToken(getApplication());
        waitFor(() -> !server.deviceTokensOf(PHONE).isEmpty());

        // This is just a screen that carries the drawer; any screen with the drawer's logout item
        // would do.
        DeveloperActivity screen = launch(DeveloperActivity.class);
        logOut(screen);
        // Removing the push token needs a valid session, so it ran before the logout request.
        assertTrue(server.deviceTokensOf(PHONE).isEmpty());
        assertEquals(screen.getString(R.string.logout_success), toast());
    }

    @Test
    public void refusedOrFailedLogoutStillSignsOut() throws Exception {
        // A token the server does not accept makes the logout request fail with the server's
        // "Unauthenticated." message, which is shown while the app still signs out locally.
        new SessionManager(getApplication()).saveSession("9|revoked");
        ApiClient.setAuthToken("9|revoked");
        logOut(launch(DeveloperActivity.class));
        assertEquals("Unauthenticated.", toast());

        signIn();
        DeveloperActivity screen = launch(DeveloperActivity.class);
        int port = server.port();
        // Stopping the server makes the logout request fail at the network level, yet logout still
        // reports success.
        server.stop();
        try {
            logOut(screen);
            assertEquals(screen.getString(R.string.logout_success), toast());
        } finally {
            // The server is restarted on the same port because the app's base URL was set once to
            // that address, and later tests share this static server.
            server = ShopApiServer.start(port);
        }
    }

    @Test
    public void launcherWithSavedSessionGoesHomeWithRestoredToken() {
        signIn();
        // A restart keeps the saved session but not the API client's token.
        ApiClient.setAuthToken(null);
        // Running the application's onCreate again plays out a cold start, which has to rebuild
        // the API token from the saved session.
        getApplication().onCreate();
        Intent start = getApplication().getPackageManager().getLaunchIntentForPackage("com.cyrazo.alibaba");
        assertEquals(LoginActivity.class.getName(), start.getComponent().getClassName());
        // With a session saved, the launcher's login screen finishes at once and hands over to
        // home.
        LoginActivity login = launch(LoginActivity.class, start);
        assertTrue(login.isFinishing());
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        EditText name = launch(ProfileActivity.class).findViewById(R.id.et_name);
        // The profile form fills with the seeded customer's name only if an authenticated request
        // succeeded with the restored token.
        waitFor(() -> "أحمد علي".equals(name.getText().toString()));
    }

    /** Chooses logout in the drawer and checks what every logout ends with. */
    private static void logOut(Activity screen) throws Exception {
        ((NavigationView) screen.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.drawer_logout, 0);
        // Logout chains several requests, so the looper is drained before waiting for the screen
        // to close.
        idle();
        waitFor(screen::isFinishing);
        Intent login = nextStarted();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // assertEquals requires exactly these two flags and no others.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
        assertFalse(new SessionManager(screen).hasToken());
        // Reads ApiClient's private static authToken by reflection to prove it was cleared;
        // renaming that field breaks this check.
        Field apiToken = ApiClient.class.getDeclaredField("authToken");
        apiToken.setAccessible(true);
        assertNull(apiToken.get(null));
    }

    /**
     * Sets both fields and taps login. click idles afterwards, so any local validation toast is
     * already shown when this returns.
     */
    private static void submit(LoginActivity login, String phone, String password) {
        ((EditText) login.findViewById(R.id.et_phone)).setText(phone);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        click(login, R.id.btn_login);
    }
}
